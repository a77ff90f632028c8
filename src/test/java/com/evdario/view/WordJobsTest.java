package com.evdario.view;

import static com.evdario.view.HomeJobsTest.follow;
import static com.evdario.view.HomeJobsTest.house;
import static com.evdario.view.ScreensTest.open;
import static com.evdario.view.ScreensTest.started;
import static com.evdario.view.ScreensTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.bean.Word;

import java.util.ArrayList;

import me.uubook.spoken8000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The word jobs: a tapped word's tooltip, the word search and the word book. */
@RunWith(RobolectricTestRunner.class)
public class WordJobsTest extends AppFixture {
	@Test
	public void tappedWordShowsItsEntryAndAddPutsItInTheWordBook() throws Exception {
		map.findViewById(R.id.bookButton4).performClick();
		Activity chapter = open(started(map));
		EditText text = (EditText) withText(chapter.getWindow().getDecorView(), "A: Good morning, Tom.");
		text.setSelection(text.getText().toString().indexOf("morning") + 2);
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals("morning", ((TextView) chapter.findViewById(R.id.wt_word)).getText().toString());
		assertTrue(((TextView) chapter.findViewById(R.id.wt_meaning)).getText().toString().contains("早晨"));
		chapter.findViewById(R.id.wt_Add).performClick();
		assertFalse(BookStore.getWord(chapter, "morning").getU4());
		assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "“morning”已经加入生词本。"));
	}

	@Test
	public void wordSearchShowsTheDictionaryEntryAndTheHintForAnEmptyBox() throws Exception {
		follow(house(map), "ciba");
		Dialog search = ShadowDialog.getLatestDialog();
		assertTrue(search instanceof WordSearchDialog);
		WebView page = (WebView) search.findViewById(R.id.webViewWordSearch);
		((EditText) search.findViewById(R.id.editTextWord)).setText("hello");
		search.findViewById(R.id.wordSearchBtn).performClick();
		String entry = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(entry, entry.contains("<b>hello</b>") && entry.contains("jstool.addWord(\"hello\")"));
		((EditText) search.findViewById(R.id.editTextWord)).setText("");
		search.findViewById(R.id.wordSearchBtn).performClick();
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.startsWith("单词查询："));
	}

	@Test
	public void wordPadListsTheNewWordsButNotTheKnownOnes() throws Exception {
		for (String id : new String[] { "apple", "banana", "cherry" }) {
			Word word = new Word();
			word.setId(id);
			word.setU1(id + "的意思");
			BookStore.saveWord(map, word);
		}
		BookStore.setWordFlag(map, "banana", true);
		WebView home = house(map);
		follow(home, "wordpad");
		Activity pad = open(started((Activity) home.getContext()));
		ListView list = (ListView) pad.findViewById(R.id.wordpadListView);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.wl_word)).getText().toString());
		assertTrue(rows.toString(), rows.contains("apple") && rows.contains("cherry") && !rows.contains("banana"));
	}
}
