/*
 * Plays a list of D1 items as a timed lesson inside a dialog: each item sets English and Chinese
 * text, a sound or video segment and a picture, video or web page area. A packed decimal config
 * code, split by decodeConfig in the constructor, chooses oral practice, auto play, recording,
 * text display and pause length. nextItem and previousItem move currentIndex and call showItem,
 * which starts media at the item's getU6 offset and posts delayed messages to a weak-reference
 * Handler that advances, pauses a segment, hides the word pad or calls Navigator.showInterstitial.
 * Touching the English text picks a word for search, practice or speech. Running past the end
 * opens a finish dialog offering replay, recorded playback or quit, and releaseAndClose frees the
 * recorder and players before dismissing.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evdario.bean.D1;
import com.evdario.bean.JsAgent;
import com.evdario.module.SelectionEditText;
import com.evdario.ads.AdManager;
import com.evdario.ads.BitmapLoader;
import com.evdario.ads.DensityUtils;
import com.evdario.ads.Navigator;
import com.evdario.ads.FileUtil;
import com.evdario.ads.WebViewHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.uubook.spoken8000.R;

/**
 * Button callbacks and handler messages share currentIndex, audioPlayer and the views on the
 * handler's thread; only HideTimerTask runs elsewhere, and it just sends a message.
 */
public class MideoPlayerDialog extends Dialog {
	private Activity activity;
	/**
	 * Packed options, one decimal digit each; decodeConfig gives the digit positions.
	 */
	private int configCode = 0;
	private ArrayList<D1> items;
	private boolean isOralMode = false;
	private boolean isAutoPlay = false;
	private boolean hasRecording = false;
	/**
	 * Index of the item on screen; -1 before the first nextItem, and items.size() once nextItem
	 * has run past the end.
	 */
	private int currentIndex = -1;
	private LinearLayout videoContainer;
	private LinearLayout mediaContainer;
	private ImageButton soundButton;
	private ImageButton screenButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton closeButton;
	/**
	 * Text choice for items that are not the user's turn: 1 English, 2 Chinese, 3 both; any other
	 * digit shows neither.
	 */
	private int displayMode;
	/**
	 * Same digit meanings as displayMode, used only for the user's own items in oral mode.
	 */
	private int userDisplayMode;
	/**
	 * In oral mode an item whose getU8 equals this digit is the user's turn.
	 */
	private int userKey;
	/**
	 * Extra seconds added to every auto-advance or segment delay on a user turn.
	 */
	private int pauseSeconds;
	private WebView webView;
	private JsAgent jsAgent;
	private ImageView imageView;
	private VideoView pictureVideoView;
	private VideoView videoView;
	/**
	 * Kept across items so that items on the same sound file continue one player; null after a
	 * video item or after release.
	 */
	private MediaPlayer audioPlayer = null;
	/**
	 * Non-null only while an oral session with recording is capturing.
	 */
	private MediaRecorder recorder = null;
	private SelectionEditText englishTextView;
	private TextView chineseTextView;
	private TextView hintTextView;
	private LinearLayout englishContainer;
	private LinearLayout clickPad;
	/**
	 * Milliseconds the word pad stays up after the touch that showed it.
	 */
	private int hideDelay = 8000;
	/**
	 * Time of the latest pad-showing touch, read by message 1 to skip hides from older timers.
	 */
	private long lastTouchTime = 0;
	/**
	 * Word under the latest touch, handed to the search, practice and speak buttons.
	 */
	private String selectedWord = "";
	private Typeface typeface;

	/**
	 * Picks the dialog style by platform level (dialog1 above level 6), applies the full-screen
	 * flag when Navigator.fullScreen is set, and decodes the config before onCreate so that
	 * initViews already sees the mode flags.
	 */
	public MideoPlayerDialog(Activity activity,
			ArrayList<D1> items, int configCode) {
		super(
				activity,
				Navigator.getSdkVersion() > 6 ? R.style.dialog1
						: R.style.dialog0);
		this.activity = activity;
		this.items = items;
		this.configCode = configCode;
		if (Navigator.fullScreen) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		decodeConfig();
	}

	/**
	 * The setup layout is shown first and then replaced by the player layout in initViews;
	 * nextItem then moves currentIndex from -1 to 0 to show the first item.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.mideo_setup);
		Navigator.cacheScreenSize(activity);
		// Loaded before initViews because the English text view built there reads this field.
		typeface = Typeface.createFromAsset(activity.getAssets(), "segoeui.ttf");
		this.initViews();
		this.nextItem();
		// First periodic refresh after 360 s; message 6 then re-arms itself.
		handler.sendEmptyMessageDelayed(6, 360 * 1000);
	}

	/**
	 * Resets Navigator.dialogState and drops the activity and item list before freeing media.
	 */
	@Override
	protected void onStop() {
		Navigator.dialogState = 0;
		this.activity = null;
		this.items = null;
		this.releaseAndClose();
		super.onStop();
	}

	/**
	 * Flips the requested orientation between portrait and landscape; any other reported
	 * orientation leaves the request unchanged, but the screen size is re-cached either way.
	 */
	private void toggleOrientation() {
		if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		Navigator.cacheScreenSize(this.activity);
	}
	/**
	 * Digits from the right: ones oral mode (2), tens auto play (2), hundreds displayMode,
	 * thousands userKey, ten-thousands userDisplayMode, hundred-thousands recording (1), millions
	 * pauseSeconds. For example 2113122 gives oral mode, auto play, displayMode 1, userKey 3,
	 * userDisplayMode 1, recording on and 2 pause seconds; digits above the millions are ignored.
	 */
	private void decodeConfig() {
		// each decimal digit of the config code selects one option
		this.isOralMode = (this.configCode % 10) == 2;
		this.isAutoPlay = (this.configCode % 100 / 10) == 2;
		this.hasRecording = (this.configCode % 1000000 / 100000) == 1;
		this.displayMode = this.configCode % 1000 / 100;
		this.userDisplayMode = this.configCode % 100000 / 10000;
		this.userKey = this.configCode % 10000 / 1000;
		this.pauseSeconds = this.configCode % 10000000 / 1000000;
	}

	/**
	 * Each resource is freed in its own try, so one failing release does not skip the rest or the
	 * dismiss. The video views are only paused and their references dropped.
	 */
	private void releaseAndClose() {
		// release media player and close current Dialog
		try {
			if (this.recorder != null) {
				try {
					// stop throws RuntimeException when no valid audio was captured; it is
					// swallowed so that release still runs.
					this.recorder.stop();
				} catch (RuntimeException ex) {
				}
				this.recorder.release();
				this.recorder = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (this.audioPlayer != null) {
				this.audioPlayer.release();
				this.audioPlayer = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (this.videoView != null) {
				this.videoView.pause();
				this.videoView = null;
			}
		} catch (Exception ex) {
		}
		try {
			if (this.pictureVideoView != null) {
				this.pictureVideoView.pause();
				this.pictureVideoView = null;
			}
		} catch (Exception ex) {
		}
		try {
			// Dismissing makes the framework call onStop, which calls this method again; the
			// fields nulled above make that second pass skip the releases.
			this.dismiss();
		} catch (Exception ex) {
			Navigator.showMessageRes(
					activity,
					R.string.msg_hint, R.string.msg_servererror);
		}
	}

	private void restart() {
		try {
			// Reset to -1 so nextItem starts again at item 0. After the finish dialog, the index
			// sits at items.size(). Oral mode with recording records the retry afresh, as initViews.
			if (this.isOralMode && this.hasRecording) {
				FileUtil.deleteRecordTemp();
				startRecording();
			}
			this.currentIndex = -1;
			this.nextItem();
		} catch (Exception ex) {
			Navigator.showMessageRes(
					activity,
					R.string.msg_hint, R.string.msg_servererror);
		}
	}

	/**
	 * Any exception here only shows the server-error message, and the bindings after the failing
	 * step stay undone.
	 */
	private void initViews() {
		try {
			setContentView(R.layout.mideo_player);
			this.videoContainer = (LinearLayout) this
					.findViewById(R.id.mideoVideoLL);
			this.clickPad = (LinearLayout) this.findViewById(R.id.clickMideoPad);
			// The word pad stays hidden until a touch picks a word.
			this.clickPad.setVisibility(View.GONE);
			this.mediaContainer = (LinearLayout) this
					.findViewById(R.id.mideoMediaLL);
			Button searchWordButton = (Button) this.findViewById(R.id.searchWordMideoBtn);
			searchWordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MideoPlayerDialog.this.clickPad.setVisibility(View.GONE);
					MideoPlayerDialog.this.activity.runOnUiThread(new Runnable() {
						public void run() {
							Navigator.showSearchWord(MideoPlayerDialog.this.activity, MideoPlayerDialog.this.selectedWord);
						}
					});
				}
			});
			Button practiceWordButton = (Button) this.findViewById(R.id.pracWordMideoBtn);
			practiceWordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MideoPlayerDialog.this.clickPad.setVisibility(View.GONE);
					Navigator.practiceWord(MideoPlayerDialog.this.activity, MideoPlayerDialog.this.selectedWord);
				}
			});
			Button oralWordButton = (Button) this.findViewById(R.id.oralWordMideoBtn);
			oralWordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MideoPlayerDialog.this.clickPad.setVisibility(View.GONE);
					Navigator.speakWord(MideoPlayerDialog.this.activity, MideoPlayerDialog.this.selectedWord);
				}
			});
			// initiate English text editor
			this.englishContainer = (LinearLayout) this.findViewById(R.id.mideoEnLL);
			// Cleared first so that only the SelectionEditText built here sits in the container.
			this.englishContainer.removeAllViews();
			this.englishTextView = new SelectionEditText(this.activity);
			this.englishTextView.setTextColor(Color.BLACK);
			this.englishTextView.setTextSize(Navigator.textSize);
			this.englishTextView.setTypeface(this.typeface);
			this.englishContainer.addView(englishTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			this.englishTextView.requestFocus();
			this.englishTextView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// The pad's layout params are edited in place on DOWN and applied to the pad
					// on UP or MOVE.
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) clickPad.getLayoutParams();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// With no text, the pad is not placed and the touch goes to the view as
						// usual.
						if (MideoPlayerDialog.this.englishTextView.getText().toString().trim().length() < 1) return false;
						try {
							// The pad starts at the touch x plus the container's left edge, then
							// is pulled left so its 144 dp width ends 20 px inside the screen. For
							// example, with a 1080 px screen and 144 dp = 432 px, a touch at 800
							// gives 800 + 432 = 1232 > 1060, so the margin becomes 1060 - 432 =
							// 628.
							params.leftMargin = (int) (event.getX() + MideoPlayerDialog.this.englishContainer.getLeft());
							if (params.leftMargin + DensityUtils.dpToPx(MideoPlayerDialog.this.activity, 144.0f) > Navigator.screenWidth - 20) {
								params.leftMargin = Navigator.screenWidth - 20 - DensityUtils.dpToPx(MideoPlayerDialog.this.activity, 144.0f);
							}
							// Places the pad above the touch by its own height plus one text size;
							// if that leaves less than one text size from the top, the pad goes
							// one text size below the touch instead.
							params.topMargin = (int) (event.getY() - MideoPlayerDialog.this.clickPad.getHeight()
									       - MideoPlayerDialog.this.englishTextView.getTextSize() + MideoPlayerDialog.this.englishContainer.getTop());
							if (params.topMargin < MideoPlayerDialog.this.englishTextView.getTextSize()) {
								params.topMargin = (int) (event.getY() + MideoPlayerDialog.this.englishTextView.getTextSize());
							}
						} catch (Exception ex) {}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						if (MideoPlayerDialog.this.englishTextView.getText().toString().trim().length() < 1) return false;
						// The word is taken from the shown English text, the item's, which stays
						// shown after the last item. Empty view text returns earlier, so a hidden
						// English line shows no pad.
						MideoPlayerDialog.this.selectedWord = Navigator.extractWord(
								MideoPlayerDialog.this.englishTextView.getText().toString(),
								MideoPlayerDialog.this.englishTextView.getSelectionStart());
						try {
							if (!MideoPlayerDialog.this.selectedWord.equals("")) {
								MideoPlayerDialog.this.clickPad.setVisibility(View.VISIBLE);
								MideoPlayerDialog.this.clickPad.setLayoutParams(params);
								MideoPlayerDialog.this.clickPad.requestLayout();
								MideoPlayerDialog.this.clickPad.invalidate();
								// Each showing touch schedules its own hide, and message 1 hides
								// only if no newer touch came within hideDelay - 200 ms. For
								// example, touches at 0 and 5000 ms: the first timer fires at
								// 8000, only 3000 ms after the latest touch, so the pad stays; the
								// second fires at 13000 and hides it.
								Timer timer = new Timer();
								MideoPlayerDialog.this.lastTouchTime = System.currentTimeMillis();
								timer.schedule(new HideTimerTask(), MideoPlayerDialog.this.hideDelay);
							} else {
								MideoPlayerDialog.this.clickPad.setVisibility(View.GONE);
							}
						} catch (Exception ex) {}
						break;
					default:
						break;
					}
					// Returning false leaves the touch to the text view, so its own selection
					// handling still runs.
					return false;
				}
			});
			// initiate Chinese text editor
			this.chineseTextView = (TextView) this.findViewById(R.id.cnDTV);
			// Both text views start empty; showItem fills them per item.
			this.chineseTextView.setText("");
			this.hintTextView = (TextView) this.findViewById(R.id.hintDTV);
			this.hintTextView.setText("");
			this.soundButton = (ImageButton) this.findViewById(R.id.soundDIB);
			this.soundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In auto play the sound button does nothing. A tap while audio plays pauses
					// it, keeping the file for the next tap or item.
					if (MideoPlayerDialog.this.isAutoPlay)
						return;
					if (MideoPlayerDialog.this.audioPlayer != null
							&& MideoPlayerDialog.this.audioPlayer.isPlaying()) {
						MideoPlayerDialog.this.audioPlayer.pause();
					} else {
						try {
							// Replays from the fixed cache file rather than the item's getU5
							// value, seeking to the item's getU6 offset. No segment-end message is
							// posted, so playback runs until paused or until the file ends.
							if (!items.get(currentIndex).getU5().trim().toLowerCase().endsWith(".mp3")) return;
							boolean userTurn = (isOralMode && items.get(currentIndex).getU8() == userKey);
							if (userTurn)
								return;
							if (audioPlayer == null) {
								audioPlayer = new MediaPlayer();
								audioPlayer.setDataSource(FileUtil.getCacheDir() + "evdario_cache.mp3");
								audioPlayer.prepare();
								audioPlayer.start();
								audioPlayer.pause();
								audioPlayer.seekTo(items.get(currentIndex).getU6());
								audioPlayer.start();
							} else {
								audioPlayer.seekTo(items.get(currentIndex).getU6());
								audioPlayer.start();
							}
						} catch (Exception ex) {}
					}
				}
			});
			this.screenButton = (ImageButton) this.findViewById(R.id.screenDIB);
			this.screenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleOrientation();
				}
			});
			this.prevButton = (ImageButton) this.findViewById(R.id.prevDIB);
			this.prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// At the first item, going back offers the finish dialog instead. Segment-end
					// pauses are dropped as for the next button.
					handler.removeMessages(33);
					handler.removeMessages(35);
					if (MideoPlayerDialog.this.currentIndex - 1 > -1) {
						MideoPlayerDialog.this.previousItem();
					} else {
						MideoPlayerDialog.this.showFinishDialog();
					}
				}
			});
			// Auto play and oral mode hide the back button, and auto play also hides the next
			// button; showItem shows them again at the last item.
			if (this.isAutoPlay || this.isOralMode)
				this.prevButton.setVisibility(View.GONE);
			this.nextButton = (ImageButton) this.findViewById(R.id.nextDIB);
			this.nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pending segment-end pauses are dropped so they do not cut the newly shown
					// item short.
					handler.removeMessages(33);
					handler.removeMessages(35);
					// Past the last item the finish dialog opens with currentIndex unchanged, so
					// cancelling it leaves the last item current.
					if (MideoPlayerDialog.this.currentIndex + 1 < items.size()) {
						MideoPlayerDialog.this.nextItem();
					} else {
						showFinishDialog();
					}
				}
			});
			if (this.isAutoPlay)
				this.nextButton.setVisibility(View.GONE);
			this.closeButton = (ImageButton) this.findViewById(R.id.closeDIB);
			this.closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					releaseAndClose();
				}
			});
			// Oral mode with recording captures the whole session into the temp file, which is
			// cleared first.
			if (this.isOralMode && this.hasRecording) { // start recording in background
				FileUtil.deleteRecordTemp();
				startRecording();
			}
		} catch (Exception ex) {
			Navigator.showMessageRes(activity, R.string.msg_hint,
					R.string.msg_servererror);
		}
	}

	/**
	 * Starts recording into the temp file. A failed prepare is ignored, and the start that follows
	 * then fails into the outer catch.
	 */
	private void startRecording() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(FileUtil.recordTempFile());
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			try {
				recorder.prepare();
			} catch (IOException ex) {}
			recorder.start();
		} catch (Exception ex) {}
	}

	/**
	 * Steps back one item; the back button only calls this while currentIndex - 1 is at least 0,
	 * so showItem gets a valid index.
	 */
	private void previousItem() {
		try {
			this.currentIndex--;
			if (this.currentIndex < 0) {
				Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
			} else {
				showItem();
			}
		} catch (Exception ex) {
			Navigator.showMessageRes(
					activity,
					R.string.msg_hint, R.string.msg_servererror);
		}
	}
	/**
	 * Reaching items.size() opens the finish dialog and leaves currentIndex there; restart later
	 * resets it to -1.
	 */
	private void nextItem() {
		try {
			this.currentIndex++;
			if (this.currentIndex >= this.items.size()) {
				showFinishDialog();
			} else {
				showItem();
			}
		} catch (Exception ex) {
			Navigator.showMessageRes(
					activity,
					R.string.msg_hint, R.string.msg_servererror);
		}
	}
	/**
	 * Sets texts and hint from the modes, starts or continues the item's sound or video, schedules
	 * the next step on the handler, and then fills the media area by the item's getU12 type. Any
	 * exception shows the server-error message and leaves the later steps undone.
	 */
	private void showItem() {
		D1 item;
		try {
			item = this.items.get(this.currentIndex);
			// show text
			boolean englishOk = false;
			boolean chineseOk = false;
			// In oral mode an item matching userKey uses userDisplayMode and shows the microphone
			// icon; other items use displayMode, the same as outside oral mode.
			if (this.isOralMode) {
				boolean isUser = (this.userKey == item.getU8());
				if (isUser) { // user practice
					englishOk = (this.userDisplayMode == 1 || this.userDisplayMode == 3);
					chineseOk = (this.userDisplayMode == 2 || this.userDisplayMode == 3);
					this.soundButton.setImageResource(R.drawable.microphone);
					this.hintTextView.setText("用户练习。。。");
				} else { // sample reading
					englishOk = (this.displayMode == 1 || this.displayMode == 3);
					chineseOk = (this.displayMode == 2 || this.displayMode == 3);
					// A getU5 value of 7 or more characters counts as having sound for the icon
					// and hint.
					if (item.getU5() != null && item.getU5().length() >= 7) {
						this.soundButton.setImageResource(R.drawable.read2);
						this.hintTextView.setText("正在朗读。。。");
					} else {
						this.soundButton.setImageResource(R.drawable.read1);
						this.hintTextView.setText("");
					}
				}
			} else {
				englishOk = (this.displayMode == 1 || this.displayMode == 3);
				chineseOk = (this.displayMode == 2 || this.displayMode == 3);
				if (item.getU5() != null && item.getU5().length() >= 7) {
					this.soundButton.setImageResource(R.drawable.read2);
					this.hintTextView.setText("正在朗读。。。");
				} else {
					this.soundButton.setImageResource(R.drawable.read1);
					this.hintTextView.setText("");
				}
			}
			if (englishOk) {
				this.englishTextView.setText(item.getU9());
			} else {
				this.englishTextView.setText("");
			}
			if (chineseOk) {
				this.chineseTextView.setText(item.getU10());
			} else {
				this.chineseTextView.setText("");
			}
			// Recomputed for the timing below: true only in oral mode on the user's turn.
			boolean isUser = this.isOralMode && item.getU8() == this.userKey;
			// A getU5 value of up to 6 characters after trimming counts as no media file.
			if (item.getU5() == null || item.getU5().trim().length() <= 6) {
				// Without media, auto play advances after the gap between this item's getU3 and
				// the next one's, or else after the getU6 gap, or else after 5 s, plus
				// pauseSeconds on a user turn. For example getU3 values 12000 and 15500 give 3500
				// ms, or 5500 ms on a user turn with pauseSeconds 2.
				if (this.isAutoPlay) { // no sound
					if (this.currentIndex + 1 < this.items.size()) {
						int pendingTime = this.items.get(this.currentIndex + 1).getU3()
								                             - item.getU3();
						if (pendingTime > 0) {
							this.handler.sendEmptyMessageDelayed(
									2,	pendingTime
									+ (isUser ? this.pauseSeconds * 1000 : 0));
						} else {
							pendingTime = this.items.get(this.currentIndex + 1).getU6()
									                - item.getU6();
							if (pendingTime > 0) {
								this.handler.sendEmptyMessageDelayed(
										2, pendingTime					
										+ (isUser ? this.pauseSeconds * 1000 : 0));
							} else {
								this.handler.sendEmptyMessageDelayed(
										2, 5000
										+ (isUser ? this.pauseSeconds * 1000 : 0));
							}
						}
					} else {
						// At the last item in auto play the hidden buttons come back so the user
						// can move on; back stays hidden in oral mode.
						if (!this.isOralMode)
							this.prevButton.setVisibility(View.VISIBLE);
						this.nextButton.setVisibility(View.VISIBLE);
					}
				}
			} else { // media file required
				String fullPath;
				// a new media file starts unless the previous item uses the same one
				boolean diffFile = false;
				// A new file is opened for the first item, after an item whose getU7 is -1, or
				// when the previous item's getU5 is null or differs after trimming.
				if (this.currentIndex == 0 || this.items.get(this.currentIndex - 1)
						.getU7() == -1) {
					diffFile = true;
				} else {
					if (this.items.get(this.currentIndex - 1).getU5() == null
					    || !this.items.get(this.currentIndex - 1).getU5().trim()
					    .equals(item.getU5().trim())) {
						diffFile = true;
					}
				}
				try {
					fullPath = item.getU5().trim();
					if (fullPath.toLowerCase().endsWith(".mp3")) {
						if (diffFile) {
							try {
								// A player that is playing is reset and reused; otherwise the old
								// one is released and a new one is made.
								if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
									this.audioPlayer.reset();
								} else {
									if (this.audioPlayer != null)
										this.audioPlayer.release();
									this.audioPlayer = new MediaPlayer();
								}
								if (fullPath != null) {
									this.audioPlayer.setDataSource(fullPath);
									this.audioPlayer.prepare();
									this.audioPlayer.start();
									this.audioPlayer.pause();
									// On the user's turn the file is loaded but left paused so the
									// user can speak.
									if (isUser) {
										if (this.audioPlayer != null) this.audioPlayer.pause();
									} else {
										this.audioPlayer.seekTo(item.getU6());
										this.audioPlayer.start();
									}
								}
							} catch (Exception e) {}
						} else { // same audio file, shall pause and go on
							// With the same file, a non-user item seeks the shared player to its
							// own getU6 offset, so consecutive items play consecutive segments of
							// one file.
							if (isUser) {
								if (this.audioPlayer != null)
									this.audioPlayer.pause();
							} else {
								if (this.audioPlayer == null) {
									this.audioPlayer = new MediaPlayer();
									this.audioPlayer.setDataSource(fullPath);
									this.audioPlayer.prepare();
									this.audioPlayer.start();
									this.audioPlayer.pause();
									this.audioPlayer.seekTo(item.getU6());
									this.audioPlayer.start();
								} else {
									this.audioPlayer.seekTo(item.getU6());
									this.audioPlayer.start();
								}
							}
						} // same audio file, shall pause and go on
						// Auto play uses the getU3 gap, or else the getU6 gap when getU7 is 0, or
						// else the whole file duration, each plus pauseSeconds on a user turn.
						// Manual play posts only a segment-end pause (33), only when getU7 is 0,
						// using the getU6 gap or else the getU3 gap; nothing is posted when both
						// gaps are 0 or less.
						if (this.currentIndex + 1 < this.items.size()) { // known next
							int pendingTime = this.items.get(this.currentIndex + 1).getU3() - item.getU3();
							if (this.isAutoPlay) { // full auto mode
								if (pendingTime > 0) {
									this.handler.sendEmptyMessageDelayed(
											2, pendingTime					
											+ (isUser ? this.pauseSeconds * 1000 : 0));
								} else {
									if (item.getU7() == 0) {
										pendingTime = this.items.get(this.currentIndex + 1).getU6()
												- item.getU6();
										if (pendingTime > 0) {
											this.handler.sendEmptyMessageDelayed(
													2, pendingTime					
													+ (isUser ? this.pauseSeconds * 1000 : 0));
										} else {
											this.handler.sendEmptyMessageDelayed(
													2, audioPlayer.getDuration()
													+ (isUser ? this.pauseSeconds * 1000 : 0));
										}
									} else {
										this.handler.sendEmptyMessageDelayed(
												2, audioPlayer.getDuration()
												+ (isUser ? this.pauseSeconds * 1000 : 0));
									}
								}
							} else { // manual play mode
								if (item.getU7() == 0) {
									pendingTime = this.items.get(this.currentIndex + 1).getU6()
											- item.getU6();
									if (pendingTime > 0) {
										this.handler.sendEmptyMessageDelayed(
												33, pendingTime					
												+ (isUser ? this.pauseSeconds * 1000 : 0));
									} else if ((pendingTime = this.items.get(this.currentIndex + 1).getU3()
											- item.getU3()) > 0) {
										this.handler.sendEmptyMessageDelayed(
												33, pendingTime					
												+ (isUser ? this.pauseSeconds * 1000 : 0));
									}
								}
							} // manual play mode
						} else { // end of play, already last
							// The last item advances when its audio completes, which makes
							// nextItem open the finish dialog.
							if (!this.isOralMode) this.prevButton.setVisibility(View.VISIBLE);
							this.nextButton.setVisibility(View.VISIBLE);
							this.audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									nextItem();
								}
							});
						}
					} else if (fullPath.toLowerCase().endsWith(".mp4")
							|| fullPath.toLowerCase().endsWith(".3gp")) { // play video files
						// A video item drops any audio player, so a following sound item creates a
						// new one.
						if (this.audioPlayer != null) {
							this.audioPlayer.release();
						}
						this.audioPlayer = null;
						if (diffFile) {
							fullPath = item.getU5().trim();
							try {
								// A view that is playing is paused and reused for the new URI;
								// otherwise the container is cleared and a fresh VideoView with
								// controls is added.
								if (this.videoView != null && this.videoView.isPlaying()) {
									this.videoView.pause();
								} else {
									this.videoContainer.removeAllViews();
									this.videoView = new VideoView(this.activity);
									this.videoView.setMediaController(new MediaController(this.activity));
									LinearLayout.LayoutParams vLayout = new LinearLayout.LayoutParams(
							                  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
									this.videoContainer.addView(this.videoView, vLayout);
								}
								this.videoView.setVideoURI(Uri.parse(fullPath));
								this.videoView.requestFocus();
								this.videoView.start();
								this.videoView.pause();
								if (isUser) {
									if (this.videoView != null)
										this.videoView.pause();
								} else {
									this.videoView.seekTo(item.getU6());
									this.videoView.start();
								}
							} catch (Exception e) {}
						} else { // same file, shall pause and go on
							if (isUser) {
								if (this.videoView != null)
									this.videoView.pause();
							} else {
								if (this.videoView == null) {
									this.videoContainer.removeAllViews();
									this.videoView = new VideoView(this.activity);
									this.videoView.setMediaController(new MediaController(this.activity));
									LinearLayout.LayoutParams vLayout = new LinearLayout.LayoutParams(
							              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
									this.videoContainer.addView(this.videoView, vLayout);
									try {
										fullPath = item.getU5().trim();
										this.videoView.setVideoURI(Uri.parse(fullPath));
										this.videoView.requestFocus();
										this.videoView.start();
										this.videoView.pause();
										this.videoView.seekTo(item.getU6());										
										this.videoView.start();
									} catch (Exception e) {}
								} else {
									this.videoView.seekTo(item.getU6());
									this.videoView.start();
								}
							} // same file, shall pause and go on
						}
						// Same timing rules as the audio branch, using the video duration and
						// message 35 for the manual segment-end pause.
						if (this.currentIndex + 1 < this.items.size()) { // known next
							int pendingTime = this.items.get(this.currentIndex + 1).getU3() - item.getU3();
							if (this.isAutoPlay) { // full auto mode
								if (pendingTime > 0) {
									this.handler.sendEmptyMessageDelayed(
											2,	pendingTime					
										  + (isUser ? this.pauseSeconds * 1000 : 0));
								} else {
									if (item.getU7() == 0) {
										pendingTime = this.items.get(this.currentIndex + 1).getU6()
												- item.getU6();
										if (pendingTime > 0) {
											this.handler.sendEmptyMessageDelayed(
													2, pendingTime					
													+ (isUser ? this.pauseSeconds * 1000 : 0));
										} else {
											this.handler.sendEmptyMessageDelayed(
													2, videoView.getDuration()
													+ (isUser ? this.pauseSeconds * 1000 : 0));
										}
									} else {
										this.handler.sendEmptyMessageDelayed(
												2, this.videoView.getDuration()
												+ (isUser ? this.pauseSeconds * 1000 : 0));
									}
								}
							} else { // manual play mode
								if (item.getU7() == 0) {
									pendingTime = this.items.get(this.currentIndex + 1).getU6()
											- item.getU6();
									if (pendingTime > 0) {
										this.handler.sendEmptyMessageDelayed(
												35, pendingTime
												+ (isUser ? this.pauseSeconds * 1000 : 0));
									} else if ((pendingTime = this.items.get(this.currentIndex + 1).getU3()
											- item.getU3()) > 0) {
										this.handler.sendEmptyMessageDelayed(
												35, pendingTime					
												+ (isUser ? this.pauseSeconds * 1000 : 0));
									}
								}
							}
						} else { // end of play, already last
							if (!this.isOralMode)
								this.prevButton.setVisibility(View.VISIBLE);
							this.nextButton.setVisibility(View.VISIBLE);
							// As with audio, completion of the last video calls nextItem and so
							// opens the finish dialog.
							this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									nextItem();
								}
							});
						} // end of play, already last
					} // play video files
				} catch (Exception ex) {
				} // end of play sound
			} // media file required
			// media display area
			int beforeType = this.currentIndex > 0 ? this.items
					.get(this.currentIndex - 1).getU12() : -1;
			// The view is rebuilt only when the media type changes from the previous item, or when
			// going back left another type's view shown, so consecutive items reuse it. Types 0 and
			// 1 share the image view. beforeType -1 forces a build for the first item.
			if (item.getU12() <= 1) {
				// By operator precedence this reads as: beforeType is neither 1 nor 0, or
				// imageView is null.
				if (beforeType != 1 && beforeType != 0 || this.imageView == null) {
					this.mediaContainer.removeAllViews();
					// reset all existing views
					this.imageView = null;
					if (this.pictureVideoView != null
							&& this.pictureVideoView.isPlaying()) {
						this.pictureVideoView.pause();
					}
					this.pictureVideoView = null;
					this.webView = null;
					imageView = new ImageView(activity);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setAdjustViewBounds(true);
					LinearLayout.LayoutParams iLayout = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, // width
							ViewGroup.LayoutParams.MATCH_PARENT); // height
					this.mediaContainer.addView(this.imageView, iLayout);
				}
				String picturePath = item.getU11();
				// With no picture, two banner drawables alternate by even and odd item index.
				if (picturePath == null || picturePath.trim().length() <= 6) {
					if (this.currentIndex % 2 == 0) {
						this.imageView.setImageResource(R.drawable.woo_banner1);
					} else {
						this.imageView.setImageResource(R.drawable.woo_banner2);
					}
				} else {// create bitmap from file
					Bitmap bitmap = BitmapLoader.loadBitmap(this.activity, picturePath);
					if (bitmap == null) {
						this.imageView.setImageResource(R.drawable.evdario);
					} else {
						// Resizes the whole media area to the display width at the bitmap's aspect
						// ratio; multiplying before dividing keeps integer truncation from losing
						// the ratio. For example, a width of 1080 and an 800 x 600 bitmap give
						// 1080 * 600 / 800 = 810.
						int width = this.activity.getWindowManager().getDefaultDisplay().getWidth();
						LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
								    width, // width
								    width * bitmap.getHeight() / bitmap.getWidth()); // height
						this.mediaContainer.setLayoutParams(lParams);
						imageView.setImageBitmap(bitmap);
					}
				}
			} else if (item.getU12() == 2) { // picture video show
				if (beforeType != 2 || this.pictureVideoView == null) {
					this.mediaContainer.removeAllViews();
					// reset all existing views
					this.imageView = null;
					if (this.pictureVideoView != null && this.pictureVideoView.isPlaying()) {
						this.pictureVideoView.pause();
					}
					this.pictureVideoView = null;
					this.webView = null;
					this.pictureVideoView = new VideoView(activity);
					this.pictureVideoView.setMediaController(new MediaController(activity));	
					LinearLayout.LayoutParams vLayout = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, // width
							ViewGroup.LayoutParams.WRAP_CONTENT); // height
					this.mediaContainer.addView(this.pictureVideoView, vLayout);
				}
				try {
					// A value starting with zip= sets no URI, so start runs on whatever URI the
					// view already holds, if any.
					String fullPath = item.getU11().trim();
					if (!fullPath.startsWith("zip=")) {
						this.pictureVideoView.setVideoURI(Uri.parse(item.getU11()));
					}
					this.pictureVideoView.requestFocus();
					this.pictureVideoView.start();
				} catch (Exception e) {
				}
			} else if (item.getU12() == 3) { // html view
				if (beforeType != 3 || this.webView == null) {
					this.mediaContainer.removeAllViews();
					// reset all existing views
					this.imageView = null;
					if (this.pictureVideoView != null && this.pictureVideoView.isPlaying()) {
						this.pictureVideoView.pause();
					}
					this.pictureVideoView = null;
					this.webView = null;
					this.webView = new WebView(activity);
					WebViewHelper.setupWebViewWithInterface(this.activity, this.webView,
							jsAgent, "evdario");
					LinearLayout.LayoutParams wLayout = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, // width
							ViewGroup.LayoutParams.WRAP_CONTENT); // height
					this.mediaContainer.addView(this.webView, wLayout);
					// Cookies are set only when the web view is created, not on each load.
					Navigator.setCookies(this.activity, null, null);
				}
				if (item.getU11().startsWith("http://")
						|| item.getU11().startsWith("https://")) {
					this.webView.loadUrl(item.getU11());
				} else {
					this.webView.loadUrl("file://" + item.getU11());
				}
			}
		} catch (Exception ex) {
			Navigator.showMessageRes(
					activity,
					R.string.msg_hint, R.string.msg_servererror);
		}
	}
	/**
	 * Stops the session recording first so the file is finalized before it can be replayed. The
	 * choices offered are play, again and quit when recording; again and quit in oral mode without
	 * recording; and cancel and quit otherwise.
	 */
	private void showFinishDialog() {
		try {
			if (this.isOralMode && this.hasRecording) {
				try {
					try {
						recorder.stop();
					} catch (RuntimeException ex) {
					}
					recorder.release();
					recorder = null;
				} catch (Exception ex) {
				}	
			}
			if (this.isOralMode) {
				if (this.hasRecording) {
					AlertDialog dialog = new AlertDialog.Builder(this.activity)
						.setIcon(R.drawable.microphone)
						.setTitle(R.string.mideo_dialog_title)
						.setMessage(R.string.mideo_dialog_msg)
						.setNeutralButton(
								R.string.mideo_dialog_playrec,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										playRecording();
									}

								})
						.setNegativeButton(
								R.string.mideo_dialog_again,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										restart();
									}

								})
						.setPositiveButton(
								R.string.app_quit,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										releaseAndClose();
									}

								}).create();
					dialog.show();	
				} else {
					AlertDialog dialog = new AlertDialog.Builder(this.activity)
						.setIcon(R.drawable.oral)
						.setTitle(R.string.mideo_dialog_title)
						.setMessage(R.string.mideo_dialog_msg)
						.setNegativeButton(
								R.string.mideo_dialog_again,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										restart();
									}

								})
						.setPositiveButton(
								R.string.app_quit,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										releaseAndClose();
									}

								}).create();
					dialog.show();
				}
			} else {
				AlertDialog dialog = new AlertDialog.Builder(this.activity)
					.setIcon(R.drawable.openbook)
					.setTitle(R.string.mideo_dialog_title)
					.setMessage(R.string.mideo_dialog_msg)
					.setNegativeButton(
							R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel only closes this alert; the player stays on its
									// current item.
									dialog.dismiss();
								}

							})
					.setPositiveButton(R.string.app_quit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									releaseAndClose();
								}
							}).create();
				dialog.show();
			}
		} catch (Exception ex) {
			Navigator.showMessageRes(activity, R.string.msg_hint,
					R.string.msg_servererror);
		}
	}

	/**
	 * Replaces the shared audio player with one on the temp recording, so releaseAndClose frees it
	 * later; a load that fails is swallowed and nothing plays.
	 */
	private void playRecording() {
		try {
			// initiate player
			if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
				this.audioPlayer.stop();
			}
			if (this.audioPlayer != null)
				this.audioPlayer.release();
			this.audioPlayer = null;
			this.audioPlayer = new MediaPlayer();
			try {
				this.audioPlayer.setDataSource(FileUtil.recordTempFile());
				this.audioPlayer.prepare();
				this.audioPlayer.start();
			} catch (IOException ex) {
			}
			this.audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
				}
			});
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Static with a weak reference so that queued delayed messages, such as the self-renewing
	 * message 6, do not keep the dialog alive; once the dialog is collected, messages are ignored.
	 */
	private static class PlayerHandler extends Handler {
		WeakReference<MideoPlayerDialog> dialogRef = null;

		PlayerHandler(MideoPlayerDialog dialog) {
			this.dialogRef = new WeakReference<MideoPlayerDialog>(dialog);
		}

		@Override
		public void handleMessage(Message message) {
			try {
				MideoPlayerDialog dialog = dialogRef.get();
				if (dialog == null) { return; }
				if (Thread.currentThread().isInterrupted()) { return; }
				switch (message.what) {
				case 2: // next item
					dialog.nextItem();
					break;
				case 33: // audio segment end
					// Only pauses; the item stays current, and the user moves on with the buttons.
					if (dialog.audioPlayer != null && dialog.audioPlayer.isPlaying()) dialog.audioPlayer.pause();
					break;
				case 35: // video segment end
					if (dialog.videoView != null && dialog.videoView.isPlaying()) dialog.videoView.pause();
					break;
				case 1: // hide the word pad after the delay
					if (System.currentTimeMillis() - dialog.lastTouchTime > dialog.hideDelay - 200) {
						dialog.clickPad.setVisibility(View.GONE);
					} 
					break;
				// Runs the scheduled task and re-arms itself every (weight + 360)
				// seconds. For example, 240 gives a 600 s interval.
				case 6: // periodic refresh
					// Posting runs the task on the handler's thread. The interval reads
					// AdManager.weight at each re-arm, so a change to it applies from the next
					// cycle.
					dialog.handler.post(dialog.interstitialTask);
					dialog.handler.sendEmptyMessageDelayed(6,
							(AdManager.weight + 360) * 1000);
					break;
				default:
					break;
				}
			} catch (Exception ex) {
			}
		}
	} // end of PlayerHandler
	
    /**
     * Posted by message 6; shows Navigator's interstitial for Navigator.currentBookId over this
     * dialog's activity.
     */
    private Runnable interstitialTask = new Runnable() {
        public void run() {
    		Navigator.showInterstitial(MideoPlayerDialog.this.activity, Navigator.currentBookId);
        }
    };
	
	/**
	 * Created during construction with the no-argument Handler constructor, which binds it to the
	 * constructing thread's looper; it is first used in onCreate.
	 */
	private PlayerHandler handler = new PlayerHandler(this);
	
	/**
	 * Runs on the Timer's own thread, so it only sends message 1 and leaves the view change to the
	 * handler.
	 */
	private class HideTimerTask extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			MideoPlayerDialog.this.handler.sendMessage(msg);
		}
	}

}
