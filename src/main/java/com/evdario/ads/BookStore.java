/*
 * Keeps the reader's local data in one shared Storage, with a Database layered over it for typed
 * records: books (Book2), two kinds of bookmark record (Bookmark2 and Bookmark), download chunks,
 * key-value settings, words, notes and history records. Each record method calls initStorage first
 * when storage is null, wraps its select, add, modify or delete calls in a Database transaction,
 * rolls back when something throws and flushes with storage.commit. Most errors are swallowed, so
 * callers get null, 0, false or an unchanged store rather than an exception. migrateLegacyPrefs
 * either moves the old "book" SharedPreferences into key-value records once, or on later runs
 * loads those records back into Navigator's static fields.
 */
package com.evdario.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evdario.bean.BookmarkRecord;
import com.evdario.bean.Bookmark;
import com.evdario.bean.Bookmark2;
import com.evdario.bean.Book2;
import com.evdario.bean.Chapter2;
import com.evdario.bean.DownloadChunk;
import com.evdario.bean.Note;
import com.evdario.bean.PageItem;
import com.evdario.bean.Word;
import com.evdario.data.FeatureFlags;
import com.evdario.data.ServerConfig;
import com.evdario.util.FileUtils;
import com.evdario.woo.Database;
import com.evdario.woo.KeyValue;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class BookStore {
	/**
	 * Set by resolveDbPath on its first call and returned unchanged by every later call, whatever
	 * context is passed.
	 */
	private static String dbPath;
	/**
	 * Null until initStorage opens it, and null again after a successful closeStorage. It is
	 * volatile so the unlocked null checks in the accessors see the value written inside the
	 * synchronized initStorage.
	 */
	private static volatile Storage storage = null;
	/**
	 * The wrapper that all record access goes through; it is opened and cleared together with
	 * storage.
	 */
	private static Database database = null;
	/**
	 * The first context passed to initStorage or migrateLegacyPrefs. Methods without a context
	 * parameter, such as maxBookOrder, saveReadingPosition, latestHistoryId, resetDailyCounters
	 * and listReadRecords for all books, use it instead. The storage path itself does not depend
	 * on any context.
	 */
	private static Context appContext = null;

	/**
	 * Storage is opened once and the Database is built on it. Callers test storage without holding
	 * the lock, and the test is repeated here; storage is set only after the Database, so a caller
	 * that sees it set also sees the Database. The first context passed is kept as appContext.
	 */
	private static synchronized void initStorage(Context context) {
		if (storage == null) {
			Storage opened = StorageFactory.getInstance().createStorage();
			opened.open(resolveDbPath(context), 0x80000);
			database = new Database(opened, true);
			storage = opened;
		}
		// Builds a Database over the already open storage if the database handle has been cleared
		// while storage is still set.
		if (database == null)
			database = new Database(storage, true);
		if (appContext == null)
			appContext = context;
	}

	/**
	 * Flushes and closes the shared storage, then clears both handles so the next accessor reopens
	 * it through initStorage. If commit or close throws, the catch skips the assignments and both
	 * handles stay as they were.
	 */
	public static void closeStorage() {
		try {
			if (storage != null) {
				storage.commit();
				storage.close();
			}
			storage = null;
			database = null;
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Delegates to FileUtil.resolveFile with deleteOnExit false; the path returned is whatever
	 * that call yields.
	 */
	public static String getStoredFile(Context context,
			String assetName, String fileName) {
		return FileUtil
				.resolveFile(context, assetName, fileName, false);
	}

	public static String getStoredFile(Context context,
			String assetName, String fileName, boolean deleteOnExit) {
		return FileUtil.resolveFile(context, assetName,
				fileName, deleteOnExit);
	}

	/**
	 * Builds the path from FileUtil's data directory and ServerConfig.localDbName, then caches it.
	 * A failure to create the directory is ignored. FileUtil.migrateLegacyFile runs only on this
	 * first resolution, and the context argument is never read.
	 */
	private static String resolveDbPath(Context context) {
		if (dbPath != null) {
			return dbPath;
		}
		String basePath = FileUtil.getDataDir();
		try {
			Navigator.ensureDir(basePath);
		} catch (Exception e) {
		}
		// The two parts are joined without a separator, so the data directory string needs to end
		// with one.
		dbPath = (basePath + ServerConfig.localDbName);

		FileUtil.migrateLegacyFile(dbPath);

		return dbPath;
	}

	/**
	 * On the first run (hasdone false in the "book" preferences) this restores the bundled books,
	 * copies each legacy setting into Navigator and the key-value store, converts per-book
	 * positions and up to ten saved read records, and then sets hasdone. On later runs it reorders
	 * the bundled books and reads the settings back from key-value records. Both paths then run
	 * migrateWordFile, restore the bundled books when the book list is empty or null, and call
	 * BookWordService.verifyDatabaseFile. Any exception that reaches the outer catch silently ends
	 * the whole routine.
	 */
	public static void migrateLegacyPrefs(Context context) {
		try {
			if (appContext == null) {
				appContext = context;
			}
			SharedPreferences prefs = context
					.getSharedPreferences("book", Context.MODE_PRIVATE);

			if (!prefs.getBoolean("hasdone", false)) {
				// Runs first, so the books array used for the last book and the n-indexed
				// positions below exists and those books are already stored.
				Book2[] books = restoreBooks(context);

				// A fixed literal is passed through Navigator.encodeText, and the result is stored
				// under PREF_DEVICEID.
				putKeyValue(context, "PREF_DEVICEID",
						Navigator.encodeText("20200109.reader.example"));
				// Each setting has its own try, so one bad legacy value does not stop the rest.
				// Navigator keeps the value read, or the default shown, and the same value is
				// stored as text; fullScreen is stored as "1" or "0".
				try {
					Navigator.fullScreen = prefs.getBoolean(
							"fullScreen", false);
					putKeyValue(context, "PREF_FULLSCREEN",
							Navigator.fullScreen ? "1" : "0");
				} catch (Exception e) {
				}
				try {
					Navigator.textSize = prefs.getInt("textSize", 28);
					putKeyValue(context, "PREF_TEXTSIZE", "" + Navigator.textSize);
				} catch (Exception e) {
				}
				try {
					Navigator.styleIndex = prefs.getInt("styleIndex", 1);
					putKeyValue(context, "PREF_STYLEINDEX", "" + Navigator.styleIndex);
				} catch (Exception e) {
				}
				try {
					// The legacy lastBook value survives only when loadBundledBooks returns no
					// books; otherwise the first bundled book's id replaces it.
					Navigator.currentBookId = prefs.getLong(
							"lastBook", 0L);
					if (books.length > 0) {
						Navigator.currentBookId = books[0].getId();
					}
					putKeyValue(context, "PREF_LASTBOOK", "" + Navigator.currentBookId);
				} catch (Exception e) {
				}
				try {
					Navigator.chapterIndex = prefs.getInt("lastRead",
							0);
					putKeyValue(context, "PREF_LASTCHAPTER", "" + Navigator.chapterIndex);
				} catch (Exception e) {
				}
				try {
					Navigator.wordIndex = prefs.getInt("lastWord", 0);
					putKeyValue(context, "PREF_LASTWORD", "" + Navigator.wordIndex);
				} catch (Exception e) {
				}
				try {
					// Legacy positions sit under keys n0, n1 and so on, matching the index into
					// the bundled books array, each stored as chapter^word. For example, "12^340"
					// under n2 saves chapter 12, word 340 for books[2]. A value without a second
					// part throws on parts[1], and only that entry is skipped.
					int i = 0;
					for (; i < books.length; i++) {
						String value = prefs.getString("n" + i,
								"");
						if (!"".equals(value)) {
							try {
								String[] parts = value.split("\\^");
								int chapter = Navigator.parseIntOr(parts[0],
										0);
								int word = Navigator.parseIntOr(parts[1],
										0);
								saveReadingPosition(books[i].getId(),
										chapter, word);
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
				}
				// Reads up to ten legacy entries, u0 to u9, each as id^u1^u2^u4. An empty value,
				// or an empty field among the first three, skips the entry. The record's u3 is the
				// loaded book's u1 and u2 joined by a space and trimmed. A failure inside one
				// entry drops only that entry; a failure reading the preference itself ends the
				// loop.
				for (int ii = 0; ii < 10; ii++) {
					try {
						String value = prefs.getString(
								"u" + ii, "");
						if ("".equals(value))
							continue;
						try {
							String[] parts = value.split("\\^");
							Bookmark bookmark = new Bookmark();
							String field = Navigator.nullToDefault(
									parts[0].trim(), "");
							if (field.equals("")) {
								continue;
							}
							bookmark.setId(Long.parseLong(field));
							field = Navigator.nullToDefault(
									parts[1].trim(), "");
							if (field.equals("")) {
								continue;
							}
							bookmark.setU1(Integer.parseInt(field));
							field = Navigator.nullToDefault(
									parts[2].trim(), "");
							if (field.equals("")) {
								continue;
							}
							bookmark.setU2(Integer.parseInt(field));
							// When loadBook returns null, the next statement throws and the inner
							// catch drops this entry.
							Book2 book = Navigator.loadBook(bookmark.getId());
							bookmark.setU3((book.getU1() + " " + book
									.getU2()).trim());
							bookmark.setU4(Navigator
									.nullToDefault(parts[3].trim(), ""));
							saveReadRecord(context, bookmark);
						} catch (Exception e) {
						}
					} catch (Exception e) {
						break;
					}
				}

				// hasdone is written only after all the steps above. An exception that escapes to
				// the outer catch, for example from restoreBooks or the PREF_DEVICEID write,
				// leaves it false, so the migration runs again on the next call.
				SharedPreferences.Editor editor = prefs
						.edit();
				editor.putBoolean("hasdone", true);
				editor.commit();
			} else {

				// Later runs first reapply the bundled ordering. Each setting then falls back to
				// 28, 1, 0 or false through the parse helpers when its key-value record is missing
				// or not a number.
				reorderBooks(context);

				Navigator.fullScreen = Navigator.parseBoolOr(
						getKeyValue(context, "PREF_FULLSCREEN"), false);

				Navigator.textSize = Navigator.parseIntOr(
						getKeyValue(context, "PREF_TEXTSIZE"), 28);

				Navigator.styleIndex = Navigator.parseIntOr(
						getKeyValue(context, "PREF_STYLEINDEX"), 1);

				Navigator.currentBookId = Navigator.parseLongOr(
						getKeyValue(context, "PREF_LASTBOOK"), 0L);
				ensureLastBook(context);

				Navigator.chapterIndex = Navigator.parseIntOr(
						getKeyValue(context, "PREF_LASTCHAPTER"), 0);
				Navigator.wordIndex = Navigator.parseIntOr(
						getKeyValue(context, "PREF_LASTWORD"), 0);
			}

			migrateWordFile(context);

			// Restores the bundled books again when listing fails or finds no book, for example
			// after the book table was emptied.
			ArrayList<Book2> storedBooks = listBooks(context);
			if ((storedBooks == null) || (storedBooks.size() < 1)) {
				restoreBooks(context);
			}
			BookWordService.verifyDatabaseFile();

		} catch (Exception e) {
		}
	}

	/**
	 * When Navigator cannot load the saved book, currentBookId falls back to firstBookId, which is
	 * 0 when no book is stored.
	 */
	private static void ensureLastBook(Context context) {
		if (Navigator.loadBook(Navigator.currentBookId) == null)
			Navigator.currentBookId = firstBookId(context);
	}

	/**
	 * Returns the id given to a newly added bookmark, or 0 when nothing is added or something
	 * fails. With a positive id, it adds nothing if a stored bookmark already has the same u1, u2
	 * and u3. Otherwise, and always for an id of 0 or below, the new id is one more than the
	 * highest stored id, or 1 for an empty table; for example, stored ids 3 and 7 give 8. The
	 * caller's object receives the new id.
	 */
	public static int saveBookmark(Context context,
			Bookmark2 bookmark) {
		int i = 0;
		try {
			if (storage == null)
				initStorage(context);
			database.beginTransaction();
			try {
				if (bookmark.getId() > 0) {
					Iterator<Bookmark2> matches = database.select(
							Bookmark2.class,
							"u1="
									+ bookmark.getU1()
									+ " and u2="
									+ bookmark.getU2()
									+ " and u3="
									+ bookmark.getU3(),
							true);
					// nothing is added when an equal bookmark is already stored
					if ((matches == null) || (!matches.hasNext())) {
						int j = 1;
						Iterator<Bookmark2> last = database.select(
								Bookmark2.class, "id>0 order by id desc", true);
						if ((last != null) && (last.hasNext()))
							j = last.next().getId() + 1;
						database.commitTransaction();

						database.beginTransaction();
						i = j;
						bookmark.setId(j);

						// A separate Bookmark2 with the same five fields and the new id is passed
						// to addRecord, not the caller's object.
						Bookmark2 copy = new Bookmark2();
						copy.setId(j);
						copy.setU1(bookmark.getU1());
						copy.setU2(bookmark.getU2());
						copy.setU3(bookmark.getU3());
						copy.setU4(bookmark.getU4());
						copy.setU5(bookmark.getU5());
						database.addRecord(copy);
					}
				} else {
					int j = 1;
					Iterator<Bookmark2> last = database.select(
							Bookmark2.class, "id>0 order by id desc", true);
					if ((last != null) && (last.hasNext()))
						j = 1 + last.next().getId();
					database.commitTransaction();

					database.beginTransaction();
					i = j;
					bookmark.setId(j);

					Bookmark2 copy = new Bookmark2();
					copy.setId(j);
					copy.setU1(bookmark.getU1());
					copy.setU2(bookmark.getU2());
					copy.setU3(bookmark.getU3());
					copy.setU4(bookmark.getU4());
					copy.setU5(bookmark.getU5());
					database.addRecord(copy);
				}
				database.commitTransaction();
			} catch (Exception e) {
				database.rollbackTransaction();
			}
			// Runs whether the transaction above was committed or rolled back.
			storage.commit();
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Returns every bookmark with a positive id, in the order the Database yields them. On failure
	 * it returns what was collected before the error, never null.
	 */
	public static ArrayList<Bookmark2> listBookmarks(Context context) {
		if (storage == null)
			initStorage(context);
		ArrayList<Bookmark2> bookmarks = new ArrayList<>();
		try {
			database.beginTransaction();
			Iterator<Bookmark2> iterator = database.select(Bookmark2.class,
					"id>0", false);
			while (iterator.hasNext())
				bookmarks.add(iterator.next());
			database.commitTransaction();
			storage.commit();
			return bookmarks;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return bookmarks;
	}

	/**
	 * Returns the id of the first bookmark matching all three values, or 0 when none matches or
	 * the query fails; saveBookmark applies the same three-value match for its check.
	 */
	public static int findBookmarkId(Context context, int u1,
			int u2, int u3) {
		if (storage == null)
			initStorage(context);
		int i = 0;
		try {
			database.beginTransaction();
			Iterator<Bookmark2> iterator = database.select(
					Bookmark2.class,
					"u1=" + u1 + " and u2=" + u2 + " and u3="
							+ u3, false);
			if (iterator.hasNext())
				i = iterator.next().getId();
			database.commitTransaction();
			storage.commit();
			return i;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return i;
	}

	/**
	 * Returns null when no bookmark has that id or the query fails.
	 */
	public static Bookmark2 getBookmark(Context context, int id) {
		if (storage == null)
			initStorage(context);
		Bookmark2 bookmark = null;
		try {
			database.beginTransaction();
			Iterator<Bookmark2> iterator = database.select(Bookmark2.class,
					"id=" + id, false);
			if (iterator.hasNext())
				bookmark = iterator.next();
			database.commitTransaction();
			storage.commit();
			return bookmark;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return bookmark;
	}

	/**
	 * Deletes only the first record found with that id; an unknown id just commits an empty
	 * transaction.
	 */
	public static void deleteBookmark(Context context, int id) {
		Iterator<Bookmark2> iterator;
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			iterator = database.select(Bookmark2.class, "id=" + id, true);
			if (iterator.hasNext())
				database.deleteRecord(iterator.next());
			database.commitTransaction();
			storage.commit();
			return;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
	}

	/**
	 * True when at least one download chunk is stored under the id; false when none is stored or
	 * the query fails.
	 */
	public static boolean hasChunks(Context context, int id) {
		if (storage == null)
			initStorage(context);

		boolean found = false;
		try {
			database.beginTransaction();
			Iterator<DownloadChunk> iterator = database.select(
					DownloadChunk.class, "id=" + id, false);
			if (iterator.hasNext())
				found = true;
			database.commitTransaction();
			storage.commit();
			return found;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return found;
	}

	/**
	 * All chunks are added inside one transaction, so a failure on any of them rolls back that
	 * whole transaction rather than a single chunk.
	 */
	public static void addChunks(Context context,
			List<DownloadChunk> chunks) {
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			Iterator<DownloadChunk> iterator = chunks.iterator();
			while (iterator.hasNext())
				database.addRecord(iterator.next());
			database.commitTransaction();
			storage.commit();
		} catch (Exception e) {
			database.rollbackTransaction();
		}
	}

	/**
	 * Sets u4 on the first chunk matching both id and u1. No chunk is created when none matches.
	 */
	public static void updateChunk(Context context, int id, int u1, int done) {
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			Iterator<DownloadChunk> iterator = database
					.select(DownloadChunk.class, "id=" + id + " and u1=" + u1, true);
			if (iterator.hasNext()) {
				DownloadChunk chunk = iterator
						.next();
				chunk.setU4(done);
				chunk.modify();
			}
			database.commitTransaction();
			storage.commit();
		} catch (Exception e) {
			database.rollbackTransaction();
		}
	}

	/**
	 * Returns the chunks for the id, or an empty list when there are none or the query fails.
	 */
	public static List<DownloadChunk> listChunks(Context context, int id) {
		if (storage == null)
			initStorage(context);

		List<DownloadChunk> chunks = new ArrayList<>();
		try {
			database.beginTransaction();
			Iterator<DownloadChunk> iterator = database.select(
					DownloadChunk.class, "id=" + id, false);
			while (iterator.hasNext())
				chunks.add(iterator.next());
			database.commitTransaction();
			storage.commit();
			return chunks;

		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return chunks;
	}

	/**
	 * Unlike deleteBookmark, this removes every chunk with the id, not just the first.
	 */
	public static void deleteChunks(Context context, int id) {
		Iterator<DownloadChunk> iterator;
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			iterator = database.select(DownloadChunk.class, "id=" + id,
					true);

			while (iterator.hasNext())
				database.deleteRecord(iterator.next());
			database.commitTransaction();
			storage.commit();
			return;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
	}

	/**
	 * Single quotes in the key are doubled before it goes into the quoted condition, so the key
	 * it's becomes 'it''s'. Returns null when the key is absent or the query fails; callers such
	 * as migrateLegacyPrefs turn that null into defaults through the parse helpers.
	 */
	public static String getKeyValue(Context context, String key) {
		String str = null;
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			Iterator<KeyValue> iterator = database.select(
					KeyValue.class,
					"key='" + Navigator.replaceAll(key, "'", "''") + "'", true);
			if ((iterator != null) && (iterator.hasNext()))
				str = iterator.next().getValue();
			database.commitTransaction();
			storage.commit();
			return str;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return str;
	}

	/**
	 * Changes the value of the first record found for the key, or adds a new record when none
	 * exists. Repeated calls for the same key therefore keep updating one record instead of adding
	 * more.
	 */
	public static void putKeyValue(Context context, String key,
			String value) {
		Iterator<KeyValue> iterator;
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			iterator = database.select(
					KeyValue.class,
					"key='" + Navigator.replaceAll(key, "'", "''") + "'", true);
			if ((iterator != null) && (iterator.hasNext())) {
				KeyValue keyValue = iterator.next();
				keyValue.setValue(value);
				keyValue.modify();
			} else {
				database.commitTransaction();

				database.beginTransaction();
				KeyValue newKeyValue = new KeyValue();
				newKeyValue.setKey(key);
				newKeyValue.setValue(value);
				database.addRecord(newKeyValue);
			}
			database.commitTransaction();
			storage.commit();
			return;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
	}

	/**
	 * Removes only the first record found for the key; an absent key just commits an empty
	 * transaction.
	 */
	public static void deleteKeyValue(Context context, String key) {
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			Iterator<KeyValue> iterator = database.select(
					KeyValue.class,
					"key='" + Navigator.replaceAll(key, "'", "''") + "'", true);
			if ((iterator != null) && (iterator.hasNext()))
				database.deleteRecord(iterator.next());
			database.commitTransaction();
			storage.commit();
			return;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
	}

	/**
	 * Read records (Bookmark) are looked up by the pair id and u1. Returns the first match, or
	 * null when there is none or the query fails.
	 */
	public static Bookmark getReadRecord(Context context, long id, int u1) {
		Iterator<Bookmark> iterator;
		if (storage == null)
			initStorage(context);
		Bookmark record = null;
		try {
			database.beginTransaction();
			iterator = database.select(Bookmark.class, "id="
					+ id + " and u1=" + u1, false);
			if ((iterator != null) && (iterator.hasNext())) {
				record = iterator.next();
			}
			database.commitTransaction();
			storage.commit();
			return record;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return record;
	}

	/**
	 * With a positive id, returns that book's records, or null when Navigator cannot load the
	 * book. With 0 or less, it builds an id list starting from "0", adds each stored book id
	 * through Navigator.addItem, and returns the records for those ids sorted by u7 descending.
	 * The book list is read through appContext, not the context passed in. Returns null when the
	 * select yields no iterator or fails before the list is made.
	 */
	public static ArrayList<Bookmark> listReadRecords(Context context, long id) {
		String bookIds = "0";
		if (id > 0L) {
			if (Navigator.loadBook(id) == null)
				return null;
		} else {
			ArrayList<Book2> books = listBooks(appContext);
			Iterator<Book2> bookIterator = books == null ? new ArrayList<Book2>().iterator() : books.iterator();
			while (bookIterator.hasNext())
				bookIds = Navigator.addItem(""
						+ bookIterator.next().getId(), bookIds);
		}
		if (storage == null)
			initStorage(context);
		ArrayList<Bookmark> records = null;
		try {
			database.beginTransaction();
			Iterator<Bookmark> iterator = database.select(Bookmark.class,
					(id > 0L) ? "id=" + id
							: "id IN (" + bookIds + ") order by u7 desc", false);
			if (iterator != null) {
				records = new ArrayList<>();
				while (iterator.hasNext())
					records.add(iterator.next());
			}
			database.commitTransaction();
			storage.commit();
			return records;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return records;
	}

	/**
	 * Ignores null records and ids below 1. A stored record with the same id and u1 gets u2 to u6
	 * copied over and keeps the larger u7; for example, stored 5 and incoming 3 keeps 5. Otherwise
	 * the caller's object itself is added.
	 */
	public static void saveReadRecord(Context context, Bookmark record) {
		try {
			if ((record == null) || (record.getId() < 1L))
				return;
			// The lookup runs in its own transaction and commits before the write transaction
			// below begins.
			Bookmark storedRecord = getReadRecord(context, record.getId(), record.getU1());
			if (storage == null)
				initStorage(context);
			database.beginTransaction();
			try {
				if (storedRecord != null) {
					storedRecord.setU2(record.getU2());
					storedRecord.setU3(record.getU3());
					storedRecord.setU4(record.getU4());
					storedRecord.setU5(record.getU5());
					storedRecord.setU6(record.getU6());
					if (storedRecord.getU7() < record.getU7())
						storedRecord.setU7(record.getU7());
					storedRecord.modify();
				} else {
					database.addRecord(record);
				}
				database.commitTransaction();
				storage.commit();
			} catch (Exception e) {
				database.rollbackTransaction();
			}
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes the first read record matching both id and u1. A missing pair changes nothing.
	 */
	public static void deleteReadRecord(Context context, long id, int u1) {
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			Iterator<Bookmark> iterator = database.select(Bookmark.class,
					"id=" + id + " and u1=" + u1, true);
			if ((iterator != null) && (iterator.hasNext()))
				database.deleteRecord(iterator.next());
			database.commitTransaction();
			storage.commit();
			return;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
	}

	/**
	 * Sets u7 to count plus one, so count 4 stores 5; the stored u7 is never read here. A missing
	 * id and chapter pair changes nothing.
	 */
	public static void updateReadCount(Context context, long bookId, int chapter, int count) {
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			Iterator<Bookmark> iterator = database.select(Bookmark.class,
					"id=" + bookId + " and u1=" + chapter, true);
			if ((iterator != null) && (iterator.hasNext())) {
				Bookmark storedRecord = iterator.next();
				storedRecord.setU7(count + 1);
				storedRecord.modify();
			}
			database.commitTransaction();
			storage.commit();
			return;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
	}

	/**
	 * Returns the stored Book2 for the id, or null. Unlike the list methods it does not clone, and
	 * saveBook, replaceBookIfNewer and saveReadingPosition call modify on the object it returns.
	 */
	protected static Book2 getBook(Context context, long bookId) {
		Iterator<Book2> iterator;
		if (storage == null)
			initStorage(context);
		Book2 book = null;
		try {
			database.beginTransaction();
			iterator = database.select(Book2.class, "id=" + bookId,
					false);
			if ((iterator != null) && (iterator.hasNext())) {
				book = iterator.next();
			}
			database.commitTransaction();
			storage.commit();

			return book;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return book;
	}

	/**
	 * Returns true only when a new book is added; null books and ids below 1 return false. A
	 * stored book is merged: u1, u2, u3, u7 and u15 are always overwritten; u4, u5 and u10 only
	 * grow; u6, u8 and u9 change only for positive values; u11 to u14 change only when the new
	 * string is not empty. For example, stored u4 10 and incoming 8 keeps 10. A new book is stored
	 * as a clone of the caller's object.
	 */
	public static boolean saveBook(Context context, Book2 book) {
		boolean inserted = false;
		if (book != null)
			try {
				if (book.getId() >= 1L) {
					Book2 storedBook = getBook(context, book.getId());
					if (storage == null)
						initStorage(context);
					database.beginTransaction();
					try {
						if (storedBook != null) {
							storedBook.setU1(book.getU1());
							storedBook.setU2(book.getU2());
							storedBook.setU3(book.getU3());
							if (book.getU4() > storedBook.getU4())
								storedBook.setU4(book.getU4());
							if (book.getU5() > storedBook.getU5())
								storedBook.setU5(book.getU5());
							if (book.getU6() > 0)
								storedBook.setU6(book.getU6());
							storedBook.setU7(book.getU7());
							if (book.getU8() > 0)
								storedBook.setU8(book.getU8());
							if (book.getU9() > 0)
								storedBook.setU9(book.getU9());
							if (book.getU10() > storedBook.getU10())
								storedBook.setU10(book.getU10());
							if (!"".equals(book.getU11()))
								storedBook.setU11(book.getU11());
							if (!"".equals(book.getU12()))
								storedBook.setU12(book.getU12());
							if (!"".equals(book.getU13()))
								storedBook.setU13(book.getU13());
							if (!"".equals(book.getU14()))
								storedBook.setU14(book.getU14());

							storedBook.setU15(book.getU15());
							storedBook.modify();
						} else {
							inserted = true;
							Book2 copy = (Book2) book
									.clone();
							database.addRecord(copy);
						}
						database.commitTransaction();
					} catch (Exception e) {
						database.rollbackTransaction();
					}
					storage.commit();
				}
			} catch (Exception e) {
			}
		return inserted;
	}

	/**
	 * Ignores ids below 1. Deletes the first Book2 record with the id, then the book's file in the
	 * category 0 directory; if delete throws, the file is renamed with an .old suffix instead. The
	 * record and file steps have separate catches, so a failed delete of the record still lets the
	 * file step run.
	 */
	public static void deleteBook(Context context, long bookId) {
		Iterator<Book2> iterator;
		if (bookId < 1L)
			return;
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			iterator = database.select(Book2.class,
					"id=" + bookId, true);
			if (iterator.hasNext())
				database.deleteRecord(iterator.next());
			database.commitTransaction();
			storage.commit();
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		try {
			File file = new File(FileUtil.getTypeDir(bookId, 0)
					+ FileUtil.buildFileName(bookId, 0L, 0));
			try {
				if (file.exists())
					file.delete();
			} catch (Exception e) {
				if (file.exists())
					file.renameTo(new File(file.getAbsoluteFile()
							+ ".old"));
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Besides what deleteBook does, this clears Navigator.currentBook when it is the book being
	 * removed, and deletes every Bookmark2 whose u1 equals the book id. With deleteFiles it also
	 * removes the category 3 directory recursively. The file, the book record, the bookmarks and
	 * the directory are handled in separate steps, so a failure in one does not stop the next.
	 */
	public static void removeBook(Context context, long bookId,
			boolean deleteFiles) {
		Iterator<Book2> iterator;
		if (bookId < 1L)
			return;
		if ((Navigator.currentBook != null)
				&& (bookId == Navigator.currentBook.getId())) {
			Navigator.currentBook = null;
		}
		if (storage == null)
			initStorage(context);
		try {
			String path = FileUtil.getTypeDir(bookId, 0)
					+ FileUtil.buildFileName(bookId, 0L, 0);
			File file = new File(path);
			if (file.exists())
				file.delete();
		} catch (Exception e) {
		}

		try {
			database.beginTransaction();
			iterator = database.select(Book2.class,
					"id=" + bookId, true);
			if (iterator.hasNext())
				database.deleteRecord(iterator.next());
			database.commitTransaction();
			storage.commit();
		} catch (Exception eee) {
			database.rollbackTransaction();
		}
		try {
			database.beginTransaction();
			Iterator<Bookmark2> bookmarkIterator = database.select(
					Bookmark2.class, "u1=" + bookId, true);
			while (bookmarkIterator.hasNext())
				database.deleteRecord(bookmarkIterator.next());
			database.commitTransaction();
			storage.commit();
		} catch (Exception eee) {
			database.rollbackTransaction();
		}
		if (deleteFiles) {
			try {
				FileUtils.deleteRecursive(new File(FileUtil.getTypeDir(bookId, 3)));
			} catch (Exception eee) {
			}
		}
	}

	/**
	 * restoreBooks calls this for each bundled book. It first deletes the book's file in the
	 * directory chosen by typeToCategory of u3, whatever u7 holds. Only when u7 is 1 or less does
	 * it write the record. A stored book is overwritten field by field only when its u4 is not
	 * larger than the incoming u4: stored 3 against incoming 5 replaces it, stored 5 against
	 * incoming 3 keeps it. A missing book is added as the caller's object itself, not a clone.
	 */
	public static void replaceBookIfNewer(Context context, Book2 book) {
		try {
			if ((book == null) || (book.getId() < 1L))
				return;
			int i = FileUtil.typeToCategory(book.getU3());
			String dir = FileUtil.getTypeDir(book.getId(), i);
			try {
				String j = FileUtil.buildFileName(book.getId(), 0L, i);
				File f = new File(dir + j);
				if (f.exists())
					f.delete();

			} catch (Exception e) {
			}

			if (book.getU7() <= 1) {
				Book2 storedBook = getBook(context, book.getId());
				if (storage == null)
					initStorage(context);
				database.beginTransaction();
				try {
					if (storedBook != null) {
						if (storedBook.getU4() <= book.getU4()) {
							storedBook.setU1(book.getU1());
							storedBook.setU2(book.getU2());
							storedBook.setU3(book.getU3());
							storedBook.setU4(book.getU4());
							storedBook.setU5(book.getU5());
							storedBook.setU6(book.getU6());
							storedBook.setU7(book.getU7());
							storedBook.setU8(book.getU8());
							storedBook.setU9(book.getU9());
							storedBook.setU10(book.getU10());
							storedBook.setU11(book.getU11());
							storedBook.setU12(book.getU12());
							storedBook.setU13(book.getU13());
							storedBook.setU14(book.getU14());
							storedBook.setU15(book.getU15());
							storedBook.modify();
						}
					} else {
						database.addRecord(book);
					}
					database.commitTransaction();
				} catch (Exception eee) {
					database.rollbackTransaction();
				}
				storage.commit();
			}

		} catch (Exception eee) {
		}
	}

	/**
	 * Returns clones of all books with a positive id, sorted by u6 descending then id. Returns
	 * null when the select yields no iterator or fails before the list is made.
	 */
	public static ArrayList<Book2> listBooks(Context context) {
		if (storage == null)
			initStorage(context);

		ArrayList<Book2> books = null;
		try {
			database.beginTransaction();
			Iterator<Book2> iterator = database.select(Book2.class,
					"id>0 order by u6 desc, id", false);
			if (iterator != null) {
				books = new ArrayList<>();
				while (iterator.hasNext())
					books.add((Book2) iterator.next().clone());
			}
			database.commitTransaction();
			storage.commit();

		} catch (Exception eee) {
			database.rollbackTransaction();
		}
		return books;
	}

	/**
	 * Returns at most excludeRecentCount books in the same order, skipping any book whose id is
	 * listed in BookWordService.joinBookIds; skipped books do not count toward the limit. For
	 * example, a limit of 3 with the second book skipped returns the first, third and fourth. A
	 * limit of 0 or less gives an empty list.
	 */
	public static ArrayList<Book2> listBooksExcluding(Context context,
			int excludeRecentCount) {
		String innerStudyBooks = BookWordService.joinBookIds();
		if (storage == null)
			initStorage(context);
		ArrayList<Book2> books = null;
		try {
			database.beginTransaction();
			Iterator<Book2> iterator = database.select(Book2.class,
					"id>0 order by u6 desc, id", false);
			if (iterator != null) {
				books = new ArrayList<>();
				int j = 0;

				while ((iterator.hasNext())
						&& (j <= excludeRecentCount - 1)) {
					Book2 book = (Book2) iterator
							.next().clone();
					if (Navigator.containsItem("" + book.getId(),
							innerStudyBooks))
						continue;
					j++;
					books.add(book);
				}
			}
			database.commitTransaction();
			storage.commit();

		} catch (Exception eee) {
			database.rollbackTransaction();
		}
		return books;
	}

	/**
	 * Pages are numbered from 1, and a pageIndex below 1 is treated as 1. The loop skips
	 * (page-1)*pageSize books without cloning them, then clones up to pageSize more. For example,
	 * page 3 with size 10 skips 20 books and returns books 21 to 30, or fewer if the table ends.
	 */
	public static ArrayList<Book2> listBooksPage(Context context,
			int pageIndex, int pageSize) {
		if (storage == null)
			initStorage(context);

		ArrayList<Book2> books = null;
		try {
			database.beginTransaction();
			Iterator<Book2> iterator = database.select(Book2.class,
					"id>0 order by u6 desc, id", false);
			if (iterator != null) {
				books = new ArrayList<>();
				int j = 0;
				int page;
				if (pageIndex < 1)
					page = 1;
				else
					page = pageIndex;
				while (iterator.hasNext()) {
					if (j < (page - 1) * pageSize) {
						j = j + 1;
						iterator.next();
					} else {
						if (j >= page * pageSize)
							break;
						j++;
						books.add((Book2) iterator
								.next().clone());
					}
				}
			}
			database.commitTransaction();
			storage.commit();
		} catch (Exception eee) {
			database.rollbackTransaction();
		}
		return books;
	}

	/**
	 * Counts Book2 records through countRecords; returns 0 when the count fails.
	 */
	public static int countBooks(Context context) {
		if (storage == null)
			initStorage(context);
		int count = 0;
		try {
			database.beginTransaction();
			count = database.countRecords(Book2.class);

			database.commitTransaction();
			storage.commit();
		} catch (Exception eee) {
			database.rollbackTransaction();
		}
		return count;
	}

	/**
	 * Takes the u6 of the first book in u6-descending order, which is the largest u6. Returns 0
	 * when there are no books or that value is not positive. Uses appContext because no context is
	 * passed.
	 */
	public static int maxBookOrder() {
		if (storage == null)
			initStorage(appContext);
		int order = 0;
		try {
			database.beginTransaction();
			Iterator<Book2> iterator = database.select(
					Book2.class, "id>0 order by u6 desc, id", false);

			Book2 book;
			if (iterator != null) {
				if (iterator.hasNext()) {
					book = iterator.next();
					if (book.getU6() > 0)
						order = book.getU6();
				}
			}

			database.commitTransaction();
			storage.commit();
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return order;
	}

	/**
	 * Gives the book the largest stored u6 plus one (largest 7 gives 8), so listBooks returns it
	 * first, and then saves it. A null book throws inside the try, and the call returns without
	 * effect.
	 */
	public static void appendBook(Context context, Book2 book) {
		try {
			book.setU6(1 + maxBookOrder());

			saveBook(context, book);
			return;
		} catch (Exception eee) {
			return;
		}
	}

	/**
	 * Like listBooks, but sorted by u6 alone, and every book for which Navigator.needsDownload
	 * returns true is left out.
	 */
	public static ArrayList<Book2> listVisibleBooks(Context context) {
		if (storage == null)
			initStorage(context);
		ArrayList<Book2> books = null;
		try {

			database.beginTransaction();
			Iterator<Book2> iterator = database.select(Book2.class,
					"id>0 order by u6 desc", false);
			if (iterator != null) {
				books = new ArrayList<>();
				while (iterator.hasNext()) {
					Book2 book = (Book2) iterator.next().clone();
					if (Navigator.needsDownload(context, book))
						continue;
					books.add(book);
				}
			}
			database.commitTransaction();
			storage.commit();

		} catch (Exception eee) {
			database.rollbackTransaction();
		}

		return books;
	}

	/**
	 * Returns the bundled array as loaded, after passing each book through replaceBookIfNewer. The
	 * array is returned whether or not a given book was written.
	 */
	public static Book2[] restoreBooks(Context context) {
		Book2[] books = BookWordService.loadBundledBooks();
		int i = 0;
		while (i < books.length) {
			replaceBookIfNewer(context, books[i]);
			i++;
		}
		return books;
	}

	/**
	 * Gives the bundled books descending u6 values anchored on the last book's own u6. With n
	 * books and a last u6 of k, book i gets n + k - i; for example, 3 books with k 2 get 5, 4 and
	 * 3. saveBook overwrites u6 because these values are positive when k is 0 or more. An empty
	 * array throws on the index, and the catch ends the call.
	 */
	public static void reorderBooks(Context context) {
		try {
			Book2[] books = BookWordService.loadBundledBooks();

			// Read before the loop, because the loop later overwrites the last book's u6.
			int ii = books[(books.length - 1)].getU6();
			for (int i = 0; i < books.length; i++) {
				books[i].setU6(books.length + ii - i);
				saveBook(context, books[i]);

			}
			return;

		} catch (Exception eee) {
		}
	}

	/**
	 * For each stored book, fetches a parameter string from BookWordService, parses it with
	 * FeatureFlags.parseBook and copies only u1 from the result. Books whose parse returns null
	 * stay unchanged. All updates share one transaction, so an exception rolls back that
	 * transaction.
	 */
	public static void refreshBookInfo(Context context) {
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();

			Iterator<Book2> iterator = database.select(Book2.class,
					"id>0 order by u6 desc, id", true);

			Book2 book;
			String extend;
			Book2 parsed;
			if (iterator != null)
				while (iterator.hasNext()) {
					book = iterator.next();
					if (book != null) {
						extend = BookWordService.getBookParam(context,
								"" + book.getId());
						parsed = FeatureFlags.parseBook(book.getId(), extend);

						if (parsed != null) {
							book.setU1(parsed.getU1());
							book.modify();
						}
					}
				}
			database.commitTransaction();
			storage.commit();
			return;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
	}

	/**
	 * Ignores ids below 1 and negative chapter or word values. Writes chapter to u8 and word to u9
	 * of the stored book, then writes the same three values to PREF_LASTBOOK, PREF_LASTCHAPTER and
	 * PREF_LASTWORD. Those key-value writes happen even when no book record exists for the id.
	 * Uses appContext because no context is passed.
	 */
	public static void saveReadingPosition(long bookId, int chapter,
			int word) {
		if ((bookId < 1L) || (chapter < 0) || (word < 0))
			return;
		else {
			try {
				Book2 storedBook = getBook(appContext, bookId);
				if (storage == null)
					initStorage(appContext);
				database.beginTransaction();
				try {
					if (storedBook != null) {
						storedBook.setU8(chapter);
						storedBook.setU9(word);
						storedBook.modify();
					}
					database.commitTransaction();

				} catch (Exception e) {
					database.rollbackTransaction();
				}
				storage.commit();
			} catch (Exception e) {
			}

			try {
				putKeyValue(appContext, "PREF_LASTBOOK", "" + bookId);
				putKeyValue(appContext, "PREF_LASTCHAPTER", "" + chapter);
				putKeyValue(appContext, "PREF_LASTWORD", "" + word);
				if (bookId == Navigator.currentBookId)
					Navigator.currentBook = null;
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Returns the id of the first book with a positive id in the Database's unsorted order.
	 * Returns 0 when no book is stored or the query fails; ensureLastBook then stores that 0 as
	 * the current book id.
	 */
	public static long firstBookId(Context context) {
		long id = 0L;
		if (storage == null)
			initStorage(context);

		try {
			database.beginTransaction();
			Iterator<Book2> iterator = database.select(Book2.class,
					"id>0", false);
			if ((iterator != null) && (iterator.hasNext())) {
				id = iterator.next().getId();
			}
			database.commitTransaction();
			storage.commit();
		} catch (Exception e) {
			database.rollbackTransaction();
		}

		return id;
	}

	/**
	 * When PREF_WORDFILE is missing or parses below 20160606, this deletes the file at the
	 * database path with localDbName replaced by miniDictName, then stores 20160606 so later calls
	 * skip the step. A value that is not a number parses as 0 and also triggers the deletion.
	 */
	public static void migrateWordFile(Context context) {
		try {
			String wordFile = getKeyValue(context, "PREF_WORDFILE");
			if ((wordFile == null)
					|| (Navigator.parseIntOr(wordFile, 0) < 20160606)) {

				// Swapping the file name inside the resolved database path gives a file in the
				// same directory.
				String str = Navigator.replaceAll(resolveDbPath(context),
						ServerConfig.localDbName, ServerConfig.miniDictName);
				File file = new File(str);
				if (file.exists())
					file.delete();
				putKeyValue(context, "PREF_WORDFILE", "" + 20160606);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Looks up a word by its text id, with single quotes doubled. Returns null when the word is
	 * absent or the query fails; on failure it logs the exception message under the
	 * reader.Exception tag.
	 */
	public static Word getWord(Context context, String wordId) {
		if (storage == null)
			initStorage(context);
		Word word = null;
		try {
			database.beginTransaction();
			Iterator<Word> iterator = database.select(
					Word.class,
					"id='" + Navigator.replaceAll(wordId, "'", "''") + "'",
					false);
			if ((iterator != null) && (iterator.hasNext())) {
				word = iterator.next();
			}
			database.commitTransaction();
			storage.commit();

		} catch (Exception e) {
			Log.e("reader.Exception", e.getMessage());
			database.rollbackTransaction();
		}

		return word;
	}

	/**
	 * Group 1 counts words with u4 true and group 2 words with u4 false, walking the whole result.
	 * Any other group counts through countRecords. Returns 0 when counting fails.
	 */
	public static int countWords(Context context, int wordGroup) {
		int i = 0;
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			if ((wordGroup == 1)) {
				Iterator<Word> iterator = database.select(Word.class,
						"u4=true", false);
				if (iterator != null) {
					while (iterator.hasNext()) {
						iterator.next();
						i++;
					}
				}
			} else if ((wordGroup == 2)) {
				Iterator<Word> iterator = database.select(Word.class,
						"u4=false", false);
				if (iterator != null) {
					while (iterator.hasNext()) {
						iterator.next();
						i++;
					}
				}
			} else {
				i = database.countRecords(Word.class, false);
			}
			database.commitTransaction();
			storage.commit();
		} catch (Exception eee) {
			database.rollbackTransaction();
		}

		return i;
	}

	/**
	 * Groups 0 and 2 select words with u4 false, and groups 1 and any other value select u4 true.
	 * Groups 0 and 1 sort by u3 descending, the rest by u7 then u8 descending. The page count j is
	 * the group size divided by the page size and rounded up, and the requested page is clamped to
	 * 1..j. For example, 23 words in pages of 10 give j 3, so page 5 becomes 3 and returns words
	 * 21 to 23. Returns null when the group is empty.
	 */
	public static ArrayList<Word> listWords(Context context, int counts,
			int pages, int wordGroup) {
		String sortBy;
		int i;
		if (wordGroup == 0) {
			sortBy = "u4=false order by u3 desc";
			i = countWords(context, 2);
		} else if (wordGroup == 1) {
			sortBy = "u4=true order by u3 desc";
			i = countWords(context, 1);
		} else if (wordGroup == 2) {
			sortBy = "u4=false order by u7, u8 desc";
			i = countWords(context, 2);
		} else {
			sortBy = "u4=true order by u7, u8 desc";
			i = countWords(context, 1);
		}
		// counts is the page number, pages the page size
		int j;
		if (i % pages > 0)
			j = i / pages + 1;
		else
			j = i / pages;
		int k;
		if (counts < 1) {
			k = 1;
		} else {
			k = counts;
		}
		if (counts > j)
			k = j;
		ArrayList<Word> words = null;
		if (j < 1)
			return null;
		if (storage == null)
			initStorage(context);

		try {
			database.beginTransaction();

			Iterator<Word> iterator = database.select(Word.class,
					sortBy, false);
			if (iterator != null) {
				words = new ArrayList<>();

				int m = 0;
				// Rows before (k-1)*pages are consumed without being kept, and the loop stops once
				// k*pages rows have been read.
				while ((iterator.hasNext()) && (m < k * pages)) {
					if (m >= (k - 1) * pages) {
						m++;
						words.add(iterator.next());
					} else {
						m++;
						iterator.next();
					}
				}
			}

			database.commitTransaction();
			storage.commit();
		} catch (Exception eee) {
			database.rollbackTransaction();
		}
		return words;
	}

	/**
	 * Merges into a stored word. The new u1 text is appended on a new line unless the stored u1
	 * already contains it. u2 is filled only when the stored value is empty. u5 and u6 are summed,
	 * and u7 becomes the summed u5 minus u6; for example, stored 4 and 1 plus incoming 2 and 1
	 * give 6, 2 and u7 4. A word not yet stored is added as given.
	 */
	public static void saveWord(Context context, Word word) {
		if (word == null)
			return;
		try {
			Word localWord = getWord(context, word.getId());
			if (storage == null)
				initStorage(context);
			database.beginTransaction();
			try {
				if (localWord != null) {
					if (localWord.getU1().indexOf(word.getU1()) < 0)
						localWord.setU1(localWord.getU1() + "\n"
								+ word.getU1());
					if ((localWord.getU2().length() < 1)
							&& (word.getU2().length() > 0))
						localWord.setU2(word.getU2());

					localWord.setU5(localWord.getU5() + word.getU5());
					localWord.setU6(localWord.getU6() + word.getU6());
					localWord.setU7(localWord.getU5() - localWord.getU6());
					localWord.modify();
				} else {
					database.addRecord(word);
				}
				database.commitTransaction();
			} catch (Exception eee) {
				database.rollbackTransaction();
			}
			storage.commit();
			return;
		} catch (Exception eee) {
		}

	}

	/**
	 * Clamps the level to 1..5 before writing it to u3, so 0 becomes 1 and 9 becomes 5. A word
	 * that is not stored is left absent; no word is created.
	 */
	public static void setWordLevel(Context context, String wordText, int level) {
		try {

			if (level < 1) {
				level = 1;
			}
			if (level > 5) {
				level = 5;
			}
			Word word = getWord(context, wordText);

			if (word == null)
				return;

			if (storage == null)
				initStorage(context);
			database.beginTransaction();
			try {
				word.setU3(level);
				word.modify();

				database.commitTransaction();
			} catch (Exception e) {
				Log.e("reader.Exception", e.getMessage());
				database.rollbackTransaction();
			}
			storage.commit();
			return;
		} catch (Exception e) {
			Log.e("reader.Exception", e.getMessage());
		}

	}

	/**
	 * Writes learned to u4, which decides whether countWords and listWords put the word in the u4
	 * true or the u4 false group. A word that is not stored is ignored.
	 */
	public static void setWordLearned(Context context, String wordText, boolean learned) {
		try {
			Word word = getWord(context, wordText);

			if (word == null)
				return;

			if (storage == null)
				initStorage(context);
			database.beginTransaction();
			try {
				word.setU4(learned);
				word.modify();

				database.commitTransaction();
			} catch (Exception eee) {

				database.rollbackTransaction();
			}
			storage.commit();

			return;
		} catch (Exception eee) {

		}

	}

	/**
	 * When PREF_TODAY differs from Navigator.todayDate, including a missing value read as 0, this
	 * stores the new day, resets PREF_TODAYWORDS to "0", and sets PREF_TODAY_VIDEO to 0 in the
	 * PREF_TODAY shared preferences. The key-value calls use appContext, while the preferences use
	 * the context passed in.
	 */
	public static void resetDailyCounters(Context context) {
		int todayDate = Navigator.parseIntOr(
				BookStore.getKeyValue(appContext, "PREF_TODAY"), 0);
		if (todayDate != Navigator.todayDate()) {
			BookStore.putKeyValue(appContext, "PREF_TODAY", ""
					+ Navigator.todayDate());
			BookStore.putKeyValue(appContext, "PREF_TODAYWORDS", "0");
			context.getSharedPreferences("PREF_TODAY", 0).edit().putLong("PREF_TODAY_VIDEO", 0L).commit();
		}
	}

	/**
	 * Matches a note on both u2, given as bookId, and id. If several notes match, the order clause
	 * puts the one with the highest id first, and that one is returned.
	 */
	public static Note getNote(Context context, long bookId, long noteId) {
		if (storage == null)
			initStorage(context);
		Note note = null;
		try {
			database.beginTransaction();
			Iterator<Note> iterator = database.select(Note.class,
					"u2=" + bookId + " and id=" + noteId
							+ " order by u2, id desc", false);
			if ((iterator != null) && (iterator.hasNext()))
				note = iterator.next();
			database.commitTransaction();
			storage.commit();
			return note;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return note;
	}

	/**
	 * Looks the note up by its u2 and id. A stored note gets u3, u4, u5 and u7 copied over and
	 * keeps its other fields; a note not yet stored is added as given.
	 */
	public static void saveNote(Context context, Note note) {
		if (note == null)
			return;
		try {
			Note storedNote = getNote(context, note.getU2(), note.getId());
			if (storage == null)
				initStorage(context);
			database.beginTransaction();
			try {
				if (storedNote != null) {
					storedNote.setU3(note.getU3());
					storedNote.setU4(note.getU4());
					storedNote.setU5(note.getU5());
					storedNote.setU7(note.getU7());
					storedNote.modify();
				} else {
					database.addRecord(note);
				}
				database.commitTransaction();
			} catch (Exception e) {
				database.rollbackTransaction();
			}
			storage.commit();
			return;
		} catch (Exception e) {
		}

	}

	/**
	 * Returns the book's notes with the highest id first. Returns null when the select yields no
	 * iterator or fails before the list is made.
	 */
	public static ArrayList<Note> listNotes(Context context, long bookId) {
		if (storage == null)
			initStorage(context);
		ArrayList<Note> notes = null;
		try {

			database.beginTransaction();

			Iterator<Note> iterator = database.select(Note.class,
					"u2=" + bookId + " order by u2, id desc", false);
			if (iterator != null) {
				notes = new ArrayList<>();
				while (iterator.hasNext())
					notes.add(iterator.next());
			}
			database.commitTransaction();
			storage.commit();
		} catch (Exception eee) {
			database.rollbackTransaction();
		}
		return notes;
	}

	/**
	 * Deletes the object returned by getNote, so nothing happens when no note matches the pair.
	 */
	public static void deleteNote(Context context, long u2, long id) {
		try {
			Note storedNote = getNote(context, u2, id);
			if (storedNote != null) {
				if (storage == null)
					initStorage(context);
				database.beginTransaction();
				try {
					database.deleteRecord(storedNote);
					database.commitTransaction();
				} catch (Exception e) {
					database.rollbackTransaction();
				}
				storage.commit();
			}
			return;
		} catch (Exception e) {
		}

	}

	public static void removeChapterCache(Context context, ArrayList<Chapter2> chapters,
			long bookId, long minId, long maxId) {
		ArrayList<PageItem> groups;
		try {
			int i = 0;
			String key;
			while (i < chapters.size()) {
				groups = BookWordService.loadStudyGroups(context, bookId,
						chapters.get(i).getId());
				if (groups != null) {
					int j = 0;
					while (j < groups.size()) {
						key = minId + "." + maxId + "." + chapters.get(i).getId() + "." + j;
						BookStore.deleteKeyValue(context, key);
						j++;
					}
				}
				i++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds an unsaved Book2 from a string decrypted with the book id and id/16 as arguments, and
	 * parsed as JSON. Returns null for null inputs, a null decryption or unparsable JSON. If a
	 * JSON field is missing, getString throws, and the book as filled so far is returned.
	 */
	public static Book2 buildBook(long bookId, String fileName, String encoded) {
		if ((fileName == null) || (encoded == null))
			return null;
		Book2 base = null;
		// The second argument uses integer division, so id 100 passes 6.
		String content = Navigator.decryptWithKey(bookId, bookId / 16L, encoded);
		if (content == null)
			return null;

		try {

			JSONObject json = new JSONObject(content);
			JSONObject meta = new JSONObject();
			base = new Book2();
			base.setId(bookId);
			base.setU1(fileName);
			base.setU2(Navigator.nullToEmpty(json.getString("u2")));
			int i = Navigator.parseIntOr(json.getString("u3"), 0);
			// When the tens digit of u3 is 0, 30 is added: 102 becomes 132, while 112 stays 112.
			if (i % 100 / 10 == 0)
				i += 30;
			base.setU3(i);
			base.setU4(Navigator.parseIntOr(json.getString("u5"), 0));
			base.setU5(Navigator.parseIntOr(json.getString("price"), 0));
			// Places the new book ahead of every stored book in u6 order, as appendBook does.
			base.setU6(maxBookOrder() + 1);
			base.setU7(Navigator.parseIntOr(json.getString("u7"), 1));
			base.setU11(Navigator.nullToEmpty(json.getString("u11")));
			base.setU12(Navigator.nullToDefault("20200109.reader.example", ""));
			String url = Navigator.nullToEmpty(json.getString("url"));

			// A url shorter than 8 characters is replaced by FeatureFlags.getDownloadUrl for the
			// book. A longer one has two fixed hosts replaced with ServerConfig.defaultHost.
			if (url.length() < 8) {

				url = FeatureFlags.getDownloadUrl(base);

			} else {
				url = Navigator.replaceAll(
						Navigator.replaceAll(url, "203.0.113.10",
								ServerConfig.defaultHost),
						"203.0.113.11", ServerConfig.defaultHost);
			}

			base.setU13(url);
			base.setU15(0);

			// The author, pub and isbn fields and the final url are packed into a JSON string
			// stored in u14.
			meta.put("author", Navigator.nullToEmpty(json.getString("author")));
			meta.put("pub", Navigator.nullToEmpty(json.getString("pub")));
			meta.put("isbn", Navigator.nullToEmpty(json.getString("isbn")));
			meta.put("url", url);
			base.setU14(meta.toString());
			return base;

		} catch (Exception e) {
		}
		return base;

	}

	/**
	 * Returns history records with positive ids, sorted by u3 descending. Returns null only when
	 * the select yields no iterator or fails before the list is made.
	 */
	public static ArrayList<BookmarkRecord> listHistory(Context context) {
		if (storage == null)
			initStorage(context);
		ArrayList<BookmarkRecord> records = null;
		try {

			database.beginTransaction();
			Iterator<BookmarkRecord> iterator = database.select(BookmarkRecord.class,
					"id>0 order by u3 desc", false);
			if (iterator != null) {
				records = new ArrayList<>();
				while (iterator.hasNext())
					records.add(iterator
							.next());
			}
			database.commitTransaction();
			storage.commit();
			return records;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return records;
	}

	/**
	 * Returns the id of the first history record whose u1 equals the text, with single quotes
	 * doubled, or 0 when none matches or the query fails.
	 */
	public static long findHistoryId(Context context, String u1) {
		Iterator<BookmarkRecord> iterator;
		if (storage == null)
			initStorage(context);
		long j = 0L;
		try {
			database.beginTransaction();
			iterator = database.select(BookmarkRecord.class,
					"u1='" + Navigator.replaceAll(u1, "'", "''") + "'", false);
			if (iterator.hasNext())
				j = iterator.next().getId();
			database.commitTransaction();
			storage.commit();
			return j;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return j;

	}

	/**
	 * Adds the record without looking for an existing one with the same id. Returns true only
	 * after a successful commit; returns false for null records, ids below 1 or a failed add.
	 */
	public static boolean addHistory(Context context, BookmarkRecord bookmarkRecord) {
		boolean found = false;
		if (bookmarkRecord != null)
			try {
				if (bookmarkRecord.getId() >= 1L) {
					if (storage == null)
						initStorage(context);
					database.beginTransaction();
					try {
						database.addRecord(bookmarkRecord);
						database.commitTransaction();
						storage.commit();

						return true;
					} catch (Exception e) {
						database.rollbackTransaction();
					}
				}
			} catch (Exception e) {
			}
		return found;
	}

	/**
	 * Returns the highest history id, or 0 when the table is empty or the query fails. Uses
	 * appContext because no context is passed.
	 */
	public static long latestHistoryId() {
		long i;
		if (storage == null)
			initStorage(appContext);
		i = 0L;
		try {
			database.beginTransaction();
			Iterator<BookmarkRecord> bookmarkRecordIterator = database.select(BookmarkRecord.class, "id>0 order by id desc", false);
			if ((bookmarkRecordIterator != null) && (bookmarkRecordIterator.hasNext())) {
				BookmarkRecord history = bookmarkRecordIterator.next();
				if (0L < history.getId())
					i = history.getId();
			}
			database.commitTransaction();
			storage.commit();
			return i;
		} catch (Exception e) {
			database.rollbackTransaction();
		}
		return i;

	}

	/**
	 * Finds the record by id and its current u3, then sets u3 to count plus one; u3 3 with count 3
	 * becomes 4. When the stored u3 no longer equals the u3 passed, nothing changes.
	 */
	public static void updateHistoryCount(Context context, long id,
			long u3, long count) {
		Iterator<BookmarkRecord> iterator;
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			iterator = database.select(
					BookmarkRecord.class,
					"id=" + id + " and u3=" + u3, true);
			if (iterator.hasNext()) {
				BookmarkRecord history = iterator.next();
				history.setU3(count + 1L);
				history.modify();
			}
			database.commitTransaction();
			storage.commit();
			return;
		} catch (Exception e) {
			database.rollbackTransaction();
		}

	}

	/**
	 * Removes every history record with the id, not only the first.
	 */
	public static void deleteHistory(Context context, long id) {
		Iterator<BookmarkRecord> iterator;
		if (storage == null)
			initStorage(context);
		try {
			database.beginTransaction();
			iterator = database.select(BookmarkRecord.class, "id="
					+ id, true);
			while (iterator.hasNext())
				database.deleteRecord(iterator.next());

			database.commitTransaction();
			storage.commit();
			return;
		} catch (Exception e) {
			database.rollbackTransaction();
		}

	}
}
