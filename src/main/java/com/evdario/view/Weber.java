/*
 * Shows one chapter of the current book in a WebView, with a toolbar whose optional buttons appear
 * only when the chapter's feature flags allow them. The buttons are test, words, audio, next,
 * bilingual and scene. Reading state lives in static Navigator fields (book id, chapter index,
 * language mode, full screen), and most ways out save the reading position through BookStore
 * first. loadPage chooses what to load from pageType and the urls array, and keeps the "jstool"
 * JavaScript bridge only on pages under the book's base URL. A weakly referenced PageHandler runs
 * the delayed work: the banner, the scroll restore, repeated reward ads and the repeat-playback
 * loop, all cleared in onDestroy.
 */
package com.evdario.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.AdManager;
import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.DownloadClickHandler;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.WebBridge;
import com.evdario.bean.JsAgent;
import com.evdario.data.FeatureFlags;
import com.evdario.module.WordTooltip;

import java.lang.ref.WeakReference;

import me.uubook.spoken8000.R;

@SuppressLint({ "DefaultLocale", "InflateParams", "JavascriptInterface",
		"HandlerLeak", "SetJavaScriptEnabled", "JavascriptInterface" })
public class Weber extends Activity {

	// titleView gets the chapter title from loadPage; pageView shows the one-based chapter
	// position against the chapter count.
	private TextView titleView, pageView; // 标题行和快捷页面
	private Button wordButton, readButton, biButton, sceneButton; // 功能按钮
	private WebView webView;
	// 变量
	private String[] urls;
	// -1 means nothing has been loaded yet; loadPage sets it to Navigator.chapterIndex after it
	// picks the content.
	private int lastLoadedIndex = -1;// 前次读取索引

	private JsAgent jsAgent; // 网页JS代理
	// Chosen once in onCreate from the "UUM" flags; loadPage uses it to pick the idle or playing
	// icon pair for readButton.
	private byte readMode = 0; // 0=无，1=有音频，2=有字幕
	private LinearLayout adLayout, contentLayout;
	// Cleared on every touch-down by the WebView touch listener and set by showLink.
	private String selectedWord = "";
	private RelativeLayout relativeLayout;
	private ViewGroup rootView;
	private LinearLayout clickPad; // 点击虚拟点
	// Raw screen coordinates of the last finger lift, passed with clickPad to WordTooltip.show as
	// the tooltip anchor.
	private Point touchPoint; // 弹窗位置

	// repeat read
	private int rangeStart = 0, rangeEnd = 0;
	// Taken from the intent extra "type", so it is 0 when there are no extras. loadPage handles 0,
	// 2, 5, 6, 7 and 9000000; any other value loads nothing.
	private int pageType = 0;// 页面类型

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题

		// The full-screen flag is applied before the layout is set, using the state that
		// toggleFullscreen flips and persists.
		if (Navigator.fullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏

		setContentView(R.layout.weber);

		// The screen size is cached again on configuration change and in toggleOrientation.
		Navigator.cacheScreenSize(this);
		ActivityHelper.register(this);

		{
			// getExtras returns null when the intent carries no extras; pageType then stays 0 and
			// the index page is loaded.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
				pageType = bundle.getInt("type");
		}

		// set title andpage:
		titleView = (TextView) findViewById(R.id.weberTitle);
		pageView = (TextView) findViewById(R.id.weberPage);
		// The catalog is loaded only if it is not already present. A failure is ignored and leaves
		// chapters null, which the next check handles by labelling the page 1.
		try {
			if (Navigator.chapters == null)
				BookWordService.loadCatalogItems(this,
						Navigator.currentBookId);
		} catch (Exception e) {
		}
		if (Navigator.chapterInfo == null || Navigator.chapters == null) {
			pageView.setText("第" + 1 + "页");
		} else {
			// The English form is used when readerFlag is set or langMode is not 1; otherwise the
			// Chinese form is used. Example: chapterIndex 0 of 12 chapters gives "No.1/12 page".
			pageView.setText((Navigator.readerFlag || Navigator.langMode != 1) ? ("No."
					+ (Navigator.chapterIndex + 1)
					+ "/"
					+ Navigator.chapters.size() + " page") : ("第"
					+ (Navigator.chapterIndex + 1) + "/"
					+ Navigator.chapters.size() + "页"));
		}

		// 虚拟点:
		rootView = (ViewGroup) findViewById(R.id.root);
		clickPad = (LinearLayout) findViewById(R.id.clickPadWeber);
		// Kept invisible; only WordTooltip uses it as a positioned anchor.
		clickPad.setVisibility(View.INVISIBLE);
		touchPoint = new Point();

		// set webView:
		relativeLayout = (RelativeLayout) findViewById(R.id.weberRelativeLayout);
		webView = (WebView) findViewById(R.id.weberView);

		// initWebView must run before loadPage, because it creates jsAgent, which bindAgentFor
		// needs before the first load.
		initWebView();
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the WebView still scroll and follow links. Touch-down drops
				// the previous word so a stale selection is not reused, and lift stores the point
				// where showLink will place the tooltip.
				switch (event.getAction()) {// 按下时
				case MotionEvent.ACTION_DOWN:// 手指按下
					selectedWord = "";
					break;
				case MotionEvent.ACTION_UP:// 手指离开
					touchPoint.x = (int) event.getRawX();
					touchPoint.y = (int) event.getRawY();
					break;
				default:
					break;
				}
				return false;
			}
		});

		// add toolbars:
		Button button;

		// menu:
		button = (Button) findViewById(R.id.weberMenuBtn);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		// dir:
		button = (Button) findViewById(R.id.weberDirBtn);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the position with offset 0 and reloads the current page type through
				// loadPage.
				BookStore.saveReadingPosition(Navigator.currentBookId,
						Navigator.chapterIndex, 0);
				loadPage(); // Load Chapter Contents
			}
		});
		// welcom:
		button = (Button) findViewById(R.id.weberBackBtn);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whatever rank the book type has, the position is saved and the map or video
				// screen is opened.
				if (FeatureFlags.getTypeRank(Navigator.bookType,
						"TYPE_BOOK") >= 4) {
					BookStore.saveReadingPosition(Navigator.currentBookId,
							Navigator.chapterIndex, 0);
					Navigator.openMapOrVideo(Weber.this, Weber.this);
				} else {
					BookStore.saveReadingPosition(Navigator.currentBookId,
							Navigator.chapterIndex, 0);
					Navigator.openMapOrVideo(Weber.this, Weber.this);
				}
			}
		});

		// test:
		boolean hasTest = (Navigator.chapterInfo == null
				|| FeatureFlags.getFlag(Navigator.chapterInfo, "UUT") <= 0) ? false
				: true;
		// Shown only when chapterInfo exists and its "UUT" flag is positive.
		button = (Button) findViewById(R.id.weberTestBtn);
		if (hasTest) { // Exists:
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Navigator.openTester(Weber.this);
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}

		// word:
		boolean hasWords = (Navigator.chapterInfo == null
				|| FeatureFlags.getFlag(Navigator.chapterInfo, "UUW") <= 0
				&& FeatureFlags.getDefaultFlag("UUW") != 100) ? false : true;
		// Because && binds tighter than ||, the button is hidden when chapterInfo is null, or when
		// the "UUW" flag is at most 0 and the default "UUW" flag is not 100. So a default of 100
		// shows the button even if the chapter flag is 0.
		wordButton = (Button) findViewById(R.id.weberWordBtn);
		if (hasWords) { // Exists:
			wordButton.setVisibility(View.VISIBLE);
			wordButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Navigator.openChapterWordList(Weber.this);
				}
			});
		} else {
			wordButton.setVisibility(View.GONE);
		}

		// read:
		boolean hasReading = false;
		if (Navigator.chapterInfo != null) {
			int chapterAudioFlag = FeatureFlags.getFlag(Navigator.chapterInfo, "UUM");
			try {
				int defaultAudioFlag = FeatureFlags.getDefaultFlag("UUM");
				// A chapter flag of 2 selects subtitle mode 2, and a chapter flag of 1 selects MP3
				// mode 1. The default values 2000 and 1000 do the same only after the first
				// chapter. Example: chapterIndex 0, chapter flag 0 and default 2000 give readMode
				// 0 and no button.
				if (chapterAudioFlag == 2 || (defaultAudioFlag == 2000 && Navigator.chapterIndex > 0)) {
					hasReading = true;
					readMode = 2;
					readButton.setBackgroundResource(R.drawable.btn_subtitle1);
				} else if (chapterAudioFlag == 1 || (defaultAudioFlag == 1000 && Navigator.chapterIndex > 0)) { // MP3
					hasReading = true;
					readMode = 1;
					readButton.setBackgroundResource(R.drawable.btn_mp3a);
				} else {
					readMode = 0;
				}
			} catch (Exception e) {
			}
		}
		readButton = (Button) findViewById(R.id.weberReadBtn);
		if (hasReading) { // Exists:
			readButton.setVisibility(View.VISIBLE);
			readButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Non-VIP users get a message and no download attempt.
					if (Navigator.isVipAllowed(Weber.this,
							Navigator.currentBookId) == false) {
						Navigator.showMessageRes(Weber.this,
								R.string.msg_hint, R.string.msg_needvip);
						return;
					}
					// The audio file name is read from the chapter's U3 text under key "UMU" and
					// handed, with the book and chapter ids, to DownloadClickHandler along with
					// the button.
					String filename = FeatureFlags.getValue(
							Navigator.chapters.get(Navigator.chapterIndex)
									.getU3().trim(), "UMU");
					new DownloadClickHandler(Weber.this, readButton,
							Navigator.currentBookId, Navigator.chapters.get(
									Navigator.chapterIndex).getId(), filename)
							.handleClick();
				}
			});
		} else {
			readButton.setVisibility(View.GONE);
		}

		// next:
		button = (Button) findViewById(R.id.weberNextBtn);
		// Without chapter info there is no chapter order to advance through, so the button is
		// hidden.
		if (Navigator.chapterInfo == null) {
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Navigator.nextChapter(Weber.this, Weber.this);
				}
			});
		}
		// Bi-language
		boolean hasBilingual = Navigator.chapterInfo != null
				&& (FeatureFlags.getFlag(Navigator.chapterInfo, "UUC") == 4
						|| FeatureFlags.getFlag(Navigator.chapterInfo, "UUC") == 5 || FeatureFlags
							.getFlag(Navigator.chapterInfo, "UUC") == 7);// 双语:
		// Shown for "UUC" flag values 4, 5 or 7. The icon shows btn_textc when langMode is 5,
		// otherwise btn_english.
		biButton = (Button) findViewById(R.id.weberBiBtn);
		if (hasBilingual) {
			biButton.setVisibility(View.VISIBLE);
			if (Navigator.langMode == 5)
				biButton.setBackgroundResource(R.drawable.btn_textc);
			else
				biButton.setBackgroundResource(R.drawable.btn_english);
			biButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleBiMode();
				}
			});
		} else {
			biButton.setVisibility(View.GONE);
		}

		// scene
		boolean hasScene = (FeatureFlags.getFlag(Navigator.chapterInfo, "UUD") > 0);
		// Opens the current chapter's scenes through WebBridge. A bad index or a failure inside is
		// swallowed, so the tap does nothing.
		sceneButton = (Button) findViewById(R.id.sceneWeberBtn);
		if (hasScene) {
			sceneButton.setVisibility(View.VISIBLE);
			sceneButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a loaded catalog there is no chapter id to pass, so the tap is
					// ignored.
					if (Navigator.chapters == null)
						return;
					try {
						WebBridge.openBookChapters(Weber.this,
								Navigator.currentBookId, Navigator.chapters
										.get(Navigator.chapterIndex).getId());
					} catch (Exception ex) {
					}
				}
			});
		} else {
			sceneButton.setVisibility(View.GONE);
		}

		adLayout = (LinearLayout) findViewById(R.id.adWeber);
		contentLayout = (LinearLayout) findViewById(R.id.weberContent);

		// 加载内容:
		if (Navigator.chapterInfo != null) {
			// get index:
			urls = BookWordService.loadCurrentEntry(this);
		}

		// First load. One second later, message 2 shows the banner and chains the scroll restore
		// and the reward-ad cycle.
		loadPage(); // Load Chapter Contents
		handler.sendEmptyMessageDelayed(2, 1000); // show ad:
	}

	@Override
	protected void onResume() {
		// Hides the banner area whenever Navigator.shouldShowVideoAd returns false; this method
		// never makes it visible again.
		super.onResume();
		boolean blnLoad;
		if (lastLoadedIndex == -1)
			blnLoad = false;
		else
			blnLoad = (lastLoadedIndex == Navigator.chapterIndex);

		// 横幅广告:
		if (!Navigator.shouldShowVideoAd(this))
			adLayout.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Back:
			// Before going back in history, the bridge is rebound for the previous entry's URL.
			// This keeps jstool available only if that page lies under the book's base URL.
			if (webView.canGoBack()) {
				try {
					WebBackForwardList history = webView.copyBackForwardList();
					int current = history.getCurrentIndex();
					// Index 0 has no previous entry, so the rebind is skipped there.
					if (current > 0)
						bindAgentFor(history.getItemAtIndex(current - 1)
								.getUrl());
				} catch (Exception ex) {
				}
				webView.goBack();
			} else {
				// With no history left, the position is saved and the map or video screen is
				// opened instead of leaving normally.
				BookStore.saveReadingPosition(Navigator.currentBookId,
						Navigator.chapterIndex, 0);// 保存:
				Navigator.openMapOrVideo(Weber.this, Weber.this);
			}
			// Returning true consumes the back key, so the default finish never runs.
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Navigator.cacheScreenSize(this);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Both branches save the same position, so onDestroy always stores the chapter with offset
		// 0.
		if (Navigator.chapterInfo == null) {
			BookStore.saveReadingPosition(Navigator.currentBookId,
					Navigator.chapterIndex, 0);
		} else {
			BookStore.saveReadingPosition(Navigator.currentBookId,
					Navigator.chapterIndex, 0);
		}
		// jsAgent may be null if initWebView failed; the catch covers that.
		try {
			jsAgent.destroy();
			jsAgent = null;
		} catch (Exception ex) {
		}
		try {
			handler.removeMessages(6);
			handler.removeCallbacks(rewardAdTask);
			handler.removeMessages(100);
			// Passing null removes every pending message and runnable. This includes the
			// self-rescheduling 6 and 100 loops, which would otherwise keep posting.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception ex) {
		}
		// 销毁各广告
		AdManager.getInstance().onDestroy(this);

		// Children of the relative layout are removed before the WebView is destroyed.
		relativeLayout.removeAllViews();
		webView.destroy();
		super.onDestroy();
	}

	private void toggleBiMode() {
		// The language mode decides the title field (U1 or U2) and, for page types 5 and 7,
		// urls[2] or urls[3], so the page is reloaded after the flip.
		Navigator.toggleLangMode();
		if (Navigator.langMode == 5)
			biButton.setBackgroundResource(R.drawable.btn_textc);
		else
			biButton.setBackgroundResource(R.drawable.btn_english);

		loadPage(); // Load Chapter Contents
	}

	/**
	 * 切换横竖屏
	 */
	public void toggleOrientation() {// 按钮切换转屏作用
		// Flips between portrait and landscape. Any other orientation value leaves the request
		// unchanged.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		Navigator.cacheScreenSize(Weber.this);// 保存
	}

	// Also triggered when the page follows the URL "hide".
	public void hideContent() {
		contentLayout.setVisibility(View.GONE);
		pageView.setVisibility(View.GONE);
	}

	public void showContent() {
		contentLayout.setVisibility(View.VISIBLE);
		pageView.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示读音单词和链接
	 * 
	 * @param word
	 */
	public void showLink(String word) {
		// A null or empty word clears the selection and shows nothing. Otherwise the tooltip opens
		// at the last touch-up point recorded by the touch listener.
		if (word == null || word.equals("")) {
			selectedWord = "";
		} else {
			selectedWord = word;
			try {
				if (!selectedWord.equals(""))
					WordTooltip.show(this, rootView, clickPad, touchPoint,
							selectedWord);
			} catch (Exception ex) {
			}
		}
	}

	// 页面范围:
	public void setPlaybackRange(int start, int end) {// ms,ms:
		// Takes times in ms and rejects a negative start or an empty or inverted range. Example:
		// 1000 to 4000 makes message 100 restart audio at 1000 and repost itself after 3000 ms.
		// That loop runs until stopPlaybackRange or onDestroy removes it.
		if (start < 0 || start >= end)
			return;
		this.rangeStart = start;
		this.rangeEnd = end;

		try {
			handler.sendEmptyMessage(100);
		} catch (Exception ex) {
		}
	}

	// 退出:
	public void stopPlaybackRange() {
		// Removing the pending message ends the loop; rangeStart and rangeEnd are kept.
		handler.removeMessages(100);
	}

	/**
	 * 全屏或非全屏参数
	 */
	private void toggleFullscreen() {
		// When currently full screen, the window is forced out of it. Otherwise full screen is set
		// and the force-not flag is cleared so the two do not conflict.
		if (Navigator.fullScreen) {// 去除
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); // 非全屏
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); // 非全屏
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		// The flag is flipped only after the window change, and stored as "1" or "0" under
		// PREF_FULLSCREEN.
		Navigator.fullScreen = !Navigator.fullScreen;// 取反:
		BookStore.putKeyValue(this, "PREF_FULLSCREEN", (Navigator.fullScreen ? "1"
				: "0"));
	}

	/**
	 * 初始化webview
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("JavascriptInterface")
	private void initWebView() {
		// All setup sits in one try. A failure partway leaves the WebView partly configured, and
		// jsAgent may be null.
		try {
			WebChromeClient chromeClient = new WebChromeClient() {
				@Override
				public void onShowCustomView(View view,
						WebChromeClient.CustomViewCallback callback) {
					super.onShowCustomView(view, callback);
				}

				// Returning true tells the WebView the dialog is handled. The dialog cannot be
				// cancelled, so one of its buttons always settles the JsResult the page is waiting
				// on.
				@Override
				public boolean onJsConfirm(WebView view, String url,
						String message, final JsResult result) {

					AlertDialog.Builder builder = new AlertDialog.Builder(Weber.this)
							.setIcon(R.drawable.question);
					builder.setTitle(R.string.msg_hint);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm(); // 响应js 弹出框的确定按钮
								}
							});
					builder.setNeutralButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							});
					builder.setCancelable(false);
					builder.create();
					builder.show();
					return true;
				}

				@Override
				public boolean onJsPrompt(WebView view, String url,
						String message, String defaultValue,
						final JsPromptResult result) {
					// Only the two buttons can settle the prompt. The key listener swallows every
					// key, including back, and the cancel listener also calls result.cancel.
					AlertDialog.Builder builder = new AlertDialog.Builder(Weber.this);
					builder.setTitle(R.string.msg_hint)
							.setMessage(message)
							.setIcon(R.drawable.info)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											result.confirm();
										}
									})
							.setNeutralButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											result.cancel();
										}
									});

					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					});

					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							return true;
						}
					});

					builder.setCancelable(false);
					builder.create().show();
					return true;
				}

				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, final JsResult result) {
					// Like onJsConfirm, but with a single OK button.
					AlertDialog.Builder builder = new AlertDialog.Builder(Weber.this)
							.setIcon(R.drawable.info);
					builder.setTitle(R.string.msg_hint);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							});
					builder.setCancelable(false);
					builder.create();
					builder.show();
					return true;
				}
			};

			WebViewClient webViewClient = new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(final WebView view,
						String url) {
					// Every branch returns true, so the WebView never navigates by itself. http,
					// https and file links are loaded explicitly after the bridge is rebound, and
					// an empty URL is simply dropped.
					if (url == null || url.length() < 1)
						return true;

					// mailto links are copied to the clipboard rather than opened.
					if (url.toLowerCase().startsWith("mailto:")) {
						WebBridge.copyToClipboard(Weber.this, url.trim());
						return true;
					}
					// Links to host "evdario" are swallowed here; onPageStarted also stops such
					// loads.
					if ("evdario".equals(Uri.parse(url).getHost())) { // UU:
						return true;
					} else if (url.equals("hide")) { // 辅助关键字
						hideContent();
						return true;
					} else if (url.toLowerCase().endsWith(".apk")) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						Weber.this.startActivity(intent);
						return true;
					} else if (Uri.parse(url).getPath() != null
							&& Uri.parse(url).getPath()
									.toLowerCase().endsWith(".apk")) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						Weber.this.startActivity(intent);
						return true;
					} else if (url.toLowerCase().startsWith("http:")
							|| url.toLowerCase().startsWith("https:")
							|| url.toLowerCase().startsWith("file:")) {
						try {
							bindAgentFor(url);
						} catch (Exception ex) {
							// If the prefix check throws, the bridge is removed, so the page loads
							// without jstool.
							view.removeJavascriptInterface("jstool");
						}
						view.loadUrl(url);
						return true;
					} else {
						// Any other scheme is handed to whichever app handles ACTION_VIEW.
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						Weber.this.startActivity(intent);
						return true;
					}
				}

				@Override
				public void onPageStarted(final WebView view, String url,
						Bitmap favicon) {
					// Catches "evdario" loads that did not pass through shouldOverrideUrlLoading.
					if ("evdario".equals(android.net.Uri.parse(url).getHost())) {
						view.stopLoading();
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
				}
			};

			// Set WebView and windowInterface
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setBackgroundColor(Color.rgb(255, 255, 255));

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setDefaultTextEncodingName("UTF-8");

			// 添加js代码:
			jsAgent = new JsAgent(this, webView);
			// The name "jstool" must match the one used in bindAgentFor and in the removal in
			// shouldOverrideUrlLoading.
			webView.addJavascriptInterface(jsAgent, "jstool");

			// 显示控制:
			webSettings.setSupportZoom(true);
			// Pinch zoom stays on while the on-screen zoom buttons are hidden.
			webSettings.setBuiltInZoomControls(false);// false:不显示

			// Set WebChromeClient and WebViewClient
			webView.setWebChromeClient(chromeClient);
			webView.setWebViewClient(webViewClient);

			// Consuming the long click stops the WebView's default long-press handling.
			webView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

		} catch (Exception ex) {
		}
	}

	/**
	 * 只有书本目录下的页面可以使用jstool
	 */
	private void bindAgentFor(String url) {
		// The bridge stays only when the URL starts with the book's base URL. A page at base +
		// "a.html" keeps jstool; any other host, or a null url or base, removes it.
		String base = NetUtil.getBaseUrl(Navigator.currentBookId);
		if (jsAgent != null && url != null && base != null
				&& url.startsWith(base))
			webView.addJavascriptInterface(jsAgent, "jstool");
		else
			webView.removeJavascriptInterface("jstool");
	}

	/**
	 * Set pages:
	 */
	private void loadPage() {
		try {
			// The title uses U2 when readerFlag is set or langMode is not 1, otherwise U1. If the
			// chapter lookup fails, it falls back to the book's own U1.
			titleView
					.setText((Navigator.readerFlag || Navigator.langMode != 1) ? Navigator.chapters
							.get(Navigator.chapterIndex).getU2()
							: Navigator.chapters.get(Navigator.chapterIndex)
									.getU1());
		} catch (Exception ex) {
			try {
				titleView.setText((Navigator.loadBook(Navigator.currentBookId)
						.getU1()));
			} catch (Exception ex2) {
			}
		}
		try {
			// The base URL starts with itself, so this attaches jstool before any page in the book
			// loads.
			bindAgentFor(NetUtil.getBaseUrl(Navigator.currentBookId));
		} catch (Exception ex) {
		}
		try {
			// The checks run in this order. A missing book shows the database error text. A user
			// who is not allowed sees the VIP or purchase text plus a message dialog. Only after
			// both pass does pageType choose the content.
			if (Navigator.loadBook(Navigator.currentBookId) == null) {
				// Warning:
				webView.loadDataWithBaseURL(
						NetUtil.getBaseUrl(Navigator.currentBookId),
						getResources().getString(R.string.msg_dberror),
						"text/html", "UTF-8", null);
			} else if (Navigator.isAllowed(this) == false) {
				// Warning:
				webView.loadDataWithBaseURL(
						NetUtil.getBaseUrl(Navigator.currentBookId),
						getResources().getString(
								Navigator.langMode == 1 ? R.string.msg_needvip
										: R.string.msg_pay_tobuy),
						"text/html", "UTF-8", null);

				Navigator.showMessageRes(this, R.string.msg_hint,
						R.string.msg_needvip);
			} else if (pageType == 0) {
				// Page type 0 loads the file named under "UU_HTML_INDEX", relative to the book's
				// base URL; type 9000000 does the same with "UU_HTML_CONTENT".
				String filename = Navigator.nullToEmpty(BookWordService
						.getKeyValue(this, Navigator.currentBookId,
								"UU_HTML_INDEX"));
				webView.loadUrl(NetUtil.getBaseUrl(Navigator.currentBookId)
						+ filename);
			} else if (pageType == 2) {
				// Types 2 and 5 load urls entries as inline HTML, while types 6 and 7 load them as
				// paths under the base URL. Example: type 5 with langMode 1 renders urls[2]; any
				// other mode renders urls[3].
				webView.loadDataWithBaseURL(
						NetUtil.getBaseUrl(Navigator.currentBookId), urls[2],
						"text/html", "UTF-8", null);
			} else if (pageType == 6) {
				webView.loadUrl(NetUtil.getBaseUrl(Navigator.currentBookId)
						+ urls[2]);
			} else if (pageType == 9000000) {// dir:
				String filename = Navigator.nullToEmpty(BookWordService
						.getKeyValue(this, Navigator.currentBookId,
								"UU_HTML_CONTENT"));
				webView.loadUrl(NetUtil.getBaseUrl(Navigator.currentBookId)
						+ filename);
			} else if (pageType == 5) {
				webView.loadDataWithBaseURL(NetUtil
						.getBaseUrl(Navigator.currentBookId),
						(Navigator.langMode == 1 ? urls[2] : urls[3]),
						"text/html", "UTF-8", null);
			} else if (pageType == 7) {
				webView.loadUrl(NetUtil.getBaseUrl(Navigator.currentBookId)
						+ (Navigator.langMode == 1 ? urls[2] : urls[3]));
			}

			// set status:
			lastLoadedIndex = Navigator.chapterIndex;

			// Setup Status:
			if (AudioPlayer.getInstance().isPlaying()) {
				if (readMode == 2)
					readButton.setBackgroundResource(R.drawable.btn_subtitle2);
				else if (readMode == 1)
					readButton.setBackgroundResource(R.drawable.btn_mp3b);
				else
					readButton.setBackgroundResource(R.drawable.btn_read2);
			} else {
				if (readMode == 2)
					readButton.setBackgroundResource(R.drawable.btn_subtitle1);
				else if (readMode == 1)
					readButton.setBackgroundResource(R.drawable.btn_mp3a);
				else
					readButton.setBackgroundResource(R.drawable.btn_read1);
			}
		} catch (Exception ex) {
		}
	}

	private void showPageDialog() {
		final EditText input = new EditText(this); // 生成一个输入框
		// Pre-filled with the one-based chapter number.
		input.setText("" + (Navigator.chapterIndex + 1));
		input.setInputType(InputType.TYPE_CLASS_NUMBER); // 设置只能输入数字

		new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_page)
				.setTitle("页码从1到" + Navigator.chapters.size() + ":")
				.setView(input)
				.setPositiveButton(R.string.str_read,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									String pageText = input.getText().toString()
											.trim();
									int n = Integer.parseInt(pageText);
									// Valid input runs from 1 to the chapter count. Example: with
									// 12 chapters, 13 gets msg_inputnum1 and "abc" throws into
									// msg_inputnum2. A valid one-based n goes to gotoChapter, and
									// the dialog is dismissed in every case.
									if (n <= 0 || n > Navigator.chapters.size())
										Navigator.showMessageRes(Weber.this,
												R.string.msg_hint,
												R.string.msg_inputnum1);
									else {
										Navigator
												.gotoChapter(Weber.this, Weber.this, n);// 打开相对应的索引:
									}
								} catch (Exception ex) {
									Navigator.showMessageRes(Weber.this,
											R.string.msg_hint,
											R.string.msg_inputnum2);
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	// 定义Handler对象
	private static class PageHandler extends Handler {
		/**
		 * A weak reference, so delayed messages still queued cannot keep a finished Weber alive;
		 * handleMessage returns once it is cleared.
		 */
		WeakReference<Weber> weberRef = null;

		PageHandler(Weber weber) {
			weberRef = new WeakReference<Weber>(weber);
		}

		@Override
		public void handleMessage(Message msg) {
			Weber weber = null;
			try {
				weber = weberRef.get();
				if (weber == null)
					return;
				if (Thread.currentThread().isInterrupted())
					return;

				// Message 2 shows the banner, then schedules 3 after 500 ms and 6 after 360 s.
				// Message 3 scrolls to Navigator.wordIndex, the value the bookmark menu item
				// stores. Message 1 reloads the page.
				switch (msg.what) {
				case 1: // 读取页面
					weber.loadPage(); // Load Chapter Contents
					break;
				case 2:// ad:
					Navigator.showBanner(weber, weber.adLayout);
					weber.handler.sendEmptyMessageDelayed(3, 500);// 加载滚动
					weber.handler.sendEmptyMessageDelayed(6, 360 * 1000);
					break;
				case 3: // 定位到原来的位置:
					weber.webView.scrollTo(0, Navigator.wordIndex);
					break;
				case 100:
					// The range is checked again because it may have changed since the message was
					// posted.
					if (weber.rangeStart < 0
							|| weber.rangeEnd <= weber.rangeStart)
						break;
					AudioPlayer.getInstance().restartAt(weber.rangeStart);
					weber.handler.sendEmptyMessageDelayed(100,
							weber.rangeEnd - weber.rangeStart);
					break;
				// Shows a reward ad, then reposts itself after (AdManager.weight + 360) seconds.
				// Example: a weight of 40 gives one ad every 400 s.
				case 6:
					{
						weber.handler.post(weber.rewardAdTask);
						weber.handler.sendEmptyMessageDelayed(6,
								(AdManager.weight + 360) * 1000);
					}
					break;
				default:
					break;
				}
			} catch (Exception ex) {
			}
		}
	};

	// Created during construction, so it exists before onCreate posts to it; rewardAdTask is read
	// only when message 6 arrives.
	private PageHandler handler = new PageHandler(this);
	private Runnable rewardAdTask = new Runnable() {
		public void run() {
			Navigator.showRewardAd(Weber.this);
		}
	};

	// 其它杂项
	/**
	 * 初始化option menu:
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time it opens, so the hide/show and full-screen labels match
		// the current state. Ids 4, 5, 3, 9, 7, 10 and 1 are the ones onOptionsItemSelected
		// checks.
		menu.clear();// 去除
		menu.add(0, 4, 1, R.string.go_bookmark).setIcon(R.drawable.icon_bookmark);// 书签
		menu.add(0, 5, 2, R.string.go_page).setIcon(R.drawable.icon_page);// 选择页面
		if (contentLayout.getVisibility() == View.VISIBLE)
			menu.add(0, 3, 3, R.string.go_hide).setIcon(R.drawable.refresh);
		else
			menu.add(0, 3, 3, R.string.go_hide2).setIcon(R.drawable.refresh);

		menu.add(0, 9, 4, R.string.app_screen).setIcon(R.drawable.icon_s);

		menu.add(0, 7, 7, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
		menu.add(0, 10, 9, Navigator.fullScreen ? R.string.app_screen1
				: R.string.app_screen2).setIcon(R.drawable.icon_setup);// 全屏切换

		menu.add(0, 1, 12, R.string.app_quit).setIcon(R.drawable.icon_close);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every choice saves the position first. Id 1 and any unknown id fall through to the exit
		// dialog.
		BookStore.saveReadingPosition(Navigator.currentBookId,
				Navigator.chapterIndex, 0);
		if (item.getItemId() == 4) {// 加入到书签:
			// Stores the scroll offset in Navigator.wordIndex, the same value message 3 scrolls
			// back to.
			Navigator.wordIndex = webView.getScrollY();// 记录内容的滚动条位置
			Navigator.showAddBookmark(this);
		} else if (item.getItemId() == 9) { // 转屏
			toggleOrientation();
		} else if (item.getItemId() == 3) {
			if (contentLayout.getVisibility() == View.VISIBLE)
				hideContent();
			else
				showContent();
		} else if (item.getItemId() == 7) {// 打开主页:
			Navigator.openMapOrVideo(Weber.this, Weber.this);
		} else if (item.getItemId() == 5) {// 打开选择页:自动跳转
			// The page dialog needs the chapter count, so it opens only when chapters are loaded.
			if (Navigator.chapterInfo != null && Navigator.chapters != null) {
				showPageDialog();
			}
		} else if (item.getItemId() == 10) { // 全屏
			toggleFullscreen();
		} else {
			Navigator.showExitDialog(this);
		}
		return super.onOptionsItemSelected(item);
	}
}
