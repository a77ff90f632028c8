/*
 * Static lookups with no caching: each call reads the environment or the file system again.
 */
package com.evdario.util;

import android.os.Environment;

import java.io.File;

/**
 * Storage roots for FileUtil: a removable card (from SECONDARY_STORAGE) and the primary external storage.
 */
public class StorageRoots {

	/** Root of a removable card that exists and is writable, or null. */
	public static String getSdCardPath() {
		String list = System.getenv("SECONDARY_STORAGE");
		if (list == null)
			return null;
		// SECONDARY_STORAGE may list several roots separated by ':'. The first one that is a
		// writable folder wins, and empty pieces, such as the one in "a::b", are skipped.
		for (String p : list.split(":")) {
			File f = new File(p);
			if (p.length() > 0 && f.isDirectory() && f.canWrite())
				return f.getAbsolutePath();
		}
		return null;
	}

	public static String getExternalRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Last-modified time in milliseconds, 0 when the path does not exist. */
	public static long getModifiedTime(String path) {
		return new File(path).lastModified();
	}
}
