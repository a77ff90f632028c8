/*
 * Checks, under Robolectric, that Database.select understands the where-clauses its callers pass
 * (and, comparisons, IN lists, order by with desc, quoted text, booleans), and that modify and
 * deleteRecord touch only the record they were loaded as. Each test opens a fresh temporary file
 * as Storage and wraps it in a Database. mark and word insert records, and marks and words flatten
 * a result iterator into one string to compare.
 */
package com.evdario.woo;

import static org.junit.Assert.assertEquals;

import com.evdario.bean.Bookmark;
import com.evdario.bean.Word;

import java.io.File;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private File file;
	private Storage storage;
	private Database db;

	@Before
	public void open() throws Exception {
		storage = StorageFactory.getInstance().createStorage();
		file = File.createTempFile("where", ".woo");
		storage.open(file.getPath(), 0x80000);
		db = new Database(storage, true);
	}

	@After
	public void close() {
		storage.close();
		// The storage is closed before its file is deleted, and each test gets a new file, so no
		// records carry over from one test to the next.
		file.delete();
	}

	private Bookmark mark(long id, int chapter, int count) {
		Bookmark b = new Bookmark();
		b.setId(id);
		b.setU1(chapter);
		b.setU7(count);
		db.addRecord(b);
		return b;
	}

	private void word(String id, int level, boolean known) {
		Word w = new Word();
		w.setId(id);
		w.setU3(level);
		w.setU4(known);
		db.addRecord(w);
	}

	private static String marks(Iterator<Bookmark> it) {
		String s = "";
		while (it.hasNext()) {
			Bookmark b = it.next();
			s += b.getId() + "." + b.getU1() + ":" + b.getU7() + " ";
		}
		// Each record reads id.u1:u7, separated by spaces; trim drops the last space, and an empty
		// result gives an empty string.
		return s.trim();
	}

	private static String words(Iterator<Word> it) {
		String s = "";
		while (it.hasNext())
			s += it.next().getId() + " ";
		return s.trim();
	}

	@Test
	public void whereFormsOfTheCallersSelectTheRightRecords() {
		mark(5, 1, 2);
		mark(5, 2, 9);
		mark(6, 1, 4);
		mark(7, 1, 1);
		word("it's", 3, false);
		word("its", 1, true);
		word("go", 5, false);
		assertEquals("5.2:9", marks(db.select(Bookmark.class, "id=5 and u1=2")));
		assertEquals("6.1:4 7.1:1", marks(db.select(Bookmark.class, "id>5 order by id")));
		// 0 matches no bookmark, so three rows come back, and u7 descending orders them 9, 4, 2.
		assertEquals("5.2:9 6.1:4 5.1:2", marks(db.select(Bookmark.class, "id IN (0,5,6) order by u7 desc", true)));
		// The doubled apostrophe inside the quotes stands for one, so only "it's" matches, not
		// "its".
		assertEquals("it's", words(db.select(Word.class, "id='it''s'")));
		assertEquals("its", words(db.select(Word.class, "u4=true")));
		// Both unknown words match, and u3 descending puts go (5) before it's (3).
		assertEquals("go it's", words(db.select(Word.class, "u4=false order by u3 desc")));
	}

	@Test
	public void modifyAndDeleteActOnTheLoadedRowOnly() {
		mark(5, 1, 1);
		mark(5, 2, 1);
		// Both records have id 5 and differ only in u1, so the last assertion fails if modify or
		// deleteRecord reach every record with that id.
		Bookmark b = db.select(Bookmark.class, "id=5 and u1=2").next();
		b.setU7(8);
		b.modify();
		db.deleteRecord(db.select(Bookmark.class, "id=5 and u1=1").next());
		assertEquals("5.2:8", marks(db.select(Bookmark.class, "id=5")));
	}
}
