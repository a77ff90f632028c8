/*
 * Two regression checks on module code. The first sets up one empty chapter, makes a 480 by 800
 * TextPageRenderer while the text size is 20, switches it to 40 and draws a hundred short lines.
 * It then counts the text drawn at size 40 on Robolectric's shadow canvas. The second opens
 * VideoAdActivity and passes its WebView client a URL that no activity handles, and it passes when
 * no exception escapes. Navigator.textSize is captured when the test object is built and restored
 * after each test, together with chapters and storage.
 */
package com.evdario.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.evdario.ads.BookStore;
import com.evdario.ads.FileUtil;
import com.evdario.ads.Navigator;
import com.evdario.bean.BookEntry;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The slips of GAPS §7 mended in com.evdario.module.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleSlipsTest {
	/**
	 * Captured when each test instance is created, before the test changes it, so tearDown can put
	 * it back.
	 */
	private final int textSize = Navigator.textSize;

	@After
	public void tearDown() {
		Navigator.textSize = textSize;
		Navigator.chapters = null;
		BookStore.closeStorage();
	}

	// §7.20: a new font size in PageTurn sets the paint and the lines per page as well.
	@Test
	public void fontSizeSetsPaintAndLinesPerPage() throws Exception {
		FileUtil.refreshBasePath();
		Navigator.chapters = new ArrayList<BookEntry>();
		Navigator.chapters.add(new BookEntry());
		Navigator.chapterIndex = 0;
		Navigator.wordIndex = 0;
		Navigator.textSize = 20;
		TextPageRenderer page = new TextPageRenderer(480, 800);
		page.setFontSize(40);
		StringBuilder text = new StringBuilder();
		// A hundred lines is far more than one page holds, so the count is capped by the lines per
		// page.
		for (int i = 0; i < 100; i++)
			text.append("line ").append(i).append('\n');
		page.setText(text.toString());
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		page.drawPage(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		int large = 0;
		for (int i = 0; i < drawn.getTextHistoryCount(); i++)
			if (drawn.getDrawnTextEvent(i).paint.getTextSize() == 40f)
				large++;
		// (800 - 2 * 20) / 40 lines, each drawn at the new size
		assertEquals(19, large);
	}

	// A link on the reward screen's page that no app opens is ignored instead of crashing.
	@Test
	public void rewardPageLinkWithNoHandlerIsIgnored() {
		VideoAdActivity reward = Robolectric.buildActivity(VideoAdActivity.class).setup().get();
		WebView web = (WebView) reward.findViewById(me.uubook.spoken8000.R.id.adWebview);
		// checkActivities(true) makes starting an intent that no activity resolves throw an
		// exception, so the call below fails the test unless the link is ignored.
		shadowOf(reward.getApplication()).checkActivities(true);
		// There is no assertion: returning normally is the pass condition.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nohandler:x");
	}
}
