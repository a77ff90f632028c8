/*
 * Bridges JavaScript calls from a WebView to the app. Every @JavascriptInterface method wraps its
 * arguments in a Runnable and hands it to run, which posts it to the activity's UI thread; there
 * the call goes on to WebBridge, Navigator or the Satchel activity. Page calls arrive on a WebView
 * thread rather than the main thread, so this hop is what lets the handlers touch views. Every
 * posted Runnable reads the shared act and wv only when it runs, so one that is still queued when
 * destroy clears them sees null.
 */
package com.evdario.bean;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evdario.ads.Navigator;
import com.evdario.ads.WebBridge;
import com.evdario.view.Satchel;

/**
 * The object that pages call as jstool / evdario. Each call runs on the UI thread, because the
 * handlers toast and open dialogs.
 */
public class JsAgent {
	/**
	 * Cleared by destroy; run reads it to decide whether a call still has somewhere to go.
	 */
	private Activity act;
	/**
	 * Handed to the WebBridge handlers that act on the page itself; it is also null after destroy.
	 */
	private WebView wv;

	public JsAgent(Activity act, WebView wv) {
		this.act = act;
		this.wv = wv;
	}

	/**
	 * Call this when the hosting activity is torn down, so the agent stops holding the activity
	 * and its WebView and run drops later page calls.
	 */
	public void destroy() {
		act = null;
		wv = null;
	}

	private void run(Runnable r) {
		// Reads act once into a local, so the null test and runOnUiThread use the same activity
		// even if destroy runs between them. With act null, the call is dropped without notice.
		Activity a = act;
		if (a != null)
			a.runOnUiThread(r);
	}

	// ---- calls of the app's own pages ----
	@JavascriptInterface
	public void getLastBook() { run(new Runnable() { public void run() { WebBridge.greetStudent(wv); } }); }

	/**
	 * Same effect as checkWord: the word goes to WebBridge.checkWord on the UI thread.
	 */
	@JavascriptInterface
	public void addWord(final String word) { checkWord(word); }

	@JavascriptInterface
	public void pracWord(final String word) { run(new Runnable() { public void run() { Navigator.practiceWord(act, word); } }); }

	@JavascriptInterface
	public void pracWordOral(final String word) { run(new Runnable() { public void run() { Navigator.speakWord(act, word); } }); }

	@JavascriptInterface
	public void showCard(final String word) { run(new Runnable() { public void run() { Navigator.showWordList(act, word); } }); }

	@JavascriptInterface
	public void processHTML(final String html) {
		// The instanceof test runs on the UI thread, so after destroy act is null and the HTML is
		// dropped. Any activity other than Satchel also ignores it.
		run(new Runnable() { public void run() { if (act instanceof Satchel) ((Satchel) act).pageHtml = html; } });
	}

	/**
	 * Only txt goes on, treated as a URL for loadView.
	 */
	@JavascriptInterface
	public void selected(final String txt, final String title) { loadView(txt); }

	@JavascriptInterface
	public void showPopup(final String command) {
		// As with processHTML, only a Satchel activity receives the command.
		run(new Runnable() { public void run() { if (act instanceof Satchel) ((Satchel) act).showPopup(command); } });
	}

	// ---- WebBridge handlers ----
	@JavascriptInterface
	public void answerJs(final String key) { run(new Runnable() { public void run() { WebBridge.answerJs(act, wv, key); } }); }

	/**
	 * resetWebView, like answerJs, showDownloadStatus and addBookAndDownload, needs the WebView as
	 * well as the activity, so it depends on wv still being set when the Runnable runs.
	 */
	@JavascriptInterface
	public void resetWebView() { run(new Runnable() { public void run() { WebBridge.resetWebView(wv); } }); }

	@JavascriptInterface
	public void resumeView() { run(new Runnable() { public void run() { WebBridge.resumeView(act); } }); }

	@JavascriptInterface
	public void pauseView() { run(new Runnable() { public void run() { WebBridge.pauseView(act); } }); }

	@JavascriptInterface
	public void releaseSatchel() { run(new Runnable() { public void run() { WebBridge.releaseSatchel(act); } }); }

	@JavascriptInterface
	public void showUrlList(final String url) { run(new Runnable() { public void run() { WebBridge.showUrlList(act, url); } }); }

	@JavascriptInterface
	public void openBookFile(final String localPath) { run(new Runnable() { public void run() { WebBridge.openBookFile(act, localPath); } }); }

	/**
	 * kind passes through unchanged; WebBridge.openPlayList decides what it selects.
	 */
	@JavascriptInterface
	public void openPlayList(final String url, final int kind) { run(new Runnable() { public void run() { WebBridge.openPlayList(act, url, kind); } }); }

	@JavascriptInterface
	public void openChapterList(final String url) { run(new Runnable() { public void run() { WebBridge.openChapterList(act, url); } }); }

	@JavascriptInterface
	public void openChapterListLong(final String url) { run(new Runnable() { public void run() { WebBridge.openChapterListLong(act, url); } }); }

	@JavascriptInterface
	public void openChapterAt(final String url, final int ci) { run(new Runnable() { public void run() { WebBridge.openChapterAt(act, url, ci); } }); }

	@JavascriptInterface
	public void openBookChaptersAt(final long bookId, final long chapId, final int ci) {
		run(new Runnable() { public void run() { WebBridge.openBookChaptersAt(act, bookId, chapId, ci); } });
	}

	@JavascriptInterface
	public void playWordAudio(final String url, final int filterId) { run(new Runnable() { public void run() { WebBridge.playWordAudio(act, url, filterId); } }); }

	@JavascriptInterface
	public void checkWord(final String word) { run(new Runnable() { public void run() { WebBridge.checkWord(act, word); } }); }

	@JavascriptInterface
	public void saveWord(final String word, final String resp, final String phrase) {
		run(new Runnable() { public void run() { WebBridge.saveWord(act, word, resp, phrase); } });
	}

	@JavascriptInterface
	public void openVipOrPlayer() { run(new Runnable() { public void run() { WebBridge.openVipOrPlayer(act); } }); }

	@JavascriptInterface
	public void openCourse(final String url) { run(new Runnable() { public void run() { WebBridge.openCourse(act, url); } }); }

	@JavascriptInterface
	public void playAudioFile(final String url) { run(new Runnable() { public void run() { WebBridge.playAudioFile(act, url); } }); }

	@JavascriptInterface
	public void playSegment(final String url, final int start, final int end) {
		run(new Runnable() { public void run() { WebBridge.playSegment(act, url, start, end); } });
	}

	/**
	 * Alias of getLastBook, so a page can use either name to reach WebBridge.greetStudent with wv.
	 */
	@JavascriptInterface
	public void greetStudent() { getLastBook(); }

	@JavascriptInterface
	public void showDownloadStatus(final String bookstr) { run(new Runnable() { public void run() { WebBridge.showDownloadStatus(act, wv, bookstr); } }); }

	@JavascriptInterface
	public void downloadBookFromSource(final long bookId, final String bookstr, final String jsonstr) {
		run(new Runnable() { public void run() { WebBridge.downloadBookFromSource(act, bookId, bookstr, jsonstr); } });
	}

	@JavascriptInterface
	public void addBookAndDownload(final long bookId, final String bookname) {
		run(new Runnable() { public void run() { WebBridge.addBookAndDownload(act, wv, bookId, bookname); } });
	}

	@JavascriptInterface
	public void toastDownloadResult(final String uri, final String zipfile) {
		run(new Runnable() { public void run() { WebBridge.toastDownloadResult(act, uri, zipfile); } });
	}

	@JavascriptInterface
	public void showDownloadDialog(final String remote, final String localFile) {
		run(new Runnable() { public void run() { WebBridge.showDownloadDialog(act, remote, localFile); } });
	}

	@JavascriptInterface
	public void showFeatureSuspended(final long bookId) { run(new Runnable() { public void run() { WebBridge.showFeatureSuspended(act, bookId); } }); }

	@JavascriptInterface
	public void checkUpdate(final long bookId) { run(new Runnable() { public void run() { WebBridge.checkUpdate(act, bookId); } }); }

	@JavascriptInterface
	public void refreshBookAttributes(final long id) { run(new Runnable() { public void run() { WebBridge.refreshBookAttributes(act, id); } }); }

	/**
	 * Also reached from selected, so text chosen on a page is opened as a URL through
	 * WebBridge.loadView.
	 */
	@JavascriptInterface
	public void loadView(final String url) { run(new Runnable() { public void run() { WebBridge.loadView(act, url); } }); }

	@JavascriptInterface
	public void openLocalPage(final String path, final String mainPage) {
		run(new Runnable() { public void run() { WebBridge.openLocalPage(act, path, mainPage); } });
	}

	@JavascriptInterface
	public void openCoursePage(final String path) { run(new Runnable() { public void run() { WebBridge.openCoursePage(act, path); } }); }

	// ---- Navigator openers ----
	@JavascriptInterface
	public void showMessageDialog(final String text) { run(new Runnable() { public void run() { Navigator.showImage(act, text); } }); }

	@JavascriptInterface
	public void showListDialog(final String text) { run(new Runnable() { public void run() { Navigator.showImages(act, text); } }); }

	@JavascriptInterface
	public void showTwoTextDialog(final String text1, final String text2) {
		run(new Runnable() { public void run() { Navigator.showPictorial(act, text1, text2); } });
	}

	@JavascriptInterface
	public void showPairDialog(final String text1, final String text2) {
		run(new Runnable() { public void run() { Navigator.showPictorials(act, text1, text2); } });
	}

	@JavascriptInterface
	public void showTextDialog(final String html) { run(new Runnable() { public void run() { Navigator.showComicReader(act, html); } }); }

	@JavascriptInterface
	public void showWordDialog(final String key) { run(new Runnable() { public void run() { Navigator.showWordDialog(act, key); } }); }

	/**
	 * Opens sentence practice through Navigator rather than any progress view; current and total
	 * are passed on as they arrive.
	 */
	@JavascriptInterface
	public void showProgress(final String audioUrl, final String word, final String phonetic, final int current, final int total) {
		run(new Runnable() { public void run() { Navigator.showSentencePractice(act, audioUrl, word, phonetic, current, total); } });
	}

	@JavascriptInterface
	public void openVideoViewer(final String path) { run(new Runnable() { public void run() { Navigator.openVideoViewer(act, path); } }); }
}
