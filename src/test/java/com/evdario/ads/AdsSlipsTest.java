/*
 * Robolectric tests that drive the app's ads, store and view classes through their public calls
 * and check what the user sees or what lands on disk. Each test starts with a fresh activity, and
 * tearDown restores the host list and Navigator's statics and closes the book store, so no state
 * carries into the next test. Network tests run a Loopback server on a temporary folder and point
 * ServerConfig.hostList at it. waitFor pumps the main looper while worker threads finish. pack()
 * writes gzip-packed woo files in the form CompressedFile unpacks.
 */
package com.evdario.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdario.bean.Book2;
import com.evdario.bean.BookEntry;
import com.evdario.bean.Chapter2;
import com.evdario.bean.DownloadChunk;
import com.evdario.bean.Note;
import com.evdario.bean.U8;
import com.evdario.data.ServerConfig;
import com.evdario.util.DesCipher;
import com.evdario.view.Download;
import com.evdario.view.House;
import com.evdario.view.PictorialDialog;
import com.evdario.view.Satchel;
import com.evdario.woo.Database;
import com.evdario.woo.KeyValue;
import com.evdario.woo.Storage;
import com.evdario.woo.StorageFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.uubook.spoken8000.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The slips of GAPS §7 mended in com.evdario.ads, each seen through the program's own calls.
 * pack() also builds the word packages of the view tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsSlipsTest {
	private Activity activity;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Loopback server;
	/**
	 * Captured when the test object is created, so tearDown can restore the host list that serve()
	 * replaces.
	 */
	private final String hosts = ServerConfig.hostList;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileUtil.refreshBasePath();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.close();
		ServerConfig.hostList = hosts;
		// The chapter list, chapter index and current book are static, so they are reset to keep
		// one test's web-mode or cover setup from affecting the next.
		Navigator.chapters = null;
		Navigator.chapterIndex = 0;
		Navigator.currentBookId = 0;
		// Closing the store lets the next test open it afresh.
		BookStore.closeStorage();
	}

	/** Writes records into a new woo file and stores it gzip-packed at path, as book and word packages are. */
	public static void pack(String path, Object... records) throws Exception {
		File plain = File.createTempFile("pack", ".db");
		// Only a unique name is wanted; deleting the file lets openOrCreateDatabase make a new,
		// empty database there.
		plain.delete();
		Storage storage = StorageFactory.getInstance().createStorage();
		storage.open(plain.getPath(), 0);
		Database db = new Database(storage, false);
		// All records go in one transaction, committed before the file is closed and packed.
		db.beginTransaction();
		for (Object r : records)
			db.addRecord(r);
		db.commitTransaction();
		storage.close();
		// The target folder may not exist yet in a fresh data directory.
		new File(path).getParentFile().mkdirs();
		OutputStream out = new GZIPOutputStream(new FileOutputStream(path));
		// The plain file is copied through the gzip stream; closing it writes the gzip trailer,
		// which GZIPInputStream needs to read the pack to its end.
		Files.copy(plain.toPath(), out);
		out.close();
		plain.delete();
	}

	/** Runs the main looper until the condition holds, while worker threads do their part. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of 20 ms, about 10 seconds, before the final assert fails.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			// Idling the main looper runs the handler messages that worker threads have posted.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** Serves one audio file at path on 127.0.0.1 and points the host list at it. */
	private void serve(String path) throws Exception {
		server = new Loopback(tmp.newFolder("www"));
		// The body is 9 characters long, which is the file length the download test waits for.
		server.put(path, "ID3 audio");
		// hostList is replaced for this test only and restored in tearDown.
		ServerConfig.hostList = server.host();
	}

	private static Book2 book(long id, String name, int u7) {
		Book2 b = new Book2();
		b.setId(id);
		b.setU1(name);
		b.setU7(u7);
		return b;
	}

	// §7.1: the exam result dialog shows the scored HTML, not a fixed page.
	@Test
	public void examResultDialogShowsScoredHtml() {
		Note note = new Note();
		note.setId(202401021530L);
		note.setU2(77);
		note.setU3("{\"5\":8}");
		note.setU4(8);
		note.setU7("{\"5\":90}");
		// The note is stored first, so showTestResult finds scores under the same chapter and
		// paper id passed below.
		BookStore.saveNote(activity, note);
		Chapter2 unit = new Chapter2();
		unit.setId(5);
		unit.setU1("Part A");
		unit.setU5(1);
		ExamRenderer.showTestResult(activity, new ArrayList<Chapter2>(Arrays.asList(unit)), 77, 202401021530L);
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.messageWebView);
		// The page lists each section title with its score; 8 is the score the note stores for
		// section id 5, the id of Part A.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Part A</td><td>得分：8"));
		// a test with no stored note shows the no-data message
		ExamRenderer.showTestResult(activity, new ArrayList<Chapter2>(Arrays.asList(unit)), 77, 202401021531L);
		web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.messageWebView);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("没找到本次测试各分段回答数据"));
	}

	// §7.4: "yes" in the download prompt of a wolib= source saves the chapter's MP3 where
	// resolveAudioPath looks for it.
	@Test
	public void downloadPromptFetchesChapterAudio() throws Exception {
		serve("a.mp3");
		// Book 9 and chapter 4 here are the same pair that bookFilePath(9, 4) resolves below.
		new DownloadClickHandler(activity, null, 9, 4, "wolib=/a.mp3").handleClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// Pressing the positive button starts the fetch; the file appears later, so the test waits
		// for it.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final File mp3 = new File(FileUtil.bookFilePath(9, 4));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 9 bytes is the length of the served body, so a file of that length shows the
				// whole download landed at that path.
				return mp3.length() == 9;
			}
		});
	}

	// §7.5: the bundled book database is copied before it is read.
	@Test
	public void bundledBookParamIsRead() {
		// A non-null parameter for book 34 shows the bundled database could be read.
		assertNotNull(BookWordService.getBookParam(activity, "34"));
	}

	// §7.6: a package found under its hashed legacy name opens on the first call.
	@Test
	public void hashedPackageOpensFirstTime() throws Exception {
		String dir = FileUtil.getDataDir();
		// An empty file under the hashed name is enough; the call must return the plain u9.woo
		// path on its first try.
		new FileOutputStream(dir + Navigator.encodeText("20200109.library.exampleu9") + ".woo").close();
		assertEquals(dir + "u9.woo", BookStore.getStoredFile(activity, "u9.jet", "u9.woo"));
	}

	// §7.7: after release and init the local store opens again and the books are readable.
	@Test
	public void booksReadableAfterReleaseAndInit() throws Exception {
		// release() also releases and drops the process-wide MediaPlayer for good; later tests get
		// it back.
		Field player = AudioPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		Object kept = player.get(AudioPlayer.getInstance());
		// A separate MediaPlayer is swapped into the singleton so release() ends that player; the
		// finally block puts the kept player back for later tests.
		MediaPlayer spare = new MediaPlayer();
		player.set(AudioPlayer.getInstance(), spare);
		try {
			BookStore.saveBook(activity, book(501, "Kept", 0));
			Navigator.release(activity);
			// END is the state a released MediaPlayer reaches.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(spare).getState());
			Navigator.init(activity);
			// Reading the book after init shows the store was opened again.
			assertEquals("Kept", BookStore.getBook(activity, 501).getU1());
		} finally {
			player.set(AudioPlayer.getInstance(), kept);
		}
	}

	// §7.8: a later save fills the order and meta that the stored book lacks.
	@Test
	public void savedBookTakesNewOrderAndMeta() {
		// Deleting first makes the first save a fresh insert, even if an earlier run left book 502
		// behind.
		BookStore.deleteBook(activity, 502);
		Book2 b = book(502, "Ordered", 0);
		BookStore.saveBook(activity, b);
		b.setU6(3);
		b.setU14("{\"author\":\"A\"}");
		// The second save of the same id must update the stored order (u6) and meta (u14).
		BookStore.saveBook(activity, b);
		Book2 stored = BookStore.getBook(activity, 502);
		assertEquals(3, stored.getU6());
		assertEquals("{\"author\":\"A\"}", stored.getU14());
	}

	// §7.9: the daily reset reopens the 24-hour reward gate.
	@Test
	public void dailyResetReopensRewardGate() {
		// A video time of now closes the 24-hour gate, so the first check must be false.
		activity.getSharedPreferences("PREF_TODAY", 0).edit().putLong("PREF_TODAY_VIDEO", System.currentTimeMillis()).commit();
		assertFalse(Navigator.shouldShowVideoAd(activity));
		// An old day stored under PREF_TODAY lets resetDailyCounters treat today as a new day.
		BookStore.putKeyValue(activity, "PREF_TODAY", "20000101");
		BookStore.resetDailyCounters(activity);
		assertTrue(Navigator.shouldShowVideoAd(activity));
	}

	// §7.13: a wolib= sentence is cached where playback looks for it.
	@Test
	public void wolibSentenceCachedWherePlaybackReads() throws Exception {
		serve("s/a.mp3");
		// The same id, 34, goes to oralExists, so the playback call and the lookup resolve the
		// same cached file.
		AudioPlayer.getInstance().playWithContext(activity, "wolib=s/a.mp3", 34);
		assertTrue(FileUtil.oralExists("wolib=s/a.mp3", 34));
	}

	// §7.18: the Test button works in web mode, where the chapter index is negative.
	@Test
	public void testerOpensInWebMode() {
		Navigator.chapters = new ArrayList<BookEntry>();
		for (int i = 0; i < 3; i++) {
			BookEntry e = new BookEntry();
			e.setId(40 + i);
			Navigator.chapters.add(e);
		}
		// With ids 40 to 42 and index -2, the started Tester must receive chapter 42, the entry at
		// position 2.
		Navigator.chapterIndex = -2;
		Navigator.openTester(activity);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(42, started.getLongExtra("key_chapterid", 0));
	}

	// §7.21: a book whose package has its own name (u7 = 100) shows its cover.
	@Test
	public void namedPackageBookShowsCover() throws Exception {
		BookStore.saveBook(activity, book(503, "mybook", 100));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Cipher des = Cipher.getInstance("DES");
		// The cover bytes are DES-encrypted under getSegment(503)'s bytes, padded or cut to 8 by
		// copyOf, which is the form the loader decrypts.
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(DesCipher.getSegment(503).getBytes(), 8), "DES"));
		U8 cover = new U8();
		cover.setId("cover.png");
		cover.setU1(des.doFinal(png.toByteArray()));
		KeyValue key = new KeyValue();
		// The UU_HTML_COVER entry names the U8 record that holds the cover image.
		key.setKey("UU_HTML_COVER");
		key.setValue("cover.png");
		// The package is written as mybook.woo, after the book's name, because u7 is 100.
		pack(FileUtil.getDataDir() + "mybook.woo", cover, key);
		Navigator.currentBookId = 503;
		ImageView image = new ImageView(activity);
		CoverLoader.loadCover(activity, image);
		// A bitmap on the image shows both decryption and decoding worked.
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	// §7.22: the service button of the service page leads to the routed service page.
	@Test
	public void serviceButtonReachesServicePage() throws Exception {
		WebView web = new WebView(activity);
		WebViewHelper.setupWebView(activity, web, null);
		WebViewHelper.loadService(activity, web);
		String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
		// The regex takes the location target of the element with class service; it is relative,
		// so it is joined to the folder of the page's base url below.
		Matcher m = Pattern.compile("class=\"service\"[^>]*location='([^']*)'").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(m.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base.substring(0, base.lastIndexOf('/') + 1) + m.group(1));
		// A null last loaded url means the client handled the link itself rather than calling
		// loadUrl.
		assertNull(shadowOf(web).getLastLoadedUrl());
	}

	// The news page is an outside site: it loads without the bridge, which the home page gets back
	// on Back. A link that no app opens is ignored.
	@Test
	public void outsidePageHasNoBridgeAndUnhandledLinkIsIgnored() {
		House house = Robolectric.buildActivity(House.class).setup().get();
		WebView web = (WebView) house.findViewById(R.id.houseWebView);
		shadowOf(web).pushEntryToHistory("file:///android_asset/cover.html"); // the pages, as a device keeps them
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/news");
		// The news page is pushed as the current entry, so Back returns to the cover page.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		// While the outside page is current, the jstool bridge is absent.
		assertNull(shadowOf(web).getJavascriptInterface("jstool"));
		house.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNotNull(shadowOf(web).getJavascriptInterface("jstool"));
		// With activity checking on, no app resolves a nohandler: link, and the client must still
		// return true so nothing loads.
		shadowOf(house.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nohandler:x"));
	}

	// A page at a host's root asks for a root-relative list: it is fetched from that host.
	@Test
	public void rootRelativeLinkOfAHostRootPageIsFetched() throws Exception {
		server = new Loopback(tmp.newFolder("www"));
		server.put("lists/p.json", "[{\"url\":\"/p.png\",\"title\":\"P\"}]");
		Satchel satchel = Robolectric.buildActivity(Satchel.class).setup().get();
		// currentUrl is set to a page at the server's root, so root-relative paths resolve against
		// that host.
		satchel.currentUrl = "http://" + server.host() + "/index.html";
		WebBridge.showUrlList(satchel, "/lists/p.json");
		assertTrue(ShadowDialog.getLatestDialog() instanceof PictorialDialog);
		// A root-relative path takes the host of currentUrl.
		assertEquals("http://" + server.host() + "/a.mp3", WebBridge.resolveLocalUrl(satchel, "/a.mp3"));
	}

	// A resumed download whose file the server no longer has says so instead of stalling.
	@Test
	public void brokenDownloadShowsTheFailure() throws Exception {
		// The server folder stays empty, so the resumed request for f.mp3 finds nothing.
		server = new Loopback(tmp.newFolder("www"));
		String path = tmp.getRoot() + "/f.mp3";
		// A stored chunk keyed by the path's hash makes the page treat this as a resumed download.
		BookStore.addChunks(activity, Arrays.asList(new DownloadChunk(path.hashCode(), 0, 0, 8, 0, "http://" + server.host() + "/f.mp3")));
		Intent start = new Intent().putExtra("url", "http://" + server.host() + "/f.mp3").putExtra("path", path);
		final Download page = Robolectric.buildActivity(Download.class, start).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The test passes only once the size text shows the connection failure message.
				return "连接服务器失败，请检查网络后重试。".equals(((TextView) page.findViewById(R.id.downloadSizeTV)).getText().toString());
			}
		});
	}
}
