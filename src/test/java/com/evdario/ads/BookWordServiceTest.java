/*
 * Tests BookWordService against a book package that is built during the test. The package is a
 * SQLite database with BookEntry and ItemDetail tables, gzipped into the book's woo file in
 * FileUtil's data dir. @Before stores book 9002 and points Navigator at it with chapterIndex -1,
 * and @After deletes the package and resets Navigator and storage. One test reads the catalogue
 * and the current entry, including a DES-coded text whose key comes from DesCipher.getSegment(ID +
 * 11). The other rewrites the package and moves its modification time forward, then expects the
 * new title.
 */
package com.evdario.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evdario.bean.Book2;
import com.evdario.util.DesCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookWordServiceTest {
	private static final long ID = 9002;
	private Context ctx;
	private File woo;

	@Before
	public void saveBook() {
		ctx = RuntimeEnvironment.getApplication();
		FileUtil.refreshBasePath();
		Book2 book = new Book2();
		book.setId(ID);
		BookStore.saveBook(ctx, book);
		// The package path is derived from the stored book, so it can only be built after
		// saveBook.
		woo = new File(FileUtil.getDataDir() + FileUtil.getWooNameForBook(BookStore.getBook(ctx, ID)));
		Navigator.currentBookId = ID;
		// Navigator fields are static and shared across tests, so they are set here and restored
		// in reset.
		Navigator.chapterIndex = -1;
	}

	@After
	public void reset() {
		woo.delete();
		Navigator.currentBookId = 0;
		Navigator.chapterIndex = 0;
		Navigator.chapters = null;
		BookStore.closeStorage();
	}

	/** A book package: entry 12 comes first by u4, entry 11 has no u1 and a DES-coded text. */
	private void pack(String firstTitle) throws Exception {
		File plain = File.createTempFile("package", ".db");
		// Only a free file name is wanted here. The file is deleted so that SQLite creates a fresh
		// database at that path.
		plain.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(plain, null);
		db.execSQL("CREATE TABLE BookEntry (id INTEGER, u1 TEXT, u2 TEXT, u3 TEXT, u4 INTEGER, u5 INTEGER, u6 INTEGER)");
		db.execSQL("CREATE TABLE ItemDetail (id INTEGER, u1 TEXT, u2 TEXT, u3 TEXT, u4 TEXT)");
		// Entry 11 has an empty u1 and u4 2, so it sorts after entry 12 even though it is inserted
		// first. Its u3 holds the Base64 of its JSON flags.
		db.execSQL("INSERT INTO BookEntry VALUES (11, '', 'Asking', ?, 2, 0, 0)", new Object[] { base64("{\"UUC\":4}") });
		db.execSQL("INSERT INTO BookEntry VALUES (12, ?, '', ?, 1, 0, 0)", new Object[] { firstTitle, base64("{\"UUC\":1}") });
		Cipher des = Cipher.getInstance("DES");
		// The key is the first 8 bytes of the segment for book id plus entry id, 9002 + 11 = 9013.
		// Arrays.copyOf pads with zero bytes if the segment is shorter.
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(DesCipher.getSegment(ID + 11).getBytes(), 8), "DES"));
		String hex = "";
		// The ciphertext is stored as uppercase hex, two digits per byte.
		for (byte b : des.doFinal("A: Where is it?".getBytes()))
			hex += String.format("%02X", b);
		// The detail's u3 follows the decoded u1, which gives A: Where is it? B: Here. as the
		// entry text.
		db.execSQL("INSERT INTO ItemDetail VALUES (11, ?, '', ' B: Here.', '')", new Object[] { hex });
		db.close();
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(woo));
		// The package is the whole database file, gzipped. The database is closed first so the
		// file is complete when it is copied.
		Files.copy(plain.toPath(), out);
		out.close();
		plain.delete();
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	@Test
	public void readsCatalogueAndCurrentEntryOfThePackage() throws Exception {
		pack("Greetings");
		List<Map> items = BookWordService.loadCatalogItems(ctx, ID);
		// The first item carries icon 1. and the second carries =>. Entry 12 comes first by u4.
		assertEquals("Greetings 1.", items.get(0).get("text") + " " + items.get(0).get("icon"));
		assertEquals("Asking =>", items.get(1).get("text") + " " + items.get(1).get("icon"));
		assertEquals("{\"UUC\":4}", Navigator.chapters.get(1).getU3());
		String[] entry = BookWordService.loadCurrentEntry(ctx);
		assertEquals("[, Asking, A: Where is it? B: Here., ]", Arrays.toString(entry));
		// loadBookEntries is expected to return entry 12 first, with its u3 decoded from Base64.
		assertEquals("{\"UUC\":1}", BookWordService.loadBookEntries(ctx, BookStore.getBook(ctx, ID)).get(0).getU3());
	}

	@Test
	public void rereadsThePackageAfterItChanges() throws Exception {
		pack("Greetings");
		BookWordService.loadCatalogItems(ctx, ID);
		pack("Hello");
		// The file time is pushed two seconds later so that the change shows even if both writes
		// fall within the same file-time tick.
		woo.setLastModified(woo.lastModified() + 2000);
		assertEquals("Hello", ((Map) BookWordService.loadCatalogItems(ctx, ID).get(0)).get("text"));
	}
}
