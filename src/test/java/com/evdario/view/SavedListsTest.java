/*
 * Checks two lists read back from the app's own store rather than from a server, using the map
 * activity AppFixture provides. The satchel test saves the page it has open and then reads it
 * back, and the ReadList test matches its spinner to BookStore's visible books.
 */
package com.evdario.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;

import me.uubook.spoken8000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What the app lists from its own store: the satchel's saved pages and ReadList's stored books and chapters. */
@RunWith(RobolectricTestRunner.class)
public class SavedListsTest extends AppFixture {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void satchelListsASavedPageAndRefusesItsAddressAgain() throws Exception {
		map.findViewById(R.id.bookButton5).performClick();
		Satchel satchel = (Satchel) ScreensTest.open(ScreensTest.started(map));
		WebView web = (WebView) ((ViewGroup) satchel.findViewById(R.id.satchelRelativeLayout)).getChildAt(0);
		// Robolectric loads no page, so onPageFinished is called by hand with the last loaded URL,
		// which the add dialog then shows.
		String page = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		satchel.findViewById(R.id.satchelAddBtn).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		assertEquals(page, text(add.getWindow().getDecorView(), R.id.satchelAddUrl));
		((EditText) add.findViewById(R.id.satchelAddTitle)).setText("VOA");
		add.findViewById(R.id.satchelAddSaveBtn).performClick();
		assertEquals("网址已经成功保存到目录列表中。", text(add.getWindow().getDecorView(), R.id.satchelAddMsg));
		// The same address saved again is refused, and the dialog stays open showing the message.
		add.findViewById(R.id.satchelAddSaveBtn).performClick();
		assertEquals("相同网址已经存在。", text(add.getWindow().getDecorView(), R.id.satchelAddMsg));
		add.findViewById(R.id.satchelAddCancelBtn).performClick();
		satchel.findViewById(R.id.satchelDirBtn).performClick();
		ListView saved = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.satchelList);
		assertEquals(1, saved.getCount());
		View row = saved.getAdapter().getView(0, null, saved);
		// A saved row shows the URL in tvbook and the title given in tvchapter.
		assertEquals(page, text(row, R.id.tvbook));
		assertEquals("VOA", text(row, R.id.tvchapter));
	}

	@Test
	public void readListListsTheStoredBooksAndSelectsTheChosenBooksChapters() throws Exception {
		ReadList readList = Robolectric.buildActivity(ReadList.class).setup().get();
		Spinner books = (Spinner) readList.findViewById(R.id.readlistSpinner);
		// The spinner holds exactly the books BookStore lists as visible.
		assertEquals(BookStore.listVisibleBooks(readList).size(), books.getCount());
		assertEquals("英语口语8000句", books.getItemAtPosition(1));
		books.setSelection(1);
		// The selection listener runs only when the looper is drained, and it fills the chapter
		// list.
		shadowOf(Looper.getMainLooper()).idle();
		ListView chapters = (ListView) readList.findViewById(R.id.readListView);
		assertEquals(4, chapters.getCount());
		assertEquals("问候", chapters.getItemAtPosition(0));
		assertEquals("在餐馆", chapters.getItemAtPosition(3));
		// Select all must select all four chapters, as the count text shows.
		readList.findViewById(R.id.bt_selectall).performClick();
		assertEquals("已选中4项", text(readList.getWindow().getDecorView(), R.id.readlistTextView));
	}
}
