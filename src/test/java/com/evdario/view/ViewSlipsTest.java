/*
 * Checks single behaviours of the view package against a plain Activity and a small chapter list.
 * Card practice, the readers, the contents dialog, word lists and web views are driven directly
 * instead of from the map screen. setUp gives every test three chapters with ids 60 to 62 and
 * resets the chapter index and the current book; tests that need another state overwrite those
 * Navigator statics. practise() writes a one-word package and today's list of already practised
 * ids, so the draw can land only on the given card. tearDown resets two stored keys and closes the
 * store, because stored values persist between tests.
 */
package com.evdario.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.ads.AdManager;
import com.evdario.ads.AdsSlipsTest;
import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.FileUtil;
import com.evdario.ads.Navigator;
import com.evdario.bean.BookEntry;
import com.evdario.bean.JsAgent;
import com.evdario.bean.WordEntry;
import com.evdario.data.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import me.uubook.spoken8000.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The slips of GAPS §7 mended in com.evdario.view, each seen through the screens that run them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewSlipsTest {
	/**
	 * Host for the dialogs and the stored values, built fresh before each test.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileUtil.refreshBasePath();
		Navigator.chapters = new ArrayList<BookEntry>();
		for (int i = 0; i < 3; i++) {
			BookEntry e = new BookEntry();
			e.setId(60 + i);
			e.setU1("Lesson " + i);
			Navigator.chapters.add(e);
		}
		Navigator.chapterIndex = 0;
		Navigator.currentBookId = 0;
	}

	@After
	public void tearDown() {
		// Today's list and the practice zone are stored values, so they are set back to "0" and
		// "1" for the next test.
		BookStore.putKeyValue(activity, "PREF_TODAYWORDS", "0");
		BookStore.putKeyValue(activity, "PREF_WORDPRACTISE", "1");
		Navigator.chapters = null;
		BookStore.closeStorage();
	}

	private static void idleFor(int seconds) {
		// Moves the simulated clock by whole seconds and runs every task posted for that span, so
		// timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String ids(int from, int to) {
		// Joins the ids from from to to, both included, with commas: ids(2, 5) gives "2,3,4,5".
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++)
			sb.append(i == from ? "" : ",").append(i);
		return sb.toString();
	}

	/** Opens card practice on a word package holding only the given card, with today's list set. */
	private Dialog practise(String todayWords, int card) throws Exception {
		WordEntry w = new WordEntry();
		w.setId("zebra");
		// The pronunciation and the meaning are stored as UTF-8 bytes encoded in Base64 without
		// line breaks.
		w.setU1(Base64.encodeToString("ˈzebrə".getBytes("UTF-8"), Base64.NO_WRAP));
		w.setU2(Base64.encodeToString("斑马".getBytes("UTF-8"), Base64.NO_WRAP));
		// setU9 carries the card id that the draw has to hit.
		w.setU9(card);
		AdsSlipsTest.pack(FileUtil.getDataDir() + ServerConfig.wordDbName, w);
		// Today's date is stored with the list, so the list counts as today's.
		BookStore.putKeyValue(activity, "PREF_TODAY", "" + Navigator.todayDate());
		BookStore.putKeyValue(activity, "PREF_TODAYWORDS", todayWords);
		Navigator.showCardPractice(activity, null, null);
		return ShadowDialog.getLatestDialog();
	}

	private static String meaningAfterSubmit(Dialog practice) {
		// The looper is idled after submit so that posted updates reach the meaning view before it
		// is read.
		practice.findViewById(R.id.wordSumbitBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) practice.findViewById(R.id.meaningTV)).getText().toString();
	}

	// §7.2: Chapter's periodic task shows the reward ad and leaves the reader open.
	@Test
	public void chapterTimerShowsRewardAdAndKeepsReading() {
		Chapter chapter = Robolectric.buildActivity(Chapter.class).setup().get();
		int before = AdManager.interstitialIndex;
		// 360 seconds plus two, so one task period has passed.
		idleFor(362);
		assertFalse(chapter.isFinishing());
		// A changed interstitialIndex shows that an ad was requested.
		assertNotEquals(before, AdManager.interstitialIndex);
	}

	// §7.3: the ad refresh starts after the banner, so it runs 360 s later.
	@Test
	public void spinnerTimerShowsRewardAd() {
		Robolectric.buildActivity(Spinner.class).setup();
		int before = AdManager.interstitialIndex;
		idleFor(362);
		assertNotEquals(before, AdManager.interstitialIndex);
	}

	// §7.10: a practised card goes into today's list, which the next draw skips.
	@Test
	public void practisedCardIsListedForToday() throws Exception {
		// ids 2 to 4023 are already listed for today, so card 1 is the only card left to draw.
		Dialog practice = practise(ids(2, 4023), 1);
		assertEquals("斑马", meaningAfterSubmit(practice));
		// Seven simulated seconds pass before the second submit and one after it, and then the
		// stored list is checked for id 1.
		idleFor(7);
		practice.findViewById(R.id.wordSumbitBtn).performClick();
		idleFor(1);
		assertTrue(Navigator.containsItem("1", BookStore.getKeyValue(activity, "PREF_TODAYWORDS")));
	}

	// §7.11: card ids start at 1, so the last card of a zone can be drawn and id 0 never is.
	@Test
	public void drawReachesLastCardOfZone() throws Exception {
		BookStore.putKeyValue(activity, "PREF_WORDPRACTISE", "1");
		// Every id from 1 to 4022 is already listed, so the draw can land only on 4023.
		assertEquals("斑马", meaningAfterSubmit(practise(ids(1, 4022), 4023)));
	}

	// §7.12: the zone chosen in the setup dialog sizes the pool (zone 2: cards 1..6708).
	@Test
	public void chosenZoneSizesThePool() throws Exception {
		BookStore.putKeyValue(activity, "PREF_WORDPRACTISE", "1");
		// Listing 1 to 6707 leaves 6708 as the only card of zone 2 that is not yet listed.
		Dialog practice = practise(ids(1, 6707), 6708);
		practice.findViewById(R.id.wordSetupBtn).performClick();
		AlertDialog zones = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem(1) picks the second zone in the list before the choice is confirmed.
		shadowOf(zones).clickOnItem(1);
		zones.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("斑马", meaningAfterSubmit(practice));
	}

	// §7.14: a sentence played in Spinner loops from its start position.
	@Test
	public void spinnerLoopsPlayedRange() throws Exception {
		Spinner spinner = Robolectric.buildActivity(Spinner.class).setup().get();
		// An empty file sits at the path oralFilePath gives for this URL and book 34, and its
		// media info says it lasts 10 s.
		String mp3 = FileUtil.oralFilePath("http://127.0.0.1/s.mp3", 34);
		new File(mp3).getParentFile().mkdirs();
		new FileOutputStream(mp3).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The range starts at 1000 ms and ends at 3000 ms; after one idle the player is at 1000,
		// the start of the range.
		AudioPlayer.getInstance().playAndNotify(spinner, "http://127.0.0.1/s.mp3", 1000, 3000, 34);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1000, AudioPlayer.getInstance().getPosition());
	}

	// §7.16: each row of the contents dialog shows its own hint (msg_bmtest1 + row).
	@Test
	public void contentsRowShowsItsHint() {
		ContentsDialog contents = new ContentsDialog(activity);
		contents.show();
		((ListView) contents.findViewById(R.id.contentsList)).performItemClick(null, 1, 0);
		assertEquals(activity.getString(R.string.msg_bmtest2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// §7.19: "add to word book" in a word list saves a word the book does not hold yet.
	@Test
	public void wordListAddSavesNewWord() throws Exception {
		File list = new File(FileUtil.getDataDir(), "words.json");
		FileOutputStream out = new FileOutputStream(list);
		out.write("{\"evdario\":[{\"word\":\"quokka\",\"pronounce\":\"q\",\"meaning\":\"短尾矮袋鼠\"}]}".getBytes("UTF-8"));
		out.close();
		Navigator.showWordDialog(activity, list.getPath());
		ListView words = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.wordpadListView);
		// populateItems makes the ListView create its child views, so getChildAt(0) is the first
		// row.
		shadowOf(words).populateItems();
		words.getChildAt(0).findViewById(R.id.wl_know).performClick();
		// The word was not in the book before; the saved entry keeps the list's meaning in U1.
		assertEquals("短尾矮袋鼠", BookStore.getWord(activity, "quokka").getU1());
	}

	// A reader whose book file is missing resumes after today's video (banner hidden), offers no
	// menu and closes.
	@Test
	public void readersWithoutBookFileResumeAndClose() {
		// No chapters and book 999, which the app does not hold, so each reader finds no book
		// file.
		Navigator.chapters = null;
		Navigator.currentBookId = 999;
		// The time of today's video is stored as the current time in the PREF_TODAY preferences.
		activity.getSharedPreferences("PREF_TODAY", 0).edit().putLong("PREF_TODAY_VIDEO", System.currentTimeMillis()).commit();
		Class<?>[] readers = { Chapter.class, ChapterBi.class, ChapterTwo.class };
		for (Class<?> reader : readers) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(reader.asSubclass(Activity.class)).setup();
			// There is no assertion: the test passes when building each reader, preparing its menu
			// and destroying it throw nothing.
			screen.get().onPrepareOptionsMenu(new RoboMenu(screen.get()));
			screen.destroy();
		}
	}

	// The contents dialog of a book without chapters answers its load button with a hint.
	@Test
	public void contentsLoadWithoutChaptersShowsHint() {
		Navigator.chapters = null;
		ContentsDialog contents = new ContentsDialog(activity);
		contents.show();
		contents.findViewById(R.id.contentsLoadBtn).performClick();
		assertEquals(activity.getString(R.string.msg_bmnone), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// The satchel and the web reader give the app's script bridge to the app's own pages only; a link
	// that no app opens is left alone.
	@Test
	public void remotePagesGetNoAppBridge() {
		Satchel satchel = Robolectric.buildActivity(Satchel.class).setup().get();
		// The satchel's web view is the first child of its layout.
		WebView web = (WebView) ((ViewGroup) satchel.findViewById(R.id.satchelRelativeLayout)).getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.shouldOverrideUrlLoading(web, "https://cn.bing.com/dict/");
		assertFalse(shadowOf(web).getJavascriptInterface("evdario") instanceof JsAgent);
		// A page on ServerConfig.defaultHost counts as the app's own and gets the JsAgent bridge.
		client.shouldOverrideUrlLoading(web, "http://" + ServerConfig.defaultHost + "/lists/pictures.json");
		assertTrue(shadowOf(web).getJavascriptInterface("evdario") instanceof JsAgent);
		// With checkActivities on, starting an activity that nothing resolves throws, so the next
		// call passes only if the client starts no activity for the link or handles the failure.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(web, "weixin://dl/chat");
		WebView page = (WebView) Robolectric.buildActivity(ChapterTwo.class).setup().get().findViewById(R.id.chapterTwoWebView);
		// ChapterTwo's reader page gets no "jstool" bridge after a remote link.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://cn.bing.com/dict/");
		assertNull(shadowOf(page).getJavascriptInterface("jstool"));
	}

	// A satchel contents popup whose file is missing leaves the next popup free to open.
	@Test
	public void missingContentsFileLeavesPopupsWorking() throws Exception {
		Satchel satchel = Robolectric.buildActivity(Satchel.class).setup().get();
		File contents = new File(FileUtil.getDataDir(), "contents.json");
		FileOutputStream out = new FileOutputStream(contents);
		out.write("{\"book\":\"B\",\"evdario\":[{\"title\":\"One\",\"url\":\"one.html\"}]}".getBytes("UTF-8"));
		out.close();
		// The first popup names a file that does not exist; the second popup must still open and
		// show.
		satchel.showPopup("file://" + contents.getPath() + ".missing");
		satchel.showPopup("file://" + contents.getPath());
		assertTrue(ShadowDialog.getLatestDialog() instanceof SatchelContentsDialog && ShadowDialog.getLatestDialog().isShowing());
		// Dismissed so the popup does not stay open after the test.
		ShadowDialog.getLatestDialog().dismiss();
	}
}
