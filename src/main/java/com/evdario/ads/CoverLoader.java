/*
 * Shows the current book's cover and checks whether a book has a newer version. checkVersion
 * compares the stored book's getU4 value with one parsed from the book parameters and returns a
 * status: 1 offline, 2 no stored book, 3 nothing parsed, 4 negative new value, 5 no replacement
 * needed, 6 replaced, 7 replacement not stored or an exception.
 */
package com.evdario.ads;

import android.app.Activity;
import android.widget.ImageView;

import com.evdario.bean.Book2;
import com.evdario.data.FeatureFlags;

public class CoverLoader {

	public static void loadCover(Activity context, ImageView imageView) {
		// With no current book (an id below 1), or if loading the cover throws, control passes to
		// Navigator.continueReading instead.
		if (Navigator.currentBookId < 1) {
			Navigator.continueReading(context, context);
			return;
		}
		try {
			imageView.setImageBitmap(WooResourceLoader.loadBitmap(context, FileUtil.bookFileBase(Navigator.currentBookId), 
					BookWordService.getKeyValue(context, Navigator.currentBookId, "UU_HTML_COVER"), Navigator.currentBookId));
		} catch (Exception e) {
			Navigator.continueReading(context, context);
		}
	}

	private static int[][] coverCoordinates = { 
		{ 173, 368 }, { 319, 390 }, { 479, 390 }, 
		{ 196, 497 }, { 273, 470 }, { 378, 470 }, { 451, 506 },
		{ 174, 600 }, { 345, 600 }, { 443, 600 } };
	
	public static int checkVersion(Activity context, long bookId) {
		if (!NetUtil.isNetworkAvailable(context))
			return 1;
		
		// The cached current book is dropped when it is the one being checked, since its stored
		// copy may be replaced below.
		if (Navigator.currentBook!=null && bookId == Navigator.currentBook.getId())
			Navigator.currentBook = null;
		
		try {
			Book2 cur = Navigator.loadBook(bookId);
			if (cur == null) {
				return 2;
			}
			
			int ver = cur.getU4();
			Book2 bk = FeatureFlags.parseBook(bookId, BookWordService.getBookParam(context, "" + bookId));
			if (bk == null) {
				return 3;
			}
			if (bk.getU4()<0) {
				return 4;
			}
			// A new value of 0 never replaces the book. Stored 3 with new 5 replaces it, while new
			// 3 or new 0 returns 5.
			if (bk.getU4()!=0 && bk.getU4()>ver) {
				// The book is deleted before saving. If the newer version is not stored, the old
				// book is put back and 7 is returned.
				BookStore.deleteBook(context, bookId);
				// replace the stored book with the newer version
				BookStore.saveBook(context, bk);
				if (BookStore.getBook(context, bookId) == null) {
					BookStore.saveBook(context, cur);
					return 7;
				}
				return 6;
			}
			return 5;
		} catch (Exception e) {
		}
		return 7;		
	}

}
