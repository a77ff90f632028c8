/*
 * Both methods open the zip, move bytes with one 8 KB copy loop, and close the zip in finally on
 * every path out. Neither throws; failure comes back as false or null.
 */
package com.evdario.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads zip packages: unpacks all entries into a folder, or returns the text of one entry.
 */
public class FileReader {

	/** Unpacks every entry of zip into dir. Returns false when the zip cannot be read. */
	public boolean copyTo(String zip, String dir) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(zip);
			File root = new File(dir);
			Enumeration<? extends ZipEntry> en = zf.entries();
			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				// Entry names resolve under dir, so the zip's folder layout is kept.
				File f = new File(root, e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Needed because a zip may list a file without a separate entry for its folder.
				f.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(e);
				OutputStream out = new FileOutputStream(f);
				copy(in, out);
				out.close();
				in.close();
			}
			// Reached only after every entry is written. An error part way through leaves the
			// files written so far in dir.
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (zf != null)
					zf.close();
			} catch (Exception e) {
			}
		}
	}

	/** UTF-8 text of one entry of zip, or null when the zip or the entry cannot be read. */
	public String readText(String zip, String entry) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(zip);
			ZipEntry e = zf.getEntry(entry);
			// A missing entry gives null, the same as an unreadable zip.
			if (e == null)
				return null;
			InputStream in = zf.getInputStream(e);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			in.close();
			// Decodes only after the whole entry is buffered, so a multi-byte character is never
			// split.
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (zf != null)
					zf.close();
			} catch (Exception e) {
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}
}
