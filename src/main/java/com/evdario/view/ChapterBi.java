/*
 * Shows one chapter of the current book as selectable text in a scroll view and lets the reader
 * move between chapters, change display settings and open related screens. Reading state is shared
 * through static fields on Navigator, such as chapterIndex, langMode, textSize, styleIndex,
 * fullScreen and wordIndex. The dialogs and menu actions write these fields and then reapply them
 * to the views. onCreate builds the views and hides or shows each optional button from per-chapter
 * flags, onResume fills in the chapter text, and a weakly referenced handler then shows the
 * banner, restores the scroll offset and schedules repeating reward ads. Before most exits from
 * the screen, the book id, chapter index and scroll offset are saved through BookStore.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.AdManager;
import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookStore;
import com.evdario.ads.BookWordService;
import com.evdario.ads.DownloadClickHandler;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebBridge;
import com.evdario.data.FeatureFlags;
import com.evdario.module.SelectionEditText;
import com.evdario.module.WordTooltip;

import me.uubook.spoken8000.R;

public class ChapterBi extends Activity {
	private LinearLayout adLayout = null;
	private LinearLayout chapterLayout = null;
	private LinearLayout paddingLayout = null;
	private TextView pageView = null;
	private TextView titleView = null;
	/**
	 * Both languages are shown in this view; it is created in code in place of the scroll view's
	 * layout children.
	 */
	private SelectionEditText contentView = null; 
	private ScrollView scrollView = null;
	private Button menuButton = null;
	private Button biButton = null;
	private Button wordButton = null;
	private Button readButton = null;
	private Button nextButton = null;
	private Button downButton = null;
	private Button sceneButton = null;
	private ViewGroup rootView = null;
	private LinearLayout clickPad = null;
	
	/**
	 * Chapter entry from BookWordService.loadCurrentEntry. Index 2 is shown when langMode is 1 and
	 * index 3 otherwise; index 0 is also checked for emptiness.
	 */
	private String[] texts = null;
	/**
	 * Index of the chapter currently on screen, or -1 before the first refresh; onResume compares
	 * it with chapterIndex to avoid reloading the same chapter.
	 */
	private int lastPage = -1;
	/**
	 * Chooses the read button's icons: 2 for the subtitle pair, 1 for the mp3 pair, 0 for the
	 * plain read pair.
	 */
	private byte readMode = 0; // 0, 1, 2
	
	private Typeface typeface = null;
	/**
	 * Choice held while the style dialog is open; it is copied into styleIndex only when the
	 * update button is pressed.
	 */
	private int pendingStyle = 0; // Dialog setup 
	private String selectedWord = "";
	
	/**
	 * Created with the activity so messages queued in onCreate are bound to this instance.
	 */
	private PageHandler handler = new PageHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Navigator.fullScreen) {						
			//全屏显示
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.chapterbi);
		Navigator.cacheScreenSize(this);
		ActivityHelper.register(this);
		typeface = Typeface.createFromAsset(getAssets(), "segoeui.ttf");
		titleView=(TextView)findViewById(R.id.ChapterTitleBi);
		rootView=(ViewGroup) this.findViewById(R.id.root);
		clickPad = (LinearLayout) findViewById(R.id.clickPadChapterbi);
		clickPad.setVisibility(View.INVISIBLE);
		
		scrollView = (ScrollView)findViewById(R.id.ScrollViewChapterBi);
		scrollView.setBackgroundColor(Color.WHITE);
		// The layout's children are removed so contentView is the scroll view's only child.
		scrollView.removeAllViews();
		
		contentView = new SelectionEditText(this);
		contentView.setTextColor(Color.BLACK);
		// textSize is the text size in sp. It is stored under PREF_TEXTSIZE by the size dialog.
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Navigator.textSize);
		contentView.setTypeface(typeface);
		scrollView.addView(contentView,
		    	 	new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
		    	 			ViewGroup.LayoutParams.FILL_PARENT));
		
		contentView.requestFocus();
		contentView.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP is handled; returning false still lets the text view handle every
				// touch itself.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// 获取点击的单词
					if (Navigator.langMode == 1)
						selectedWord=Navigator.extractWord(texts[2], contentView.getSelectionStart());
					else
						selectedWord=Navigator.extractWord(texts[3], contentView.getSelectionStart());
					
					try {
						// An empty result means no word was found at the selection, so no tooltip
						// is shown. Any exception while showing it is ignored.
						if (!selectedWord.equals("")) {
							WordTooltip.show(ChapterBi.this, 
									rootView, clickPad, 
									new Point((int)event.getRawX(), (int)event.getRawY()),
									selectedWord);
						}
					} catch (Exception e) {
					}
					break;
				}
				return false;
			}
		});		
		
		pageView = (TextView)findViewById(R.id.ChapterPageBi);		
		// When there is no chapter list and the catalog cannot be loaded, setup stops here. The
		// buttons, layouts and texts stay null, which is why onPrepareOptionsMenu checks
		// chapterLayout.
		if (Navigator.chapters == null && BookWordService.loadCatalogItems(this, Navigator.currentBookId) == null) {
			Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_nobookfile);
			return;
		}
		// chapterIndex is zero-based, so index 4 of 20 chapters reads "No.5/20 page" in mode 5 and
		// uses the Chinese label in any other mode.
		pageView.setText((Navigator.langMode == 5) ? 
				("No." + (Navigator.chapterIndex + 1) + "/" + Navigator.chapters.size() + " page"):
				("第" + (Navigator.chapterIndex + 1) + "/" + Navigator.chapters.size() + "页"));
		applyStyle();
		
		// menu		
		menuButton = (Button)findViewById(R.id.chapterMenuBtnBi);
		menuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		// dir
		Button dirButton = (Button)findViewById(R.id.chapterDirBtnBi);
		dirButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The scroll offset is saved with the chapter so the position can be restored
				// after returning from the contents.
				BookStore.saveReadingPosition(Navigator.currentBookId, 
						Navigator.chapterIndex, scrollView.getScrollY());
				Navigator.showContents(ChapterBi.this);
			}
		});
		
		// shelf
		Button shelfButton = (Button)findViewById(R.id.chapterBackBi);
		if (Navigator.langMode==5) shelfButton.setBackgroundResource(R.drawable.btn_undo2);
		else shelfButton.setBackgroundResource(R.drawable.btn_undo);
		shelfButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				BookStore.saveReadingPosition(Navigator.currentBookId, 
						Navigator.chapterIndex, scrollView.getScrollY());
				Navigator.openMapOrVideo(ChapterBi.this, ChapterBi.this);
			}
		});
		
		// next
		nextButton = (Button)findViewById(R.id.chapterNextBi);
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Navigator.nextChapter(ChapterBi.this, ChapterBi.this);
			}
		});
		
		// page down button
		downButton = (Button)findViewById(R.id.chapterDownBi);
		// Wider screens get the page-down button; on narrower ones its visibility is left as the
		// layout sets it.
		if (Navigator.screenWidth > 370) // Device Skip by ScreenWidth
			downButton.setVisibility(View.VISIBLE);
		downButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scrollDown();
			}
		});
				
		boolean enableTester = FeatureFlags.getFlag(Navigator.chapterInfo, "UUT") > 0; // Test
		final Button testButton = (Button)findViewById(R.id.chapterTestBtnBi);
		if (enableTester) {
			testButton.setVisibility(View.VISIBLE);
			testButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Navigator.openTester(ChapterBi.this);
				}
			});
		} else {
			testButton.setVisibility(View.GONE);
		}
		
		// && binds tighter than ||, so the button shows when the chapter's UUW flag is positive,
		// or when the default flag is exactly 100 and this is not the first chapter. With
		// chapterIndex 0, default 100 and chapter flag 0, it stays hidden.
		boolean enableDictionary = FeatureFlags.getFlag(Navigator.chapterInfo, "UUW") > 0
				|| FeatureFlags.getDefaultFlag("UUW") == 100 && Navigator.chapterIndex > 0; //词典
		wordButton = (Button)findViewById(R.id.chapterWordBtnBi);
		if (enableDictionary) {
			wordButton.setVisibility(View.VISIBLE);
			wordButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Navigator.openChapterWordList(ChapterBi.this);
				}
			});
		} else {
			wordButton.setVisibility(View.GONE);
		}
		
		boolean enableDownload = false;
		int chapterReadFlag = FeatureFlags.getFlag(Navigator.chapterInfo, "UUM"); //Download Status
		try {
			int defaultReadFlag = FeatureFlags.getDefaultFlag("UUM");
			// The subtitle case is tested first, so a chapter flag of 2 wins even when the default
			// is 1000. A default of 2000 or 1000 applies only after the first chapter. Any other
			// combination leaves readMode 0 and the button hidden.
			if (chapterReadFlag == 2 || defaultReadFlag == 2000 && Navigator.chapterIndex > 0) {
				enableDownload = true;
				readMode = 2;
				readButton.setBackgroundResource(R.drawable.btn_subtitle1);
			} else if (chapterReadFlag == 1 || defaultReadFlag == 1000 && Navigator.chapterIndex > 0) {
				enableDownload = true;
				readMode = 1;
				readButton.setBackgroundResource(R.drawable.btn_mp3a);
			} else {
				readMode = 0;
			}
		} catch (Exception e) {
		}
		
		readButton = (Button)findViewById(R.id.chapterReadBtnBi);
		if (enableDownload) {
			readButton.setVisibility(View.VISIBLE);
			readButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Playback is refused unless the book passes the VIP check. Otherwise the
					// audio address is read from the chapter's U3 text under the UMU key and
					// passed to the download handler.
					if (!Navigator.isVipAllowed(ChapterBi.this, Navigator.currentBookId)) {
						Navigator.showMessageRes(ChapterBi.this, R.string.msg_hint, R.string.msg_needvip);
						return;
					}
					String audioUrl = FeatureFlags.getValue(
							Navigator.chapters.get(Navigator.chapterIndex).getU3().trim(), "UMU");
					new DownloadClickHandler(ChapterBi.this, readButton, Navigator.currentBookId,
							Navigator.chapters.get(Navigator.chapterIndex).getId(), audioUrl).handleClick();
				}
			});
		} else {
			readButton.setVisibility(View.GONE);
		}
			
		// bi
		int biFlag = FeatureFlags.getFlag(Navigator.chapterInfo, "UUC");
		// Only the UUC values 4, 5 and 7 offer the language toggle. Its icon reflects the current
		// mode, btn_textc for mode 5.
		boolean enableBi = biFlag == 4 || biFlag == 5 || biFlag == 7;
		biButton = (Button)findViewById(R.id.biBtn);
		if (enableBi) {
			biButton.setVisibility(View.VISIBLE);
			if (Navigator.langMode == 5) biButton.setBackgroundResource(R.drawable.btn_textc);
			else biButton.setBackgroundResource(R.drawable.btn_texte);
			biButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggleBi();
				}
			});
		} else {
			biButton.setVisibility(View.GONE);
		}
		
		// scene button
		boolean enableScene = FeatureFlags.getFlag(Navigator.chapterInfo, "UUD") > 0; // Scene
		sceneButton = (Button)findViewById(R.id.sceneBiBtn);
		if (enableScene) {
			sceneButton.setVisibility(View.VISIBLE);
			sceneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebBridge.openBookChapters(ChapterBi.this, Navigator.currentBookId,
							Navigator.chapters.get(Navigator.chapterIndex).getId());				
				}
			});
		} else {
			sceneButton.setVisibility(View.GONE);
		}
		
		// ad
		adLayout = (LinearLayout) findViewById(R.id.adBi);
		chapterLayout = (LinearLayout) findViewById(R.id.chapterRLBi);
		paddingLayout = (LinearLayout) findViewById(R.id.chapterBiPadding);
		
		// init
		texts = BookWordService.loadCurrentEntry(this);
		// show ad
		handler.sendEmptyMessageDelayed(2, 1000);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new chapter index, or the first resume, reloads the text; returning to the same
		// chapter keeps the view as it was.
		if (lastPage == -1 || lastPage != Navigator.chapterIndex)
			refreshContent();
		if (adLayout != null && !Navigator.shouldShowVideoAd(this))
			adLayout.setVisibility(View.GONE);
	}
	
    @Override
    protected void onDestroy() {
    	// Every queued message and the reward task are dropped, so the repeating message 6 does
    	// not outlive the screen.
    	try {
			handler.removeMessages(6);
			handler.removeCallbacks(rewardAdTask);
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
    	AdManager.getInstance().onDestroy(this);
		// The last scroll offset is saved even when the screen is closed by other means than the
		// buttons.
		BookStore.saveReadingPosition(Navigator.currentBookId, 
				Navigator.chapterIndex, scrollView.getScrollY());
		super.onDestroy();
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the position and opens the map or video screen; returning true consumes the
		// key so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BookStore.saveReadingPosition(Navigator.currentBookId, 
					Navigator.chapterIndex, scrollView.getScrollY());
			Navigator.openMapOrVideo(this, this);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Navigator.cacheScreenSize(this);
		// Screen size is recached first because the width test depends on it.
		if (Navigator.screenWidth > 320) // Device Skip by ScreenWidth
			downButton.setVisibility(View.VISIBLE);
		else
			downButton.setVisibility(View.GONE);
		super.onConfigurationChanged(newConfig);
	}
	
	private void toggleOrientation() {
		// Only the landscape and portrait states are flipped; any other reported orientation
		// leaves the request unchanged.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Navigator.cacheScreenSize(this);
	}
	
	/**
	 * Posted by message 6 and removed in onDestroy.
	 */
	private Runnable rewardAdTask = new Runnable() {
		public void run() {
			Navigator.showRewardAd(ChapterBi.this);
		}
	};
	
	/**
	 * Static with a weak reference, so queued delayed messages do not keep a destroyed activity
	 * reachable; a cleared reference ends handling.
	 */
	private static class PageHandler extends Handler {
		WeakReference<ChapterBi> activityRef = null;
		
		PageHandler(ChapterBi activity) {
			activityRef = new WeakReference<ChapterBi>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				ChapterBi activity = activityRef.get();
				if (activity == null) return;
				if (Thread.currentThread().isInterrupted()) return;
			
				switch (msg.what) {
				// Message 2 chains the others: scroll restore after 500 ms and the first reward ad
				// after 360 * 1000 = 360000 ms.
				case 2: // init banner
					Navigator.showBanner(activity, activity.adLayout);
					activity.handler.sendEmptyMessageDelayed(3, 500);
					activity.handler.sendEmptyMessageDelayed(6, 360 * 1000);
					break;
				case 3: // restore scroll position
					// wordIndex holds a scroll offset in pixels, the same value the bookmark item
					// stores.
					activity.scrollView.scrollTo(0, Navigator.wordIndex);
					break;
				case 6:
					activity.handler.post(activity.rewardAdTask);
					// Reposts itself on every run. With weight 30 the next refresh comes
					// after (30 + 360) * 1000 = 390000 ms.
					activity.handler.sendEmptyMessageDelayed(6, (AdManager.weight + 360) * 1000);
					break;
				}
			} catch (Exception e) { }
        } 
    }

	private void scrollDown() {
		// Scrolls one screen minus one line so the last visible line stays in view. With a height
		// of 800 and a line height of 40, the offset grows by 760.
		scrollView.scrollBy(0, scrollView.getHeight() - contentView.getLineHeight());
		BookStore.saveReadingPosition(Navigator.currentBookId, 
				Navigator.chapterIndex, scrollView.getScrollY());
	}
	
	private void toggleBi() {
		// The new langMode picks the icon and, through refreshContent, which text index and title
		// are shown.
		Navigator.toggleLangMode();
		if (Navigator.langMode == 5)
			biButton.setBackgroundResource(R.drawable.btn_textc);
		else
			biButton.setBackgroundResource(R.drawable.btn_texte);
		refreshContent();
	}
	
	/**
	 * Hides or restores the chapter bar and page label together, with the padding layout shown in
	 * their place; the hide menu label follows this state.
	 */
	public void toggleChapterLayout() {
		if (chapterLayout.getVisibility() == View.VISIBLE) {
			chapterLayout.setVisibility(View.GONE);
			pageView.setVisibility(View.GONE);
			paddingLayout.setVisibility(View.VISIBLE);
		} else {
			chapterLayout.setVisibility(View.VISIBLE);
			pageView.setVisibility(View.VISIBLE);
			paddingLayout.setVisibility(View.GONE);
		}
	}
	
	private void toggleFullscreen() {
		if (Navigator.fullScreen) {
			//取消全屏显示
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			//全屏显示
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// fullScreen serves as the fullscreen flag. onCreate reads it, and it is flipped after the
		// window changes and saved as "1" or "0".
		Navigator.fullScreen = !Navigator.fullScreen;
		BookStore.putKeyValue(this, "PREF_FULLSCREEN", 
				Navigator.fullScreen?"1":"0");
	}
	
	/**
	 * A choice in the list only updates pendingStyle; cancel leaves styleIndex and the saved
	 * preference untouched.
	 */
	private void showStyleDialog() {
		// The order of these labels must match the case numbers in applyStyle, because the chosen
		// index is stored in styleIndex.
		final String items[]={"背景亮灰，文字纯黑", "背景纯白，文字纯黑", "背景纯黑，文字纯白", 
				"背景淡黄，文字纯黑", "背景纯黑，文字亮灰", "背景深蓝，文字金黄", "背景浅绿，文字纯黑"};
		pendingStyle = Navigator.styleIndex;		 
		new AlertDialog.Builder(ChapterBi.this)
		.setIcon(R.drawable.icon_font).setTitle(R.string.str_style)
		.setSingleChoiceItems(items, Navigator.styleIndex, 
				new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	pendingStyle = which;
            }
        }).setPositiveButton(R.string.str_update, 
        		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Navigator.styleIndex = pendingStyle;
				applyStyle();
				BookStore.putKeyValue(ChapterBi.this, "PREF_STYLEINDEX", 
						Navigator.styleIndex + "");
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	private void applyStyle() {
		// Each case matches a label position in showStyleDialog. Any index outside 0 to 6 falls
		// back to the same colours as case 1.
		switch (Navigator.styleIndex) {
		case 0: // Light Gray
			contentView.setBackgroundColor(Color.LTGRAY);
			contentView.setTextColor(Color.BLACK);
			break;
		case 1: // white
			contentView.setBackgroundColor(Color.WHITE);
			contentView.setTextColor(Color.BLACK);
			break;
		case 3: // Light Yellow
			contentView.setBackgroundColor(Color.parseColor("#fffef8d6"));
			contentView.setTextColor(Color.BLACK);
			break;
		case 2: //black
			contentView.setBackgroundColor(Color.BLACK);
			contentView.setTextColor(Color.WHITE);
			break;
		case 4: //black
			contentView.setBackgroundColor(Color.BLACK);
			contentView.setTextColor(Color.LTGRAY);
			break;
		case 5: // Dark Blue
			contentView.setBackgroundColor(Color.parseColor("#ff324171"));
			contentView.setTextColor(Color.parseColor("#fff6eb9c"));
			break;
		case 6: // Light Green
			contentView.setBackgroundColor(Color.parseColor("#ff8BAA88"));
			contentView.setTextColor(Color.BLACK);
			break;
		default:
			contentView.setBackgroundColor(Color.WHITE);
			contentView.setTextColor(Color.BLACK);
			break;
		}
	}
	
	private void refreshContent() {
		try {
			// && binds tighter than ||, so a missing entry, or one whose index 0 and index 2 texts
			// are both blank, skips ahead to the next chapter.
			if (texts == null || 
					"".equals(texts[0].trim()) && "".equals(texts[2].trim())) {
				Navigator.nextChapter(this, this);
				return;
			}
			// The read button icon shows the playing or idle state of the audio player for the
			// current readMode.
			if (AudioPlayer.getInstance().isPlaying()) {
				if (readMode == 2) {
					readButton.setBackgroundResource(R.drawable.btn_subtitle2);
				} else if (readMode == 1) {
					readButton.setBackgroundResource(R.drawable.btn_mp3b);
				} else {
					readButton.setBackgroundResource(R.drawable.btn_read2);
				}
			} else {
				if (readMode == 2) {
					readButton.setBackgroundResource(R.drawable.btn_subtitle1);
				} else if (readMode == 1) {
					readButton.setBackgroundResource(R.drawable.btn_mp3a);
				} else {
					readButton.setBackgroundResource(R.drawable.btn_read1);
				}
			}
			titleView.setText(Navigator.langMode == 1? 
					Navigator.chapters.get(Navigator.chapterIndex).getU1() : Navigator.chapters.get(Navigator.chapterIndex).getU2());
			// A book that cannot be loaded shows the database error; a book that is not allowed
			// shows a notice; otherwise the chapter text for the current language is shown.
			if (Navigator.loadBook(Navigator.currentBookId) == null) {
				contentView.setText(R.string.msg_dberror);
			} else if (!Navigator.isAllowed(this)) {
				contentView.setText(Navigator.langMode == 1? R.string.msg_needvip : R.string.msg_pay_tobuy);
				Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_needvip);
			} else {
				contentView.setText(Navigator.langMode == 1? new String(texts[2]) : new String(texts[3]));
			}
			// Recorded only on success, because an exception skips this line and leaves lastPage
			// unchanged.
			lastPage = Navigator.chapterIndex;
			// A selection near the start is reset to the first character.
			if (contentView.getSelectionStart()<2) contentView.setSelection(0,1); 
		} catch (Exception e) {
		}
	}
	
	private void showPageDialog() {
		final EditText input=new EditText(this);		
    	// The dialog starts with the current one-based page number.
    	input.setText("" + (Navigator.chapterIndex + 1));
    	input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon_page)		 
		.setTitle("页码从1到" + Navigator.chapters.size() + ":") 
		.setView(input).setPositiveButton(R.string.str_read, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int index = 0;
				try {
					index = Integer.parseInt(input.getText().toString().trim());
					// Only one-based numbers from 1 to the chapter count are accepted. With 20
					// chapters, 21 shows msg_inputnum1 and text that is not a number shows
					// msg_inputnum2. The dialog closes in every case.
					if (index>0 && index<=Navigator.chapters.size()) {
						Navigator.gotoChapter(ChapterBi.this,ChapterBi.this,index);				
					} else Navigator.showMessageRes(ChapterBi.this, R.string.msg_hint, R.string.msg_inputnum1);
				} catch (Exception e) {
					Navigator.showMessageRes(ChapterBi.this, R.string.msg_hint, R.string.msg_inputnum2);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity caches the dialog for id 3 after its first creation, so the starting text is
		// set only once. Later openings show whatever was last typed, not the current textSize.
		if (id != 3) return super.onCreateDialog(id);
		final EditText input=new EditText(this);		
    	input.setText(Navigator.textSize + "");
    	input.setInputType(InputType.TYPE_CLASS_NUMBER);
        return new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon_font).setTitle(R.string.str_setupsize) 
        .setView(input).setPositiveButton(R.string.str_update,  
        		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int newSize = 0;
				try {
					// Text that does not parse as a number shows msg_inputnum2 instead of the
					// range message.
					newSize = Integer.parseInt(input.getText().toString().trim());
					// Only sizes from 12 to 100 sp are applied and saved. Anything else leaves
					// textSize unchanged.
					if (newSize>=12 && newSize<=100) {
						Navigator.textSize = newSize;
						// The view is resized right away, as well as the saved value that onCreate
						// reads next time.
						contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
						BookStore.putKeyValue(ChapterBi.this, "PREF_TEXTSIZE", 
								Navigator.textSize + "");
					} else Navigator.showMessageRes(ChapterBi.this, R.string.msg_hint, R.string.msg_inputnum1);
				} catch (Exception e) {
					Navigator.showMessageRes(ChapterBi.this, R.string.msg_hint, R.string.msg_inputnum2);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every opening so the hide and fullscreen labels follow the
		// current state. Without a book file (see onCreate) there is no menu.
		if (chapterLayout == null)
			return false;
		menu.clear();
		menu.add(Menu.NONE, Menu.FIRST + 3, 1, 
				R.string.go_bookmark).setIcon(R.drawable.icon_bookmark);
		menu.add(Menu.NONE, Menu.FIRST + 2, 2, R.string.go_textsize).setIcon(R.drawable.icon_font);
		menu.add(Menu.NONE, Menu.FIRST + 4, 3, R.string.go_page).setIcon(R.drawable.icon_page);
		// The two hide labels share one id, so onOptionsItemSelected treats both the same; the
		// fullscreen pair below works the same way.
		if (chapterLayout.getVisibility() == View.VISIBLE)
			menu.add(Menu.NONE, Menu.FIRST + 1, 3, R.string.go_hide).setIcon(R.drawable.refresh);
		else
			menu.add(Menu.NONE, Menu.FIRST + 1, 3, R.string.go_hide2).setIcon(R.drawable.refresh);
		menu.add(Menu.NONE, Menu.FIRST + 8, 4, R.string.app_screen).setIcon(R.drawable.icon_s);
		menu.add(Menu.NONE, Menu.FIRST + 6, 7, R.string.go_shelf).setIcon(R.drawable.icon_shelf);
		menu.add(Menu.NONE, Menu.FIRST + 10, 8, R.string.str_style).setIcon(R.drawable.icon_setup);
		if (Navigator.fullScreen)//如果是全屏
			menu.add(Menu.NONE, Menu.FIRST + 9, 9, R.string.app_screen1).setIcon(R.drawable.icon_setup);
		else//如果不是全屏
			menu.add(Menu.NONE, Menu.FIRST + 9, 9, R.string.app_screen2).setIcon(R.drawable.icon_setup);
		menu.add(Menu.NONE, Menu.FIRST, 12, R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The position is saved before any item runs, since several items leave this screen.
		BookStore.saveReadingPosition(Navigator.currentBookId, 
				Navigator.chapterIndex, scrollView.getScrollY());
		if (item.getItemId() == Menu.FIRST + 2) { // 字体
			showDialog(3);
		} else if (item.getItemId() == Menu.FIRST + 3) { // 书签
			// The bookmark stores the current scroll offset in wordIndex, which message 3 later
			// uses to restore the scroll.
			Navigator.wordIndex = scrollView.getScrollY();
			Navigator.showAddBookmark(this);
		} else if (item.getItemId() == Menu.FIRST + 1) { // hide
			toggleChapterLayout();
		} else if (item.getItemId() == Menu.FIRST + 8) { // screen
			toggleOrientation();
		} else if (item.getItemId() == Menu.FIRST + 6) { // shelf
			Navigator.openMapOrVideo(this, this);
		} else if (item.getItemId() == Menu.FIRST + 4) { // page
			showPageDialog();
		} else if (item.getItemId() == Menu.FIRST + 9) { // fullscreen
			toggleFullscreen();
		} else if (item.getItemId() == Menu.FIRST + 10) { // style
			showStyleDialog();
		} else {
			// Any id not matched above, including Menu.FIRST for quit, shows the exit dialog.
			Navigator.showExitDialog(this);
		}
		return super.onOptionsItemSelected(item);
	}
}
