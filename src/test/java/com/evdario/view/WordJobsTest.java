/*
 * Drives the word features from the inherited map screen and from the home page that
 * HomeJobsTest's house() and follow() open. It covers the tooltip for a word tapped in a reader,
 * the word search dialog, the word pad and word list screens, the card list, and the spelling
 * practice dialog. Words are stored and read back through BookStore. Screens are reached with
 * ScreensTest's started() and open(), so each check runs the same path a tap takes.
 */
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
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.bean.Word;
import com.evdario.bean.WordEntry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import me.uubook.spoken8000.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The word jobs: a tapped word's tooltip, the word search and the word book. */
@RunWith(RobolectricTestRunner.class)
public class WordJobsTest extends AppFixture {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tappedWordShowsItsEntryAndAddPutsItInTheWordBook() throws Exception {
		map.findViewById(R.id.bookButton4).performClick();
		Activity chapter = open(started(map));
		EditText text = (EditText) withText(chapter.getWindow().getDecorView(), "A: Good morning, Tom.");
		// The cursor goes two characters into "morning", so it falls inside that word.
		text.setSelection(text.getText().toString().indexOf("morning") + 2);
		// After this up event the reader shows the tooltip for the word around the cursor.
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals("morning", ((TextView) chapter.findViewById(R.id.wt_word)).getText().toString());
		assertTrue(((TextView) chapter.findViewById(R.id.wt_meaning)).getText().toString().contains("早晨"));
		chapter.findViewById(R.id.wt_Add).performClick();
		// Add stores the word through BookStore, and getWord returns it with its U4 flag false.
		assertFalse(BookStore.getWord(chapter, "morning").getU4());
		assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "“morning”已经加入生词本。"));
	}

	@Test
	public void wordSearchShowsTheDictionaryEntryAndTheHintForAnEmptyBox() throws Exception {
		// follow() with "ciba" opens the word search dialog from the home page.
		follow(house(map), "ciba");
		Dialog search = ShadowDialog.getLatestDialog();
		assertTrue(search instanceof WordSearchDialog);
		WebView page = (WebView) search.findViewById(R.id.webViewWordSearch);
		((EditText) search.findViewById(R.id.editTextWord)).setText("hello");
		search.findViewById(R.id.wordSearchBtn).performClick();
		String entry = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// The dictionary entry is loaded as HTML, with the word in bold and a link that calls
		// jstool.addWord for it.
		assertTrue(entry, entry.contains("<b>hello</b>") && entry.contains("jstool.addWord(\"hello\")"));
		((EditText) search.findViewById(R.id.editTextWord)).setText("");
		search.findViewById(R.id.wordSearchBtn).performClick();
		// An empty box loads a hint page instead of running a search.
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
		// banana is marked learned, so the pad must leave it out while apple and cherry stay.
		BookStore.setWordLearned(map, "banana", true);
		WebView home = house(map);
		follow(home, "wordpad");
		// The activity that owns the home page's WebView is the one that starts the pad.
		Activity pad = open(started((Activity) home.getContext()));
		ListView list = (ListView) pad.findViewById(R.id.wordpadListView);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.wl_word)).getText().toString());
		assertTrue(rows.toString(), rows.contains("apple") && rows.contains("cherry") && !rows.contains("banana"));
	}

	@Test
	public void wordListWithoutItsBookOpensEmptyAndSaysSo() throws Exception {
		for (String book : new String[] { "999", "34" }) { // no such book; a book while the current one is unknown
			// Before each screen is built, the current book is set to an id that no book has.
			Navigator.currentBookId = -3456L;
			Activity words = Robolectric.buildActivity(WordList.class,
					new Intent(map, WordList.class).putExtra("key_bookid", book)).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, ((ListView) words.findViewById(R.id.wordListView)).getCount());
			Dialog said = ShadowDialog.getLatestDialog();
			assertTrue(said.isShowing());
			assertNotNull(withText(said.getWindow().getDecorView(), map.getString(R.string.msg_nobookfile)));
			// Dismissed so that in the next round only the new dialog is showing.
			said.dismiss();
		}
	}

	@Test
	public void cardListModeButtonWorksBeforeTheFirstPageLoads() {
		Activity cards = Robolectric.buildActivity(CardList.class).setup().get();
		cards.findViewById(R.id.mycardMeanBtn).performClick();
		// 600 ms of simulated time let the first page load after the mode change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(((ListView) cards.findViewById(R.id.mycardListView)).getCount() > 0);
	}

	@Test
	public void wordListFileThatCannotBeReadIsNotOpened() throws Exception {
		File notJson = tmp.newFile("words.json");
		Files.write(notJson.toPath(), "not a list".getBytes());
		// One file holds text that is not JSON and the other path does not exist; both must give
		// the same toast and open no list dialog.
		for (String file : new String[] { notJson.getPath(), notJson.getPath() + ".gone" }) {
			ShadowToast.reset();
			Navigator.showWordDialog(map, file);
			assertFalse(ShadowDialog.getLatestDialog() instanceof WordListDialog);
			assertEquals("无法获取单词列表文件，请重试。", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void undoAfterARefillKeepsTheRefilledTiles() {
		WordEntry hello = new WordEntry();
		hello.setId("hello");
		hello.setU1("həˈləʊ");
		hello.setU2("你好");
		Dialog spell = new WordPractiseDialog(map, hello, null);
		spell.show();
		// Eight simulated seconds pass before the tiles are tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		int[] tiles = { R.id.word1Btn, R.id.word2Btn, R.id.word3Btn, R.id.word4Btn, R.id.word5Btn };
		for (int id : tiles)
			spell.findViewById(id).performClick(); // the fourth tap refills the four emptied tiles
		spell.findViewById(R.id.wordUndoIbtn).performClick();
		for (int id : tiles)
			assertTrue(shadowOf(spell.findViewById(id).getBackground()).getCreatedFromResId() != R.drawable.btnb);
	}

	@Test
	public void zoneSetupKeepsTheStoredZoneAndTheNextRoundUsesTheNewOne() throws Exception {
		// Zone 2 is stored before the dialog opens.
		BookStore.putKeyValue(map, "PREF_WORDPRACTISE", "2");
		Dialog spell = new WordPractiseDialog(map, null, null);
		spell.show();
		spell.findViewById(R.id.wordSumbitBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// wordPoolSize is private, so reflection reads it; after the first submit it holds 6708,
		// the pool for zone 2.
		java.lang.reflect.Field pool = WordPractiseDialog.class.getDeclaredField("wordPoolSize");
		pool.setAccessible(true);
		assertEquals(6708, pool.getInt(spell));
		spell.findViewById(R.id.wordSetupBtn).performClick();
		AlertDialog zones = (AlertDialog) ShadowDialog.getLatestDialog();
		zones.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // no zone tapped
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming without choosing a zone keeps the stored zone "2".
		assertEquals("2", BookStore.getKeyValue(map, "PREF_WORDPRACTISE"));
		assertEquals(0, pool.getInt(spell)); // computed again for the next round
	}
}
