/*
 * Runs chapter tests: it loads the chapter's units, keeps those with a non-zero kind as sections,
 * and renders the stored test records into a WebView. Starting a test stamps a new paper id from
 * the current minute and clears the shared answers map. It then chains one full-screen question
 * dialog per section through openPaper, and each submit scores that section under the same paper
 * id before the next dialog opens. The WebViewClient intercepts links in the record page to open a
 * paper again (doReview) or remove it. chooseSection picks the section first, directly when there
 * is only one.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.BookWordService;
import com.evdario.ads.ExamRenderer;
import com.evdario.ads.Navigator;
import com.evdario.bean.Chapter2;
import com.evdario.bean.PageItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import me.uubook.spoken8000.R;

/**
 * 章节测试: extras long key_bookid and key_chapterid. The page lists the chapter's test records
 * (ExamRenderer.showReviewList). "开始测试" runs a new paper (id yyyyMMddHHmm) through every
 * section of the chapter, one question dialog each, and then shows the result; "答案" shows a
 * section's answers; the record rows review (doReview=) or delete (removeReview=) a paper.
 */
public class Tester extends Activity {

	private long bookId;
	private long chapterId;
	/**
	 * Shared by every section of one run, so all section scores land in the same paper; only the
	 * start button sets it.
	 */
	private long testId;
	private boolean scored; // 本次试卷已有分段判分
	private ArrayList<Chapter2> units; // 本章全部分段，kind 0 为标题
	private ArrayList<Chapter2> sections = new ArrayList<Chapter2>(); // 有试题的分段
	/**
	 * One map shared by every section dialog of a run, keyed together with each section's id when
	 * building and collecting answers; it is cleared only when a new test starts.
	 */
	private HashMap<String, String> answers = new HashMap<String, String>();
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityHelper.register(this);

		bookId = getIntent().getLongExtra("key_bookid", 0L);
		chapterId = getIntent().getLongExtra("key_chapterid", 0L);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		webView = new WebView(this);
		root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		Button startBtn = addButton(bar, "开始测试");
		Button answerBtn = addButton(bar, "答案");
		Button backBtn = addButton(bar, getString(R.string.str_return));
		root.addView(bar);
		setContentView(root);

		// 记录列表的按钮用 javascript 跳转到 doReview=<id> / removeReview=<id>
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				int p = url.indexOf("doReview=");
				if (p >= 0) {
					// The id is everything after the 9-character marker; a url ending in
					// doReview=123 yields the text "123". Returning true keeps the WebView from
					// loading the url.
					chooseSection(2, Navigator.parseLongOr(url.substring(p + 9), 0L));
					return true;
				}
				p = url.indexOf("removeReview=");
				if (p >= 0) {
					ExamRenderer.savePaperRecords(Tester.this, units, bookId, chapterId,
							Navigator.parseLongOr(url.substring(p + 13), 0L));
					// The record page is rendered again after the records change; returning true
					// stops the WebView from loading the intercepted url, and p + 13 skips the
					// marker, so removeReview=45 yields "45".
					refresh();
					return true;
				}
				// Any other url loads normally in the WebView.
				return false;
			}
		});

		startBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sections.size() == 0) {
					Navigator.showInfo(Tester.this, "提示信息", "当前章节没有试题。");
					return;
				}
				// The paper id is the current time as a 12-digit yyyyMMddHHmm number formatted in
				// Locale.US, so two tests started within the same minute get the same id.
				testId = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(new Date()));
				answers.clear();
				// scored becomes true only when a section with a non-null item list is submitted,
				// so the result dialog appears only after a run that scored something.
				scored = false;
				// Opening index 0 starts the chain; each submit opens the next index.
				openPaper(0);
			}
		});
		answerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseSection(1, 0L);
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// A null result leaves sections empty, which both the start and answer buttons report as
		// having no questions.
		units = BookWordService.loadStudyUnits(this, bookId, chapterId);
		if (units != null) {
			for (Chapter2 unit : units) {
				// Kind 0 units are headings and get no dialog; the others become sections, in the
				// same order as in units.
				if (unit.getKind() != 0)
					sections.add(unit);
			}
		}
		refresh();
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	private Button addButton(LinearLayout bar, String text) {
		Button btn = new Button(this);
		btn.setText(text);
		bar.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return btn;
	}

	private void refresh() {
		// The no-questions page appears only when there are no units at all; a chapter with only
		// headings still renders the record list.
		if (units == null || units.size() == 0) {
			webView.loadDataWithBaseURL("file:///android_asset/wolib.html",
					"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>当前章节没有试题。</body></html>",
					"text/html", "UTF-8", null);
			return;
		}
		ExamRenderer.showReviewList(this, webView, units, bookId, chapterId);
	}

	/**
	 * action 1 shows the answers of a section, action 2 reviews paper noteId in a section. With
	 * several sections the user picks one first.
	 */
	private void chooseSection(final int action, final long noteId) {
		// Both the answer button and doReview links arrive here; the answer button passes noteId
		// 0.
		if (sections.size() == 0) {
			Navigator.showInfo(this, "提示信息", "当前章节没有试题。");
			return;
		}
		// With a single section the picker is skipped.
		if (sections.size() == 1) {
			showSection(action, sections.get(0), noteId);
			return;
		}
		// Titles are listed in sections order, so the picked index maps straight back to
		// sections.get(which).
		String[] titles = new String[sections.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = sections.get(i).getTitle();
		new AlertDialog.Builder(this).setTitle("选择分段")
				.setItems(titles, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showSection(action, sections.get(which), noteId);
					}
				}).setNegativeButton(R.string.str_cancel, null).show();
	}

	private void showSection(int action, Chapter2 unit, long noteId) {
		// Any action other than 1 goes to showReview, so the only other value in use, 2, lands
		// there.
		if (action == 1)
			ExamRenderer.showAnswers(this, bookId, unit, chapterId, noteId);
		else
			ExamRenderer.showReview(this, bookId, unit, chapterId, noteId);
	}

	/**
	 * The question dialog of section index. 提交 scores the section into paper testId and goes on
	 * to the next section; after the last one the result is shown.
	 */
	private void openPaper(final int index) {
		final Chapter2 unit = sections.get(index);
		// Loaded every time a section opens; a null list still shows the dialog, but submit then
		// skips scoring for that section.
		final ArrayList<PageItem> items = BookWordService.loadStudyGroups(this, bookId, unit.getId());
		// Taken before the dialog is shown, so the score covers the time from opening this section
		// until submit.
		final long startTime = System.currentTimeMillis();
		// An SDK level above 6 picks dialog1, otherwise dialog0.
		final Dialog dialog = new Dialog(this, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(unit.getTitle());
		title.setTextColor(Color.BLACK);
		root.addView(title);
		ScrollView scroll = new ScrollView(this);
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(body);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		Button submitBtn = addButton(bar, getString(R.string.str_wordsubmit));
		Button cancelBtn = addButton(bar, getString(R.string.str_cancel));
		root.addView(bar);

		// Question views are built before setContentView, with the section id keying this
		// section's entries in the shared answers map.
		ExamRenderer.buildQuestionViews(this, body, items, answers, unit.getId());
		dialog.setContentView(root);

		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (items != null) {
					// Answers are read from the dialog's views into the map before scoring, so
					// scoreAnswers sees this section's choices.
					ExamRenderer.collectAnswers(dialog, items, answers, unit.getId());
					ExamRenderer.scoreAnswers(Tester.this, items, answers, bookId, chapterId,
							testId, startTime, unit.getId(), 0);
					scored = true;
				}
				// The dialog is dismissed before the next one opens, so only one question dialog
				// is on screen at a time.
				dialog.dismiss();
				// With 3 sections, submits at index 0 and 1 open index 1 and 2, and the submit at
				// index 2 ends the run.
				if (index + 1 < sections.size()) {
					openPaper(index + 1);
				} else {
					// The page is rendered again before the result dialog opens over it.
					refresh();
					if (scored)
						ExamRenderer.showTestResult(Tester.this, units, chapterId, testId);
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel ends the whole run: no later section opens and no result is shown, and
				// scores already submitted for earlier sections are not undone here.
				dialog.dismiss();
				refresh();
			}
		});
		dialog.show();
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
