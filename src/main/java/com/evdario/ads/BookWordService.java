/*
 * Reads book and word data from four kinds of source: a hard-coded list of bundled books parsed
 * from JSON, per-book compressed database files, SQLite tables reached through DatabaseHelper, and
 * a local settings and history file at getDatabasePath. The per-book methods repeat one sequence:
 * BookStore.getBook gives the Book2, FileUtil derives its jet and woo names, and
 * BookStore.getStoredFile gives a local path. The file is then opened as a CompressedFile Storage
 * and wrapped in a Database, one select runs inside a transaction, and the storage is committed
 * and closed. State is shared through Navigator: loadCatalogItems fills Navigator.chapters, which
 * loadCurrentEntry indexes with Math.abs(Navigator.chapterIndex), and loadSectionList and
 * parseWooList replace Navigator.positions. Most methods catch their exceptions and return null,
 * an empty value or a partial result.
 */
package com.evdario.ads;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdario.bean.Book2;
import com.evdario.bean.BookEntry;
import com.evdario.bean.BookItem;
import com.evdario.bean.Chapter2;
import com.evdario.bean.HistoryRecord;
import com.evdario.bean.ItemDetail;
import com.evdario.bean.PageItem;
import com.evdario.bean.SectionItem;
import com.evdario.bean.Word;
import com.evdario.bean.WordEntry;
import com.evdario.data.FeatureFlags;
import com.evdario.data.ServerConfig;
import com.evdario.util.Base64Utils;
import com.evdario.woo.CompressedFile;
import com.evdario.woo.Database;
import com.evdario.woo.KeyValue;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Book and word reference data access.
 */
public class BookWordService {
	/**
	 * get the books bundled with the app
	 * 
	 * @return books
	 */
	protected static Book2[] loadBundledBooks() {
		// pomegranate English book
		String woobook0_json = "{\"bookName2\":\"Pomegranate English Handbook\",\"id\":10847,\"author\":\"\",\"cover\":\"\",\"flag\":1010024,"
				+ "\"desc\":\"\",\"publishTime\":\"\",\"memo\":\"\",\"file\":\"\",\"isbn\":\"\","
				+ "\"woo\":\"4c1b000dd6f908e92f44818833791e35\",\"href\":\"\",\"url\":\"\",\"publisher\":\"\",\"version\":0,"
				+ "\"bookName\":\"石榴英语栏目与读物导航\"}";

		// 英语口语8000句
		String woobook1_json = "{\"bookName2\":\"\",\"desc\":\"几千条经典日常生活用语\",\"memo\":\"\",\"publishTime\":\"\",\"url\":\"\",\"version\":0,\"publisher\":\"\",\"id\":34,\"author\":\"\",\"cover\":\"\","
				+ "\"flag\":1017031,\"file\":\"英语-听力\",\"isbn\":\"\",\"woo\":\"e7e4766b4c378c357f3c364c8a3aeb0f\","
				+ "\"href\":\"spoken8000\",\"bookName\":\"英语口语8000句\"}";

		// 场景对话读物导航
		String woobook2_json = "{\"bookName2\":\"\",\"desc\":\"\",\"memo\":\"\",\"publishTime\":\"\",\"url\":\"\",\"version\":0,\"publisher\":\"\",\"id\":23060,\"author\":\"\","
				+ "\"cover\":\"\",\"flag\":1010025,\"file\":\"\",\"isbn\":\"\","
				+ "\"woo\":\"22bad14ec87e751c9d9ced641e65bd24\",\"href\":\"\",\"bookName\":\"场景对话读物导航\"}";

		// 新英语900句课节导航
		String woobook3_json = "{\"bookName2\":\"\",\"desc\":\"\",\"memo\":\"\",\"publishTime\":\"\",\"url\":\"\",\"version\":20150201,\"publisher\":\"\","
				+ "\"id\":23061,\"author\":\"\",\"cover\":\"\",\"flag\":1010025,\"file\":\"\",\"isbn\":\"\","
				+ "\"woo\":\"643e5d478c4b3945da671bbdbcb1b2df\",\"href\":\"\",\"bookName\":\"新英语900句课节导航\"}";

		// 新东方900句
		String woobook4_json = "{\"bookName2\":\"\",\"desc\":\"新东方英语900句\",\"memo\":\"\",\"publishTime\":\"\",\"url\":\"\",\"version\":20140904,\"publisher\":\"\","
				+ "\"id\":7132,\"author\":\"\",\"cover\":\"\",\"flag\":1017931,\"file\":\"\",\"isbn\":\"\","
				+ "\"woo\":\"1f15b71f9d03f5f0f66a0d8661fc8964\",\"href\":\"neworiental900\",\"bookName\":\"新东方英语900句\"}";

		// The five JSON strings are parsed in this order, so index 0 of the result is the first
		// string; adding a bundled book means adding a string to this array.
		String[] words = { woobook0_json, woobook1_json, woobook2_json, woobook3_json, woobook4_json };
		Book2[] w = new Book2[words.length];
		for (int i = 0; i < words.length; i++) {
			// Each slot holds whatever FeatureFlags.parseBook returns for its string.
			w[i] = FeatureFlags.parseBook(words[i]);
		}
		return w;
	}

	/**
	 * Parses the whole bundled list again on every call and returns a clone of the first book
	 * whose id matches, so a caller can change the result without touching the parsed array.
	 * Returns null when no id matches or when any step throws, since the exception is caught and b
	 * is still null.
	 */
	public static Book2 findBookById(long id) {
		Book2 b = null;
		try {
			Book2[] bs = loadBundledBooks();
			if (bs == null)
				return null;
			for (int i = 0; i < bs.length; i++) {
				if (id == bs[i].getId()) {
					// clone returns Object, hence the cast; the loop stops at the first match, so
					// a duplicate id later in the array is never returned.
					b = (Book2) bs[i].clone();
					break;
				}
			}

		} catch (Exception e) {

		}
		return b;
	}

	/**
	 * Joins the ids of the bundled books through Navigator.addItem in array order. On a
	 * failure, whatever was appended so far is returned.
	 */
	public static String joinBookIds() {
		// The accumulator starts empty, so the first call to Navigator.addItem receives "" as the
		// ids gathered so far.
		String ids = "";
		try {
			Book2[] bs = BookWordService.loadBundledBooks();
			if (bs == null)
				return "";
			for (int i = 0; i < bs.length; i++) {
				// Concatenating with "" turns the long id into its decimal text before it is
				// appended.
				ids = Navigator.addItem("" + bs[i].getId(), ids);
			}
		} catch (Exception e) {
		}
		return ids;
	}

	/**
	 * Returns the Base64-decoded param column of the woobook row whose id equals bookId. Returns
	 * null when no row matches or when anything throws, including a ClassCastException when
	 * context is not an Activity.
	 */
	public static String getBookParam(Context context, String bookId) {
		String param = null;
		try {
			DatabaseHelper helper = new DatabaseHelper((Activity) context);
			SQLiteDatabase db = helper.getBookDatabase();
			Cursor c = db.query("woobook", new String[] { "id", "param" }, " id=? ", new String[] { bookId }, null, null,
					null);
			// The break means only the first matching row is read, even if several rows share the
			// id.
			while (c.moveToNext()) {
				param = c.getString(c.getColumnIndex("param"));
				param = Base64Utils.decodeString(param);
				break;
			}
			db.close();
		} catch (Exception e) {
		}

		return param;
	}

	/**
	 * Returns every BookEntry with id above 0, ordered by u4, as clones whose u3 holds the trimmed
	 * and Base64-decoded text. Returns null when the file is missing or when a failure happens
	 * before the list is created. A failure while reading rolls back and returns the entries read
	 * so far.
	 */
	public static ArrayList<BookEntry> loadBookEntries(Context context, Book2 book) {
		ArrayList<BookEntry> buffer = null;
		try {
			// The jet name, woo name and deleteOnExit flag together select the local file; a null
			// path from getStoredFile ends the method with null.
			String jetName = FileUtil.getJetNameForBook(book);
			String wooName = FileUtil.getWooNameForBook(book);
			// The flag passed to getStoredFile is true only for u7 of 100, the same value that
			// makes loadCurrentEntry use the in-book key.
			boolean deleteOnExit = book.getU7() == 100;
			String bookPath = BookStore.getStoredFile(context, jetName, wooName, deleteOnExit);
			if (bookPath == null) {
				return null;
			}

			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			if (bookPath != null) {
				storage.open(new CompressedFile(bookPath), 0x80000 /* 512k */);
				database = new Database(storage, true);
				// Reads run inside a transaction that is committed on success and rolled back on
				// any exception; the storage is committed and closed in both cases.
				database.beginTransaction();
				try {
					buffer = new ArrayList<BookEntry>();

					Iterator<BookEntry> it = database.select(BookEntry.class, "id>0 order by u4");
					while (it.hasNext()) {
						BookEntry entry = it.next();

						// 解码内容
						String content = Navigator.nullToDefault(entry.getU3(), "").trim();
						if (!"".equals(content)) {
							content = Base64Utils.decodeString(content);
						}

						// The decoded text goes onto a clone, so the object returned by the
						// iterator keeps its encoded u3.
						BookEntry decoded = (BookEntry) entry.clone();
						decoded.setU3(content);
						buffer.add(decoded);
					}

					database.commitTransaction();
				} catch (Exception er) {
					database.rollbackTransaction();
				}

				storage.commit();
				storage.close();
			}
		} catch (Exception e) {

		}
		return buffer;
	}

	/**
	 * load the catalog of a book and keep its entries as the current ones
	 */
	public static List loadCatalogItems(Context context, long id) {
		// Side effect: Navigator.chapters is replaced by this book's decoded entries, which
		// loadCurrentEntry later indexes by Math.abs(Navigator.chapterIndex). The returned map list
		// and Navigator.chapters keep the same order.
		List list = null;
		try {
			// Any exception before list is assigned below, such as a missing book from getBook, is
			// caught by the outer catch and the method returns null.
			Book2 book = BookStore.getBook(context, id);
			String jetName = FileUtil.getJetNameForBook(book);
			String wooName = FileUtil.getWooNameForBook(book);
			boolean deleteOnExit = book.getU7() == 100;
			String bookPath = BookStore.getStoredFile(context, jetName, wooName, deleteOnExit);
			if (bookPath == null) {
				return null;
			}

			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			if (bookPath != null) {
				storage.open(new CompressedFile(bookPath), 0x80000 /* 512k */);
				database = new Database(storage, true);
				List buffer = new ArrayList();
				// list points at the buffer before reading, so a failure midway returns the rows
				// read so far, and Navigator.chapters is equally partial.
				list = buffer;
				database.beginTransaction();
				try {
					// The list is replaced before the first row is read, so a failing select
					// leaves Navigator.chapters empty rather than holding the previous book's
					// entries.
					Navigator.chapters = new ArrayList<BookEntry>();
					int i = 0;
					Iterator<BookEntry> it = database.select(BookEntry.class, "id>0 order by u4");
					while (it.hasNext()) {
						BookEntry entry = it.next();

						// 解码内容
						String content = Navigator.nullToDefault(entry.getU3(), "").trim();
						if (!"".equals(content)) {
							content = Base64Utils.decodeString(content);
						}

						BookEntry decoded = (BookEntry) entry.clone();
						decoded.setU3(content);
						Navigator.chapters.add(decoded);

						Map map = new HashMap();
						// The display text is u1 when it is non-empty and u2 otherwise; it is
						// taken from the stored entry, not the decoded clone.
						map.put("text", entry.getU1().length() > 0 ? entry.getU1() : entry.getU2());
						// The row at Math.abs(Navigator.chapterIndex) is marked "=>"; the others get
						// a 1-based number, e.g. i = 2 shows "3.".
						if (i == Math.abs(Navigator.chapterIndex)) {
							map.put("icon", "=>");
						} else {
							map.put("icon", (i + 1) + ".");
						}

						buffer.add(map);
						i++;
					}
					// Commit happens only when the whole loop succeeds; after a rollback both the
					// returned list and Navigator.chapters keep the rows added so far.
					database.commitTransaction();
				} catch (Exception er) {
					database.rollbackTransaction();
				}
				storage.commit();
				storage.close();
			}
		} catch (Exception e) {
		}

		return list;
	}

	/**
	 * Returns four strings for the current catalog entry: its u1 and u2, then the two decoded
	 * detail texts. Needs Navigator.currentBookId and a Navigator.chapters filled by loadCatalogItems.
	 * Returns an empty array when the book file is missing, and null when no ItemDetail row
	 * matches or reading fails.
	 */
	public static String[] loadCurrentEntry(Context context) {
		String[] list = null;
		try {
			Book2 book = BookStore.getBook(context, Navigator.currentBookId);
			String jetName = FileUtil.getJetNameForBook(book);
			String wooName = FileUtil.getWooNameForBook(book);
			boolean deleteOnExit = book.getU7() == 100;
			String bookPath = BookStore.getStoredFile(context, jetName, wooName, deleteOnExit);
			if (bookPath == null) {
				// An empty array, rather than the null used for other failures, marks the case
				// where the book file is missing.
				return new String[] {};
			}

			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			if (bookPath != null) {
				storage.open(new CompressedFile(bookPath), 0x80000 /* 512k */);
				database = new Database(storage, true);
				database.beginTransaction();
				try {
					// Negative and positive chapter indexes select the same entry, for example
					// chapterIndex -3 reads index 3. A null Navigator.chapters or an index past
					// its end throws here, is rolled back, and the method returns null.
					long id = Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getId();

					String key = null;
					// For books with u7 of 100, the key comes from two key/value rows in the book
					// file. The "UPI" value is passed through decodeIndexKey with the book id, and
					// the result is combined with the "UPK" value in decodeBookKey. Any failure
					// here leaves key null, and the detail rows are still read.
					if (book.getU7() == 100) {
						try {
							// The quote doubling follows the pattern of getKeyValue; the literal
							// "UPI" has no quote, so it is unchanged.
							String keyUPI = Navigator.replaceAll("UPI", "'", "''");
							Iterator it = database.select(KeyValue.class, "key='" + keyUPI + "'", false);
							String keyuPI = null;
							if (it != null && it.hasNext()) {
								KeyValue kv = (KeyValue) it.next();
								keyuPI = kv.getValue();
							}
							keyuPI = FeatureFlags.decodeIndexKey(keyuPI, Navigator.currentBookId);

							String keyU = Navigator.replaceAll("UPK", "'", "''");
							it = database.select(KeyValue.class, "key='" + keyU + "'", false);
							String keyU1 = null;
							if (it != null && it.hasNext()) {
								KeyValue kv = (KeyValue) it.next();
								keyU1 = kv.getValue();
							}

							key = FeatureFlags.decodeBookKey(keyuPI, Navigator.currentBookId, keyU1);
						} catch (Exception er) {

						}
					}

					// Each matching ItemDetail row builds a new array, so when several rows share
					// the id the last one read is returned.
					Iterator<ItemDetail> it = database.select(ItemDetail.class, "id=" + id).iterator();
					while (it.hasNext()) {
						ItemDetail entry = it.next();

						list = new String[4];
						list[0] = Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU1().trim();
						list[1] = Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU2().trim();
						// u7 为 100 时用书内密钥解密
						if (book.getU7() == 100) {
							// The decrypted u1 is followed by the stored u3 as is, and the
							// decrypted u2 by the stored u4.
							list[2] = Navigator.decryptText(key, entry.getU1()) + entry.getU3();
							list[3] = Navigator.decryptText(key, entry.getU2()) + entry.getU4();
						} else {
							// Books with any other u7 decrypt with the current book id and the
							// entry id instead of a key read from the file.
							list[2] = Navigator.decryptWithKey(Navigator.currentBookId, id, entry.getU1()) + entry.getU3();
							list[3] = Navigator.decryptWithKey(Navigator.currentBookId, id, entry.getU2()) + entry.getU4();
						}

						// When both the first text and the first detail are blank, the second pair
						// moves into the first slots; for example {"", "B", "", "D"} becomes {"B",
						// "", "D", ""}.
						if (list[0].trim().length() == 0 && list[2].trim().length() == 0) {
							list[0] = list[1];
							list[1] = "";
							list[2] = list[3];
							list[3] = "";
						}
					}
					database.commitTransaction();
				} catch (Exception er) {
					database.rollbackTransaction();
				}
				storage.commit();
				storage.close();
			}
		} catch (Exception e) {

		}
		return list;
	}

	/**
	 * Returns the value of the first KeyValue row whose key equals name in the given book's file.
	 * Returns null when the file is missing, no row matches, or any step throws.
	 */
	public static String getKeyValue(Context context, long id, String name) {
		String value = null;
		try {
			Book2 book = BookStore.getBook(context, id);
			String jetName = FileUtil.getJetNameForBook(book);
			String wooName = FileUtil.getWooNameForBook(book);
			boolean deleteOnExit = book.getU7() == 100;
			String bookPath = BookStore.getStoredFile(context, jetName, wooName, deleteOnExit);
			if (bookPath == null) {
				return null;
			}

			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			if (bookPath != null) {
				storage.open(new CompressedFile(bookPath), 0x80000 /* 512k */);
				database = new Database(storage, true);
				database.beginTransaction();
				try {
					// Single quotes are doubled so the name stays inside the quoted literal; for
					// example it's becomes it''s.
					String key = Navigator.replaceAll(name, "'", "''");
					Iterator it = database.select(KeyValue.class, "key='" + key + "'", false);
					String stored = null;
					if (it != null && it.hasNext()) {
						KeyValue kv = (KeyValue) it.next();
						stored = kv.getValue();
					}
					value = stored;
					database.commitTransaction();
				} catch (Exception er) {
					database.rollbackTransaction();
				}
				storage.commit();
				storage.close();
			}
		} catch (Exception e) {

		}

		return value;
	}

	/**
	 * Builds an HTML fragment for a word from the SQLite woord table. A block for the exact match
	 * comes first, followed by up to ten blocks for other words containing it. Each block shows
	 * the word, its decoded phonetics and its meaning, plus four image buttons that call jstool
	 * functions with the word. When nothing is found, a word of four or more characters is retried
	 * without its last character, and shorter words get a fixed not-found message. For example
	 * walked tries walke and then walk; if walk also fails, wal is shorter than four, so the
	 * message is returned.
	 */
	public static String lookupWordHtml(Context context, String word) {
		if (word == null || word.length() < 1) {
			return "";
		}

		String acceptation = "";
		// "&apos;" is turned back into a quote so the lookup matches the stored word.
		String wd = Navigator.replaceAll(word.trim(), "&apos;", "'");
		try {
			DatabaseHelper helper = new DatabaseHelper((Activity) context);
			// The context must be an Activity; any other Context throws a ClassCastException,
			// which is caught and leads to the fallback at the end.
			SQLiteDatabase db = helper.getWordDatabase();

			WordEntry stored = null;
			{
				Cursor c = db.query("woord", new String[] { "word", "phonetics", "acceptation", "meaning", "cocaid",
						"cardid" }, " word=? ", new String[] { wd }, null, null, null);
				while (c.moveToNext()) {
					stored = new WordEntry();
					stored.setId(c.getString(c.getColumnIndex("word")));
					stored.setU1(c.getString(c.getColumnIndex("phonetics")));
					stored.setU2(c.getString(c.getColumnIndex("meaning")));
					stored.setU9(c.getInt(c.getColumnIndex("cardid")));
					// Only the first exact row is rendered.
					break;
				}

				if (stored != null) {
					String html = "<table width=100% border=0 cellspacing=0 cellpadding=0>";
					html += "<tr>";

					html += "<td width=75% valign=top><table width=100% border=0 cellspacing=0 cellpadding=0>";
					// Phonetics are stored Base64-encoded. Meanings are shown with line breaks
					// turned into <br> and quotes into &apos;.
					html += "<tr><td><b>" + stored.getId() + "</b></td><td align=right>["
							+ Base64Utils.decodeString(stored.getU1()) + "]</td></tr>";
					html += "<tr><td colspan=2>"
							+ Navigator.replaceAll(Navigator.replaceAll(stored.getU2(), "\n", "<br>"), "'", "&apos;")
							+ "</td></tr>";
					html += "</table></td>";

					html += "<td align=right valign=top><table width=100% border=0><tr>";
					// Quotes in the word become &apos; so they do not end the single-quoted
					// onclick attribute.
					html += "<td><img src='image/oral.png' onclick='javascript:jstool.pracWordOral(\""
							+ Navigator.replaceAll(stored.getId(), "'", "&apos;") + "\");return false;'></td>";
					html += "<td><img src='image/prac.png' onclick='javascript:jstool.pracWord(\""
							+ Navigator.replaceAll(stored.getId(), "'", "&apos;") + "\");return false;'></td>";
					html += "</tr>";
					html += "<tr><td><img src='image/card.png' onclick='javascript:jstool.showCard(\""
							+ Navigator.replaceAll(stored.getId(), "'", "&apos;") + "\");return false;'></td>";
					html += " <td><img src='image/add.png' onclick='javascript:jstool.addWord(\""
							+ Navigator.replaceAll(stored.getId(), "'", "&apos;") + "\");return false;'></td>";
					html += "</tr></table></td>";

					html += "</tr><tr><td colspan=2><hr width=100% style=\"height:2px;border:none;border-top:2px solid #808080;\" /></td></tr></table>";

					acceptation += html;
				}
			}
			{
				String[] cc = new String[1];
				// Wildcards on both sides match the word anywhere, so act matches react and
				// action.
				cc[0] = "%" + wd + "%";
				Cursor c = db.query("woord", new String[] { "word", "phonetics", "acceptation", "meaning", "cocaid",
						"cardid" }, " word like ? ", cc, null, null, null);
				int count = 0;
				while (c.moveToNext()) {
					WordEntry w = new WordEntry();
					w.setId(c.getString(c.getColumnIndex("word")));
					w.setU1(c.getString(c.getColumnIndex("phonetics")));
					w.setU2(c.getString(c.getColumnIndex("meaning")));
					w.setU9(c.getInt(c.getColumnIndex("cardid")));

					// The exact word was already rendered in the first block, so it is skipped
					// without being counted.
					if (w.getId().equals(wd))
						continue;

					// The count rises before the check, so the eleventh counted row breaks the
					// loop and at most ten similar words are added.
					count++;
					if (count > 10)
						break;

					String html = "<table width=100% border=0 cellspacing=0 cellpadding=0>";
					html += "<tr>";

					html += "<td width=75% valign=top><table width=100% border=0 cellspacing=0 cellpadding=0>";
					html += "<tr><td><b>" + w.getId() + "</b></td><td align=right>[" + Base64Utils.decodeString(w.getU1())
							+ "]</td></tr>";
					html += "<tr><td colspan=2>" + Navigator.replaceAll(Navigator.replaceAll(w.getU2(), "\n", "<br>"), "'", "&apos;")
							+ "</td></tr>";
					html += "</table></td>";

					html += "<td align=right valign=top><table width=100% border=0><tr>";
					html += "<td><img src='image/oral.png' onclick='javascript:jstool.pracWordOral(\""
							+ Navigator.replaceAll(w.getId(), "'", "&apos;") + "\");return false;'></td>";
					html += "<td><img src='image/prac.png' onclick='javascript:jstool.pracWord(\""
							+ Navigator.replaceAll(w.getId(), "'", "&apos;") + "\");return false;'></td>";
					html += "</tr>";
					html += "<tr><td><img src='image/card.png' onclick='javascript:jstool.showCard(\""
							+ Navigator.replaceAll(w.getId(), "'", "&apos;") + "\");return false;'></td>";
					html += "<td><img src='image/add.png' onclick='javascript:jstool.addWord(\""
							+ Navigator.replaceAll(w.getId(), "'", "&apos;") + "\");return false;'></td>";
					html += "</tr></table></td>";

					html += "</tr><tr><td colspan=2><hr width=100% style=\"height:2px;border:none;border-top:2px solid #808080;\" /></td></tr></table>";

					acceptation += html;
				}
				// The database is closed once, after both queries have been read.
				db.close();
			}

		} catch (Exception e) {

		}
		// acceptation is still empty only when neither query added a block, whether because
		// nothing matched or because an exception came first.
		if (acceptation.equals("")) {
			if (wd.length() >= 4) {
				// Each retry is one character shorter and words under four characters end with the
				// message, so the recursion always stops.
				acceptation = BookWordService.lookupWordHtml(context, wd.substring(0, wd.length() - 1));
			} else {
				acceptation = "没有找到合适的单词解释。";
			}
		}

		return acceptation;
	}

	/**
	 * Reads the WordEntry whose u9 equals cardid from the word file named in ServerConfig. Returns
	 * a clone with u1 and u2 Base64-decoded, or null when the file is missing, no row matches, or
	 * reading fails.
	 */
	public static WordEntry findWordByCardId(Context context, int cardid) {
		WordEntry w = null;

		Storage storage = null;
		Database database = null;
		try {
			storage = StorageFactory.getInstance().createStorage();
			// The three-argument form of getStoredFile is used here, while book files use the form
			// with a deleteOnExit flag.
			String woofile = BookStore.getStoredFile(context, ServerConfig.jetFileName, ServerConfig.wordDbName);
			if (woofile != null) {
				storage.open(new CompressedFile(woofile), 0x80000 /* 512k */);
			} else {
				return w;
			}
			database = new Database(storage, true);
			database.beginTransaction();
			try {
				Iterator<WordEntry> it = database.select(WordEntry.class, "u9=" + cardid, false);
				if (it != null && it.hasNext()) {
					WordEntry stored = it.next();
					// Decoding is applied to a clone, so the row object from the iterator is left
					// as read.
					w = (WordEntry) stored.clone();
					w.setU1(Base64Utils.decodeString(w.getU1()));
					w.setU2(Base64Utils.decodeString(w.getU2()));
				} else {
					w = null;
				}
				database.commitTransaction();
			} catch (Exception er) {
				database.rollbackTransaction();
			}
			storage.commit();
			storage.close();
		} catch (Exception e) {
		}
		return w;

	}

	/**
	 * Exact lookup of the trimmed word in the SQLite woord table; only the first row is used.
	 * Phonetics are decoded only when their trimmed length is above 1, so empty and one-character
	 * values stay as stored, and the meaning is never decoded. A null word or a non-Activity
	 * context is caught and gives null.
	 */
	public static WordEntry findWordExact(Context context, String wd) {
		WordEntry w = null;
		try {
			DatabaseHelper helper = new DatabaseHelper((Activity) context);
			SQLiteDatabase db = helper.getWordDatabase();

			Cursor c = db.query("woord", new String[] { "word", "phonetics", "acceptation", "meaning", "cocaid",
					"cardid" }, " word=? ", new String[] { wd.trim() }, null, null, null);
			while (c.moveToNext()) {
				w = new WordEntry();
				w.setId(c.getString(c.getColumnIndex("word")));
				w.setU1(c.getString(c.getColumnIndex("phonetics")));
				w.setU2(c.getString(c.getColumnIndex("meaning")));
				w.setU9(c.getInt(c.getColumnIndex("cardid")));
				break;
			}
			if (w != null && w.getU1() != null && w.getU1().trim().length() > 1) {
				w.setU1(Base64Utils.decodeString(w.getU1()));
			}
		} catch (Exception e) {
		}

		return w;
	}

	/**
	 * Tries an exact match, then the first LIKE %word% match, then calls itself with the last
	 * character removed until one of them finds a row. For example xq with no match becomes x; if
	 * that also fails, the empty remainder makes the next call return null at the length check.
	 * Only phonetics are decoded in the result.
	 */
	public static WordEntry findWordFuzzy(Context context, String rawWord) {
		if (rawWord == null || rawWord.length() < 1) {
			return null;
		}

		String wd = Navigator.replaceAll(rawWord.trim(), "&apos;", "'");

		WordEntry w = null;
		try {
			DatabaseHelper helper = new DatabaseHelper((Activity) context);
			SQLiteDatabase db = helper.getWordDatabase();

			Cursor c = db.query("woord", new String[] { "word", "phonetics", "acceptation", "meaning", "cocaid",
					"cardid" }, " word=? ", new String[] { wd }, null, null, null);
			while (c.moveToNext()) {
				w = new WordEntry();
				w.setId(c.getString(c.getColumnIndex("word")));
				w.setU1(c.getString(c.getColumnIndex("phonetics")));
				w.setU2(c.getString(c.getColumnIndex("meaning")));
				w.setU9(c.getInt(c.getColumnIndex("cardid")));
				break;
			}
			// The substring query runs only when the exact query found nothing, and it keeps the
			// first matching row in the table's returned order.
			if (w == null) {
				String[] cc = new String[1];
				cc[0] = "%" + wd + "%";
				c = db.query("woord", new String[] { "word", "phonetics", "acceptation", "meaning", "cocaid", "cardid" },
						" word like ? ", cc, null, null, null);
				while (c.moveToNext()) {
					w = new WordEntry();
					w.setId(c.getString(c.getColumnIndex("word")));
					w.setU1(c.getString(c.getColumnIndex("phonetics")));
					w.setU2(c.getString(c.getColumnIndex("meaning")));
					w.setU9(c.getInt(c.getColumnIndex("cardid")));
					break;
				}
			}

			// The database is closed before recursing, so each level opens and closes its own
			// connection.
			db.close();

			if (w == null) {
				return BookWordService.findWordFuzzy(context, wd.substring(0, wd.length() - 1));
			} else {
				w.setU1(Base64Utils.decodeString(w.getU1()));
			}
		} catch (Exception e) {
		}

		return w;
	}

	/**
	 * Returns one page of WordEntry rows from the word file, ordered by u9, with u1 and u2
	 * decoded. The totalCount argument is ignored and replaced by a fixed count. pagesize must be
	 * positive; zero throws an ArithmeticException from the % below, outside any try, so it
	 * reaches the caller.
	 */
	public static ArrayList<WordEntry> loadWordPage(Context context, int pageIndex, int pagesize, int totalCount) {

		// 词库的单词总数固定
		totalCount = 10014;

		int totalPages;
		// Page count rounds up; with pagesize 20, 10014 % 20 is 14, so totalPages is 500 + 1 =
		// 501.
		if (totalCount % pagesize > 0) {
			totalPages = totalCount / pagesize + 1;
		} else {
			totalPages = totalCount / pagesize;
		}
		// pageIndex is clamped to 1..totalPages, so 0 reads page 1 and 600 reads page 501 when
		// pagesize is 20.
		if (pageIndex < 1)
			pageIndex = 1;
		if (pageIndex > totalPages)
			pageIndex = totalPages;
		if (totalPages < 1)
			return null;

		// Paging goes by u9 value, not by row offset: page p starts after u9 = (p-1)*pagesize, so
		// page 3 with pagesize 20 reads rows with u9 above 40.
		String condition = "u9>" + ((pageIndex - 1) * pagesize) + " order by u9";

		ArrayList<WordEntry> buffer = null;

		Storage storage = null;
		Database database = null;
		try {
			storage = StorageFactory.getInstance().createStorage();
			String woofile = BookStore.getStoredFile(context, ServerConfig.jetFileName, ServerConfig.wordDbName);
			if (woofile != null) {
				storage.open(new CompressedFile(woofile), 0x80000 /* 512k */);
			} else {
				return buffer;
			}
			database = new Database(storage, true);
			database.beginTransaction();
			try {
				Iterator<WordEntry> it = database.select(WordEntry.class, condition, false);
				if (it != null) {
					buffer = new ArrayList<WordEntry>();
					int count = 0;
					// The loop stops after pagesize rows even when the select returns more.
					while (it.hasNext() && count < pagesize) {
						WordEntry stored = it.next();
						WordEntry w = (WordEntry) stored.clone();
						w.setU1(Base64Utils.decodeString(w.getU1()));
						w.setU2(Base64Utils.decodeString(w.getU2()));
						buffer.add(w);
						count++;
					}
				}
				database.commitTransaction();
			} catch (Exception er) {
				database.rollbackTransaction();

			}
			storage.commit();
			storage.close();
		} catch (Exception e) {
		}

		return buffer;
	}

	/**
	 * Looks up the word by id in the word file, decodes u1 and u2, and saves a Word through
	 * BookStore.saveWord with the fields swapped: WordEntry u2 becomes Word u1 and WordEntry u1
	 * becomes Word u2. If the file is missing or no row matches, the Word is still saved with
	 * empty strings. Returns false only when an exception reaches the outer catch.
	 */
	protected static boolean cacheWordDetail(Context context, String wd) {
		try {
			String phonetics = "";
			String meaning = "";

			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			String woofile = BookStore.getStoredFile(context, ServerConfig.jetFileName, ServerConfig.wordDbName);
			if (woofile != null) {
				storage.open(new CompressedFile(woofile), 0x80000 /* 512k */);
				database = new Database(storage, true);
				database.beginTransaction();
				try {
					// Quotes in the word are doubled so it stays inside the id literal.
					String condition = "id = '" + Navigator.replaceAll(wd, "'", "''") + "'";
					Iterator<WordEntry> it = database.select(WordEntry.class, condition).iterator();
					while (it.hasNext()) {
						WordEntry w = it.next();
						phonetics = Base64Utils.decodeString(w.getU1());
						meaning = Base64Utils.decodeString(w.getU2());
						break;
					}
					database.commitTransaction();
				} catch (Exception er) {
					database.rollbackTransaction();
				}
				storage.commit();
				storage.close();
			}

			Word w = new Word();
			w.setId(wd);
			w.setU1(meaning);
			w.setU2(phonetics);
			BookStore.saveWord(context, w);

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Saves the entry as a Word with the same field swap as cacheWordDetail, copying values as
	 * they are without decoding. A null entry or a failing save returns false.
	 */
	protected static boolean saveWordRecord(Context context, WordEntry w) {
		try {
			Word ww = new Word();
			ww.setId(w.getId());
			ww.setU1(w.getU2());
			ww.setU2(w.getU1());
			BookStore.saveWord(context, ww);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The file comes from Navigator.currentBookId, while rows are filtered by bookid. There is no outer
	 * try, so failures before the transaction reach the caller. Entries are numbered from 1, and
	 * Navigator.positions gets each section's u1 in the same order.
	 */
	public static List loadSectionList(Context context, long bookid) {
		List list = null;

		// An exception from getBook, getStoredFile or opening the storage is not caught here and
		// reaches the caller.
		Book2 book = BookStore.getBook(context, Navigator.currentBookId);
		String jetName = FileUtil.getJetNameForBook(book);
		String wooName = FileUtil.getWooNameForBook(book);
		boolean deleteOnExit = book.getU7() == 100;
		String bookPath = BookStore.getStoredFile(context, jetName, wooName, deleteOnExit);
		if (bookPath == null) {
			return null;
		}

		Storage storage = null;
		Database database = null;
		storage = StorageFactory.getInstance().createStorage();
		if (bookPath != null) {
			storage.open(new CompressedFile(bookPath), 0x80000 /* 512k */);
			database = new Database(storage, true);
			List buffer = new ArrayList();

			ArrayList idList = new ArrayList();

			list = buffer;
			database.beginTransaction();
			try {
				// Selects the rows whose id equals bookid, ordered by u1; the title is the
				// Base64-decoded u3, and the info is u2 as stored.
				Iterator<SectionItem> it = database.select(SectionItem.class, "id=" + bookid + " order by u1").iterator();
				int i = 0;
				while (it.hasNext()) {
					SectionItem entry = it.next();

					i++;
					Map map = new HashMap();
					map.put("lindex", "" + i + ".");
					map.put("title", Base64Utils.decodeString(entry.getU3()));
					map.put("info", entry.getU2());

					// The u1 values are gathered here so that Navigator.positions can be sized
					// exactly once the row count is known.
					idList.add(Long.valueOf(entry.getU1()));

					buffer.add(map);
				}
				database.commitTransaction();
				// positions is replaced only after a successful commit. After a failure the
				// previous Navigator.positions stays, while the returned list holds the rows read
				// so far.
				Navigator.positions = new long[i];
				for (int k = 0; k < idList.size(); k++) {
					Navigator.positions[k] = (Long) idList.get(k);
				}
			} catch (Exception er) {
				database.rollbackTransaction();
			}
			storage.commit();
			storage.close();
		}

		return list;
	}

	/**
	 * From the "woos" array builds one map per element, numbered from 1, with title from "en" and
	 * info from "cn", and sets Navigator.positions[i] to the element's "from" value (0 when
	 * absent, per optLong). A null object returns null. A missing "woos" array throws before
	 * positions is replaced and yields an empty list. A failure partway returns the maps built so
	 * far.
	 */
	public static List parseWooList(Context context, JSONObject pageContentJo) {
		List list = null;
		if (pageContentJo != null) {
			list = new ArrayList();
			ArrayList idList = new ArrayList();
			try {
				JSONArray sub = pageContentJo.getJSONArray("woos");
				// positions is sized to the whole array before the loop, so after a failure
				// partway the remaining slots stay 0.
				Navigator.positions = new long[sub.length()];
				for (int i = 0; i < sub.length(); i++) {
					JSONObject cur = (JSONObject) sub.opt(i);
					Map map = new HashMap();
					map.put("lindex", "" + (i + 1) + ".");
					map.put("title", cur.optString("en"));
					map.put("info", cur.optString("cn"));

					Navigator.positions[i] = cur.optLong("from");

					idList.add(Long.valueOf(Navigator.positions[i]));

					list.add(map);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Returns en, cn and from for element woo, plus "to", which is the next element's from, or -1
	 * for the last element. For example, with from values 0, 120 and 300, woo 1 gives from 120 and
	 * to 300, and woo 2 gives to -1. A null object or an out-of-range index gives an empty object,
	 * because opt returns null and the next call throws into the catch.
	 */
	public static JSONObject buildWooItem(Context context, JSONObject pageContentJo, int woo) {
		JSONObject item = new JSONObject();
		if (pageContentJo != null) {
			try {
				JSONArray sub = pageContentJo.getJSONArray("woos");
				JSONObject cur = (JSONObject) sub.opt(woo);
				item.put("en", cur.optString("en"));
				item.put("cn", cur.optString("cn"));
				item.put("from", cur.optLong("from"));
				int nextIndex = woo + 1;
				if (nextIndex >= sub.length()) {
					item.put("to", -1);
				} else {
					JSONObject next = (JSONObject) sub.opt(nextIndex);
					item.put("to", next.optLong("from"));
				}
			} catch (Exception e) {
			}

		}
		return item;
	}

	/**
	 * Returns every BookItem whose id equals sid, or an empty list when none match; a failing read
	 * is rolled back and returns the items read so far. As in loadSectionList, failures before the
	 * transaction are not caught here.
	 */
	public static List<BookItem> loadBookItems(Context context, long bookId, long sid) {
		List<BookItem> list = null;

		Book2 book = BookStore.getBook(context, bookId);
		String jetName = FileUtil.getJetNameForBook(book);
		String wooName = FileUtil.getWooNameForBook(book);
		boolean deleteOnExit = book.getU7() == 100;
		String bookPath = BookStore.getStoredFile(context, jetName, wooName, deleteOnExit);
		if (bookPath == null) {
			return null;
		}

		Storage storage = null;
		Database database = null;
		storage = StorageFactory.getInstance().createStorage();
		if (bookPath != null) {
			storage.open(new CompressedFile(bookPath), 0x80000 /* 512k */);
			database = new Database(storage, true);
			List<BookItem> buffer = new ArrayList();
			list = buffer;
			database.beginTransaction();
			try {
				Iterator<BookItem> it = database.select(BookItem.class, "id=" + sid, false).iterator();
				while (it.hasNext()) {
					BookItem item = it.next();
					buffer.add(item);
				}
				database.commitTransaction();
			} catch (Exception er) {
				database.rollbackTransaction();
			}
			storage.commit();
			storage.close();
		}

		return list;
	}

	/**
	 * Returns the Chapter2 rows whose u2 equals sid, ordered by u6, since u2 is the same for every
	 * row. Returns null when the file is missing, when select returns null, or when a failure
	 * happens before the list is created; a later failure returns the rows read so far.
	 */
	public static ArrayList<Chapter2> loadStudyUnits(Context context, long bookId, long sid) {
		ArrayList<Chapter2> list = null;
		try {
			Book2 book = BookStore.getBook(context, bookId);
			String jetName = FileUtil.getJetNameForBook(book);
			String wooName = FileUtil.getWooNameForBook(book);
			boolean deleteOnExit = book.getU7() == 100;
			String bookPath = BookStore.getStoredFile(context, jetName, wooName, deleteOnExit);
			if (bookPath == null) {
				return null;
			}

			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			if (bookPath != null) {
				storage.open(new CompressedFile(bookPath), 0x80000 /* 512k */);
				database = new Database(storage, true);
				database.beginTransaction();
				try {
					Iterator<Chapter2> it = database.select(Chapter2.class, "u2=" + sid + " order by u2, u6", false);
					if (it != null) {
						list = new ArrayList<Chapter2>();
						while (it.hasNext()) {
							Chapter2 item = it.next();
							list.add(item);
						}
					} else {
						list = null;
					}
					database.commitTransaction();
				} catch (Exception ver) {
					database.rollbackTransaction();

				}
				storage.commit();
				storage.close();
			}
		} catch (Exception e) {

		}
		return list;
	}

	/**
	 * Same pattern as loadStudyUnits for PageItem rows whose u2 equals sid, ordered by u10.
	 */
	public static ArrayList<PageItem> loadStudyGroups(Context context, long bookId, long sid) {
		ArrayList<PageItem> list = null;
		try {
			Book2 book = BookStore.getBook(context, bookId);
			String jetName = FileUtil.getJetNameForBook(book);
			String wooName = FileUtil.getWooNameForBook(book);
			boolean deleteOnExit = book.getU7() == 100;
			String bookPath = BookStore.getStoredFile(context, jetName, wooName, deleteOnExit);
			if (bookPath == null) {
				return null;
			}

			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			if (bookPath != null) {
				storage.open(new CompressedFile(bookPath), 0x80000 /* 512k */);
				database = new Database(storage, true);
				database.beginTransaction();
				try {
					Iterator<PageItem> it = database.select(PageItem.class, "u2=" + sid + " order by u2, u10", false);
					if (it != null) {
						list = new ArrayList<PageItem>();
						while (it.hasNext()) {
							PageItem item = it.next();
							list.add(item);
						}
					} else {
						list = null;
					}
					database.commitTransaction();
				} catch (Exception er) {
					database.rollbackTransaction();

				}
				storage.commit();
				storage.close();
			}
		} catch (Exception e) {

		}
		return list;
	}

	/**
	 * Ensures the data directory exists on every call and appends ServerConfig.miniDictName
	 * directly, with no separator added between the two.
	 */
	public static String getDatabasePath() {
		String path = FileUtil.getDataDir();
		Navigator.ensureDir(path);
		path = path + ServerConfig.miniDictName;
		return path;
	}

	/**
	 * Opens the settings file and runs one HistoryRecord query. If opening or the storage calls
	 * outside the inner try throw, the file is deleted; a failing query is only rolled back and
	 * the file is kept.
	 */
	public static void verifyDatabaseFile() {
		String dbPath = BookWordService.getDatabasePath();
		try {
			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			// This file is opened by path string, while book and word files are opened as
			// CompressedFile.
			storage.open(dbPath, 0x80000 /* 512k */);
			database = new Database(storage, true);
			database.beginTransaction();
			try {
				// The query's result is not used.
				database.select(HistoryRecord.class, "id=" + 0 + " order by id, u1", false).hasNext();
				database.commitTransaction();
			} catch (Exception ver) {
				database.rollbackTransaction();
			}
			storage.commit();
			storage.close();
		} catch (Exception e) {
			// 文件无法打开时删除
			try {
				File file = new File(dbPath);
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception es) {
			}
		}

	}

	/**
	 * Returns -1 when no row exists or the file cannot be opened. Otherwise the value goes through
	 * Navigator.parseLongOr with 0L as the fallback argument. The key is converted by the same
	 * FileUtil.toStorageKey as in saveHistoryRecord.
	 */
	public static long getLongSetting(String name) {
		KeyValue keyValue = null;
		try {
			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			storage.open(getDatabasePath(), 0x80000 /* 512k */);
			database = new Database(storage, true);
			database.beginTransaction();
			try {

				// The key goes through FileUtil.toStorageKey, the same conversion
				// saveHistoryRecord applies when it writes the value.
				String key = FileUtil.toStorageKey(name);
				Iterator<KeyValue> it = database.select(KeyValue.class, "key='" + key + "'", true);
				if (it != null && it.hasNext()) {
					keyValue = it.next();
				}

				database.commitTransaction();
			} catch (Exception ver) {
				database.rollbackTransaction();
			}
			storage.commit();
			storage.close();
		} catch (Exception e) {

		}

		if (keyValue == null) {
			return -1;
		} else {
			return Navigator.parseLongOr(keyValue.getValue(), 0L);
		}
	}

	/**
	 * Adds h to the settings file. When h.u1 is 0, it also adds a KeyValue whose key is
	 * toStorageKey(h.u2) and whose value is h.id, which getLongSetting(h.u2) reads back. Both
	 * records are added in one transaction, so a failure in either addRecord rolls it back. Every
	 * failure, including a failure to open the file, is caught and nothing is reported.
	 */
	public static void saveHistoryRecord(HistoryRecord h) {
		try {
			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			storage.open(getDatabasePath(), 0x80000 /* 512k */);
			database = new Database(storage, true);
			database.beginTransaction();
			try {
				database.addRecord(h);
				if (h.getU1() == 0) {
					KeyValue keyValue = new KeyValue();
					keyValue.setKey(FileUtil.toStorageKey(h.getU2()));
					// The id is stored as decimal text, for example 57 is stored as "57".
					keyValue.setValue(h.getId() + "");
					database.addRecord(keyValue);
					database.commitTransaction();
				} else {
					database.commitTransaction();
				}
			} catch (Exception ver) {
				database.rollbackTransaction();
			}
			storage.commit();
			storage.close();
		} catch (Exception e) {

		}

	}

	/**
	 * Returns the HistoryRecord rows whose id equals hintId, ordered by u1. The list is created
	 * before any I/O and every exception is caught, so the result is never null; it is empty when
	 * the file cannot be opened and partial when reading fails midway.
	 */
	public static ArrayList<HistoryRecord> loadHistoryRecords(long hintId) {
		ArrayList<HistoryRecord> list = new ArrayList();
		try {
			Storage storage = null;
			Database database = null;
			storage = StorageFactory.getInstance().createStorage();
			storage.open(getDatabasePath(), 0x80000 /* 512k */);
			database = new Database(storage, true);
			database.beginTransaction();
			try {
				Iterator<HistoryRecord> it = database.select(HistoryRecord.class, "id=" + hintId + " order by id, u1", false);
				while (it.hasNext()) {

					HistoryRecord record = it.next();
					list.add(record);
				}
				database.commitTransaction();
			} catch (Exception ver) {
				database.rollbackTransaction();
			}
			storage.commit();
			storage.close();
		} catch (Exception e) {

		}

		return list;
	}

}
