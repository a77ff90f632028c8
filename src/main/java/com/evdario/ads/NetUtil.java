/*
 * Wraps the app's blocking HTTP, asset and file access. Every request goes through open, which
 * sets the same timeouts and asks for an uncompressed body, and every text read goes through
 * httpText and readAll, which decode UTF-8. Downloads land in paths built by FileUtil, and fetchTo
 * routes each source by its prefix: a direct HTTP save, an entry of the book package via
 * WooResourceLoader, or a host-by-host try over ServerConfig.hostList. Word lookups check the
 * BookWordService cache before the server and write what the server returns back into it.
 * checkUpdate alone starts its own thread and reports through a Handler; the other methods return
 * null, false or -1 on failure instead of throwing.
 */
package com.evdario.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evdario.bean.HistoryRecord;
import com.evdario.bean.U8;
import com.evdario.data.ServerConfig;
import com.evdario.woo.CompressedFile;
import com.evdario.woo.Database;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Network checks, text fetches and downloads. Every call blocks, so callers run the network ones
 * off the UI thread. Resource names: "wolib=<res>" means http://<host>/<res> for each host of
 * ServerConfig.hostList, "zip=<name>" an entry of the book package.
 */
public class NetUtil {

	/** On ServerConfig.defaultHost: JSON {versionCode,newVersion,updateCode,updateInfo,url}. */
	public static final String UPDATE_PATH = "/update.json";
	/** On ServerConfig.defaultHost, + URL-encoded word + ".json": JSON {woos:[{id,u1..u5}]}, row 0 = the word. */
	public static final String WORD_PATH = "/words/";
	/** On ServerConfig.defaultHost, + book id + ".woo": the book package of a book without its own URL. */
	public static final String BOOK_PATH = "/book/u";

	/**
	 * True only when an active network exists and reports itself connected; an exception from the
	 * system service gives false instead of propagating.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/** True when a GET of url answers 2xx. */
	public static boolean isReachable(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			int code = conn.getResponseCode();
			return code >= 200 && code < 300;
		} catch (Exception e) {
			return false;
		} finally {
			// Disconnect even when the request fails; conn stays null when the URL itself cannot
			// be opened, hence the check.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Text of an http(s) URL, a "wolib=" resource (tried host by host), a file:///android_asset/
	 * page, a file:// URL or an absolute path, or else an asset name. Null on failure.
	 */
	public static String fetchText(Context context, String url) {
		if (url == null)
			return null;
		String s = url.trim();
		// Prefixes are matched on the lowercased copy, but every substring is cut from s, so the
		// path keeps its original case.
		String lower = s.toLowerCase();
		try {
			if (lower.startsWith("wolib=")) {
				// Hosts are tried in list order and the first 2xx body wins: with hosts a;b where
				// a fails, b's text is returned.
				for (String u : wolibUrls(s.substring("wolib=".length()))) {
					String text = httpText(u);
					if (text != null)
						return text;
				}
				return null;
			}
			if (lower.startsWith("http://") || lower.startsWith("https://"))
				return httpText(s);
			if (lower.startsWith("file:///android_asset/"))
				return readAll(context.getAssets().open(s.substring("file:///android_asset/".length())));
			if (lower.startsWith("file://"))
				s = s.substring("file://".length());
			// An absolute path reads from disk, and a missing file gives null without trying
			// assets; a relative name falls through to the asset manager.
			if (s.startsWith("/"))
				return new File(s).isFile() ? readAll(new FileInputStream(s)) : null;
			return readAll(context.getAssets().open(s));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * First reachable URL of a ";"- or space-separated list of http(s) URLs, else null. Anything
	 * that is not http(s) comes back unchanged.
	 */
	public static String resolveMediaUrl(String urls) {
		// Only the prefix "http" is tested, so https lists pass too; null and non-http values come
		// back untouched.
		if (urls == null || !urls.trim().toLowerCase().startsWith("http"))
			return urls;
		// Splits on runs of semicolons and whitespace, so "a; b" gives a and b; each candidate
		// costs one blocking GET until one answers 2xx.
		for (String u : urls.trim().split("[;\\s]+")) {
			if (isReachable(u))
				return u;
		}
		return null;
	}

	/** Saves a word's audio to its wordAudioFilePath. */
	public static boolean downloadWordAudio(String word, String url) {
		return saveUrlToFile(url, FileUtil.wordAudioFilePath(word));
	}

	/** Saves the audio of a word's item to its wordAudioKeyPath. */
	public static boolean downloadWordFile(String word, int speech, String url) {
		return saveUrlToFile(url, FileUtil.wordAudioKeyPath(word, speech));
	}

	/** Saves url to its oralFilePath. */
	public static boolean downloadOralFile(String url, long bookId) {
		return saveUrlToFile(url, FileUtil.oralFilePath(url, bookId));
	}

	/** Downloads url into file, making its folders. A failed download leaves no file. */
	public static boolean saveUrlToFile(String url, String file) {
		if (url == null || file == null)
			return false;
		File f = new File(file);
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			int code = conn.getResponseCode();
			// The status is checked before the file is opened, so an error response never
			// truncates an existing copy.
			if (code < 200 || code > 299)
				return false;
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			try {
				// copy closes the network stream, and the finally closes the file even when
				// copying throws, before the catch below runs.
				copy(conn.getInputStream(), out);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			// Any failure after the file is created, such as a broken copy, removes f, so a
			// half-written download is not left as a cached one.
			f.delete();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Saves an http(s), "zip=" or "wolib=" source to local; returns local, or null. */
	public static String downloadFile(Activity act, String url, String local, long bookId) {
		if (url == null || local == null)
			return null;
		return fetchTo(act, url, local, bookId) ? local : null;
	}

	/**
	 * Path of the audio for id: id itself when it is an existing file, else its oralFilePath,
	 * fetched there first from an http(s), "zip=" or "wolib=" source. Any other id comes back
	 * unchanged, to be played as it is. Null when the fetch fails.
	 */
	public static String downloadAudio(Activity act, String id, long bookId) {
		if (id == null)
			return null;
		// An existing local file ends the lookup, so a full path stored as the id is played as it
		// is.
		if (new File(id).isFile())
			return id;
		String target = FileUtil.oralFilePath(id, bookId);
		// A copy fetched earlier is reused without any network access.
		if (FileUtil.oralExists(id, bookId))
			return target;
		String lower = id.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("zip=")
				|| lower.startsWith("wolib="))
			return fetchTo(act, id, target, bookId) ? target : null;
		return id;
	}

	/**
	 * True when url (one URL or a ";"-separated list) is cached at hashedPath(url, type); if it
	 * is not, it is downloaded there first.
	 */
	public static boolean hasFile(String url, String type) {
		// When hashedPath gives null there is no cache location, so nothing is downloaded.
		String path = FileUtil.hashedPath(url, type);
		if (path == null)
			return false;
		if (new File(path).exists())
			return true;
		// Each listed mirror is tried into the same path; a failed attempt deletes its file, so
		// the next mirror starts with no file.
		for (String u : url.trim().split("[;\\s]+")) {
			if (saveUrlToFile(u, path))
				return true;
		}
		return false;
	}

	/** Length the server gives for url, or -1. */
	public static int getContentLength(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			int code = conn.getResponseCode();
			// getContentLength is -1 when the server sends no length, which the caller cannot tell
			// apart from a failed request.
			return code >= 200 && code < 300 ? conn.getContentLength() : -1;
		} catch (Exception e) {
			return -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Audio URL (u5) of the word's cached item whose u1 is speech, else null. */
	public static String findCachedUrl(Context context, String word, int speech) {
		// The word's setting holds the id of its cached record group; zero or less means the word
		// was never cached.
		long id = BookWordService.getLongSetting(word);
		if (id <= 0)
			return null;
		for (HistoryRecord r : BookWordService.loadHistoryRecords(id)) {
			// Items whose u1 matches but whose u5 is empty are skipped, so a later item with the
			// same speech can still supply the URL.
			if (r.getU1() == speech && r.getU5().length() > 0)
				return r.getU5();
		}
		return null;
	}

	/**
	 * The word's items, item 0 being the word itself: from the cache, else from the server, which
	 * are then cached. Null when neither has them.
	 */
	public static ArrayList<HistoryRecord> fetchWordRecords(Context context, String word) {
		if (word == null || word.length() < 1)
			return null;
		long id = BookWordService.getLongSetting(word);
		if (id > 0) {
			ArrayList<HistoryRecord> cached = BookWordService.loadHistoryRecords(id);
			// An id whose cache comes back empty falls through to the server fetch.
			if (cached.size() > 0)
				return cached;
		}
		try {
			// URLEncoder turns spaces into "+", so they are swapped for %20: "ice cream" requests
			// ice%20cream.json.
			String json = httpText("http://" + ServerConfig.defaultHost + WORD_PATH
					+ URLEncoder.encode(word, "UTF-8").replace("+", "%20") + ".json");
			if (json == null)
				return null;
			// A missing "woos" array throws, and the method returns null; the opt getters below
			// fill missing fields with 0 or "".
			JSONArray rows = new JSONObject(json).getJSONArray("woos");
			ArrayList<HistoryRecord> list = new ArrayList<HistoryRecord>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject o = rows.getJSONObject(i);
				HistoryRecord h = new HistoryRecord();
				h.setId(o.optLong("id"));
				h.setU1(o.optInt("u1"));
				h.setU2(o.optString("u2"));
				h.setU3(o.optString("u3"));
				h.setU4(o.optString("u4"));
				h.setU5(o.optString("u5"));
				// Each row is saved as soon as it is parsed, so a failure partway through leaves
				// the earlier rows cached but returns null.
				BookWordService.saveHistoryRecord(h);
				list.add(h);
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Asks the server for the latest version, off the UI thread. Posts 30 when it is newer than
	 * this app (arg1 versionCode, arg2 updateCode, obj URL, data newVersion and updateInfo), 22
	 * when it is not, and 2 on any failure.
	 */
	public static void checkUpdate(final Activity act, final Handler handler) {
		new Thread() {
			public void run() {
				try {
					String json = httpText("http://" + ServerConfig.defaultHost + UPDATE_PATH);
					if (json == null) {
						handler.sendEmptyMessage(2);
						return;
					}
					JSONObject o = new JSONObject(json);
					int versionCode = o.getInt("versionCode");
					// A missing versionCode throws and posts 2; an equal version posts 22, so only
					// a strictly greater server code offers the update.
					if (versionCode <= Navigator.getVersionCode(act)) {
						handler.sendEmptyMessage(22);
						return;
					}
					// obtainMessage packs what=30, arg1 versionCode, arg2 updateCode and obj the
					// download URL; the two texts go in the Bundle.
					Message msg = handler.obtainMessage(30, versionCode, o.optInt("updateCode"), o.optString("url"));
					Bundle data = new Bundle();
					data.putString("newVersion", o.optString("newVersion"));
					data.putString("updateInfo", o.optString("updateInfo"));
					msg.setData(data);
					handler.sendMessage(msg);
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	/** The URL that url finally answers 2xx at, after up to five redirects, else null. */
	public static String resolveDownloadUrl(String url) {
		if (url == null || url.length() < 1)
			return null;
		try {
			// Passes 0 through 5 allow six requests: the original one plus five redirects.
			for (int i = 0; i <= 5; i++) {
				HttpURLConnection conn = open(url);
				// Redirects are followed by hand so that the final URL itself is known, not only
				// its body.
				conn.setInstanceFollowRedirects(false);
				int code = conn.getResponseCode();
				// Location is read before the disconnect on the next line.
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				if (code >= 200 && code < 300)
					return url;
				// A 1xx, 4xx or 5xx answer, or a 3xx without Location, ends the walk with null.
				if (code < 300 || code > 399 || location == null)
					return null;
				// Resolving against the current URL turns a relative Location such as /files/a.apk
				// into an absolute URL.
				url = new URL(new URL(url), location).toString();
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * file:// URL of the book's folder; its pages, and only they, may use jstool. The pages are the
	 * package's U8 rows: they are written into the folder when the package is newer than the copy.
	 */
	public static String getBaseUrl(long bookId) {
		// The pages are checked on every call before the URL is returned, so a newer package is
		// always unpacked first.
		String dir = FileUtil.getBookDir(bookId);
		if (dir != null)
			extractPages(bookId, dir);
		return dir == null ? null : "file://" + dir;
	}

	/**
	 * Writes each page listed in the book package into dir; the timestamp of the .pages marker
	 * lets it skip the work while the package is unchanged.
	 */
	private static void extractPages(long bookId, String dir) {
		Context ctx = Navigator.appContext;
		String base = FileUtil.bookFileBase(bookId);
		String pkg = BookStore.getStoredFile(ctx, base + ".jet", base + ".woo");
		File mark = new File(dir, ".pages");
		// A missing marker has lastModified 0, so the first call always extracts; after that,
		// extraction repeats only when the package file is newer than the marker.
		if (pkg == null || mark.lastModified() >= new File(pkg).lastModified())
			return;
		Storage storage = StorageFactory.getInstance().createStorage();
		ArrayList<String> paths = new ArrayList<String>();
		try {
			// Page ids are gathered first, and the storage is closed in the finally before any
			// page is written.
			storage.open(new CompressedFile(pkg), 1024 * 512);
			// The filter "id<>''" selects every row whose id is not empty.
			for (U8 page : new Database(storage, true).select(U8.class, "id<>''"))
				paths.add(page.getId());
		} catch (Exception e) {
			return;
		} finally {
			storage.close();
		}
		for (String path : paths) {
			// dir and path are joined with no separator added, so an id such as /css/a.css lands
			// at dir/css/a.css once its folders exist.
			new File(dir + path).getParentFile().mkdirs();
			WooResourceLoader.loadFile(ctx, base, path, dir + path, bookId);
		}
		try {
			// The marker is touched only after every page was attempted, which makes it newer than
			// the package; if this fails, the next call just extracts again.
			new FileOutputStream(mark).close();
		} catch (IOException e) {
		}
	}

	/**
	 * Routes by prefix in the same way as fetchText; an unknown prefix returns false without any
	 * I/O.
	 */
	private static boolean fetchTo(Context context, String src, String target, long bookId) {
		String lower = src.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://"))
			return saveUrlToFile(src, target);
		if (lower.startsWith("zip="))
			return WooResourceLoader.loadFile(context, FileUtil.bookFileBase(bookId), src.substring("zip=".length()),
					target, bookId) != null;
		if (lower.startsWith("wolib=")) {
			for (String u : wolibUrls(src.substring("wolib=".length()))) {
				if (saveUrlToFile(u, target))
					return true;
			}
		}
		return false;
	}

	private static ArrayList<String> wolibUrls(String res) {
		ArrayList<String> urls = new ArrayList<String>();
		for (String h : Navigator.splitSemi(ServerConfig.hostList)) {
			if (h.trim().length() > 0)
				urls.add("http://" + h.trim() + (res.startsWith("/") ? res : "/" + res));
		}
		return urls;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect and 20 s per read set how long a blocked caller waits on each host.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		// Asking for identity encoding keeps the server's content length meaningful and the saved
		// bytes exactly as sent.
		conn.setRequestProperty("Accept-Encoding", "identity");
		return conn;
	}

	private static String httpText(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			int code = conn.getResponseCode();
			if (code < 200 || code > 299)
				return null;
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// The whole body is buffered in memory and decoded as UTF-8, whatever charset the server
		// declares.
		return out.toString("UTF-8");
	}

	/** Copies in to out, then closes in. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			// Reads in 8 KiB chunks until end of stream; out stays open for the caller to close.
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
	}
}
