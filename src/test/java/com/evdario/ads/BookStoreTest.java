/*
 * Checks that BookStore keeps what a reader saves once its storage is closed and opened again: a
 * book, key values, the reading position, read records per chapter, words and history. The one
 * test writes each kind of data and then calls closeStorage, so every read after that point has to
 * reopen storage. The @After method closes storage again so that the next test also starts from a
 * fresh open.
 */
package com.evdario.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdario.bean.Book2;
import com.evdario.bean.Bookmark;
import com.evdario.bean.BookmarkRecord;
import com.evdario.bean.Word;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {
	@After
	public void close() {
		BookStore.closeStorage();
	}

	/**
	 * Builds a read record for book 9001. u1 is the chapter, u2 is ten times the chapter (20 for
	 * chapter 2) and u7 is the count.
	 */
	private static Bookmark mark(int chapter, int count) {
		Bookmark b = new Bookmark();
		b.setId(9001);
		b.setU1(chapter);
		b.setU2(chapter * 10);
		b.setU7(count);
		return b;
	}

	private static Word word(String meaning, int right) {
		Word w = new Word();
		// Both words use the id it's, so the two saves below hit the same record, and the
		// apostrophe has to survive as part of the key.
		w.setId("it's");
		w.setU1(meaning);
		w.setU5(right);
		return w;
	}

	@Test
	public void keepsBooksSettingsPositionMarksWordsAndHistoryAcrossReopen() {
		Context ctx = RuntimeEnvironment.getApplication();
		FileUtil.refreshBasePath();
		Book2 book = new Book2();
		book.setId(9001);
		book.setU1("Dialogues");
		assertTrue(BookStore.saveBook(ctx, book));
		BookStore.putKeyValue(ctx, "PREF_TEXTSIZE", "28");
		// A second put on the same key is expected to replace the first, so 32 is read back and
		// not 28.
		BookStore.putKeyValue(ctx, "PREF_TEXTSIZE", "32");
		BookStore.putKeyValue(ctx, "it's", "quoted");
		BookStore.saveReadingPosition(9001, 4, 120);
		BookStore.saveReadRecord(ctx, mark(2, 1));
		// Chapter 2 is saved twice, with counts 1 and then 5. Only one 9001.2 record is expected
		// afterwards, and it carries 5.
		BookStore.saveReadRecord(ctx, mark(2, 5));
		BookStore.saveReadRecord(ctx, mark(3, 2));
		BookStore.saveWord(ctx, word("its", 1));
		// The second save of it's is expected to merge with the first. The meanings are joined by
		// a newline into its\nit is, and u5 is summed, 1 + 2 = 3.
		BookStore.saveWord(ctx, word("it is", 2));
		BookmarkRecord page = new BookmarkRecord();
		// One past the latest history id, so the page does not reuse the id of an existing entry.
		page.setId(BookStore.latestHistoryId() + 1);
		page.setU1("file:///satchel/1.html");
		assertTrue(BookStore.addHistory(ctx, page));
		// Closing here forces every read below to reopen storage, and that is what shows the data
		// persisted.
		BookStore.closeStorage();

		Book2 stored = BookStore.getBook(ctx, 9001);
		assertEquals("Dialogues", stored.getU1());
		// saveReadingPosition(9001, 4, 120) is expected to land in the book's u8 and u9, and also
		// in PREF_LASTBOOK and PREF_LASTCHAPTER.
		assertEquals(4, stored.getU8());
		assertEquals(120, stored.getU9());
		String books = "";
		for (Book2 b : BookStore.listBooks(ctx))
			books += b.getId() + " ";
		assertTrue(books, books.contains("9001 "));
		assertEquals("32", BookStore.getKeyValue(ctx, "PREF_TEXTSIZE"));
		assertEquals("quoted", BookStore.getKeyValue(ctx, "it's"));
		assertEquals("9001", BookStore.getKeyValue(ctx, "PREF_LASTBOOK"));
		assertEquals("4", BookStore.getKeyValue(ctx, "PREF_LASTCHAPTER"));
		String marks = "";
		// Records are kept only for id 9001, so records of other stored books cannot change the
		// compared string.
		for (Bookmark b : BookStore.listReadRecords(ctx, 0L))
			if (b.getId() == 9001)
				marks += b.getId() + "." + b.getU1() + ":" + b.getU7() + " ";
		assertEquals("9001.2:5 9001.3:2 ", marks);
		Word w = BookStore.getWord(ctx, "it's");
		assertEquals("its\nit is", w.getU1());
		assertEquals(3, w.getU5());
		String words = "";
		for (Word each : BookStore.listWords(ctx, 1, 1000, 0))
			words += each.getId() + " ";
		assertTrue(words, words.contains("it's "));
		String pages = "";
		for (BookmarkRecord each : BookStore.listHistory(ctx))
			pages += each.getU1() + " ";
		assertTrue(pages, pages.contains("file:///satchel/1.html "));
	}
}
