/*
 * Plays a list of items line by line in a full-width dialog, showing each line's text, playing
 * that line's stretch of a shared audio or video clip and filling a scene area with an image, a
 * video or a web page. The digits packed into modeFlags decide whether lines advance by
 * themselves, which text is shown, and whether lines whose U8 matches the user role stay silent
 * while the microphone records. playNext and playPrevious move currentIndex and call playCurrent,
 * which loads media, seeks to the line's position and posts delayed messages to PlayerHandler that
 * later advance, pause or hide things. The audio player, the video views and the recorder are
 * fields shared by these steps and are released together in stopAndDismiss. Past the last line,
 * showEndDialog offers replaying the recording, starting again or quitting.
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
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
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
import com.evdario.ads.Navigator;
import com.evdario.ads.BitmapLoader;
import com.evdario.ads.DensityUtils;
import com.evdario.ads.FileUtil;
import com.evdario.ads.NetUtil;
import com.evdario.ads.WooResourceLoader;
import com.evdario.ads.WebViewHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.uubook.spoken8000.R;

public class MideoDialog extends Dialog {

	private Activity activity;
	private ArrayList<D1> items;
	/**
	 * Packed settings, one per decimal digit; decodeModeFlags splits them into the fields below.
	 */
	private int modeFlags;
	private long bookId;
	private String bookFileName = null;

	private boolean isUserMode = false;
	private boolean isAutoPlay = false;
	private boolean canPlayback = false;

	/**
	 * Index into items of the line on screen: -1 before the first line, and items.size() after
	 * running past the end.
	 */
	private int currentIndex = -1;
	private int textMode;
	private int practiceMode;
	private int userRole;
	private int pauseSeconds;
	/**
	 * Milliseconds a word popup stays up after the last touch that showed it.
	 */
	private int hideDelay = 8000;

	private long lastTouchTime = 0;
	private String selectedWord = "";

	private LinearLayout videoLayout;
	private LinearLayout popupPad;
	private VideoView videoView;
	private LinearLayout mediaLayout;
	private VideoView sceneVideoView;
	private LinearLayout textLayout;
	private ImageButton soundButton;
	private ImageButton screenButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton closeButton;
	private TextView chineseText;
	private TextView hintText;
	private ImageView imageView;
	private WebView webView;

	/**
	 * One player shared by every mp3 line and by playRecording; it is reused while consecutive
	 * lines share a clip.
	 */
	private MediaPlayer audioPlayer = null;
	private MediaRecorder recorder = null;

	private SelectionEditText textBox;
	/**
	 * Created with the dialog, so it is bound to the looper of the thread that constructed the
	 * dialog; every delayed message for playback, pausing, ads and the popup goes through it.
	 */
	private PlayerHandler handler = new PlayerHandler(this);
	private JsAgent jsAgent;
	private Typeface typeface;

	public MideoDialog(Activity activity, long bookId, ArrayList<D1> items, int modeFlags) {
		super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		this.items = items;
		this.modeFlags = modeFlags;
		this.bookId = bookId;
		// Base name of the book's file, passed with each media path to WooResourceLoader.loadFile
		// when a clip or scene is extracted.
		this.bookFileName = FileUtil.bookFileBase(bookId);
		if (Navigator.fullScreen) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Runs in the constructor so the mode fields are set before onCreate builds the views and
		// hides buttons based on them.
		decodeModeFlags();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// This layout is replaced right away by initViews, which sets mideo_player as the content.
		setContentView(R.layout.mideo_setup);
		Navigator.cacheScreenSize(activity);
		this.typeface = Typeface.createFromAsset(activity.getAssets(), "segoeui.ttf");
		initViews();
		// currentIndex starts at -1, so this first call plays item 0; an empty list goes straight
		// to the end dialog.
		playNext();
		// The first interstitial is due after 360 seconds; PlayerHandler then reposts MSG_SHOW_AD
		// itself.
		handler.sendEmptyMessageDelayed(PlayerHandler.MSG_SHOW_AD, 360 * 1000);
	}

	@Override
	protected void onStop() {
		Navigator.dialogState = 0;
		activity = null;
		items = null;
		stopAndDismiss();
		super.onStop();
	}

	/**
	 * Toggle portrait ↔ landscape. Cycles: portrait → landscape, landscape → portrait.
	 */
	private void toggleOrientation() {
		// Orientations other than portrait or landscape leave the request unchanged, though the
		// screen size is still cached again.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// The cached Navigator.screenWidth is the limit the word popup is clamped to in the text
		// box's touch listener.
		Navigator.cacheScreenSize(activity);
	}

	// Each decimal digit of the flags holds one setting.
	private void decodeModeFlags() {
		// Reading digits from the right: units (2 means user mode), tens (2 means auto play),
		// hundreds textMode, thousands userRole, ten-thousands practiceMode, hundred-thousands (1
		// enables recording and playback) and millions pauseSeconds. For example, 3112322 gives
		// user mode, auto play, textMode 3, userRole 2, practiceMode 1, canPlayback true and
		// pauseSeconds 3.
		int mode = modeFlags % 10;
		isUserMode = mode == 2;
		isAutoPlay = modeFlags % 100 / 10 == 2;
		canPlayback = modeFlags % 1000000 / 100000 == 1;
		textMode = modeFlags % 1000 / 100;
		practiceMode = modeFlags % 100000 / 10000;
		userRole = modeFlags % 10000 / 1000;
		pauseSeconds = modeFlags % 10000000 / 1000000;
	}

	/**
	 * Runs on the Timer's own thread, so it only sends MSG_HIDE_POPUP and leaves the view change
	 * to PlayerHandler on the handler's thread.
	 */
	private class HideTimerTask extends TimerTask {
		public void run() {
			Message message = new Message();
			message.what = PlayerHandler.MSG_HIDE_POPUP;
			handler.sendMessage(message);
		}
	}

	/**
	 * Releases the recorder, the audio player and both video views, each in its own try block so a
	 * failure in one still lets the rest and the dismiss run. The video views are paused and
	 * dropped rather than released. Called from the close button, the end dialog's quit buttons
	 * and onStop.
	 */
	private void stopAndDismiss() {
		try {
			if (recorder != null) {
				try {
					// stop throws a RuntimeException when nothing was recorded or the recorder is
					// not recording; it is ignored so release still frees the microphone.
					recorder.stop();
				} catch (RuntimeException e) {
				}
				recorder.release();
				recorder = null;
			}
		} catch (Exception e) {
		}
		try {
			if (this.audioPlayer != null) {
				audioPlayer.release();
				audioPlayer = null;
			}
		} catch (Exception e) {
		}
		try {
			if (this.videoView != null) {
				videoView.pause();
				videoView = null;
			}
		} catch (Exception e) {
		}
		try {
			if (this.sceneVideoView != null) {
				sceneVideoView.pause();
				sceneVideoView = null;
			}
		} catch (Exception e) {
		}
		try {
			this.dismiss();
		} catch (Exception e) {
			// A failing dismiss is reported through Navigator.showMessageRes with the same strings
			// used for errors throughout this class.
			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_servererror);
		}
	}

	/**
	 * Reached from the end dialog's again button; in user mode with playback the recorder was
	 * already stopped and released there, so startRecording builds a new one.
	 */
	private void restart() {
		try {
			// Resetting to -1 makes playNext start again from the first line. In user mode with
			// playback the retry is recorded afresh, as in initViews.
			if (isUserMode && canPlayback) {
				FileUtil.deleteRecordTemp();
				startRecording();
			}
			this.currentIndex = -1;
			playNext();
		} catch (Exception e) {
			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_servererror);
		}
	}

	/**
	 * Replaces the content with the player layout, looks up its views and wires their listeners,
	 * with the word popup starting hidden. When user mode and playback are both set, the earlier
	 * recording file is deleted and recording starts; any exception shows the error message and
	 * skips recording.
	 */
	private void initViews() {
		try {
			this.setContentView(R.layout.mideo_player);
			videoLayout = (LinearLayout) this.findViewById(R.id.mideoVideoLL);
			popupPad = (LinearLayout) this.findViewById(R.id.clickMideoPad);
			popupPad.setVisibility(View.GONE);
			mediaLayout = (LinearLayout) this.findViewById(R.id.mideoMediaLL);
			Button searchWordBtn = (Button) this.findViewById(R.id.searchWordMideoBtn);
			searchWordBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					popupPad.setVisibility(View.GONE);
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Navigator.showSearchWord(activity, selectedWord);
						}
					});
				}
			});
			Button pracWordBtn = (Button) this.findViewById(R.id.pracWordMideoBtn);
			pracWordBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					popupPad.setVisibility(View.GONE);
					Navigator.practiceWord(activity, selectedWord);
				}
			});
			Button oralWordBtn = (Button) this.findViewById(R.id.oralWordMideoBtn);
			oralWordBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					popupPad.setVisibility(View.GONE);
					Navigator.speakWord(activity, selectedWord);
				}
			});
			textLayout = (LinearLayout) this.findViewById(R.id.mideoEnLL);
			textLayout.removeAllViews();
			// The text view is built here rather than in the layout, using the app's text size and
			// the typeface loaded in onCreate, and it replaces anything already in textLayout.
			textBox = new SelectionEditText(activity);
			textBox.setTextColor(Color.BLACK);
			textBox.setTextSize(Navigator.textSize);
			textBox.setTypeface(typeface);
			textLayout.addView(textBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			textBox.requestFocus();
			// Down places the popup near the finger; up and move read the word at the selection
			// and show or hide the popup. An empty text box returns false at once and leaves the
			// popup as it is.
			textBox.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					MarginLayoutParams margin = (MarginLayoutParams) popupPad.getLayoutParams();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (textBox.getText().toString().trim().length() < 1)
							return false;
						try {
							// The popup's left edge follows the touch but is clamped to end 20 px
							// inside the screen, with 144 dp reserved for the popup. For example,
							// at density 3 (432 px) on a 1080 px screen, a touch at x 800 gives
							// 800 + 432 = 1232 > 1060, so the margin becomes 1060 - 432 = 628.
							margin.leftMargin = (int) (event.getX() + textLayout.getLeft());
							if (margin.leftMargin + DensityUtils.dpToPx(activity, 144.0F) > Navigator.screenWidth - 20) {
								margin.leftMargin = Navigator.screenWidth - 20 - DensityUtils.dpToPx(activity, 144.0F);
							}
							// The popup goes one text line above the touch; if that leaves less
							// than one text size of room at the top, it goes one text size below
							// the touch instead.
							margin.topMargin = (int) (event.getY() - popupPad.getHeight() - textBox.getTextSize() + textLayout
									.getTop());
							if (margin.topMargin < textBox.getTextSize()) {
								margin.topMargin = (int) (event.getY() + textBox.getTextSize());
							}
						} catch (Exception e) {
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						if (textBox.getText().toString().trim().length() < 1)
							return false;
						// The word at the selection start is taken from the shown text, this line's
						// U9 (still shown after the last line). The listener returns false so the
						// edit text still handles the touch and moves its selection.
						selectedWord = Navigator.extractWord(textBox.getText().toString(),
								textBox.getSelectionStart());
						try {
							if (!selectedWord.equals("")) {
								popupPad.setVisibility(View.VISIBLE);
								popupPad.setLayoutParams(margin);
								popupPad.requestLayout();
								popupPad.invalidate();
								// Each showing starts a new Timer; the time check in PlayerHandler
								// keeps an earlier touch's timer from hiding a popup shown more
								// recently.
								Timer timer = new Timer();
								lastTouchTime = System.currentTimeMillis();
								timer.schedule(new HideTimerTask(), hideDelay);
							} else {
								popupPad.setVisibility(View.GONE);
							}
						} catch (Exception e) {
						}
						break;
					}
					return false;
				}
			});
			chineseText = (TextView) this.findViewById(R.id.cnDTV);
			chineseText.setText("");
			hintText = (TextView) this.findViewById(R.id.hintDTV);
			hintText.setText("");
			soundButton = (ImageButton) this.findViewById(R.id.soundDIB);
			soundButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View view) {
					// The sound button does nothing in auto play. A press while the clip is
					// playing pauses it, keeping the clip for the next press or line.
					if (isAutoPlay)
						return;
					if (audioPlayer != null && audioPlayer.isPlaying()) {
						audioPlayer.pause();
					} else {
						try {
							// Only lines whose U5 ends in .mp3 replay here, and in user mode the
							// user's own lines stay silent; otherwise playback restarts from this
							// line's U6 in the cached clip that playCurrent wrote.
							if (!items.get(currentIndex).getU5().trim().toLowerCase().endsWith(".mp3"))
								return;
							boolean userMode = isUserMode && items.get(currentIndex).getU8() == userRole;
							if (userMode)
								return;
							// A null player means the clip was never opened in this dialog or the
							// player was released for a video line, so it is reopened from the
							// cache file.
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
						} catch (Exception e) {
						}
					}
				}
			});
			screenButton = (ImageButton) this.findViewById(R.id.screenDIB);
			screenButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View view) {
					toggleOrientation();
				}
			});
			prevButton = (ImageButton) this.findViewById(R.id.prevDIB);
			prevButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View view) {
					// On the first line, the previous button opens the end dialog instead. Pending
					// pause messages are cleared as for the next button.
					handler.removeMessages(PlayerHandler.MSG_PAUSE_AUDIO);
					handler.removeMessages(PlayerHandler.MSG_PAUSE_VIDEO);
					// currentIndex - 1 > -1 means the current line is index 1 or later.
					if (currentIndex - 1 > -1) {
						playPrevious();
					} else {
						showEndDialog();
					}
				}
			});
			// Auto play and user mode hide the previous button, and auto play also hides next;
			// playCurrent shows next, and outside user mode previous, again on the last line.
			if (isAutoPlay || isUserMode)
				prevButton.setVisibility(View.GONE);
			nextButton = (ImageButton) this.findViewById(R.id.nextDIB);
			nextButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View view) {
					// Clearing pending pause messages keeps a pause timed for the line being left
					// from stopping the next line's clip part way through.
					handler.removeMessages(PlayerHandler.MSG_PAUSE_AUDIO);
					handler.removeMessages(PlayerHandler.MSG_PAUSE_VIDEO);
					// Past the last line, the end dialog opens instead of advancing.
					if (currentIndex + 1 < items.size()) {
						playNext();
					} else {
						showEndDialog();
					}
				}
			});
			if (isAutoPlay)
				nextButton.setVisibility(View.GONE);
			closeButton = (ImageButton) this.findViewById(R.id.closeDIB);
			closeButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View view) {
					stopAndDismiss();
				}
			});
			// Recording is set up only for user mode with playback, and the old recording file is
			// deleted first.
			if (!isUserMode || !canPlayback)
				return;
			FileUtil.deleteRecordTemp();
		} catch (Exception e) {
			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_servererror);
			return;
		}
		startRecording();
	}

	/**
	 * Records microphone audio as AMR narrowband in a 3GPP container to FileUtil.recordTempFile,
	 * setting source, format, file and encoder before prepare and start, as MediaRecorder
	 * requires. The recorder keeps running across lines until showEndDialog or stopAndDismiss
	 * stops it; any failure leaves recording off without a message.
	 */
	private void startRecording() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(FileUtil.recordTempFile());
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			try {
				// A failed prepare is ignored here; start then throws an IllegalStateException,
				// which the outer try swallows.
				recorder.prepare();
			} catch (IOException exception) {
			}
			recorder.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Steps back one line; the previous button calls this only when currentIndex is at least 1, so
	 * the guard below does not trip from there.
	 */
	private void playPrevious() {
		try {
			currentIndex--;
			if (currentIndex < 0) {
				Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
				return;
			}
			playCurrent();
		} catch (Exception e) {
			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_servererror);
		}
	}

	/**
	 * Steps forward one line; running past the end opens the end dialog and leaves currentIndex at
	 * items.size(). Called by the next button, MSG_PLAY_NEXT, the completion listeners on the last
	 * line, restart and onCreate.
	 */
	private void playNext() {
		try {
			currentIndex++;
			if (currentIndex >= items.size()) {
				showEndDialog();
				return;
			}
			playCurrent();
		} catch (Exception e) {
			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_servererror);
		}
	}

	/**
	 * Shows the line at currentIndex in three parts: its text, then its stretch of the clip named
	 * by U5 together with the delayed message that ends or follows it, then the scene area from
	 * U11 and U12. Failures inside the media part are swallowed; any other failure shows the error
	 * message.
	 */
	private void playCurrent() {
		D1 item;
		try {
			item = items.get(currentIndex);
			boolean showEnglish;
			boolean showChinese;
			// On the user's own line in user mode, practiceMode decides the text, otherwise
			// textMode: 1 shows U9 in the text box, 2 shows U10, 3 shows both and any other value
			// neither.
			if (isUserMode) {
				if (userRole == item.getU8()) {
					showEnglish = practiceMode == 1 || practiceMode == 3;
					showChinese = practiceMode == 2 || practiceMode == 3;
					soundButton.setImageResource(R.drawable.microphone);
					hintText.setText("用户练习。。。");
				} else {
					showEnglish = textMode == 1 || textMode == 3;
					showChinese = textMode == 2 || textMode == 3;
					// A U5 shorter than 7 characters gets the plain icon and an empty hint.
					if (item.getU5() == null || item.getU5().length() < 7) {
						soundButton.setImageResource(R.drawable.read1);
						hintText.setText("");
					} else {
						soundButton.setImageResource(R.drawable.read2);
						hintText.setText("正在朗读。。。");
					}
				}
			} else {
				showEnglish = textMode == 1 || textMode == 3;
				showChinese = textMode == 2 || textMode == 3;
				if (item.getU5() == null || item.getU5().length() < 7) {
					soundButton.setImageResource(R.drawable.read1);
					hintText.setText("");
				} else {
					soundButton.setImageResource(R.drawable.read2);
					hintText.setText("正在朗读。。。");
				}
			}
			if (showEnglish) {
				textBox.setText(item.getU9());
			} else {
				textBox.setText("");
			}
			if (showChinese) {
				chineseText.setText(item.getU10());
			} else {
				chineseText.setText("");
			}
			// True only on lines whose U8 equals userRole in user mode: their clip is left paused
			// instead of played, and each scheduled delay gets pauseSeconds * 1000 ms extra.
			boolean userMode = isUserMode && item.getU8() == userRole;
			if (item.getU5() != null && item.getU5().trim().length() > 6) {
				// The clip is reloaded from the book for the first line, after a line whose U7 is
				// -1, or when U5 differs from the previous line's; otherwise consecutive lines
				// share the cached file and the open player and only seek. For example, two lines
				// with U5 zip=a.mp3 and U6 1000 and 4000 load the file once, and the second seeks
				// to 4000.
				boolean reload = currentIndex == 0 || items.get(currentIndex - 1).getU7() == -1
						|| items.get(currentIndex - 1).getU5() == null
						|| !items.get(currentIndex - 1).getU5().trim()
								.equals(item.getU5().trim());
				try {
					// The first four characters are taken as the "zip=" prefix, and the rest is
					// passed to WooResourceLoader as the path.
					String mediaPath = item.getU5().trim()
							.substring("zip=".length());
					if (mediaPath.toLowerCase().endsWith(".mp3")) {
						if (reload) {
							// The old cache file is deleted before this line's clip is extracted
							// to the same path.
							FileUtil.deleteCached("evdario_cache.mp3");
							File mp3 = WooResourceLoader.loadFile(activity, bookFileName, mediaPath,
									FileUtil.getCacheDir() + "evdario_cache.mp3", bookId);
							// deleteOnExit marks the extracted file for removal when the virtual
							// machine exits normally.
							if (mp3 != null)
								mp3.deleteOnExit();
							try {
								// A player that is still playing is reset and reused; an idle one
								// is released and replaced by a new player.
								if (audioPlayer != null && audioPlayer.isPlaying()) {
									audioPlayer.reset();
								} else {
									if (audioPlayer != null)
										audioPlayer.release();
									audioPlayer = new MediaPlayer();
								}
								if (mp3 != null) {
									audioPlayer.setDataSource(mp3.getAbsolutePath());
									audioPlayer.prepare();
									audioPlayer.start();
									audioPlayer.pause();
									// On the user's own line, the clip is opened but left paused.
									if (userMode) {
										if (audioPlayer != null) {
											audioPlayer.pause();
										}
									} else {
										audioPlayer.seekTo(item.getU6());
										audioPlayer.start();
									}
								}
							} catch (Exception ex) {
							}
						} else {
							// Same clip as the previous line: the user's own line pauses the
							// player, and any other line seeks into the cached file, reopening it
							// if the player was dropped.
							if (userMode) {
								if (audioPlayer != null) {
									audioPlayer.pause();
								}
							} else {
								if (audioPlayer == null) {
									audioPlayer = new MediaPlayer();
									audioPlayer.setDataSource(FileUtil.getCacheDir() + "evdario_cache.mp3");
									audioPlayer.prepare();
									audioPlayer.start();
									audioPlayer.pause();
									audioPlayer.seekTo(item.getU6());
									audioPlayer.start();
								} else {
									audioPlayer.seekTo(item.getU6());
									audioPlayer.start();
								}
							}
						}
						// Auto play timing: the next line plays after the gap between the two
						// lines' U3; if that is not positive and U7 is 0, after the gap between
						// their U6; otherwise after the whole clip's duration. For example, U3
						// values 10000 and 13500 on the user's line with pauseSeconds 3 give 3500
						// + 3000 = 6500 ms.
						if (currentIndex + 1 < items.size()) {
							int startDiff = items.get(currentIndex + 1).getU3()
									- item.getU3();
							if (isAutoPlay) {
								if (startDiff > 0) {
									handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, startDiff
											+ (userMode ? pauseSeconds * 1000 : 0));
								} else if (item.getU7() == 0) {
									int posDiff = items.get(currentIndex + 1).getU6()
											- item.getU6();
									if (posDiff > 0) {
										handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, posDiff
												+ (userMode ? pauseSeconds * 1000 : 0));
									} else {
										handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT,
												audioPlayer.getDuration() + (userMode ? pauseSeconds * 1000 : 0));
									}
								} else {
									handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, audioPlayer.getDuration()
											+ (userMode ? pauseSeconds * 1000 : 0));
								}
							} else {
								// Without auto play nothing advances; when U7 is 0, a pause is
								// posted so the clip stops where the next line starts, using the
								// U6 gap first and the U3 gap second.
								if (item.getU7() == 0) {
									int posDiff = items.get(currentIndex + 1).getU6()
											- item.getU6();
									if (posDiff > 0) {
										handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PAUSE_AUDIO, posDiff
												+ (userMode ? pauseSeconds * 1000 : 0));
									} else if (startDiff > 0) {
										handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PAUSE_AUDIO, startDiff
												+ (userMode ? pauseSeconds * 1000 : 0));
									}
								}
							}
						} else {
							// On the last line the navigation buttons are shown again, and when
							// the clip finishes, playNext runs past the end and opens the end
							// dialog.
							if (!isUserMode)
								prevButton.setVisibility(View.VISIBLE);
							nextButton.setVisibility(View.VISIBLE);
							audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									playNext();
								}
							});
						}
					} else if (mediaPath.toLowerCase().endsWith(".mp4")
							|| mediaPath.toLowerCase().endsWith(".3gp")) {
						// Video lines use videoView, so the audio player is released and set to
						// null; a later mp3 line then opens a new player.
						if (audioPlayer != null)
							audioPlayer.release();
						audioPlayer = null;
						if (reload) {
							File movFile;
							// The cache file is chosen by the extension of the trimmed U5, so mp4
							// and 3gp clips keep separate cache files.
							if (item.getU5().trim().endsWith(".mp4")) {
								FileUtil.deleteCached("evdario_cache.mp4");
								movFile = WooResourceLoader.loadFile(activity, bookFileName, mediaPath,
										FileUtil.getCacheDir() + "evdario_cache.mp4", bookId);
							} else {
								FileUtil.deleteCached("evdario_cache.3gp");
								movFile = WooResourceLoader.loadFile(activity, bookFileName, mediaPath,
										FileUtil.getCacheDir() + "evdario_cache.3gp", bookId);
							}
							if (movFile != null)
								movFile.deleteOnExit();
							try {
								// A video view that is still playing is kept and given the new
								// file; otherwise the video area is cleared and a new view with
								// its own MediaController is added.
								if (videoView != null && videoView.isPlaying()) {
									videoView.pause();
								} else {
									videoLayout.removeAllViews();
									videoView = new VideoView(activity);
									videoView.setMediaController(new MediaController(activity));
									LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
											LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									videoLayout.addView(videoView, layoutParams);
								}
								videoView.setVideoURI(Uri.parse(movFile.getAbsolutePath()));
								videoView.requestFocus();
								videoView.start();
								videoView.pause();
								if (userMode) {
									if (videoView != null) {
										videoView.pause();
									}
								} else {
									videoView.seekTo(item.getU6());
									videoView.start();
								}
							} catch (Exception ex) {
							}
						} else {
							// Same clip as before: the video view is paused on the user's line, or
							// seeks to U6, with a new view opened on the cached file when none
							// exists.
							if (userMode) {
								if (videoView != null) {
									videoView.pause();
								}
							} else {
								if (videoView == null) {
									videoLayout.removeAllViews();
									videoView = new VideoView(activity);
									videoView.setMediaController(new MediaController(activity));
									LinearLayout.LayoutParams videoLayoutParams = new LinearLayout.LayoutParams(
											LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									videoLayout.addView(videoView, videoLayoutParams);
									try {
										String cachedPath;
										if (item.getU5().trim().endsWith(".mp4")) {
											cachedPath = FileUtil.getCacheDir() + "evdario_cache.mp4";
										} else {
											cachedPath = FileUtil.getCacheDir() + "evdario_cache.3gp";
										}
										videoView.setVideoURI(Uri.parse(cachedPath));
										videoView.requestFocus();
										videoView.start();
										videoView.pause();
										videoView.seekTo(item.getU6());
										videoView.start();
									} catch (Exception ex) {
									}
								} else {
									videoView.seekTo(item.getU6());
									videoView.start();
								}
							}
						}
						// Scheduling matches the audio branch, using videoView's duration and
						// MSG_PAUSE_VIDEO instead.
						if (currentIndex + 1 < items.size()) {
							int startDiff = items.get(currentIndex + 1).getU3()
									- item.getU3();
							if (isAutoPlay) {
								if (startDiff > 0) {
									handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, startDiff
											+ (userMode ? pauseSeconds * 1000 : 0));
								} else if (item.getU7() == 0) {
									int posDiff = items.get(currentIndex + 1).getU6()
											- item.getU6();
									if (posDiff > 0) {
										handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, posDiff
												+ (userMode ? pauseSeconds * 1000 : 0));
									} else {
										handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, videoView.getDuration()
												+ (userMode ? pauseSeconds * 1000 : 0));
									}
								} else {
									handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, videoView.getDuration()
											+ (userMode ? pauseSeconds * 1000 : 0));
								}
							} else {
								if (item.getU7() == 0) {
									int posDiff = items.get(currentIndex + 1).getU6()
											- item.getU6();
									if (posDiff > 0) {
										handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PAUSE_VIDEO, posDiff
												+ (userMode ? pauseSeconds * 1000 : 0));
									} else if (startDiff > 0) {
										handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PAUSE_VIDEO, startDiff
												+ (userMode ? pauseSeconds * 1000 : 0));
									}
								}
							}
						} else {
							if (!isUserMode)
								prevButton.setVisibility(View.VISIBLE);
							nextButton.setVisibility(View.VISIBLE);
							// As with audio, finishing the last line's video runs playNext, which
							// opens the end dialog.
							videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									playNext();
								}
							});
						}
					}
				} catch (Exception e) {
				}
			} else {
				// With no clip, only auto play schedules anything: the U3 gap, then the U6 gap,
				// then a fixed 5000 ms, each plus pauseSeconds on the user's line. For example,
				// equal U3 and U6 values give 5000 ms, or 8000 ms on the user's line with
				// pauseSeconds 3.
				if (isAutoPlay) {
					if (currentIndex + 1 < items.size()) {
						int startDiff = items.get(currentIndex + 1).getU3()
								- item.getU3();
						if (startDiff > 0) {
							handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, startDiff
									+ (userMode ? pauseSeconds * 1000 : 0));
						} else {
							int posDiff = items.get(currentIndex + 1).getU6()
									- item.getU6();
							if (posDiff > 0) {
								handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, posDiff
										+ (userMode ? pauseSeconds * 1000 : 0));
							} else {
								handler.sendEmptyMessageDelayed(PlayerHandler.MSG_PLAY_NEXT, 5000
										+ (userMode ? pauseSeconds * 1000 : 0));
							}
						}
					} else {
						if (!isUserMode)
							prevButton.setVisibility(View.VISIBLE);
						nextButton.setVisibility(View.VISIBLE);
					}
				}
			}
			// The scene view is rebuilt only when the scene type differs from the previous line's
			// or when going back left another type's view shown, and U12 values of 0 and 1 both
			// use the ImageView. On the first line prevScene is -1, so a view is always built.
			int prevScene = -1;
			if (currentIndex > 0) {
				prevScene = items.get(currentIndex - 1).getU12();
			}
			if (item.getU12() <= 1) {
				if (prevScene != 1 && prevScene != 0 || imageView == null) {
					mediaLayout.removeAllViews();
					imageView = null;
					if (sceneVideoView != null && sceneVideoView.isPlaying()) {
						sceneVideoView.pause();
					}
					sceneVideoView = null;
					webView = null;
					imageView = new ImageView(activity);
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setAdjustViewBounds(true);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					mediaLayout.addView(imageView, layoutParams);
				}
				// A U11 longer than 6 characters after trimming is loaded as a bitmap; a null
				// result shows the default drawable.
				if (item.getU11() != null && item.getU11().trim().length() > 6) {
					Bitmap bmp = BitmapLoader.loadBitmap(activity, item.getU11());
					if (bmp == null) {
						imageView.setImageResource(R.drawable.evdario);
					} else {
						// The scene area takes the display width and keeps the bitmap's aspect
						// ratio: an 800 x 600 bitmap on a 1080 px display gives 600 * 1080 / 800 =
						// 810 px of height.
						int sceneW = activity.getWindowManager().getDefaultDisplay()
								.getWidth();
						int sceneH = bmp.getHeight() * sceneW / bmp.getWidth();
						LinearLayout.LayoutParams sceneLP = new LinearLayout.LayoutParams(sceneW,
								sceneH);
						mediaLayout.setLayoutParams(sceneLP);
						imageView.setImageBitmap(bmp);
					}
				} else {
					// Without an image, even and odd line indices alternate between two banner
					// drawables.
					if (currentIndex % 2 == 0) {
						imageView.setImageResource(R.drawable.woo_banner1);
					} else {
						imageView.setImageResource(R.drawable.woo_banner2);
					}
				}
			} else if (item.getU12() == 2) {
				if (prevScene != 2 || sceneVideoView == null) {
					mediaLayout.removeAllViews();
					imageView = null;
					if (sceneVideoView != null && sceneVideoView.isPlaying()) {
						sceneVideoView.pause();
					}
					sceneVideoView = null;
					webView = null;
					sceneVideoView = new VideoView(activity);
					sceneVideoView.setMediaController(new MediaController(activity));
					LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					mediaLayout.addView(sceneVideoView, videoParams);
				}
				try {
					// Sources starting with zip= are extracted from the book into a scene cache
					// file chosen by extension; anything else is parsed as a URI and played
					// directly. The scene video starts at once, and no message is scheduled for
					// it.
					if (item.getU11().trim().startsWith("zip=")) {
						String sceneSrc = item.getU11().trim()
								.substring("zip=".length());
						File sceneFile;
						if (item.getU11().trim().endsWith(".mp4")) {
							FileUtil.deleteCached("evdario_scene.mp4");
							sceneFile = WooResourceLoader.loadFile(activity, bookFileName, sceneSrc,
									FileUtil.getCacheDir() + "evdario_scene.mp4", bookId);
						} else {
							FileUtil.deleteCached("evdario_scene.3gp");
							sceneFile = WooResourceLoader.loadFile(activity, bookFileName, sceneSrc,
									FileUtil.getCacheDir() + "evdario_scene.3gp", bookId);
						}
						sceneFile.deleteOnExit();
						sceneVideoView.setVideoURI(Uri.parse(sceneFile.getAbsolutePath()));
					} else {
						sceneVideoView.setVideoURI(Uri.parse(item.getU11()));
					}
					sceneVideoView.requestFocus();
					sceneVideoView.start();
				} catch (Exception ex) {
				}
			} else if (item.getU12() == 3) {
				// The web view is built once for a run of lines with U12 equal to 3 and is set up
				// through WebViewHelper with jsAgent.
				if (prevScene != 3 || webView == null) {
					mediaLayout.removeAllViews();
					imageView = null;
					if (sceneVideoView != null && sceneVideoView.isPlaying()) {
						sceneVideoView.pause();
					}
					sceneVideoView = null;
					webView = null;
					webView = new WebView(activity);
					WebViewHelper.setupWebView(activity, this.webView,
							jsAgent);
					LinearLayout.LayoutParams sceneParams = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					mediaLayout.addView(webView, sceneParams);
					Navigator.setCookies(activity, null, null);
				}
				// Absolute http or https addresses load as they are; anything else is resolved
				// against the book's base URL from NetUtil, with zip= removed through
				// Navigator.replaceAll.
				if (item.getU11().startsWith("http://") || item.getU11().startsWith("https://")) {
					this.webView.loadUrl(item.getU11());
				} else {
					this.webView.loadUrl(NetUtil.getBaseUrl(bookId)
							+ Navigator.replaceAll(item.getU11(), "zip=", ""));
				}
			}
		} catch (Exception e) {
			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_servererror);
		}
	}

	/**
	 * Opened past the last line, or from the previous button on the first line. In user mode with
	 * playback, the recording is stopped and released first so the file is finished before
	 * playRecording reads it. The buttons then depend on mode: replay, again or quit with
	 * playback; again or quit in user mode alone; cancel or quit otherwise.
	 */
	private void showEndDialog() {
		try {
			if (isUserMode && canPlayback) {
				try {
					try {
						recorder.stop();
					} catch (RuntimeException e) {
					}
					recorder.release();
					recorder = null;
				} catch (Exception e) {
				}
			}
			if (isUserMode) {
				if (canPlayback) {
					new AlertDialog.Builder(activity).setIcon(R.drawable.microphone)
							.setTitle(R.string.mideo_dialog_title)
							.setMessage(R.string.mideo_dialog_msg)
							.setNeutralButton(R.string.mideo_dialog_playrec, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
									playRecording();
								}
							})
							.setNegativeButton(R.string.mideo_dialog_again, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
									restart();
								}
							})
							.setPositiveButton(R.string.app_quit, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
									stopAndDismiss();
								}
							}).create().show();
				} else {
					new AlertDialog.Builder(activity).setIcon(R.drawable.oral)
							.setTitle(R.string.mideo_dialog_title)
							.setMessage(R.string.mideo_dialog_msg)
							.setNegativeButton(R.string.mideo_dialog_again, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
									restart();
								}
							})
							.setPositiveButton(R.string.app_quit, new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int i) {
									dialog.dismiss();
									stopAndDismiss();
								}
							}).create().show();
				}
			} else {
				new AlertDialog.Builder(activity).setIcon(R.drawable.openbook)
						.setTitle(R.string.mideo_dialog_title)
						.setMessage(R.string.mideo_dialog_msg)
						.setNegativeButton(R.string.str_cancel, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								// Cancel closes only this alert and leaves the player dialog open
								// on its current index.
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.app_quit, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								stopAndDismiss();
							}
						}).create().show();
			}
		} catch (Exception e) {
			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_servererror);
		}
	}

	/**
	 * Drops whatever audio player exists and plays the file at FileUtil.recordTempFile with a new
	 * one. The completion listener is empty, so the end of playback triggers nothing and the
	 * player dialog stays open.
	 */
	private void playRecording() {
		try {
			if (audioPlayer != null && audioPlayer.isPlaying()) {
				audioPlayer.stop();
			}
			if (audioPlayer != null)
				audioPlayer.release();
			audioPlayer = null;
			audioPlayer = new MediaPlayer();
			try {
				audioPlayer.setDataSource(FileUtil.recordTempFile());
				audioPlayer.prepare();
				audioPlayer.start();
			} catch (IOException exception) {
			}
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Runs delayed work for the dialog while holding it only through a WeakReference, so messages
	 * that arrive after the dialog has been collected are dropped.
	 */
	private static class PlayerHandler extends Handler {
		WeakReference<MideoDialog> dialogRef = null;

		public static final int MSG_HIDE_POPUP = 1;
		public static final int MSG_PLAY_NEXT = 2;
		public static final int MSG_SHOW_AD = 6;
		public static final int MSG_PAUSE_AUDIO = 33;
		public static final int MSG_PAUSE_VIDEO = 35;

		PlayerHandler(MideoDialog dialog) {
			dialogRef = new WeakReference<>(dialog);
		}

		public void handleMessage(Message message) {
			try {
				MideoDialog dialog = dialogRef.get();
				if (dialog == null)
					return;
				if (Thread.currentThread().isInterrupted())
					return;
				switch (message.what) {
				case MSG_PLAY_NEXT:
					dialog.playNext();
					break;
				case MSG_PAUSE_AUDIO:
					if (dialog.audioPlayer != null && dialog.audioPlayer.isPlaying()) {
						dialog.audioPlayer.pause();
					}
					break;
				case MSG_PAUSE_VIDEO:
					if (dialog.videoView != null && dialog.videoView.isPlaying()) {
						dialog.videoView.pause();
					}
					break;
				case MSG_HIDE_POPUP:
					// The check against hideDelay - 200 ignores timers from older touches. With
					// touches at 0 and 5000 ms, the first timer fires at 8000 ms, finds 3000 ms
					// elapsed and keeps the popup; the second fires at 13000 ms, finds 8000 ms and
					// hides it.
					if (System.currentTimeMillis() - dialog.lastTouchTime > dialog.hideDelay - 200) {
						dialog.popupPad.setVisibility(View.GONE);
					}
					break;
				case MSG_SHOW_AD:
					dialog.handler.post(dialog.interstitialTask);
					// The ad message posts itself again, repeating every weight + 360 seconds.
					// For example, weight 40 gives 400000 ms.
					dialog.handler.sendEmptyMessageDelayed(MSG_SHOW_AD,
							(AdManager.weight + 360) * 1000);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Posted on each MSG_SHOW_AD; it reads activity only when it runs, so it uses whatever
	 * activity the dialog holds at that moment.
	 */
	private Runnable interstitialTask = new Runnable() {
		@Override
		public void run() {
			Navigator.showInterstitial(activity, Navigator.currentBookId);
		}
	};
}
