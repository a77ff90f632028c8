/*
 * Checks how a book's type code and each chapter's JSON flags choose the reader screen and its
 * buttons, and tests the FeatureFlags helpers behind that choice. The first test sets Navigator's
 * current book and chapter list by hand, then asserts which activity openChapter starts for a
 * chapter without flags and for one with flags. reset clears that static state after each test.
 * The other tests read the digits of a type code by key, and show that text which is not JSON has
 * no flags and is returned whole by getValue.
 */
package com.evdario.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.bean.Book2;
import com.evdario.bean.BookEntry;
import com.evdario.view.Chapter;
import com.evdario.view.PageTurn;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
	@After
	public void reset() {
		Navigator.currentBook = null;
		Navigator.currentBookId = 0;
		Navigator.chapters = null;
		Navigator.chapterIndex = 0;
		Navigator.chapterInfo = null;
		Navigator.bookType = 0;
		Navigator.appContext = null;
		BookStore.closeStorage();
	}

	private static BookEntry chapter(long id, String u3) {
		BookEntry e = new BookEntry();
		e.setId(id);
		e.setU3(u3);
		return e;
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void chapterJsonPicksTheReaderAndItsButtons() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Navigator.appContext = null;
		Navigator.init(act);
		Book2 book = new Book2();
		book.setId(900001);
		book.setU1("Flags");
		book.setU3(31010191); // PageTurn by its type; TYPE_WORDS 100; no TYPE_MP3
		Navigator.currentBook = book;
		Navigator.currentBookId = book.getId();
		Navigator.chapters = new ArrayList<BookEntry>();
		// An empty u3 carries no flags, so the book's type code alone chooses the screen.
		Navigator.chapters.add(chapter(1, ""));
		// With UUC, UUT and UUM set, this chapter is expected to open in Chapter instead.
		Navigator.chapters.add(chapter(2, "{\"UUC\":1,\"UUT\":1,\"UUM\":2}"));
		Navigator.chapterIndex = 0;
		Navigator.openChapter(act, act);
		assertEquals(PageTurn.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		Navigator.chapterIndex = 1;
		Navigator.openChapter(act, act);
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(Chapter.class.getName(), started.getComponent().getClassName());
		// The activity is built from the captured intent so that it sees the same extras a real
		// launch would. Only create runs before the visibility checks.
		Chapter reader = Robolectric.buildActivity(Chapter.class, started).create().get();
		assertEquals(View.VISIBLE, shown(reader, R.id.chapterTestBtn));
		assertEquals(View.VISIBLE, shown(reader, R.id.wordBtn)); // the book's TYPE_WORDS 100, past chapter 1
		assertEquals(View.VISIBLE, shown(reader, R.id.readBtn));
		assertEquals(View.GONE, shown(reader, R.id.sceneBtn));
	}

	@Test
	public void typeCodeGivesEachDigit() {
		String[] keys = { "TYPE_BOOK", "TYPE_WORD", "TYPE_WORDS", "TYPE_MP3", "TYPE_TEST", "TYPE_CONTENT", "TYPE_CHAPTER" };
		// Each row is a code followed by the expected ranks in key order, read from the right
		// digit by digit. For 1017031, TYPE_BOOK is 1 (ones), TYPE_WORD 30 (tens), TYPE_WORDS 0
		// (hundreds), TYPE_MP3 7000, TYPE_TEST 10000, TYPE_CONTENT 1000000 (millions) and
		// TYPE_CHAPTER 0 (ten millions). Each rank is the digit times its place value.
		int[][] codes = {
				{ 1010024, 4, 20, 0, 0, 10000, 1000000, 0 },
				{ 1017031, 1, 30, 0, 7000, 10000, 1000000, 0 },
				{ 31010091, 1, 90, 0, 0, 10000, 1000000, 30000000 } };
		for (int[] c : codes)
			for (int k = 0; k < keys.length; k++)
				assertEquals(c[0] + " " + keys[k], c[k + 1], FeatureFlags.getTypeRank(c[0], keys[k]));
	}

	@Test
	public void textThatIsNotJsonHasNoFlagsAndIsItsOwnValue() {
		// A URL has no flags, so any flag reads as 0, and null also gives 0.
		assertEquals(0, FeatureFlags.getFlag("http://h/page.html", "UUT"));
		assertEquals(0, FeatureFlags.getFlag(null, "UUM"));
		// getValue returns plain text as it is, and for JSON it returns the value under the key.
		assertEquals("wolib=a.mp3", FeatureFlags.getValue("wolib=a.mp3", "UMU"));
		assertEquals("wolib=a.srt", FeatureFlags.getValue("{\"UMU\":\"wolib=a.srt\"}", "UMU"));
	}
}
