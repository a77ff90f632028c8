/*
 * Reads entries from a book resource package and returns them as bytes, a Bitmap or a file on
 * disk. loadResource is the common path: it strips a .jet or .woo suffix, serves banner names from
 * an app resource, and locates the stored package. It then opens the package as a Storage with a
 * Database and looks the entry up by id, trying index.html and index.htm forms as fallbacks.
 * decryptAndJoin decrypts each record's first part with a key derived from fileId and appends the
 * second part. loadBitmap and loadFile wrap loadResource and turn any failure into null.
 */
package com.evdario.ads;

import android.content.Context;
import android.graphics.Bitmap;

import com.evdario.bean.U8;
import com.evdario.woo.CompressedFile;
import com.evdario.woo.Database;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;
import com.evdario.util.DesCipher;
import com.evdario.util.FileUtils;

import java.io.File;
import java.util.Iterator;

import me.uubook.spoken8000.R;

public class WooResourceLoader {

	/**
	 * 从WOO资源包中读取相对路径所指定的文件数据
	 * 
	 * @param relativePath	相对路径
	 * @param fileId		要解密的密匙
	 */
	public static byte[] loadResource(Context ctx, String fileName, String relativePath, final long fileId) {
		byte[] srcData = null;
		Storage bookStorage = null;
		try {
			// 去掉可能的扩展名
			if (fileName.trim().endsWith(".jet") || fileName.trim().endsWith(".woo")) {
				// Example: " book.woo " becomes book, so both book.jet and book.woo are then
				// offered to BookStore.
				fileName = fileName.trim().substring(0, fileName.trim().length() - 4);
			}

			// banner1和banner2从资源中读取
			srcData = loadBanner(ctx, relativePath);
			if (srcData != null) {
				return srcData;
			}

			// 找到woo资源包
			String resFile = BookStore.getStoredFile(ctx, fileName + ".jet", fileName + ".woo");
			if (resFile == null) {
				return null;
			}

			// 没有用来解密的密匙
			if (fileId == 0) {
				return null;
			}

			// 书包存在，读取指定资源
			bookStorage = StorageFactory.getInstance().createStorage();
			if (resFile != null) {
				bookStorage.open(new CompressedFile(resFile), 1024 * 512);
				Database db = new Database(bookStorage, true);
				db.beginTransaction();
				try {
					String escapedPath = escapeLiteral(relativePath);
					// escapeLiteral doubles single quotes so the path stays inside the quoted id
					// literal.
					Iterator<U8> records = db.select(U8.class, "id='" + escapedPath + "'", false);
					if (records.hasNext()) {
						U8 u8 = records.next();
						srcData = decryptAndJoin(u8.getU1(), u8.getU2(), fileId);
					}

					// Fallback order for lesson/ is lesson/, lesson/index.html, lesson/index.htm,
					// lesson//index.html, lesson//index.htm; for lesson it is lesson,
					// lesson/index.html, lesson/index.htm.
					if (srcData == null && relativePath.endsWith("/")) {
						records = db.select(U8.class, "id='" + escapedPath + "index.html'", false);
						if (records.hasNext()) {
							U8 u8 = records.next();
							srcData = decryptAndJoin(u8.getU1(), u8.getU2(), fileId);
						}
					}

					if (srcData == null && relativePath.endsWith("/")) {
						records = db.select(U8.class, "id='" + escapedPath + "index.htm'", false);
						if (records.hasNext()) {
							U8 u8 = records.next();
							srcData = decryptAndJoin(u8.getU1(), u8.getU2(), fileId);
						}
					}

					if (srcData == null) {
						records = db.select(U8.class, "id='" + escapedPath + "/index.html'", false);
						if (records.hasNext()) {
							U8 u8 = records.next();
							srcData = decryptAndJoin(u8.getU1(), u8.getU2(), fileId);
						}
					}

					if (srcData == null) {
						records = db.select(U8.class, "id='" + escapedPath + "/index.htm'", false);
						if (records.hasNext()) {
							U8 u8 = records.next();
							srcData = decryptAndJoin(u8.getU1(), u8.getU2(), fileId);
						}
					}
					db.commitTransaction();
				} catch (Exception ec) {
					// A failed query is rolled back, but the storage is still committed and
					// closed, and srcData keeps anything found before the failure.
					db.rollbackTransaction();
				}
				bookStorage.commit();
				bookStorage.close();
			}
		} catch (Exception e) {
			// 出错时直接返回已读取的数据，不再回收存储
			return srcData;
		}

		try {
			// gc runs only on the normal path; an exception above returns before reaching it.
			bookStorage.gc();
		} catch (Exception e) {
		}

		return srcData;
	}

	/**
	 * 将字符串中的单引号转义，用于查询条件中的字符串常量
	 */
	private static String escapeLiteral(String value) {
		return value.replace("'", "''");
	}

	/**
	 * 载入banner1和banner2图片
	 */
	private static byte[] loadBanner(Context ctx, String relativePath) {
		byte[] imgData = null;

		String _lowered = relativePath.toLowerCase();
		// Keeps only the last path segment, e.g. img/WOO_Banner1.png gives woo_banner1.png; a path
		// ending in / keeps the whole lowered path.
		int index = _lowered.lastIndexOf("/");
		if (index > -1 && index < _lowered.length() - 1) {
			_lowered = _lowered.substring(index + 1);
		}
		if (_lowered.contains("woo_banner1") || _lowered.contains("woo_banner2")) {
			imgData = FileUtils.readRawResource(ctx, R.drawable.woo_banner);
		}

		return imgData;
	}

	/**
	 * 解密并拼接
	 */
	private static byte[] decryptAndJoin(final byte[] head, final byte[] tail, final long fileId) {
		if (head == null) return null;

		byte[] plainHead = null;
		byte[] joinedData = null;

		try {
			// A null head returns null above, and a decryption failure also returns null because
			// joinedData is still unset.
			String decKey = DesCipher.getSegment(fileId);
			plainHead = new DesCipher(decKey).decrypt(head);
			if (null == tail) {
				joinedData = new byte[plainHead.length];
				System.arraycopy(plainHead, 0, joinedData, 0, plainHead.length);

				System.gc();
			} else {
				// Layout is decrypted head followed by raw tail, e.g. 100 decrypted bytes plus
				// 40 raw bytes give 140.
				joinedData = new byte[plainHead.length + tail.length];
				System.arraycopy(plainHead, 0, joinedData, 0, plainHead.length);
				System.arraycopy(tail, 0, joinedData, plainHead.length, tail.length);

				System.gc();
			}
		} catch (Exception e) {
		}

		return joinedData;
	}

	/**
	 * 读取图片数据，生成Bitmap
	 */
	public static Bitmap loadBitmap(Context ctx, String fileName, String relativePath, long fileId) {
		try {
			byte[] imgData = loadResource(ctx, fileName, relativePath, fileId);
			if (null == imgData) {
				return null;
			}

			// A decode error or exception gives null, the same as a missing entry.
			return FileUtils.decodeBitmap(imgData);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 载入文件数据，并写到指定文件中
	 */
	public static File loadFile(Context ctx, String fileName, String relativePath, String destFile, long fileId) {
		try {
			byte[] fData = loadResource(ctx, fileName, relativePath, fileId);
			if (null == fData) {
				return null;
			}

			// The bytes are written to destFile and the File from writeBytesToFile is returned as
			// is; any error yields null.
			return FileUtils.writeBytesToFile(fData, destFile);
		} catch (Exception e) {
			return null;
		}
	}
}
