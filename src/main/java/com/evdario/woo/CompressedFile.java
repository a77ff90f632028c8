/*
 * Unpacks a gzip-packed database file into a plain copy in the temp folder so it can be opened,
 * and reuses that copy while the packed file is unchanged. The copy is first written under a
 * temporary .part name and renamed into place only when complete, so a half-written copy is never
 * taken for a finished one.
 */
package com.evdario.woo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * A gzip-compressed woo (SQLite) file, opened read-only through an unpacked copy.
 */
public class CompressedFile {
	/**
	 * Path of the packed file; it is read again on every unpack, so its current time and size
	 * decide the copy's name.
	 */
	private final String path;

	public CompressedFile(String path) {
		this.path = path;
	}

	/**
	 * The copy lives in the temp folder (the app's cache folder on Android) and is named after the
	 * path, time and size of the packed file, so it is unpacked once and again after a change.
	 * Older copies of the same path are deleted.
	 */
	File unpack() throws IOException {
		File packed = new File(path);
		File dir = new File(System.getProperty("java.io.tmpdir"));
		// The hex hash of the absolute path keeps copies of different packed files apart; a file
		// with lastModified 1000 and length 200 gets prefix + "1000-200.db".
		String prefix = "woo" + Integer.toHexString(packed.getAbsolutePath().hashCode()) + "-";
		File copy = new File(dir, prefix + packed.lastModified() + "-" + packed.length() + ".db");
		// An existing copy with the same name means the packed file has not changed since it was
		// last unpacked.
		if (copy.exists())
			return copy;
		File part = File.createTempFile(prefix, ".part", dir);
		try {
			InputStream in = new GZIPInputStream(new FileInputStream(packed));
			try {
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[65536];
					int n;
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// Older copies with this prefix are deleted only after the new data is fully written,
			// so a failed unpack leaves the previous copy in place.
			File[] old = dir.listFiles();
			if (old != null)
				for (File f : old)
					if (f.getName().startsWith(prefix) && f.getName().endsWith(".db"))
						f.delete();
			if (!part.renameTo(copy))
				throw new IOException("cannot unpack " + path);
		} finally {
			// After a successful rename the .part file no longer exists, so this delete only
			// cleans up after a failure.
			part.delete();
		}
		return copy;
	}
}
