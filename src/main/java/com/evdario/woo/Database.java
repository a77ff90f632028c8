/*
 * Maps plain record classes onto SQLite tables by reflection: each non-static field is a column,
 * the class's simple name is the table, and the row's rowid is kept in the record so later updates
 * and deletes find the row. ensureTable runs before reads and writes and remembers checked
 * classes; on a writable file it creates the table, and on a read-only file it only checks
 * sqlite_master, so select and countRecords return nothing for a missing table. select reads every
 * row into a list before returning, so the cursor is already closed when callers iterate.
 */
package com.evdario.woo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records on a Storage. Each record class has one table named after the class, with one column
 * per field, made on first use in a writable file. Booleans are stored as 1 and 0, which SQLite's
 * TRUE and FALSE equal, so "u4=true" matches. Rows are found again by their rowid.
 */
public class Database {
	private final Storage storage;
	/**
	 * Classes whose table is known to exist; the set is concurrent, so threads can check and add
	 * to it without a lock.
	 */
	private final Set<Class<?>> tables = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

	public Database(Storage storage, boolean multithreaded) {
		this.storage = storage;
	}

	public void beginTransaction() {
		// Each begin must be ended by commitTransaction or rollbackTransaction.
		storage.db.beginTransaction();
	}

	public void commitTransaction() {
		SQLiteDatabase db = storage.db;
		// If the database is closed or not in a transaction, the commit does nothing instead of
		// throwing.
		if (db.isOpen() && db.inTransaction()) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	public void rollbackTransaction() {
		SQLiteDatabase db = storage.db;
		if (db != null && db.isOpen() && db.inTransaction())
			db.endTransaction();
	}

	public <T> IterableIterator<T> select(Class<T> table, String predicate) {
		return select(table, predicate, false);
	}

	/** Runs SELECT rowid,* FROM the class's table WHERE predicate; a file without the table has no rows. */
	public <T> IterableIterator<T> select(Class<T> table, String predicate, boolean forUpdate) {
		ArrayList<T> rows = new ArrayList<T>();
		if (ensureTable(table)) {
			Field[] fields = fields(table);
			// rowid is column 0, ahead of the table's columns; the predicate is inserted as
			// written, so it must be a complete WHERE condition, such as 1=1 to take every row.
			Cursor c = storage.db.rawQuery("SELECT rowid,* FROM " + table.getSimpleName() + " WHERE " + predicate, null);
			int[] columns = new int[fields.length];
			// Column indexes are looked up once per query; a field with no matching column gets -1
			// and keeps its default value.
			for (int k = 0; k < fields.length; k++)
				columns[k] = c.getColumnIndex(fields[k].getName());
			try {
				while (c.moveToNext()) {
					// newInstance needs an accessible no-argument constructor; a failure is
					// rethrown as RuntimeException below.
					T record = table.newInstance();
					for (int k = 0; k < fields.length; k++) {
						Field f = fields[k];
						int i = columns[k];
						if (i < 0 || c.isNull(i))
							continue;
						Class<?> type = f.getType();
						if (type == long.class)
							f.setLong(record, c.getLong(i));
						else if (type == int.class)
							f.setInt(record, c.getInt(i));
						else if (type == boolean.class)
							f.setBoolean(record, c.getLong(i) != 0);
						else if (type == byte[].class)
							f.set(record, c.getBlob(i));
						else
							f.set(record, c.getString(i));
					}
					((Persistent) record).database = this;
					((Persistent) record).rowid = c.getLong(0);
					// By this point the record carries this database and its rowid from column 0,
					// so modify() and deleteRecord find its row again.
					rows.add(record);
				}
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			} finally {
				c.close();
			}
		}
		return new IterableIterator<T>(rows.iterator());
	}

	public void addRecord(Object record) {
		Persistent p = (Persistent) record;
		ensureTable(p.getClass());
		// The rowid returned by the insert is kept; insertOrThrow throws on failure, which leaves
		// rowid and database unset.
		p.rowid = storage.db.insertOrThrow(p.getClass().getSimpleName(), null, values(p));
		p.database = this;
	}

	public void deleteRecord(Object record) {
		Persistent p = (Persistent) record;
		// A record that was never stored has rowid 0 and is only detached; after this, modify() on
		// it does nothing.
		if (p.rowid != 0)
			storage.db.delete(p.getClass().getSimpleName(), "rowid=?", new String[] { "" + p.rowid });
		p.database = null;
		p.rowid = 0;
	}

	public int countRecords(Class table) {
		return countRecords(table, false);
	}

	public int countRecords(Class table, boolean forUpdate) {
		// A table missing from a read-only file counts as 0 rows.
		return ensureTable(table) ? (int) DatabaseUtils.queryNumEntries(storage.db, table.getSimpleName()) : 0;
	}

	void update(Persistent p) {
		// Writes every field of the record, not only the changed ones, to the row matched by
		// rowid.
		storage.db.update(p.getClass().getSimpleName(), values(p), "rowid=?", new String[] { "" + p.rowid });
	}

	/**
	 * Makes the table if the file is writable; a read-only file only reports whether it has one.
	 * No lock is held here, since the SQL may wait for another thread's transaction.
	 */
	private boolean ensureTable(Class<?> table) {
		// Once a class is in the set, no further table SQL runs for it during this Database's
		// life.
		if (tables.contains(table))
			return true;
		String name = table.getSimpleName();
		if (storage.db.isReadOnly()) {
			Cursor c = storage.db.rawQuery("SELECT 1 FROM sqlite_master WHERE type=? AND name=?",
					new String[] { "table", name });
			try {
				if (!c.moveToFirst())
					return false;
			} finally {
				c.close();
			}
		} else {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
			Field[] fields = fields(table);
			for (int i = 0; i < fields.length; i++) {
				Class<?> type = fields[i].getType();
				// String fields become TEXT, byte[] fields BLOB, and every other type INTEGER; a
				// class with long id and String name gives (id INTEGER, name TEXT).
				sql.append(i > 0 ? ", " : "").append(fields[i].getName()).append(type == String.class ? " TEXT"
						: type == byte[].class ? " BLOB" : " INTEGER");
			}
			storage.db.execSQL(sql.append(")").toString());
		}
		// Added only after the table is found or created; a failed CREATE throws before this line,
		// so the next call tries again.
		tables.add(table);
		return true;
	}

	private static Field[] fields(Class<?> table) {
		ArrayList<Field> list = new ArrayList<Field>();
		for (Field f : table.getDeclaredFields()) {
			// Static and synthetic fields are skipped; getDeclaredFields returns only the class's
			// own fields, so Persistent's database and rowid never become columns.
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
				continue;
			f.setAccessible(true);
			list.add(f);
		}
		return list.toArray(new Field[list.size()]);
	}

	private static ContentValues values(Persistent record) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(record.getClass())) {
				Object value = f.get(record);
				if (value == null)
					values.putNull(f.getName());
				else if (value instanceof Boolean)
					values.put(f.getName(), ((Boolean) value) ? 1 : 0);
				else if (value instanceof Long)
					values.put(f.getName(), (Long) value);
				else if (value instanceof Integer)
					values.put(f.getName(), (Integer) value);
				else if (value instanceof byte[])
					values.put(f.getName(), (byte[]) value);
				else
					values.put(f.getName(), value.toString());
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}
}
