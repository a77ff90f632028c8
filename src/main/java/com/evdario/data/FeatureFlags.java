/*
 * Static helpers that turn stored codes into decisions. They split a book's decimal type code into
 * per-feature values and read a chapter's flag JSON as numbers or text, taking defaults from the
 * current book. They also turn option numbers into letters and a book description into a Book2.
 * The JSON readers never throw: bad input becomes 0, null or the text itself. getDefaultFlag reads
 * Navigator.bookType, so it follows whichever book was last set there.
 */
package com.evdario.data;

import com.evdario.ads.NetUtil;
import com.evdario.ads.Navigator;
import com.evdario.bean.Book2;

import org.json.JSONObject;

/**
 * Reads a book's type code, a chapter's flag JSON and a book's description JSON.
 * <p>
 * The type code holds one decimal digit per feature: units TYPE_BOOK, tens TYPE_WORD, hundreds
 * TYPE_WORDS, thousands TYPE_MP3, ten-thousands TYPE_TEST, millions TYPE_CONTENT, ten-millions
 * TYPE_CHAPTER. The chapter JSON keys are UUT (test), UUW (word), UUM (1 mp3, 2 subtitle), UUC
 * (reader), UUD (scene) and UMU (media).
 */
public class FeatureFlags {

	/** The key's digit of type times its place value, e.g. (1017031, "TYPE_MP3") gives 7000. */
	public static int getTypeRank(int type, String key) {
		int place;
		if ("TYPE_BOOK".equals(key))
			place = 1;
		else if ("TYPE_WORD".equals(key))
			place = 10;
		else if ("TYPE_WORDS".equals(key))
			place = 100;
		else if ("TYPE_MP3".equals(key))
			place = 1000;
		else if ("TYPE_TEST".equals(key))
			place = 10000;
		else if ("TYPE_CONTENT".equals(key))
			place = 1000000;
		else if ("TYPE_CHAPTER".equals(key))
			place = 10000000;
		else
			return 0;
		// Integer division drops the lower digits, % 10 keeps one digit, and the multiply restores
		// its place. For TYPE_WORDS on 1017031: 1017031 / 100 = 10170, % 10 = 0, giving 0.
		return type / place % 10 * place;
	}

	/** The key's number in the chapter JSON; 0 when it is absent or the text is not JSON. */
	public static int getFlag(String json, String key) {
		try {
			return new JSONObject(json).optInt(key, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/** The current book's default for a chapter key: UUW gives its TYPE_WORDS, UUM its TYPE_MP3. */
	public static int getDefaultFlag(String key) {
		// With Navigator.bookType 1017031, UUW gives 0 and UUM gives 7000, so only the audio
		// default is on. Other keys, such as UUT, have no book default.
		if ("UUW".equals(key))
			return getTypeRank(Navigator.bookType, "TYPE_WORDS");
		if ("UUM".equals(key))
			return getTypeRank(Navigator.bookType, "TYPE_MP3");
		return 0;
	}

	/** The key's value in the JSON as text ("" when absent); text that is not JSON comes back unchanged. */
	public static String getValue(String json, String key) {
		try {
			return new JSONObject(json).optString(key);
		} catch (Exception e) {
			// Returning json itself lets a caller pass a bare value instead of a JSON object and
			// get it back.
			return json;
		}
	}

	/** Features of a type code for the book list, e.g. "单词 音频 测试". */
	public static String typeLabel(int type) {
		// Each part starts with a space and trim removes the first one, so a type with none of the
		// three features gives "".
		String label = "";
		if (getTypeRank(type, "TYPE_WORDS") > 0)
			label += " 单词";
		if (getTypeRank(type, "TYPE_MP3") > 0)
			label += " 音频";
		if (getTypeRank(type, "TYPE_TEST") > 0)
			label += " 测试";
		return label.trim();
	}

	/** Label of option n: A, B, C… in every option set. */
	public static String optionLabel(int set, int n) {
		// n 2 gives "C"; n 26 or -1 falls outside the letters and comes back as the digits "26" or
		// "-1".
		return n >= 0 && n < 26 ? String.valueOf((char) ('A' + n)) : String.valueOf(n);
	}

	/** Labels of a ";"-separated list of option numbers, e.g. "0;2" gives "AC". Other text passes through. */
	public static String optionLabels(int set, String options) {
		if (options == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// Separators are dropped: "0;x;2" gives "AxC". An empty string splits into one empty
		// piece, which fails to parse and adds nothing.
		for (String s : options.split(";")) {
			try {
				sb.append(optionLabel(set, Integer.parseInt(s.trim())));
			} catch (NumberFormatException e) {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/** A book from its description JSON, or null when the text is not JSON. */
	public static Book2 parseBook(String json) {
		try {
			JSONObject o = new JSONObject(json);
			Book2 book = new Book2();
			book.setId(o.optLong("id"));
			book.setU1(o.optString("bookName"));
			book.setU2(o.optString("bookName2"));
			book.setU3(o.optInt("flag"));
			book.setU4(o.optInt("version"));
			book.setU11(o.optString("href"));
			book.setU13(o.optString("url"));
			JSONObject meta = new JSONObject();
			meta.put("author", o.optString("author"));
			// pub is used when present; publisher is read only when pub is missing.
			meta.put("pub", o.optString("pub", o.optString("publisher")));
			meta.put("isbn", o.optString("isbn"));
			meta.put("url", o.optString("url"));
			book.setU14(meta.toString());
			return book;
		} catch (Exception e) {
			return null;
		}
	}

	/** parseBook(json) with id as the book's id. */
	public static Book2 parseBook(long id, String json) {
		Book2 book = parseBook(json);
		// The given id replaces the JSON one, which is 0 when the key is absent.
		if (book != null)
			book.setId(id);
		return book;
	}

	/** The book's package URL: u13 when it has at least 8 characters, else one on the default host. */
	public static String getDownloadUrl(Book2 book) {
		String url = book.getU13();
		if (url != null && url.length() >= 8)
			return url;
		return "http://" + ServerConfig.defaultHost + NetUtil.BOOK_PATH + book.getId() + ".woo";
	}

	/** The in-book index key of a u7=100 package: its UPI row decrypted with the book id. */
	public static String decodeIndexKey(String upi, long id) {
		// Both key arguments come from the id: book 35 passes 35 and 35 / 16 = 2.
		return Navigator.decryptWithKey(id, id / 16, upi);
	}

	/** The in-book text key of a u7=100 package: its UPK row decrypted with the index key. */
	public static String decodeBookKey(String indexKey, long id, String upk) {
		return Navigator.decryptText(indexKey, upk);
	}

	public static String convertHtml(String html) {
		return html;
	}
}
