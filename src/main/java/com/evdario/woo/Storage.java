/*
 * Holds the SQLiteDatabase that Database works on; one of the open methods must run before any
 * Database call, and close releases the file.
 */
package com.evdario.woo;

import android.database.sqlite.SQLiteDatabase;

/**
 * An open woo file: a plain SQLite file read and written in place, or a CompressedFile read
 * through its unpacked copy. The page pool size of Perst's API has no use here.
 */
public class Storage {
	SQLiteDatabase db;

	public void open(String path, long pagePoolSize) {
		// Opens the file at path for writing, creating it if absent; pagePoolSize is not used.
		db = SQLiteDatabase.openOrCreateDatabase(path, null);
	}

	public void open(CompressedFile file, long pagePoolSize) {
		try {
			// The unpacked copy opens read-only, which makes Database check for tables instead of
			// creating them; an unpack failure surfaces as RuntimeException.
			db = SQLiteDatabase.openDatabase(file.unpack().getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Each Database transaction is written when it commits, so nothing is left to write here. */
	public void commit() {
	}

	public void close() {
		db.close();
	}

	/** Rows go only through deleteRecord, so there is nothing to collect. */
	public void gc() {
	}
}
