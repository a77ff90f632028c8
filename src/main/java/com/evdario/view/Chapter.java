/*
 * Reading screen for one chapter of a book, driven by shared state in Navigator (chapter list,
 * current index, text size, style, fullscreen). onCreate builds the views, sets which feature
 * buttons appear from flags in the chapter info, and loads the page lines. onResume then fills the
 * title and body through refreshPage. Tapping the body pulls the word at the cursor and shows it
 * in a tooltip. Navigation, menu actions, back and destroy save the book, chapter and scroll
 * offset through BookStore first. A handler tied to the activity by a weak reference shows the
 * banner, restores the scroll offset and repeats a reward ad on a timer.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import com.evdario.data.FeatureFlags;
import com.evdario.ads.ActivityHelper;
import com.evdario.ads.AdManager;
import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.DensityUtils;
import com.evdario.ads.DownloadClickHandler;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebBridge;
import com.evdario.module.SelectionEditText;
import com.evdario.module.WordTooltip;

import me.uubook.spoken8000.R;

@SuppressWarnings({ "unused", "deprecation" })
public class Chapter extends Activity {

	private Typeface typeface;
	private ScrollView scrollView;
	private TextView titleView;
	private SelectionEditText contentView;
	private TextView pageIndicator;
	private Button menuButton, nextButton, downButton, wordButton, readButton, sceneButton;
	// Filled at the end of onCreate from BookWordService. Index 2 is the body text that is shown
	// and searched for words; refreshPage also checks index 0 to decide whether the entry is
	// empty.
	private String[] pageLines;

	private LinearLayout adContainer;
	private LinearLayout chapterContainer;
	private LinearLayout paddingContainer;
	private ViewGroup rootLayout;
	private LinearLayout clickPadLayout;

	// Holds the activity only weakly, so delayed messages still in the queue do not keep a
	// finished screen in memory.
	private ChapterHandler handler = new ChapterHandler(this);
	// The row picked in the style dialog. It only reaches Navigator.styleIndex when the positive
	// button is pressed.
	private int selectedStyle = 0;
	private String selectedWord = "";
	// Chapter index last shown by refreshPage. The value -1 means nothing has been shown yet.
	private int lastLoadedPage = -1;
	// 0=朗读, 1=mp3, 2=字幕（决定朗读按钮的图标）
	private byte readMode = 0;
	private String pendingKey = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen at start follows the saved fullScreen.
		if (Navigator.fullScreen) getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.chapter);
		Navigator.cacheScreenSize(Chapter.this);
		ActivityHelper.register(Chapter.this);
		typeface = Typeface.createFromAsset(getAssets(), "segoeui.ttf");
		titleView = (TextView) findViewById(R.id.ChapterTitle);

		// 点击遮罩
		rootLayout = (ViewGroup) findViewById(R.id.root);
		clickPadLayout = (LinearLayout) findViewById(R.id.clickPadChapter);
		clickPadLayout.setVisibility(View.INVISIBLE);

		// 正文
		scrollView = (ScrollView) findViewById(R.id.ScrollViewChapter);
		scrollView.setBackgroundColor(Color.WHITE);
		// The body view is built in code, so anything placed in the layout's scroll view is
		// dropped first.
		scrollView.removeAllViews();// 清除已有视图
		contentView = new SelectionEditText(this);
		contentView.setTextColor(Color.BLACK);
		// Size in sp from Navigator.textSize, the same value the text-size dialog saves.
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Navigator.textSize);
		contentView.setTypeface(typeface);
		scrollView.addView(contentView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		contentView.requestFocus();
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// The word is taken from pageLines[2] at the cursor offset, so the shown text and
				// pageLines[2] must stay the same string for the offsets to match. A blank result
				// shows no tooltip, and tooltip errors are swallowed.
				case MotionEvent.ACTION_UP:
					selectedWord = Navigator.extractWord(pageLines[2],
							contentView.getSelectionStart());
					try {
						if (!selectedWord.equals(""))
							WordTooltip.show(Chapter.this,
								rootLayout, clickPadLayout,
								new Point((int) event.getRawX(),
										(int) event.getRawY()),
								selectedWord);
					} catch (Exception e) {
						;
					}
					break;
				}
				// Returning false leaves the event to the edit text, so normal cursor placement
				// and selection still happen.
				return false;
			}
		});

		// 页码
		pageIndicator = (TextView) findViewById(R.id.ChapterPage);

		// With no chapter list and no catalog, onCreate stops here. Fields assigned later
		// (buttons, ad and chapter containers, pageLines) stay null, and the null checks in
		// onResume and onPrepareOptionsMenu rely on this.
		if (Navigator.chapters == null
				&& BookWordService.loadCatalogItems(Chapter.this, Navigator.currentBookId) == null) {
			Navigator.showMessageRes(Chapter.this, R.string.msg_hint,
					R.string.msg_nobookfile);
			return;
		}
		// Shows a 1-based position. For example, index 4 in a list of 20 displays as 第5/20页.
		pageIndicator.setText("第" + (Navigator.chapterIndex + 1) + "/"
				+ Navigator.chapters.size() + "页");
		applyBackgroundStyle();
		menuButton = (Button) findViewById(R.id.chapterMenuBtn);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openOptionsMenu();
			}
		});
		Button dirButton = (Button) findViewById(R.id.chapterDirBtn);
		dirButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex,
						scrollView.getScrollY());
				Navigator.showContents(Chapter.this);
			}
		});
		Button backButton = (Button) findViewById(R.id.chapterBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex,
						scrollView.getScrollY());
				Navigator.openMapOrVideo(Chapter.this, Chapter.this);
			}
		});
		nextButton = (Button) findViewById(R.id.chapterNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				Navigator.nextChapter(Chapter.this, Chapter.this);
			}
		});

		downButton = (Button) findViewById(R.id.ChapterDown);
		// The scroll-down button is made visible only when the cached screen width is more than
		// eight times the pixel size DensityUtils gives for 48dp. Otherwise it keeps the
		// visibility set in the layout.
		if (Navigator.screenWidth > 8 * DensityUtils.dpToPx(Chapter.this,
				48f))
			downButton.setVisibility(View.VISIBLE);
		downButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				scrollDown();
			}
		});

		boolean isUUT = (FeatureFlags.getFlag(
				Navigator.chapterInfo, "UUT") > 0);
		Button testButton = (Button) findViewById(R.id.chapterTestBtn);
		if (isUUT) {
			testButton.setVisibility(View.VISIBLE);
			testButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					Navigator.openTester(Chapter.this);
				}
			});
		} else {
			testButton.setVisibility(View.GONE);
		}

		// The word-list button shows when the chapter's UUW flag is positive, or when the default
		// UUW flag is exactly 100 and this is not the first chapter.
		boolean isUUW = (FeatureFlags.getFlag(
				Navigator.chapterInfo, "UUW") > 0)
				|| (FeatureFlags.getDefaultFlag("UUW") == 100 && Navigator.chapterIndex > 0);
		wordButton = (Button) findViewById(R.id.wordBtn);
		if (isUUW) {
			wordButton.setVisibility(View.VISIBLE);
			wordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Navigator.openChapterWordList(Chapter.this);
				}
			});
		} else {
			wordButton.setVisibility(View.GONE);
		}

		boolean isUUM = false;
		int chapterReadFlag = FeatureFlags.getFlag(
				Navigator.chapterInfo, "UUM");
		try {
			// The chapter flag and default flag pick the read mode. Mode 2 (subtitle) wins if the
			// chapter flag is 2 or the default is 2000 past the first chapter, then mode 1 (mp3)
			// for 1 or 1000, else mode 0 with the button hidden. For example, a chapter flag of 1
			// with default 2000 at index 3 gives mode 2.
			int defaultReadFlag = FeatureFlags.getDefaultFlag("UUM");
			// 此时 readButton 尚未绑定，图标在 refreshPage() 中重新设置
			if (chapterReadFlag == 2
					|| (defaultReadFlag == 2000 && Navigator.chapterIndex > 0)) {
				readMode = 2;
				isUUM = true;
				readButton.setBackgroundResource(R.drawable.btn_subtitle1);
			} else if (chapterReadFlag == 1 || (defaultReadFlag == 1000 && Navigator.chapterIndex > 0)) {
				readMode = 1;
				isUUM = true;
				readButton.setBackgroundResource(R.drawable.btn_mp3a);
			} else {
				readMode = 0;
				isUUM = false;
			}
		} catch (Exception exc) {
			;
		}

		readButton = (Button) findViewById(R.id.readBtn);
		if (isUUM) {
			readButton.setVisibility(View.VISIBLE);
			readButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					{
						// The VIP check runs on every click, before any download or playback work
						// starts.
						if (!Navigator.isVipAllowed((Context) Chapter.this, Navigator.currentBookId)) {
							Navigator.showMessageRes(Chapter.this,
									R.string.msg_hint, R.string.msg_needvip);
							return;
						}
						// The audio address comes from field UMU of the trimmed U3 of the chapter
						// current at click time, not at creation.
						String audioUrl = FeatureFlags.getValue(Navigator.chapters.get(Navigator.chapterIndex).getU3().trim(), "UMU");
						// The handler gets the button itself, together with book id, chapter id
						// and audio address.
						DownloadClickHandler downloadHandler = new DownloadClickHandler(Chapter.this, readButton, Navigator.currentBookId, Navigator.chapters.get(Navigator.chapterIndex).getId(), audioUrl);
						downloadHandler.handleClick();
					}
				}
			});
		} else {
			readButton.setVisibility(View.GONE);
		}

		boolean isUUD = (FeatureFlags.getFlag(
				Navigator.chapterInfo, "UUD") > 0);
		sceneButton = (Button) findViewById(R.id.sceneBtn);
		if (isUUD) {
			sceneButton.setVisibility(View.VISIBLE);
			sceneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					WebBridge.openBookChapters(Chapter.this, Navigator.currentBookId,
							Navigator.chapters.get(Navigator.chapterIndex)
									.getId());
				}
			});
		} else {
			sceneButton.setVisibility(View.GONE);
		}

		adContainer = (LinearLayout) findViewById(R.id.ad);
		chapterContainer = (LinearLayout) findViewById(R.id.chapterRL);
		paddingContainer = (LinearLayout) findViewById(R.id.chapterPadding);
		pageLines = BookWordService.loadCurrentEntry(Chapter.this);
		// Starts the timed chain in ChapterHandler. The banner shows one second after creation,
		// and the scroll restore and reward ad are scheduled from there.
		handler.sendEmptyMessageDelayed(ChapterHandler.MSG_SHOW_BANNER, 1000);
	}

	@Override
	protected void onResume() {
		// refreshPage also runs on the first resume, while lastLoadedPage is still -1. A return to
		// this screen with the same chapter index keeps the current text and scroll.
		super.onResume();
		// 页面跳转后刷新内容
		if (lastLoadedPage == -1 || lastLoadedPage != Navigator.chapterIndex)
			refreshPage();
		// adContainer stays null when onCreate stopped at a missing book file.
		if (adContainer != null && !Navigator.shouldShowVideoAd((Context) Chapter.this)) {
			adContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			handler.removeMessages(ChapterHandler.MSG_REWARD_AD);
			handler.removeCallbacks(rewardAdTask);
			// A null token clears every pending message and runnable on this handler, so neither
			// the repeating reward ad nor a late scroll restore runs against the destroyed
			// activity.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
			;
		}
		{
			AdManager.getInstance().onDestroy(Chapter.this);
		}
		// 保存当前页码
		BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex,
				scrollView.getScrollY());
		// The scroll offset saved just above comes from scrollView, which onCreate assigns before
		// its missing-book return, so it is set even when no book file was found.
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not finish the activity. It saves the position, hands off to
		// Navigator.openMapOrVideo, and returns true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 保存当前页码
			BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex,
					scrollView.getScrollY());
			Navigator.openMapOrVideo(Chapter.this, Chapter.this);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		Navigator.cacheScreenSize(Chapter.this);
		if (Navigator.screenWidth > 320)
			downButton.setVisibility(View.VISIBLE);
		else
			downButton.setVisibility(View.GONE);
		super.onConfigurationChanged(configuration);
	}

	private void toggleOrientation() {
		// Only the two known orientations are flipped. Any other value leaves the requested
		// orientation unchanged, but the screen size is still recached.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Navigator.cacheScreenSize(Chapter.this);
	}

	private void scrollDown() {
		// Pages by the view height minus one line height, so the last visible line stays on screen
		// as the first. For example, a 1000 px view with 40 px lines scrolls 960 px.
		scrollView.scrollBy(0, scrollView.getHeight()
				- contentView.getLineHeight());
		BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex,
				scrollView.getScrollY());
	}

	public void toggleChapterPanel() {
		// The chapter container and page number are swapped with the padding container.
		// onPrepareOptionsMenu reads this same visibility to choose the hide or show label.
		if (chapterContainer.getVisibility() == View.VISIBLE) {
			chapterContainer.setVisibility(View.GONE);
			pageIndicator.setVisibility(View.GONE);
			paddingContainer.setVisibility(View.VISIBLE);
		} else {
			chapterContainer.setVisibility(View.VISIBLE);
			pageIndicator.setVisibility(View.VISIBLE);
			paddingContainer.setVisibility(View.GONE);
		}
	}

	// fullScreen true means fullscreen is on (see onCreate). The state flips after the window change
	// and is persisted as "1"/"0".
	private void toggleFullscreen() {
		// Turning fullscreen off clears the flag through the window attributes and also clears
		// FLAG_LAYOUT_NO_LIMITS.
		if (Navigator.fullScreen) {
			final WindowManager.LayoutParams attrs = getWindow()
					.getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		Navigator.fullScreen = !Navigator.fullScreen;
		BookStore.putKeyValue(this, "PREF_FULLSCREEN",
				Navigator.fullScreen ? "1" : "0");
	}

	private void showStyleDialog() {
		final String[] styleOptions = { "背景亮灰，文字纯黑", "背景纯白，文字纯黑", "背景纯黑，文字纯白",
				"背景淡黄，文字纯黑", "背景纯黑，文字亮灰", "背景深蓝，文字金黄", "背景浅绿，文字纯黑" };
		// Starts the pending choice at the current style, so pressing the positive button without
		// picking a row keeps the current style.
		selectedStyle = Navigator.styleIndex;
		(new AlertDialog.Builder(Chapter.this))
				.setIcon(R.drawable.icon_font)
				.setTitle(R.string.str_style)
				.setSingleChoiceItems(styleOptions, Navigator.styleIndex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								selectedStyle = which;
							}
						})
				.setPositiveButton(R.string.str_update,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Applies the style at once and saves it as its decimal string
								// under PREF_STYLEINDEX. Cancel leaves both the style and the
								// saved value unchanged.
								Navigator.styleIndex = selectedStyle;
								applyBackgroundStyle();
								BookStore.putKeyValue(Chapter.this,
										"PREF_STYLEINDEX",
										"" + Navigator.styleIndex);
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

	private void applyBackgroundStyle() {
		// Cases 0 to 6 follow the order of the labels in showStyleDialog. Any other index, such as
		// a stored 9, falls back to white with black text.
		switch (Navigator.styleIndex) {
		case 0:
			contentView.setBackgroundColor(Color.LTGRAY);
			contentView.setTextColor(Color.BLACK);
			break;
		case 1:
			contentView.setBackgroundColor(Color.WHITE);
			contentView.setTextColor(Color.BLACK);
			break;
		case 2:
			contentView.setBackgroundColor(Color.BLACK);
			contentView.setTextColor(Color.WHITE);
			break;
		case 3:
			contentView.setBackgroundColor(Color.parseColor("#fffef8d6"));
			contentView.setTextColor(Color.BLACK);
			break;
		case 4:
			contentView.setBackgroundColor(Color.BLACK);
			contentView.setTextColor(Color.LTGRAY);
			break;
		case 5:
			contentView.setBackgroundColor(Color.parseColor("#ff324171"));
			contentView.setTextColor(Color.parseColor("#fff6eb9c"));
			break;
		case 6:
			contentView.setBackgroundColor(Color.parseColor("#ff8BAA88"));
			contentView.setTextColor(Color.BLACK);
			break;
		default:
			contentView.setBackgroundColor(Color.WHITE);
			contentView.setTextColor(Color.BLACK);
			break;
		}
	}

	private Runnable rewardAdTask = new Runnable() {
		@Override
		public void run() {
			Navigator.showRewardAd(Chapter.this);
		}
	};

	// Message codes: MSG_SHOW_BANNER starts the chain, MSG_RESTORE_SCROLL follows 500 ms later,
	// and MSG_REWARD_AD first fires after 360 s and then re-arms itself.
	private static class ChapterHandler extends Handler {
		WeakReference<Chapter> chapterRef = null;
		private static final int MSG_SHOW_BANNER = 2;
		private static final int MSG_RESTORE_SCROLL = 3;
		private static final int MSG_REWARD_AD = 6;

		ChapterHandler(Chapter outer) {
			chapterRef = new WeakReference<Chapter>(outer);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// A cleared reference means the activity is gone, so the message is dropped
				// without work.
				Chapter chapter = chapterRef.get();
				if (chapter == null)
					return;
				else if (Thread.currentThread().isInterrupted())
					return;
				else {
					switch (msg.what) {
					case MSG_SHOW_BANNER:
						Navigator.showBanner(chapter, chapter.adContainer);
						// The offset is restored half a second after the banner, so it happens
						// after the banner has been placed.
						chapter.handler.sendEmptyMessageDelayed(MSG_RESTORE_SCROLL, 500);
						chapter.handler.sendEmptyMessageDelayed(MSG_REWARD_AD, 360 * 1000);
						return;
					case MSG_RESTORE_SCROLL:
						// Scrolls to Navigator.wordIndex, the value that the bookmark menu item
						// fills from the current scroll offset.
						chapter.scrollView.scrollTo(0, Navigator.wordIndex);
						return;
					case MSG_REWARD_AD:
						chapter.handler.post(chapter.rewardAdTask);
						// Re-arms itself every 1000 * (360 + weight) ms. For example,
						// 40 gives 400000 ms, which is 400 s.
						chapter.handler.sendEmptyMessageDelayed(MSG_REWARD_AD, 1000 * (360 + AdManager.weight));
						return;
					default:
						break;
					}

				}

			} catch (Exception e) {
				;
			}
		}
	}

	private void refreshPage() {
		try {
			// A missing entry, or one whose index 0 and index 2 are both blank, skips straight to
			// the next chapter without setting lastLoadedPage.
			if (pageLines == null
					|| (pageLines[0].trim().equals("") && pageLines[2].trim()
							.equals(""))) {
				Navigator.nextChapter(Chapter.this, Chapter.this);
				return;
			} else {
				// The icon shows both the read mode and whether AudioPlayer is playing right now.
				// It is set even when the button is hidden.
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
				// The title uses U1 when its trimmed text is non-empty, else U2. U1 is shown
				// untrimmed.
				titleView.setText((Navigator.chapters
						.get(Navigator.chapterIndex).getU1().trim().length() == 0 ? Navigator.chapters
						.get(Navigator.chapterIndex).getU2()
						: Navigator.chapters.get(Navigator.chapterIndex)
								.getU1()));
				// Order of checks: a failed book load shows the database error, a disallowed book
				// shows a VIP or purchase notice chosen by langMode, and only otherwise is
				// pageLines[2] shown.
				if (Navigator.loadBook(Navigator.currentBookId) == null)
					contentView.setText(R.string.msg_dberror);
				else if (!Navigator.isAllowed((Context) Chapter.this)) {
					// langMode 1 shows the VIP text in the body; any other value shows the
					// purchase text. Both cases also raise the VIP hint message.
					contentView
							.setText((Navigator.langMode == 1 ? R.string.msg_needvip
									: R.string.msg_pay_tobuy));
					Navigator.showMessageRes(Chapter.this,
							R.string.msg_hint, R.string.msg_needvip);
				} else {
					contentView.setText(new String(pageLines[2]));
				}
				// Recording the index lets onResume skip reloading while the chapter index stays
				// the same.
				lastLoadedPage = Navigator.chapterIndex;
				// A cursor in the first two positions is replaced by a selection of the first
				// character. Any exception in this method is swallowed, which can leave it partly
				// applied.
				if (contentView.getSelectionStart() < 2)
					contentView.setSelection(0, 1);
			}
		} catch (Exception e) {
			;
		}
	}

	private void showPageJumpDialog() {
		final EditText inputField = new EditText(this);
		// The field is prefilled with the 1-based chapter number.
		inputField.setText("" + (Navigator.chapterIndex + 1));
		inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
		(new AlertDialog.Builder(Chapter.this))
				.setIcon(R.drawable.icon_page)
				.setTitle("页码从1到" + Navigator.chapters.size() + ":")
				.setView(inputField)
				.setPositiveButton(R.string.str_read,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									int targetIndex = Integer.parseInt(inputField
											.getText().toString().trim());
									// Accepts 1 to the list size and passes the 1-based number on
									// to gotoChapter. With 20 chapters, 0 or 21 gives
									// msg_inputnum1, while blank or non-numeric input throws and
									// gives msg_inputnum2. The dialog closes in every case.
									if (targetIndex > 0
											&& targetIndex <= Navigator.chapters
													.size())
										Navigator.gotoChapter(
												Chapter.this,
												Chapter.this,
												targetIndex);
									else
										Navigator.showMessageRes(
												Chapter.this,
												R.string.msg_hint,
												R.string.msg_inputnum1);
								} catch (Exception e) {
									Navigator.showMessageRes(
											Chapter.this,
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

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 3 is the text-size dialog, opened from the menu item with the same id. showDialog
		// caches the dialog it creates, so the prefilled size comes from its first opening.
		if (id == 3) {
			final EditText inputField = new EditText(this);
			inputField.setText("" + Navigator.textSize);
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			return (new AlertDialog.Builder(Chapter.this))
					.setIcon(R.drawable.icon_font)
					.setTitle(R.string.str_setupsize)
					.setView(inputField)
					.setPositiveButton(R.string.str_update,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										int newSize = Integer.parseInt(inputField
												.getText().toString().trim());
										// Sizes 12 to 100 sp, inclusive, are applied at once and
										// saved as a string under PREF_TEXTSIZE. Anything else
										// leaves the size unchanged.
										if (newSize >= 12 && newSize <= 100) {
											Navigator.textSize = newSize;
											contentView
													.setTextSize(
															TypedValue.COMPLEX_UNIT_SP,
															Navigator.textSize);
											BookStore.putKeyValue(Chapter.this,
													"PREF_TEXTSIZE",
													""
															+ Navigator.textSize);
										} else
											Navigator.showMessageRes(
													Chapter.this,
													R.string.msg_hint,
													R.string.msg_inputnum1);
									} catch (Exception e) {
										Navigator.showMessageRes(
												Chapter.this,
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
							}).create();
		} else
			return super.onCreateDialog(id);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every open so the hide/show and fullscreen labels follow current state. Ids
		// must match onOptionsItemSelected. Without a book file (see onCreate) there is no menu.
		if (chapterContainer == null)
			return false;
		menu.clear();
		menu.add(0, 4, 1, R.string.go_bookmark).setIcon(
				R.drawable.icon_bookmark);
		menu.add(0, 3, 2, R.string.go_textsize)
				.setIcon(R.drawable.icon_font);
		menu.add(0, 5, 3, R.string.go_page).setIcon(R.drawable.icon_page);
		// Id 2 carries the hide label while the chapter panel is visible and the show label while
		// it is hidden.
		if (chapterContainer.getVisibility() == View.VISIBLE)
			menu.add(0, 2, 3, R.string.go_hide).setIcon(R.drawable.refresh);
		else
			menu.add(0, 2, 3, R.string.go_hide2).setIcon(R.drawable.refresh);
		menu.add(0, 9, 4, R.string.app_screen).setIcon(R.drawable.icon_s);
		menu.add(0, 7, 7, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
		menu.add(0, 11, 8, R.string.str_style).setIcon(R.drawable.icon_setup);
		menu.add(0, 10, 9,
				(Navigator.fullScreen ? R.string.app_screen1
						: R.string.app_screen2)).setIcon(
				R.drawable.icon_setup);
		menu.add(0, 1, 12, R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 保存当前页码
		BookStore.saveReadingPosition(Navigator.currentBookId, Navigator.chapterIndex,
				scrollView.getScrollY());
		// The position is saved before any branch runs, so each menu action, including leaving the
		// screen, starts from a stored offset.
		if (item.getItemId() == 3)
			showDialog(3);
		else if (item.getItemId() == 4) {
			// The bookmark keeps the scroll offset in Navigator.wordIndex before the add-bookmark
			// screen opens.
			Navigator.wordIndex = scrollView.getScrollY();
			Navigator.showAddBookmark(this);
		} else if (item.getItemId() == 2)
			toggleChapterPanel();
		else if (item.getItemId() == 9)
			toggleOrientation();
		else if (item.getItemId() == 7)
			Navigator.openMapOrVideo(Chapter.this, Chapter.this);
		else if (item.getItemId() == 5)
			showPageJumpDialog();
		else if (item.getItemId() == 10)
			toggleFullscreen();
		else if (item.getItemId() == 11)
			showStyleDialog();
		else
			Navigator.showExitDialog(Chapter.this);
		// Id 1 (quit) and any id not matched above fall through to the exit dialog.
		return super.onOptionsItemSelected(item);
	}
}
