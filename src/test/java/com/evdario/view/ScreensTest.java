/*
 * Drives the app's activities under Robolectric from the inherited map screen through the bundled
 * books. A tapped button starts an intent, started() idles the main looper until that intent
 * appears, open() builds the activity it names, and withText() finds views by the start of their
 * text, so checks need no view ids. Several tests set the shared Navigator statics before building
 * a screen, and the stored books and notes are read back through BookStore.
 */
package com.evdario.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.bean.Note;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The screens the bundled data reaches: Map's readers and dialogs, and the chapter test. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppFixture {
	/** Runs the looper until the activity starts another one, which it returns. */
	public static Intent started(Activity act) throws InterruptedException {
		// Up to 200 rounds with a 50 ms sleep each, so the test fails after about ten seconds; the
		// sleep gives background threads time to post their work before the next idle.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity consumes the intent, so a second call on the same activity
			// returns only a later start.
			Intent next = shadowOf(act).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError(act.getClass().getSimpleName() + " started nothing");
	}

	/** Starts the activity the intent names, as Android would. */
	static Activity open(Intent intent) throws Exception {
		// setup() runs create, start and resume, so the returned activity has its views laid out;
		// it is built from this intent, so the intent's extras reach it.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup().get();
	}

	/** The first view whose text begins with text. */
	static View withText(View v, String text) {
		// Depth-first and parent-first, so a matching TextView wins over its children and earlier
		// siblings win over later ones; matching on a prefix lets a long reader line be found by
		// its opening words.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		// Null when nothing matches, so a caller that uses the result directly fails with a
		// NullPointerException rather than an assertion.
		return null;
	}

	@Test
	public void bundledBookOpensItsReaderFromMap() throws Exception {
		map.findViewById(R.id.bookButton4).performClick();
		Activity chapter = open(started(map));
		assertTrue(chapter instanceof Chapter);
		assertNotNull(withText(chapter.getWindow().getDecorView(), "A: Good morning, Tom."));
		chapter.findViewById(R.id.chapterTestBtn).performClick();
		Intent tester = started(chapter);
		assertEquals(Tester.class.getName(), tester.getComponent().getClassName());
		// The test button passes book 34 and chapter 1 as long extras; 0 is the default for a
		// missing extra, so a missing extra fails both checks.
		assertEquals(34L, tester.getLongExtra("key_bookid", 0));
		assertEquals(1L, tester.getLongExtra("key_chapterid", 0));
	}

	@Test
	public void shelfDialogListsTheStoredBooks() {
		map.findViewById(R.id.historyButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		// The list is reached as the parent of the row whose text starts with that title, so the
		// row must be a direct child of the ListView.
		ListView list = (ListView) withText(dialog.getWindow().getDecorView(), "英语口语8000句").getParent();
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(list.getItemAtPosition(i).toString());
		// The row count must equal the number of books the store lists, so every stored book
		// appears exactly once.
		assertEquals(BookStore.listBooks(map).size(), rows.size());
		assertTrue(rows.toString(), rows.contains("新东方英语900句") && rows.contains("场景对话读物导航"));
	}

	@Test
	public void otherBundledBooksOpenTheirReadersFromMap() throws Exception {
		int[] buttons = { R.id.bookButton3, R.id.bookButton6, R.id.libraryButton };
		long[] books = { 7132, 23060, 10847 };
		for (int i = 0; i < buttons.length; i++) {
			// Each button gets a fresh Map, so that activity's started-activity queue holds only
			// that button's intent.
			Map from = Robolectric.buildActivity(Map.class).setup().get();
			from.findViewById(buttons[i]).performClick();
			Activity reader = open(started(from));
			assertTrue(reader.getClass().getName(), reader instanceof Weber);
			// The reader leaves the opened book in Navigator.currentBookId, and each button is
			// checked against its own expected id.
			assertEquals(books[i], Navigator.currentBookId);
		}
	}

	@Test
	public void testerScoresTheAnsweredChapterTest() throws Exception {
		Intent intent = new Intent(map, Tester.class).putExtra("key_bookid", 34L).putExtra("key_chapterid", 1L);
		Activity tester = Robolectric.buildActivity(Tester.class, intent).setup().get();
		withText(tester.getWindow().getDecorView(), "开始测试").performClick();
		Dialog paper = ShadowDialog.getLatestDialog();
		TextView questions = (TextView) withText(paper.getWindow().getDecorView(), "Part I"); // the questions above their rows
		assertTrue(questions.getText().toString().contains("\n2. “See you later.”"));
		((RadioGroup) paper.findViewById(100)).check(0); // right
		((RadioGroup) paper.findViewById(101)).check(1001); // wrong
		((EditText) paper.findViewById(3000)).setText("weather"); // right
		// The submit button is found by its label from the string resources.
		withText(paper.getWindow().getDecorView(), tester.getString(R.string.str_wordsubmit)).performClick();
		// Notes are listed for chapter 1, the chapter passed in the intent; exactly one note means
		// the submit stored a single result.
		ArrayList<Note> notes = BookStore.listNotes(tester, 1L);
		assertEquals(1, notes.size());
		assertEquals(2, notes.get(0).getScore()); // one point each
		WebView result = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.messageWebView);
		// The result dialog gets its HTML through loadDataWithBaseURL, which the shadow records,
		// so the score is read from that data.
		assertTrue(shadowOf(result).getLastLoadDataWithBaseURL().data.contains("<b>2</b>"));
	}

	@Test
	public void bookStartPageOpensTheCatalogAndItsEntries() throws Exception {
		// The id is set before buildActivity because Book reads the current book while it is
		// created.
		Navigator.currentBookId = 34;
		Activity book = Robolectric.buildActivity(Book.class).setup().get();
		book.findViewById(R.id.bookChinese).performClick();
		Activity catalog = open(started(book));
		// The catalog puts its WebView directly in the content frame as the first child.
		WebView web = (WebView) ((ViewGroup) catalog.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("dir=1&book=34"));
		// Handing the entry link to the WebViewClient does what a tap on that link would do, and
		// the catalog answers by starting ChapterBi.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/dir=1&book=34");
		assertEquals(ChapterBi.class.getName(), started(catalog).getComponent().getClassName());
	}

	@Test
	public void pageTurnCurlsTheCurrentPageOverTheNext() {
		Navigator.currentBookId = 34;
		// Book 34's catalog is loaded and the chapter and word indexes are set to 0, so the page
		// turn starts at the first word of the first chapter.
		BookWordService.loadCatalogItems(map, 34);
		Navigator.chapterIndex = 0;
		Navigator.wordIndex = 0;
		PageTurn turn = Robolectric.buildActivity(PageTurn.class).setup().get();
		View curl = ((ViewGroup) turn.findViewById(android.R.id.content)).getChildAt(0);
		// A down event five pixels inside the bottom-right corner of the page bitmap starts the
		// curl from that corner.
		curl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, turn.pageBitmap.getWidth() - 5, turn.pageBitmap.getHeight() - 5, 0));
		// The curl view's fields are private, so reflection reads them; assertSame demands the
		// exact bitmap objects the activity holds.
		assertSame(turn.pageBitmap, ReflectionHelpers.getField(curl, "currentBitmap"));
		assertSame(turn.nextBitmap, ReflectionHelpers.getField(curl, "nextBitmap"));
	}

	@Test
	public void chapterTwoKeepsTheTextPositionWhenClosed() {
		Navigator.currentBookId = 34;
		BookWordService.loadCatalogItems(map, 34);
		Navigator.chapterIndex = 0;
		ActivityController<ChapterTwo> reader = Robolectric.buildActivity(ChapterTwo.class).setup();
		ScrollView text = (ScrollView) reader.get().findViewById(R.id.chapterTwoScrollView);
		((TextView) text.getChildAt(0)).setText(new String(new char[80]).replace("\0", "A: Good morning, Tom.\n"));
		// Idling lets the layout pass measure the new text before the scroll.
		shadowOf(Looper.getMainLooper()).idle();
		text.scrollTo(0, 40);
		// Destroying the reader is what stores the scroll offset, which is read back as the string
		// "40".
		reader.destroy();
		assertEquals("40", BookStore.getKeyValue(map, "PREF_LASTWORD"));
	}
}
