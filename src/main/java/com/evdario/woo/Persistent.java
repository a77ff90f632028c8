/*
 * Base class that every record extends, so Database can attach its database and rowid to it.
 */
package com.evdario.woo;

/**
 * Base of every stored record. A record read from or added to a Database keeps that database and
 * its rowid, so modify() writes the fields back to the same row. A clone is a new, unstored record.
 */
public class Persistent implements Cloneable {
	transient Database database;
	transient long rowid;

	public void modify() {
		// A record that was never stored, or was deleted, has no database, so modify() does
		// nothing for it.
		if (database != null)
			database.update(this);
	}

	@Override
	public Object clone() {
		try {
			Persistent copy = (Persistent) super.clone();
			// Without this reset the shallow copy would point at the source's row, and a later
			// modify() on the copy would overwrite that row.
			copy.database = null;
			copy.rowid = 0;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
