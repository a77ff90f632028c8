package com.evdario.view;

import static com.evdario.view.ScreensTest.open;
import static com.evdario.view.ScreensTest.started;
import static com.evdario.view.ScreensTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.bean.Bookmark;
import com.evdario.bean.JsAgent;
import com.evdario.module.Setting;

import java.lang.reflect.Field;

import me.uubook.spoken8000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home page and its router, the old Shelf hub, the settings, exit and the bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppFixture {
	/** Map's house button opens House; its WebView, whose client routes the page keys. */
	static WebView house(Activity map) throws Exception {
		// The house button is expected to start House, whose WebView the caller then drives.
		map.findViewById(R.id.houseButton).performClick();
		return (WebView) open(started(map)).findViewById(R.id.houseWebView);
	}

	static void follow(WebView web, String key) {
		// The key is sent as a link under the asset folder, which is the form the client is
		// expected to route.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/" + key);
		// Idles the main looper so that anything the handler posted has run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void houseTileOpensTheLastBookAndShelfSortListsTheStoredBooks() throws Exception {
		WebView web = house(map);
		// The home page is loaded through loadDataWithBaseURL, so its HTML can be checked
		// directly.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("我的书房"));
		// Book 34 has to be the current book before lasttime is followed, because lasttime opens
		// it.
		Navigator.currentBookId = 34;
		follow(web, "lasttime");
		// The reader is started from the House activity, which is the WebView's context.
		Activity reader = open(started((Activity) web.getContext()));
		assertNotNull(withText(reader.getWindow().getDecorView(), "A: Good morning, Tom."));
		follow(web, "shelfsort");
		// shelfsort is expected to show a WebDialog that lists the stored books by title.
		Dialog sort = ShadowDialog.getLatestDialog();
		assertTrue(sort instanceof WebDialog);
		assertNotNull(withText(sort.getWindow().getDecorView(), "新东方英语900句"));
	}

	@Test
	public void homePageScriptCallReachesItsHandler() throws Exception {
		Navigator.currentBookId = 34;
		WebView web = house(map);
		((JsAgent) shadowOf(web).getJavascriptInterface("jstool")).getLastBook(); // the page's onload
		// The handler answers by loading a javascript: URL that calls doIt with the title (u1) of
		// book 34 and a second fixed argument.
		assertEquals("javascript:doIt(\"" + Navigator.loadBook(34).getU1() + "\", \"同学\")", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void shelfTilesOpenTheirScreens() throws Exception {
		Shelf shelf = Robolectric.buildActivity(Shelf.class).setup().get();
		ListView rows = (ListView) shelf.findViewById(R.id.shelf_list);
		// Row views are taken from the adapter. Row 0's first button opens DirectoryDialog, row
		// 1's first starts Weber for book 7132, and row 3's third shows a WebDialog.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.shefBtn1).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DirectoryDialog);
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.shefBtn1).performClick();
		assertTrue(open(started(shelf)) instanceof Weber);
		assertEquals(7132L, Navigator.currentBookId);
		rows.getAdapter().getView(3, null, rows).findViewById(R.id.shefBtn3).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof WebDialog);
	}

	@Test
	public void settingsKeepBothChoices() {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		ListView list = setting.getListView();
		list.performItemClick(null, 0, 0); // 自动朗读
		list.performItemClick(null, 1, 1); // 界面语言
		AlertDialog langs = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(langs.getListView()).performItemClick(1); // English
		langs.dismiss(); // what the tap posts to the dialog's view, which Robolectric leaves queued
		// Runs the work the tap posted, so the language choice is stored before the screen is
		// rebuilt.
		shadowOf(Looper.getMainLooper()).idle();
		// A new Setting reads the saved preferences, so both checks show that the choices
		// persisted.
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertTrue(((CheckBoxPreference) setting.findPreference("set_auto")).isChecked());
		// Choosing list item 1 is expected to store the value 5 for set_lang.
		assertEquals("5", ((ListPreference) setting.findPreference("set_lang")).getValue());
	}

	@Test
	public void exitDialogFinishesTheAppAndCancelKeepsIt() throws Exception {
		// Back on Map shows ExitDialog instead of finishing the activity.
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit instanceof ExitDialog);
		exit.findViewById(R.id.exitCancelBtn).performClick();
		assertFalse(exit.isShowing());
		assertFalse(map.isFinishing());
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// AudioPlayer's player field is private, so reflection is used to control which instance
		// exit finds.
		Field player = AudioPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		Object shared = player.get(AudioPlayer.getInstance());
		player.set(AudioPlayer.getInstance(), new MediaPlayer()); // exit releases the player it finds
		ShadowDialog.getLatestDialog().findViewById(R.id.exitYesBtn).performClick();
		assertTrue(map.isFinishing());
		player.set(AudioPlayer.getInstance(), shared); // exit ends the process, which the tests outlive
	}

	private static String[] chapters(ListView list) {
		// Reads each row's tvchapter text in adapter order, making each row view from the adapter.
		String[] rows = new String[list.getCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvchapter)).getText().toString();
		return rows;
	}

	@Test
	public void bookmarkMovedToTheTopThenDeleted() {
		// Two marks are saved for book 34, chapters 0 and 1. Lesson 0 gets u7 2 and Lesson 1 gets
		// 1, and the dialog lists Lesson 0 first.
		for (int i = 0; i < 2; i++) {
			Bookmark mark = new Bookmark();
			mark.setId(34);
			mark.setU1(i);
			mark.setU3("英语口语8000句");
			mark.setU4("Lesson " + i);
			mark.setU7(2 - i);
			BookStore.saveReadRecord(map, mark);
		}
		// Menu item 4 on Map opens the bookmark dialog.
		shadowOf(map).clickMenuItem(4);
		Dialog marks = ShadowDialog.getLatestDialog();
		ListView list = (ListView) marks.findViewById(R.id.bookmarkList);
		assertEquals("[Lesson 0, Lesson 1]", java.util.Arrays.toString(chapters(list)));
		// Tapping a row's chapter text selects that row, and the top and delete buttons then act
		// on the selection.
		list.getAdapter().getView(1, null, list).findViewById(R.id.tvchapter).performClick();
		marks.findViewById(R.id.bmTopBtn).performClick();
		assertEquals("[Lesson 1, Lesson 0]", java.util.Arrays.toString(chapters(list)));
		list.getAdapter().getView(0, null, list).findViewById(R.id.tvchapter).performClick();
		marks.findViewById(R.id.bmDelBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting is confirmed in an AlertDialog. Idling lets the list refresh before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[Lesson 0]", java.util.Arrays.toString(chapters(list)));
	}

	@Test
	public void fullscreenTurnedOffAndOnIsFullscreenAgain() {
		Navigator.currentBookId = 34;
		Activity[] screens = { Robolectric.buildActivity(House.class).setup().get(), Robolectric.buildActivity(Book.class).setup().get() };
		// House uses menu item 3 for the fullscreen toggle and Book uses item 2.
		int[] toggles = { 3, 2 };
		for (int i = 0; i < screens.length; i++) {
			// Each screen starts fullscreen. Two toggles should leave FLAG_FORCE_NOT_FULLSCREEN
			// clear again.
			Navigator.fullScreen = true;
			shadowOf(screens[i]).clickMenuItem(toggles[i]);
			shadowOf(screens[i]).clickMenuItem(toggles[i]);
			assertEquals(0, screens[i].getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		// fullScreen is static, so it is reset here for later tests.
		Navigator.fullScreen = false;
	}
}
