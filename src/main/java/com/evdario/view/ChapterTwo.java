/*
 * Shows one chapter of the current book, either as selectable styled text or in a WebView, and
 * keeps reading position, audio, ads and display settings in static state on Navigator. onCreate
 * wires the buttons and loads the chapter's texts into pageTexts. onResume then calls
 * refreshContent, which picks text or web display from displayType and from the sign of
 * Navigator.chapterIndex; the absolute value of chapterIndex is the chapter index. A tapped word
 * reaches WordTooltip.show through extractWord for the text view, or through the public
 * showWordPopup, which uses the last WebView touch point. A weakly held Handler drives the delayed
 * banner, the scroll restore, a recurring reward ad and looped audio, and most exits save the
 * scroll offset through BookStore.saveReadingPosition first.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdario.bean.JsAgent;
import com.evdario.ads.AdManager;
import com.evdario.ads.ActivityHelper;
import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.DownloadClickHandler;
import com.evdario.ads.NetUtil;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebBridge;
import com.evdario.data.FeatureFlags;
import com.evdario.module.SelectionEditText;
import com.evdario.module.WordTooltip;

import java.lang.ref.WeakReference;

import me.uubook.spoken8000.R;

// 文章阅读界面的具体实现主要代码。
public class ChapterTwo extends Activity {
	private Typeface typeface;
	private TextView titleView;
	private SelectionEditText contentView;
	private WebView webView;
	private ScrollView scrollView;
	private TextView pageView;
	private RelativeLayout relativeLayout;
	private Button menuButton;
	private Button nextButton;
	private Button downButton;
	private Button wordButton;
	private Button readButton;
	private Button switchButton;
	private Button sceneButton;
	/**
	 * Chapter texts from BookWordService.loadCurrentEntry. Index 2 is shown when langMode is 1 or
	 * the web "chinese" flag is set, and index 3 otherwise. Blank index 0 together with blank
	 * index 2 means the chapter is skipped.
	 */
	private String[] pageTexts;
	private LinearLayout adLayout;
	private LinearLayout chapterLayout;
	private LinearLayout paddingLayout;
	private JsAgent jsAgent;
	/**
	 * Style index chosen in the style dialog but not yet confirmed; it only reaches
	 * Navigator.styleIndex on the positive button.
	 */
	private int pendingStyle = 0;
	/**
	 * Last word picked by a tap, reset to empty on every WebView touch-down so a stale word is not
	 * reused.
	 */
	private String selectedText = "";
	/**
	 * Chapter index last rendered, including its sign; the sentinel means nothing has been
	 * rendered yet, so onResume always refreshes the first time.
	 */
	private int lastPage = -199999;
	/**
	 * Intent extra "type"; refreshContent only reacts to 10 to 13, and any other value leaves just
	 * the blank page loaded.
	 */
	private int displayType = 0;
	/**
	 * Millisecond audio range replayed by handler message 100; it is set only through
	 * setPlaybackRange, which requires 0 <= start < end.
	 */
	private int rangeStart = 0;
	private int rangeEnd = 0;
	/**
	 * 0 = plain read icons, 1 = mp3 icons, 2 = subtitle icons; it is chosen in onCreate from the
	 * "UUM" flags and decides which drawable showTextContent puts on the read button.
	 */
	private byte audioMode = 0;
	private ViewGroup rootLayout;
	private LinearLayout clickPadLayout;
	/**
	 * Raw screen coordinates of the latest WebView up/move event, reused by showWordPopup to
	 * anchor the tooltip.
	 */
	private Point touchPoint;
	/**
	 * Created at field initialisation so messages can be queued from onCreate; its message codes
	 * are handled in ChapterTwoHandler.handleMessage.
	 */
	private ChapterTwoHandler handler = new ChapterTwoHandler(this);
	/**
	 * Posted by handler message 6 and removed explicitly in onDestroy.
	 */
	private Runnable rewardAdTask = new Runnable() {
		@Override
		public void run() {
			Navigator.showRewardAd(ChapterTwo.this);
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		// The window feature must be requested, and the fullscreen flag set, before
		// setContentView, or Android rejects the feature request.
		super.onCreate(bundle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Navigator.fullScreen == true) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.chaptertwo);
		Navigator.cacheScreenSize(this);

		ActivityHelper.register(this);
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			this.displayType = extras.getInt("type");
		}
		// Loaded once per activity and shared by the content view and every text it shows.
		this.typeface = Typeface.createFromAsset(this.getAssets(), "segoeui.ttf");
		this.titleView = (TextView) findViewById(R.id.chapterTwoTitle);
		this.rootLayout = (ViewGroup) this.findViewById(R.id.root);
		this.clickPadLayout = (LinearLayout) this.findViewById(R.id.clickPadChapterTwo);
		this.clickPadLayout.setVisibility(View.INVISIBLE);
		this.touchPoint = new Point();
		this.scrollView = (ScrollView) this.findViewById(R.id.chapterTwoScrollView);
		this.scrollView.setBackgroundColor(Color.WHITE);
		// The layout's own child is discarded and replaced by a SelectionEditText built in code,
		// so the reader gets selectable text with the chosen font and size.
		this.scrollView.removeAllViews();
		this.contentView = new SelectionEditText(this);
		this.contentView.setTextColor(Color.BLACK);
		this.contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Navigator.textSize);
		this.contentView.setTypeface(this.typeface);
		this.scrollView.addView(this.contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Focusing the editor lets taps place a cursor, whose position is what the touch listener
		// reads as the tapped word's offset.
		this.contentView.requestFocus();
		this.contentView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// The word is taken from the same pageTexts entry that showTextContent
					// displays for this langMode, so the selection offset lines up with the text
					// being searched.
					ChapterTwo.this.selectedText = Navigator.extractWord(
							(Navigator.langMode == 1 ? ChapterTwo.this.pageTexts[2] : ChapterTwo.this.pageTexts[3]),
							ChapterTwo.this.contentView.getSelectionStart());
					try {
						// Any failure while showing the tooltip is swallowed so a bad offset never
						// breaks touch handling.
						if (!ChapterTwo.this.selectedText.equals("")) {
							WordTooltip.show(ChapterTwo.this, ChapterTwo.this.rootLayout,
									ChapterTwo.this.clickPadLayout, new Point((int) event.getRawX(), (int) event.getRawY()),
									ChapterTwo.this.selectedText);
						}
					} catch (Exception ee) {
					}
					break;
				}
				// Returning false leaves the event to the editor, so normal cursor placement and
				// scrolling still happen.
				return false;
			}
		});
		this.pageView = (TextView) findViewById(R.id.chapterTwoPage);
		// Chapters are loaded lazily here when no other screen has loaded them; if that fails,
		// onCreate stops early and none of the buttons below are wired.
		if (Navigator.chapters == null) {
			if (BookWordService.loadCatalogItems(this, Navigator.currentBookId) == null) {
				Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_nobookfile);
				return;
			}
		}
		// The label counts pages from 1 using the absolute chapter index, e.g. chapterIndex -2
		// with 10 chapters gives "No.3/10 page" in langMode 5; other modes use the Chinese
		// wording.
		this.pageView.setText((Navigator.langMode == 5
				? ("No." + (Math.abs(Navigator.chapterIndex) + 1) + "/" + Navigator.chapters.size() + " page")
				: ("\u7b2c" + (Math.abs(Navigator.chapterIndex) + 1) + "/" + Navigator.chapters.size() + "页")));
		this.applyStyle();
		this.relativeLayout = (RelativeLayout) findViewById(R.id.chapterTwoRelativeLayout);
		this.webView = (WebView) findViewById(R.id.chapterTwoWebView);
		this.setupWebView();
		// This listener never consumes the event; it only records where the finger was, for
		// showWordPopup.
		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ChapterTwo.this.selectedText = "";
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					ChapterTwo.this.touchPoint.x = (int) event.getRawX();
					ChapterTwo.this.touchPoint.y = (int) event.getRawY();
					break;
				}
				return false;
			}
		});
		this.menuButton = (Button) findViewById(R.id.chapterTwoMenuBtn);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChapterTwo.this.openOptionsMenu();
			}
		});
		((Button) this.findViewById(R.id.chapterTwoDirBtn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The scroll offset is stored before leaving so the position can be restored when
				// the chapter is reopened.
				BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex,
						ChapterTwo.this.scrollView.getScrollY());
				Navigator.showContents(ChapterTwo.this);
			}
		});
		Button backBtn = (Button) this.findViewById(R.id.chapterTwoBackBtn);
		if (Navigator.langMode == 5) {
			backBtn.setBackgroundResource(R.drawable.btn_undo2);
		} else {
			backBtn.setBackgroundResource(R.drawable.btn_undo);
		}
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex,
						ChapterTwo.this.scrollView.getScrollY());
				Navigator.openMapOrVideo(ChapterTwo.this, ChapterTwo.this);
			}
		});
		this.nextButton = (Button) this.findViewById(R.id.chapterTwoNextBtn);
		this.nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Navigator.nextChapter(ChapterTwo.this, ChapterTwo.this);
			}
		});
		this.downButton = (Button) this.findViewById(R.id.chapterTwoDownBtn);
		// The page-down button starts hidden in the layout and is shown only on screens wider than
		// 370 as measured by cacheScreenSize.
		if (Navigator.screenWidth > 370) {
			this.downButton.setVisibility(View.VISIBLE);
		}
		this.downButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChapterTwo.this.scrollPageDown();
			}
		});
		// The tester button appears only when this chapter's info carries a positive "UUT" flag.
		boolean enableTester = FeatureFlags.getFlag(Navigator.chapterInfo, "UUT") > 0;
		Button testBtn = (Button) this.findViewById(R.id.chapterTwoTestBtn);
		if (enableTester) {
			testBtn.setVisibility(View.VISIBLE);
			testBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Navigator.openTester(ChapterTwo.this);
				}
			});
		} else {
			testBtn.setVisibility(View.GONE);
		}
		// The word list shows for a positive "UUW" flag on the chapter, or when the default "UUW"
		// flag is exactly 100 and this is not the first chapter.
		boolean enableDictionary = (FeatureFlags.getFlag(Navigator.chapterInfo, "UUW") > 0)
				|| ((FeatureFlags.getDefaultFlag("UUW") == 100) && (Math.abs(Navigator.chapterIndex) > 0));
		this.wordButton = (Button) this.findViewById(R.id.chapterTwoWordBtn);
		if (enableDictionary) {
			this.wordButton.setVisibility(View.VISIBLE);
			this.wordButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Navigator.openChapterWordList(ChapterTwo.this);
				}
			});
		} else {
			this.wordButton.setVisibility(View.GONE);
		}
		boolean enableDownload = false;
		int chapterReadFlag = FeatureFlags.getFlag(Navigator.chapterInfo, "UUM");
		try {
			int defaultReadFlag = FeatureFlags.getDefaultFlag("UUM");
			// Subtitle audio (mode 2) comes first: a chapter flag of 2, or a default of 2000 past
			// the first chapter. Otherwise mp3 (mode 1) applies for a flag of 1 or a default of
			// 1000. Either mode makes the read button visible.
			if ((chapterReadFlag == 2) || ((defaultReadFlag == 2000) && (Navigator.chapterIndex > 0))) {
				this.audioMode = 2;
				enableDownload = true;
				this.readButton.setBackgroundResource(R.drawable.btn_subtitle1);
			} else if ((chapterReadFlag == 1) || ((defaultReadFlag == 1000) && (Navigator.chapterIndex > 0))) {
				this.audioMode = 1;
				enableDownload = true;
				this.readButton.setBackgroundResource(R.drawable.btn_mp3a);
			} else {
				this.audioMode = 0;
			}
		} catch (Exception ee) {
		}
		this.readButton = (Button) this.findViewById(R.id.chapterTwoReadBtn);
		if (enableDownload) {
			this.readButton.setVisibility(View.VISIBLE);
			this.readButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Non-VIP readers get a hint and no download.
					if (Navigator.isVipAllowed(ChapterTwo.this, Navigator.currentBookId) == false) {
						Navigator.showMessageRes(ChapterTwo.this, R.string.msg_hint, R.string.msg_needvip);
						return;
					}
					// The audio address is the "UMU" value stored in the current chapter's U3
					// field. It is passed with the book and chapter ids to DownloadClickHandler,
					// which also receives the button.
					String audioUrl = FeatureFlags.getValue(
							Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU3().trim(), "UMU");
					DownloadClickHandler downloadHandler = new DownloadClickHandler(ChapterTwo.this, ChapterTwo.this.readButton,
							Navigator.currentBookId, Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getId(),
							audioUrl);
					downloadHandler.handleClick();
				}
			});
		} else {
			this.readButton.setVisibility(View.GONE);
		}
		this.switchButton = (Button) this.findViewById(R.id.chapterTwoSwitchBtn);
		// The switch icon reflects the current mode: a positive index means text view.
		if (Navigator.chapterIndex > 0) {
			this.switchButton.setBackgroundResource(R.drawable.btn_two2);
		} else {
			this.switchButton.setBackgroundResource(R.drawable.btn_two1);
		}
		this.switchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChapterTwo.this.toggleTextOrWeb();
			}
		});
		// Scene button appears only for a positive "UUD" chapter flag and opens the book's chapter
		// page for the current chapter id.
		boolean enableScene = (FeatureFlags.getFlag(Navigator.chapterInfo, "UUD") > 0);
		this.sceneButton = (Button) this.findViewById(R.id.sceneTwoBtn);
		if (enableScene) {
			this.sceneButton.setVisibility(View.VISIBLE);
			this.sceneButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					WebBridge.openBookChapters(ChapterTwo.this, Navigator.currentBookId,
							Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getId());
				}
			});
		} else {
			this.sceneButton.setVisibility(View.GONE);
		}
		this.adLayout = (LinearLayout) this.findViewById(R.id.adTwo);
		this.chapterLayout = (LinearLayout) findViewById(R.id.chapterTwoRL);
		this.paddingLayout = (LinearLayout) this.findViewById(R.id.chapterTwoPadding);
		// Texts are loaded last; the actual display is deferred to onResume via refreshContent.
		this.pageTexts = BookWordService.loadCurrentEntry(this);
		// Message 2 starts the timed chain one second after creation: banner, then scroll restore,
		// then recurring reward ads.
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes on the first resume and whenever chapterIndex was changed elsewhere, such as
		// by nextChapter or a sign flip, while this screen was hidden.
		if ((this.lastPage == -199999) || (this.lastPage != Navigator.chapterIndex)) {
			this.refreshContent();
		}
		// The banner area is hidden for users to whom Navigator says video ads should not be
		// shown.
		if (this.adLayout != null && Navigator.shouldShowVideoAd(this) == false) {
			this.adLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Failures here are ignored, so a destroy that runs after an early return in onCreate
			// still reaches super.onDestroy.
			this.jsAgent.destroy();
			this.jsAgent = null;
		} catch (Exception ee) {
		}
		try {
			this.handler.removeMessages(6);
			this.handler.removeCallbacks(this.rewardAdTask);
			this.handler.removeMessages(100);
			// Passing null clears every remaining message and callback, so no delayed ad, scroll
			// or playback runs against a finished activity.
			this.handler.removeCallbacksAndMessages(null);
		} catch (Exception ee) {
		}
		AdManager.getInstance().onDestroy(this);
		BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex, this.scrollView.getScrollY());
		if (this.webView != null) {
			// The WebView is detached from its parent before destroy, so the view tree no longer
			// holds the destroyed view.
			this.relativeLayout.removeAllViews();
			this.webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		// Back is consumed: the position is saved and navigation is handed to Navigator instead of
		// finishing the activity.
		if (key == KeyEvent.KEYCODE_BACK) {
			BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex, this.scrollView.getScrollY());
			Navigator.openMapOrVideo(this, this);
			return true;
		}
		return super.onKeyDown(key, event);
	}

	@Override
	public void onConfigurationChanged(Configuration cfg) {
		Navigator.cacheScreenSize(this);
		// Screen width is remeasured after rotation and the page-down button follows it, here
		// using a width of 320.
		if (Navigator.screenWidth > 320) {
			this.downButton.setVisibility(View.VISIBLE);
		} else {
			this.downButton.setVisibility(View.GONE);
		}
		super.onConfigurationChanged(cfg);
	}

	// 以下子功能开始
	public void toggleOrientation() {
		// Only portrait and landscape are flipped; any other reported orientation leaves the
		// request unchanged, and the screen size is still re-cached.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		Navigator.cacheScreenSize(this);
	}

	private void scrollPageDown() {
		// Scrolls one screen minus one line so the last visible line stays on screen, e.g. height
		// 960 and line height 40 scroll by 920.
		this.scrollView.scrollBy(0, this.scrollView.getHeight() - this.contentView.getLineHeight());
		BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex, this.scrollView.getScrollY());
	}

	private void loadBlankPage() {
		try {
			// An empty UTF-8 page clears the WebView before each refresh, so the old chapter never
			// flashes while switching modes.
			this.webView.loadDataWithBaseURL("file:///android_asset/shelf.html",
					"<html><head>" + "\t" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + "</head><body topmargin=0 leftmargin=0></body></html>",
					"text/html", "UTF-8", null);
		} catch (Exception ee) {
		}
	}

	private void refreshContent() {
		this.loadBlankPage();
		// For every type a positive chapterIndex shows plain text. Otherwise 10 and 12 render
		// pageTexts as HTML data and 11 and 13 load it as a URL path; 10 and 11 use entry 3, 12
		// and 13 use entry 2. Types 12 and 13 also invert the switch icon.
		if (this.displayType == 10) {
			if (Navigator.chapterIndex > 0) {
				this.switchButton.setBackgroundResource(R.drawable.btn_two2);
				this.showTextContent();
			} else {
				this.switchButton.setBackgroundResource(R.drawable.btn_two1);
				this.showWebContent(false, false);
			}
		} else if (this.displayType == 11) {
			if (Navigator.chapterIndex > 0) {
				this.switchButton.setBackgroundResource(R.drawable.btn_two2);
				this.showTextContent();
			} else {
				this.switchButton.setBackgroundResource(R.drawable.btn_two1);
				this.showWebContent(true, false);
			}
		} else if (this.displayType == 12) {
			if (Navigator.chapterIndex > 0) {
				this.switchButton.setBackgroundResource(R.drawable.btn_two1);
				this.showTextContent();
			} else {
				this.switchButton.setBackgroundResource(R.drawable.btn_two2);
				this.showWebContent(false, true);
			}
		} else if (this.displayType == 13) {
			if (Navigator.chapterIndex > 0) {
				this.switchButton.setBackgroundResource(R.drawable.btn_two1);
				this.showTextContent();
			} else {
				this.switchButton.setBackgroundResource(R.drawable.btn_two2);
				this.showWebContent(true, true);
			}
		}
	}

	private void toggleTextOrWeb() {
		// Negating the index keeps the chapter (refreshContent uses its absolute value) but flips
		// text/web mode. At index 0 the negation leaves 0, so the first chapter always takes the
		// web branch.
		Navigator.chapterIndex = Navigator.chapterIndex * (-1);
		this.refreshContent();
	}

	/**
	 * Hiding the chapter bar and page label shows the padding layout in their place;
	 * showChapterPanel reverses exactly these three views.
	 */
	public void hideChapterPanel() {
		this.chapterLayout.setVisibility(View.GONE);
		this.pageView.setVisibility(View.GONE);
		this.paddingLayout.setVisibility(View.VISIBLE);
	}

	public void showChapterPanel() {
		this.chapterLayout.setVisibility(View.VISIBLE);
		this.pageView.setVisibility(View.VISIBLE);
		this.paddingLayout.setVisibility(View.GONE);
	}

	/**
	 * Null or empty input only clears selectedText. Otherwise the tooltip is anchored at the last
	 * point recorded by the WebView touch listener.
	 */
	public void showWordPopup(String word) {
		if ((word == null) || word.equals("")) {
			this.selectedText = "";
			return;
		}
		this.selectedText = word;
		try {
			if (!this.selectedText.equals("")) {
				WordTooltip.show(this, this.rootLayout, this.clickPadLayout, this.touchPoint, this.selectedText);
			}
		} catch (Exception ee) {
		}
	}

	public void setPlaybackRange(int start, int end) {
		// Rejects negative starts and empty or inverted ranges, e.g. (3000, 3000) is ignored while
		// (2000, 5000) loops a 3000 ms span.
		if (start < 0 || start >= end)
			return;
		this.rangeStart = start;
		this.rangeEnd = end;
		try {
			this.handler.sendEmptyMessage(100);
		} catch (Exception ee) {
		}
	}

	public void stopPlaybackRange() {
		// Only the pending loop message is removed; audio already playing is not stopped here.
		this.handler.removeMessages(100);
	}

	private void toggleFullscreen() {
		// Navigator.fullScreen still holds the old state here; it is flipped after the window
		// change and then saved as "1" or "0" under PREF_FULLSCREEN.
		if (Navigator.fullScreen == true) {
			WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().setAttributes(attrs);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		Navigator.fullScreen = !Navigator.fullScreen;
		BookStore.putKeyValue(this, "PREF_FULLSCREEN", Navigator.fullScreen == true ? "1" : "0");
	}

	private void showStyleDialog() {
		// The list order must match the case numbers in applyStyle, since the chosen index is
		// stored directly as styleIndex.
		String[] items = { "背景亮灰，文字纯黑", "背景纯白，文字纯黑", "背景纯黑，文字纯白", "背景淡黄，文字纯黑", "背景纯黑，文字亮灰", "背景深蓝，文字金黄", "背景浅绿，文字纯黑" };
		this.pendingStyle = Navigator.styleIndex;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon_font).setTitle(R.string.str_style).setSingleChoiceItems(items, Navigator.styleIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						// Selecting an item only records it; cancelling the dialog leaves the
						// current style untouched.
						ChapterTwo.this.pendingStyle = index;
					}
				});
		builder.setPositiveButton(R.string.str_update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The new style is applied immediately and persisted as a decimal string under
				// PREF_STYLEINDEX.
				Navigator.styleIndex = ChapterTwo.this.pendingStyle;
				ChapterTwo.this.applyStyle();
				BookStore.putKeyValue(ChapterTwo.this, "PREF_STYLEINDEX", "" + Navigator.styleIndex);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void applyStyle() {
		// Only the native text view is styled; the WebView keeps its own page colours. Indexes
		// outside 0 to 6 fall back to white background with black text.
		switch (Navigator.styleIndex) {
		case 0:
			this.contentView.setBackgroundColor(Color.LTGRAY);
			this.contentView.setTextColor(Color.BLACK);
			break;
		case 1:
			this.contentView.setBackgroundColor(Color.WHITE);
			this.contentView.setTextColor(Color.BLACK);
			break;
		case 2:
			this.contentView.setBackgroundColor(Color.BLACK);
			this.contentView.setTextColor(Color.WHITE);
			break;
		case 3:
			this.contentView.setBackgroundColor(Color.parseColor("#fffef8d6"));
			this.contentView.setTextColor(Color.BLACK);
			break;
		case 4:
			this.contentView.setBackgroundColor(Color.BLACK);
			this.contentView.setTextColor(Color.LTGRAY);
			break;
		case 5:
			this.contentView.setBackgroundColor(Color.parseColor("#ff324171"));
			this.contentView.setTextColor(Color.parseColor("#fff6eb9c"));
			break;
		case 6:
			this.contentView.setBackgroundColor(Color.parseColor("#ff8BAA88"));
			this.contentView.setTextColor(Color.BLACK);
			break;
		default:
			this.contentView.setBackgroundColor(Color.WHITE);
			this.contentView.setTextColor(Color.BLACK);
			break;
		}
	}

	private void setupWebView() {
		try {
			this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			this.webView.setBackgroundColor(Color.rgb(255, 255, 255));
			// JavaScript must be on for the page to call the jstool bridge registered below.
			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			this.webView.getSettings().setLoadsImagesAutomatically(true);
			this.webView.getSettings().setDefaultTextEncodingName("UTF-8");
			this.jsAgent = new JsAgent(this, this.webView);
			this.webView.addJavascriptInterface(this.jsAgent, "jstool");
			this.webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
					super.onShowCustomView(view, callback);
				}

				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChapterTwo.this).setIcon(R.drawable.question);
					builder.setTitle(R.string.msg_hint);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
					builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
					builder.setCancelable(false);
					builder.create();
					builder.show();
					return true;
				}

				@Override
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
						final JsPromptResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChapterTwo.this);
					builder.setTitle(R.string.msg_hint).setMessage(message).setIcon(R.drawable.info)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							});
					// Dismissal by any route other than the buttons still resolves the prompt as
					// cancelled, so the page is never left waiting.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					});
					// Swallow all keys so the prompt can only be closed by its buttons.
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true;
						}
					});
					builder.setCancelable(false);
					builder.create().show();
					return true;
				}

				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ChapterTwo.this).setIcon(R.drawable.info)
							.setTitle(R.string.msg_hint).setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							});
					builder.setCancelable(false);
					builder.create();
					builder.show();
					return true;
				}
			});
			this.webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Checks run in order: mailto addresses are copied rather than opened, and
					// links to host "evdario" are swallowed.
					if (url != null && url.length() >= 1) {
						if (url.toLowerCase().startsWith("mailto:")) {
							WebBridge.copyToClipboard(ChapterTwo.this, url.trim());
							return true;
						}
						if ("evdario".equals(Uri.parse(url).getHost())) {
							return true;
						}
						// APK links are handed to the system viewer. The path check also catches
						// addresses with query strings, e.g. ".../a.apk?v=1" has path "/a.apk".
						if (url.toLowerCase().endsWith(".apk")) {
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							ChapterTwo.this.startActivity(intent);
							return true;
						}
						String path = Uri.parse(url).getPath();
						if (path != null && path.toLowerCase().endsWith(".apk")) {
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							ChapterTwo.this.startActivity(intent);
							return true;
						}
						// Hand every scheme the WebView cannot show to the system.
						if (!url.toLowerCase().startsWith("http:") && !url.toLowerCase().startsWith("https:")
								&& !url.toLowerCase().startsWith("file:")) {
							Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
							ChapterTwo.this.startActivity(intent);
							return true;
						}
						// 仅应用自己的页面（书的页面、自带页面和内容服务器）可使用jstool
						if (Satchel.ownPage(url)) {
							// The bridge is added or removed before every in-view navigation, so
							// it follows the page being loaded.
							view.addJavascriptInterface(ChapterTwo.this.jsAgent, "jstool");
						} else {
							view.removeJavascriptInterface("jstool");
						}
						// Allowed links are loaded in this same WebView, and returning true stops
						// the WebView from loading them a second time.
						view.loadUrl(url);
						return true;
					}
					// A null or empty link is consumed and nothing loads.
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Direct loads such as loadUrl do not pass through shouldOverrideUrlLoading,
					// so pages on host "evdario" are stopped here as they start.
					if ("evdario".equals(Uri.parse(url).getHost())) {
						view.stopLoading();
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				}
			});
			this.webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Consuming long presses suppresses the WebView's own long-press behaviour.
					return true;
				}
			});
		} catch (Exception ee) {
		}
	}

	/**
	 * Static with a weak reference so delayed messages do not keep a finished activity in memory;
	 * each message re-checks that the activity still exists.
	 */
	private static class ChapterTwoHandler extends Handler {
		WeakReference<ChapterTwo> activityRef = null;

		ChapterTwoHandler(ChapterTwo activity) {
			activityRef = new WeakReference<ChapterTwo>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				ChapterTwo activity = activityRef.get();
				if (activity == null)
					return;
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				switch (msg.what) {
				case 2:
					Navigator.showBanner(activity, activity.adLayout);
					// After the banner, the saved scroll offset in Navigator.wordIndex is restored
					// half a second later, and the first reward ad is scheduled six minutes out.
					activity.handler.sendEmptyMessageDelayed(3, 500);
					activity.handler.sendEmptyMessageDelayed(6, 360 * 1000);
					break;
				case 3:
					activity.scrollView.scrollTo(0, Navigator.wordIndex);
					break;
				case 100:
					// Range values are read again here because setPlaybackRange may have changed
					// them between posts.
					if (activity.rangeStart < 0 || activity.rangeEnd <= activity.rangeStart)
						return;
					AudioPlayer.getInstance().restartAt(activity.rangeStart);
					// Re-posting itself after the range length makes playback jump back to
					// rangeStart each time the span ends, until stopPlaybackRange or onDestroy
					// removes it.
					activity.handler.sendEmptyMessageDelayed(100, activity.rangeEnd - activity.rangeStart);
					break;
				case 6:
					activity.handler.post(activity.rewardAdTask);
					// Later reward ads repeat every AdManager.weight + 360 seconds, e.g. a weight
					// of 40 gives 400 s.
					activity.handler.sendEmptyMessageDelayed(6, (AdManager.weight + 360) * 1000);
					break;
				}
			} catch (Exception ee) {
			}
		}
	}

	private void showTextContent() {
		try {
			// A missing entry, or blank entries 0 and 2, moves straight to the next chapter
			// instead of showing an empty page.
			if (this.pageTexts == null) {
				Navigator.nextChapter(this, this);
			} else if ("".equals(this.pageTexts[0].trim()) && "".equals(this.pageTexts[2].trim())) {
				Navigator.nextChapter(this, this);
			} else {
				// The read button shows the playing or idle variant of the icon set chosen by
				// audioMode.
				if (AudioPlayer.getInstance().isPlaying()) {
					if (this.audioMode == 2) {
						this.readButton.setBackgroundResource(R.drawable.btn_subtitle2);
					} else if (this.audioMode == 1) {
						this.readButton.setBackgroundResource(R.drawable.btn_mp3b);
					} else {
						this.readButton.setBackgroundResource(R.drawable.btn_read2);
					}
				} else {
					if (this.audioMode == 2) {
						this.readButton.setBackgroundResource(R.drawable.btn_subtitle1);
					} else if (this.audioMode == 1) {
						this.readButton.setBackgroundResource(R.drawable.btn_mp3a);
					} else {
						this.readButton.setBackgroundResource(R.drawable.btn_read1);
					}
				}
				this.scrollView.setVisibility(View.VISIBLE);
				this.webView.setVisibility(View.GONE);
				this.titleView.setText(Navigator.langMode == 1 ? Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU1()
						: Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU2());
				// A missing book shows a database error and a denied reader shows the VIP or
				// purchase text, so the chapter text is set only when both checks pass.
				if (Navigator.loadBook(Navigator.currentBookId) == null) {
					this.contentView.setText(R.string.msg_dberror);
				} else if (!Navigator.isAllowed(this)) {
					this.contentView.setText(Navigator.langMode == 1 ? R.string.msg_needvip : R.string.msg_pay_tobuy);
					Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_needvip);
				} else {
					this.contentView.setText(Navigator.langMode == 1 ? new String(this.pageTexts[2]) : new String(this.pageTexts[3]));
				}
				// Recording the signed index lets onResume skip redrawing the same chapter in the
				// same mode.
				this.lastPage = Navigator.chapterIndex;
				// With the cursor near the start, the first character is selected.
				if (this.contentView.getSelectionStart() < 2) {
					this.contentView.setSelection(0, 1);
				}
			}
		} catch (Exception ee) {
		}
	}

	private void showWebContent(boolean asUrl, boolean chinese) {
		try {
			if (this.pageTexts == null) {
				Navigator.nextChapter(this, this);
			} else if ("".equals(this.pageTexts[0].trim()) && "".equals(this.pageTexts[2].trim())) {
				Navigator.nextChapter(this, this);
			} else {
				if (AudioPlayer.getInstance().isPlaying()) {
					this.readButton.setBackgroundResource(R.drawable.btn_read2);
				} else {
					this.readButton.setBackgroundResource(R.drawable.btn_read1);
				}
				this.scrollView.setVisibility(View.GONE);
				this.webView.setVisibility(View.VISIBLE);
				// The bridge is attached again for every web render, since
				// shouldOverrideUrlLoading may have removed it on a previous navigation.
				this.webView.addJavascriptInterface(this.jsAgent, "jstool");
				this.titleView.setText(chinese ? Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU1()
						: Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU2());
				// Error and permission text goes to the hidden text view, so in web mode it is not
				// visible; the hint dialog still appears.
				if (Navigator.loadBook(Navigator.currentBookId) == null) {
					this.contentView.setText(R.string.msg_dberror);
				} else if (!Navigator.isAllowed(this)) {
					this.contentView.setText(R.string.msg_needvip);
					Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_needvip);
				} else if (asUrl) {
					// In URL form the entry is a path appended to the book's base URL; otherwise
					// the entry is raw HTML resolved against that base.
					this.webView.loadUrl(NetUtil.getBaseUrl(Navigator.currentBookId) + (chinese ? this.pageTexts[2] : this.pageTexts[3]));
				} else {
					this.webView.loadDataWithBaseURL(NetUtil.getBaseUrl(Navigator.currentBookId), (chinese ? this.pageTexts[2] : this.pageTexts[3]),
							"text/html", "UTF-8", null);
				}
				this.lastPage = Navigator.chapterIndex;
			}
		} catch (Exception ee) {
		}
	}

	private void showPageJumpDialog() {
		final EditText input = new EditText(this);
		// The field shows the current page counted from 1.
		input.setText(String.valueOf(Math.abs(Navigator.chapterIndex) + 1));
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this).setIcon(R.drawable.icon_page).setTitle("页码从1到" + Navigator.chapters.size() + ":").setView(input)
		.setPositiveButton(R.string.str_read, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					int page = Integer.parseInt(input.getText().toString().trim());
					// Numbers outside 1 to the chapter count get a range hint, and non-numeric
					// input falls into the catch; a valid number goes to gotoChapter exactly as
					// typed.
					if ((page <= 0) || (page > Navigator.chapters.size())) {
						Navigator.showMessageRes(ChapterTwo.this, R.string.msg_hint, R.string.msg_inputnum1);
					} else {
						Navigator.gotoChapter(ChapterTwo.this, ChapterTwo.this, page);
					}
				} catch (Exception ee) {
					Navigator.showMessageRes(ChapterTwo.this, R.string.msg_hint, R.string.msg_inputnum2);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	@Override
	protected Dialog onCreateDialog(int code) {
		Dialog dialog = null;
		switch (code) {
		// Id 3 comes from showDialog(3) in the menu. The Activity caches managed dialogs, so the
		// prefilled size is the one current when the dialog was first built.
		case 3:
			final EditText input = new EditText(this);
			input.setText(Navigator.textSize + "");
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon_font).setTitle(R.string.str_setupsize).setView(input)
					.setPositiveButton(R.string.str_update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						int newSize = Integer.parseInt(input.getText().toString().trim());
						// Sizes outside 12 to 100 sp are refused; a valid size is applied to the
						// text view at once and stored under PREF_TEXTSIZE.
						if ((newSize < 12) || (newSize > 100)) {
							Navigator.showMessageRes(ChapterTwo.this, R.string.msg_hint, R.string.msg_inputnum1);
						} else {
							Navigator.textSize = newSize;
							ChapterTwo.this.contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Navigator.textSize);
							BookStore.putKeyValue(ChapterTwo.this, "PREF_TEXTSIZE", "" + Navigator.textSize);
						}
					} catch (Exception ee) {
						Navigator.showMessageRes(ChapterTwo.this, R.string.msg_hint, R.string.msg_inputnum2);
					}
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(code);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// No menu opens when onCreate returned early before chapterLayout was found.
		if (this.chapterLayout == null) {
			return false;
		}
		// The menu is rebuilt on every opening so the hide and fullscreen labels match the current
		// state; the item ids are the ones onOptionsItemSelected dispatches on.
		menu.clear();
		menu.add(0, 4, 1, R.string.go_bookmark).setIcon(R.drawable.icon_bookmark);
		menu.add(0, 3, 2, R.string.go_textsize).setIcon(R.drawable.icon_font);
		menu.add(0, 5, 3, R.string.go_page).setIcon(R.drawable.icon_page);
		if (this.chapterLayout.getVisibility() == View.VISIBLE) {
			menu.add(0, 2, 3, R.string.go_hide).setIcon(R.drawable.refresh);
		} else {
			menu.add(0, 2, 3, R.string.go_hide2).setIcon(R.drawable.refresh);
		}
		menu.add(0, 9, 4, R.string.app_screen).setIcon(R.drawable.icon_s);
		menu.add(0, 7, 7, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
		menu.add(0, 11, 8, R.string.str_style).setIcon(R.drawable.icon_setup);
		menu.add(0, 10, 9, Navigator.fullScreen == false ? R.string.app_screen2 : R.string.app_screen1).setIcon(R.drawable.icon_setup);
		menu.add(0, 1, 12, R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The position is saved before any item runs, since several of them leave this screen.
		BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex, this.scrollView.getScrollY());
		if (item.getItemId() == 3) {
			this.showDialog(3);
		} else if (item.getItemId() == 4) {
			Navigator.wordIndex = this.scrollView.getScrollY();
			Navigator.showAddBookmark(this);
		} else if (item.getItemId() == 2) {
			if (this.chapterLayout.getVisibility() == View.VISIBLE) {
				hideChapterPanel();
			} else {
				showChapterPanel();
			}
		} else if (item.getItemId() == 9) {
			this.toggleOrientation();
		} else if (item.getItemId() == 7) {
			Navigator.openMapOrVideo(this, this);
		} else if (item.getItemId() == 5) {
			this.showPageJumpDialog();
		} else if (item.getItemId() == 10) {
			this.toggleFullscreen();
		} else if (item.getItemId() == 11) {
			this.showStyleDialog();
		} else {
			Navigator.showExitDialog(this);
		}
		return super.onOptionsItemSelected(item);
	}
}
