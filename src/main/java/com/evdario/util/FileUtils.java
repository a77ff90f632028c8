/*
 * Static helpers for files, Android assets and raw resources, and bitmap decoding. Most report
 * failure by printing the stack trace and returning false, null or an empty string rather than
 * throwing; copyAsset instead throws IOException. readAssetText is an instance method, so it needs
 * a FileUtils object. Whole-stream reads go through fixed 1024-byte buffers or an array sized from
 * available().
 */
package com.evdario.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.util.EncodingUtils;

public class FileUtils
{
  public static boolean copyFile(File src, File dst)
  {
    // success becomes true only after both streams close normally; any exception returns false,
    // and dst may then be partly written.
    boolean success = false;
    try {
      InputStream in = new FileInputStream(src);
      OutputStream out = new FileOutputStream(dst);

      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
      success = true; } catch (Exception ex) {
    }
    return success;
  }

  public static boolean deleteRecursive(File fileOrDirectory)
  {
    // Children are deleted first because File.delete fails on a non-empty directory. The walk
    // stops at the first failure and returns false, leaving the remaining entries in place.
    if (fileOrDirectory.isDirectory()) {
      for (String s : fileOrDirectory.list())
        if (!deleteRecursive(new File(fileOrDirectory, s)))
          return false;
    }
    return fileOrDirectory.delete();
  }

  public static boolean deleteMp3Files(File fileOrDirectory)
  {
    if (fileOrDirectory.isDirectory()) {
      for (String s : fileOrDirectory.list()) {
        if (!(deleteMp3Files(new File(fileOrDirectory, s))))
          return false;
      }
    }
    // Directories are tested the same way after their children are processed. The match is on a
    // case-insensitive "mp3" suffix with no dot required. The delete result is ignored, and this
    // method always returns true.
    String absolutePath = fileOrDirectory.getAbsolutePath();
    if (absolutePath.toLowerCase().endsWith("mp3")) {
      fileOrDirectory.delete();
    }
    return true;
  }

  private static BitmapFactory.Options createBitmapOptions() {
    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    bitmapOptions.inDither = false;
    bitmapOptions.inPurgeable = true;
    bitmapOptions.inInputShareable = true;
    // Gives the decoder a 32768-byte scratch buffer instead of letting it allocate its own.
    bitmapOptions.inTempStorage = new byte[32768];

    return bitmapOptions;
  }

  public static byte[] readRawResource(Context context, int resourceId)
  {
    byte[] resultBytes = null;
    try {
      InputStream is = context.getResources().openRawResource(resourceId);
      // Sizes the array from available() and fills it with a single read call; any exception
      // leaves the result null.
      resultBytes = new byte[is.available()];
      is.read(resultBytes);
      is.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return resultBytes;
  }

  public static boolean assetExists(Context context, String assetName)
  {
    boolean exists;
    try
    {
      // Existence is tested by opening the asset, so any failure, including a missing name, counts
      // as absent and is printed.
      InputStream stream = context.getResources().getAssets().open(assetName);
      stream.close();
      exists = true;
    } catch (Exception ex) {
      ex.printStackTrace();
      exists = false;
    }

    return exists;
  }

  public String readAssetText(Context context, String fileName)
  {
    String content = "";
    try {
      InputStream is = context.getResources().getAssets()
        .open(fileName);
      byte[] buffer = new byte[is.available()];
      is.read(buffer);
      // Decodes the bytes as UTF-8; on any error the method returns an empty string, never null.
      content = EncodingUtils.getString(buffer, "UTF-8");
    } catch (Exception ex) {
      ex.printStackTrace();
      content = "";
    }
    return content;
  }

  public static String readFileText(String fileName)
  {
    try {
      if (fileName.toLowerCase().startsWith("file:///")) {
        fileName = fileName.substring(
          "file://".length());
      }

      File file = new File(fileName);
      FileInputStream fis = new FileInputStream(file);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      int byteRead = 0;
      byte[] buf = new byte[1024];
      while ((byteRead = fis.read(buf)) != -1) {
        bos.write(buf, 0, byteRead);
      }

      byte[] bytes = bos.toByteArray();
      fis.close();
      bos.close();

      return EncodingUtils.getString(bytes, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached when the file is missing or any read fails.
    return null;
  }

  public static void copyAsset(Context context, String rootDir, String fileName, String assetName)
    throws IOException
  {
    InputStream in = context.getAssets().open(assetName);
    // Adds a separator only when rootDir lacks a trailing slash, so "/data" and "a.mp3" give
    // "/data/a.mp3". An existing file at that path is overwritten.
    String outFileName = rootDir + (rootDir.endsWith("/") ? "" : "/") + fileName;
    OutputStream out = new FileOutputStream(outFileName);

    byte[] buffer = new byte[1024];
    int length;
    while ((length = in.read(buffer)) > 0) {
      out.write(buffer, 0, length);
    }
    out.flush();
    out.close();
    in.close();
  }

  public static Bitmap decodeBitmap(byte[] data)
  {
    // Null comes back for null input, for an empty array, for an exception during decoding, and
    // when decodeByteArray cannot decode the data.
    if (data == null) {
      return null;
    }
    Bitmap bitmap = null;
    try {
      if (data.length != 0) {
        BitmapFactory.Options bo = createBitmapOptions();
        bitmap = BitmapFactory.decodeByteArray(data, 0, 
          data.length, bo);
      }
    } catch (Exception ex) {
      bitmap = null;
    }
    return bitmap;
  }

  public static File writeBytesToFile(byte[] bytes, String fileName)
  {
    BufferedOutputStream writer = null;
    File outFile = null;
    try {
      // outFile is set before the stream opens, so a File is returned even when opening or writing
      // fails; it stays null only if new File itself throws.
      outFile = new File(fileName);
      FileOutputStream out = new FileOutputStream(outFile);
      writer = new BufferedOutputStream(out);
      writer.write(bytes);
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (writer != null) {
        try {
          // Closing the buffered writer flushes it and also closes the underlying
          // FileOutputStream.
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return outFile;
  }
}
