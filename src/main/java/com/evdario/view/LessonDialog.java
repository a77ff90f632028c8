/*
 * Plays a lesson's audio through the shared AudioPlayer while listing its sentences and
 * highlighting the one being heard. The constructor picks the lesson id from Navigator.chapters
 * and sets the audio source. onCreate builds three pads (listen, record, recite), loads the
 * sentence list, starts playback and posts syncTask. syncTask starts progressTask, which every 300
 * ms moves the seek bar and calls syncHighlight to map the audio position onto a sentence through
 * Navigator.positions. In record and recite modes syncHighlight pauses the audio when a new
 * sentence begins. Microphone recording and its playback use their own MediaRecorder and
 * MediaPlayer, released in onStop.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.ads.FileUtil;
import me.uubook.spoken8000.R;

/**
 * Lesson Dialog
 * 
 * 
 */
public class LessonDialog extends Dialog {
	/** activity */
	private Activity activity;
	private LessonAdapter adapter;
	private List<Map<String, Object>> lessons;
	private ListView listView;
	/**
	 * Row currently highlighted, -1 until the first highlight; highlightItem and syncHighlight
	 * compare against it to detect a sentence change.
	 */
	private int selectedIndex = -1;
	private Button readButton;
	private Button selectedButton;
	private SeekBar seekBar;
	private LinearLayout playPad;
	private LinearLayout recordPad;
	private LinearLayout recitePad;
	private TextView recordHint;
	private EditText reciteEdit;
	private long lessonId;
	/**
	 * 0 shows the play pad, 1 the record pad and 2 the recite pad; 1 and 2 also make syncHighlight
	 * pause at each sentence boundary.
	 */
	private byte mode = 0;
	private MediaPlayer player = null;
	private MediaRecorder recorder = null;
	/**
	 * recording and playing guard each other: the record button refuses to start while the
	 * recording plays, and the play button refuses while recording.
	 */
	private boolean recording = false;
	private boolean playing = false;
	private LessonHandler handler = new LessonHandler(this);

	public LessonDialog(Activity activity, String audioSource) {
		super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity = activity;
		if (Navigator.fullScreen)
			this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// With no chapters the constructor returns early, leaving lessonId at 0 and the audio
		// source unset. The chapter index is taken as an absolute value before the lookup.
		if (Navigator.chapters == null || Navigator.chapters.size() < 1)
			return;
		lessonId = Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getId();
		try {
			AudioPlayer.getInstance().setSingleSource(audioSource);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Navigator.fullScreen)
			this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.lesson);
		// 第1组－按钮
		readButton = (Button) findViewById(R.id.lessonReadBtn);
		// The read button returns to mode 0 and toggles the shared player; on resume it refreshes
		// the seek bar range and restarts the sync loop.
		readButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = 0;
				playPad.setVisibility(View.VISIBLE);
				recordPad.setVisibility(View.GONE);
				recitePad.setVisibility(View.GONE);
				if (AudioPlayer.getInstance().isPlaying()) {
					AudioPlayer.getInstance().pause();
					readButton.setText(R.string.str_readit);
				} else {
					AudioPlayer.getInstance().resume();
					seekBar.setMax(AudioPlayer.getInstance().getDuration());
					handler.post(syncTask);
					readButton.setText(R.string.str_pause);
				}
			}
		});
		// Hiding dismisses without pausing AudioPlayer, and onStop leaves it alone too, so
		// playback goes on after the dialog closes; the close button resets the player first when
		// it is playing.
		Button hideBtn = (Button) findViewById(R.id.lessonHideBtn);
		hideBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = 0;
				if (AudioPlayer.getInstance().isPlaying())
					readButton.setText(R.string.str_readit);
				else
					readButton.setText(R.string.str_pause);
				dismiss();
			}
		});
		Button closeBtn = (Button) findViewById(R.id.lessonCloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AudioPlayer.getInstance().isPlaying())
					AudioPlayer.getInstance().reset();
				mode = 0;
				if (AudioPlayer.getInstance().isPlaying())
					readButton.setText(R.string.str_readit);
				else
					readButton.setText(R.string.str_pause);
				dismiss();
			}
		});
		// 第2组－播放进度条
		seekBar = (SeekBar) findViewById(R.id.lessonSeeker);
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Only the end of a drag seeks. syncHighlight then moves the highlight, and in
				// record or recite mode it may pause if the new position lies in another sentence.
				AudioPlayer.getInstance().seekTo(seekBar.getProgress());
				syncHighlight(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

		});
		// 第3组－模式
		playPad = (LinearLayout) findViewById(R.id.lessonMPad);
		recordPad = (LinearLayout) findViewById(R.id.lessonRPad);
		recitePad = (LinearLayout) findViewById(R.id.lessonCPad);
		recordHint = (TextView) findViewById(R.id.lessonRTextView);
		reciteEdit = (EditText) findViewById(R.id.lessonCEditText);
		// 模式－按钮
		Button recordButton = (Button) findViewById(R.id.lessonRecordBtn);
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = 1;
				readButton.setText(R.string.str_readit);
				recordHint.setText(R.string.msg_recordhint);
				playPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.VISIBLE);
				recitePad.setVisibility(View.GONE);
			}
		});
		Button reciteButton = (Button) findViewById(R.id.lessonReciteBtn);
		reciteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = 2;
				readButton.setText(R.string.str_readit);
				reciteEdit.setText(R.string.msg_recitehint);
				playPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.GONE);
				recitePad.setVisibility(View.VISIBLE);
			}
		});
		// 模式－录音
		final Button recordStartBtn = (Button) findViewById(R.id.lessonRStartBtn);
		recordStartBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (playing) {
					recordHint.setText("请先停止播放再开始录音。");
					return;
				}
				if (!recording) {
					// The flag flips before setup. If setup throws, the recorder is freed and the
					// flag and button go back to the start state.
					recording = !recording;
					recordStartBtn.setText(R.string.str_record3);
					recordHint.setText("正在录音...");
					FileUtil.deleteRecordTemp();
					try {
						recorder = new MediaRecorder();
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						recorder.setOutputFile(FileUtil.recordTempFile());
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						// An IOException from prepare is ignored here; if start then throws, the
						// outer catch releases the recorder and restores the idle state.
						try {
							recorder.prepare();
						} catch (IOException e) {
						}
						recorder.start();
					} catch (Exception e) {
						recording = false;
						recordStartBtn.setText(R.string.str_record2);
						recordHint.setText("录音失败，请重试。");
						if (recorder != null)
							recorder.release();
						recorder = null;
					}
				} else {
					recording = !recording;
					recordStartBtn.setText(R.string.str_record2);
					recordHint.setText("已经停止录音。");
					try {
						// stop throws a RuntimeException when no valid audio was captured; it is
						// ignored so that release still runs and the recorder is dropped.
						try {
							recorder.stop();
						} catch (RuntimeException e) {
						}
						recorder.release();
						recorder = null;
					} catch (Exception e) {
					}
				}
			}
		});
		final Button recordPlayBtn = (Button) findViewById(R.id.lessonRPlayBtn);
		recordPlayBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (recording) {
					recordHint.setText("请先停止录音再开始播放。");
					return;
				}
				// The recording plays from the same temp file the recorder writes to. The
				// completion listener resets the flag, button and hint and releases the player
				// itself.
				if (!playing) {
					playing = !playing;
					recordPlayBtn.setText(R.string.str_record5);
					recordHint.setText("正在播放录音...");
					try {
						player = new MediaPlayer();
						try {
							player.setDataSource(FileUtil.recordTempFile());
							player.prepare();
							player.start();
						} catch (IOException e) {
						}
						player.setOnCompletionListener(new OnCompletionListener() {
							public void onCompletion(MediaPlayer player) {
								playing = false;
								recordPlayBtn.setText(R.string.str_record4);
								recordHint.setText("播放录音结束。");
								player.release();
								LessonDialog.this.player = null;
							}
						});
					} catch (Exception e) {
					}
				} else {
					// Stopping early releases the player here instead of waiting for the
					// completion listener.
					playing = !playing;
					recordPlayBtn.setText(R.string.str_record4);
					recordHint.setText("已经停止播放录音。");
					try {
						player.release();
						player = null;
					} catch (Exception e) {
					}
				}
			}
		});
		// 模式－背诵
		Button clearButton = (Button) findViewById(R.id.lessonCClearBtn);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reciteEdit.setText("");
				reciteEdit.requestFocus();
			}
		});
		// 课程列表
		listView = (ListView) findViewById(R.id.lessonListView);
		listView.setCacheColorHint(0);
		setupList();
		// Playback starts as soon as the dialog is built, using the source set in the constructor,
		// and the progress loop begins.
		AudioPlayer.getInstance().playNext();
		seekBar.setMax(AudioPlayer.getInstance().getDuration());
		handler.post(syncTask);
		readButton.setText(R.string.str_pause);
	}

	@Override
	protected void onStop() {
		try {
			// A recording still running when the dialog stops is stopped and released here, and
			// so is the player of the recording.
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
				}
				recorder.release();
				recorder = null;
			}
			if (player != null) {
				player.release();
				player = null;
			}
		} catch (Exception e) {
		}
		try {
			// Removing all callbacks ends the progressTask loop, which otherwise reposts itself
			// indefinitely.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		super.onStop();
	}

	private void setupList() {
		loadLessons();
		// 列表响应事件
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playFrom(position);
			}
		});
	}

	private void loadLessons() {
		// If the service returns null, an error message is shown and no adapter is set; later
		// calls that touch adapter then throw and are swallowed by their catch blocks.
		lessons = null;
		lessons = BookWordService.loadSectionList(activity, lessonId);
		if (lessons == null) {
			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_classerror);
			return;
		}
		adapter = null;
		adapter = new LessonAdapter(activity);
		listView.setAdapter(adapter);
	}

	private void highlightItem(int index) {
		try {
			// Returning on an unchanged index keeps the 300 ms ticks from redrawing the list each
			// time. The list scrolls only when the row is outside the visible range.
			if (index == selectedIndex)
				return;
			selectedIndex = index;
			adapter.setSelected(index);
			if (listView.getFirstVisiblePosition() > index || listView.getLastVisiblePosition() < index)
				listView.setSelection(index);
		} catch (Exception e) {

		}
	}

	/**
	 * Starts the progressTask loop only when audio is playing, after refreshing the seek bar
	 * maximum.
	 */
	Runnable syncTask = new Runnable() {
		public void run() {
			if (AudioPlayer.getInstance().isPlaying()) {
				seekBar.setMax(AudioPlayer.getInstance().getDuration());
				handler.post(progressTask);
			}
		}
	};

	Runnable progressTask = new Runnable() {
		public void run() {
			if (AudioPlayer.getInstance().isPlaying()) {
				seekBar.setProgress(AudioPlayer.getInstance().getPosition());
				syncHighlight(AudioPlayer.getInstance().getPosition());
			}
			// Reposts itself every 300 ms whether or not audio plays, so the loop keeps running
			// through a pause and picks up again on resume.
			handler.postDelayed(progressTask, 300);
		}
	};

	private void syncHighlight(long position) {
		// positions holds sentence start positions in the same units that seekTo takes and
		// getPosition returns. The highlighted sentence is the one before the first start at or
		// after position. For example, with starts {0, 1500, 4000}, position 2000 gives i = 2 and
		// sentence 1. Position 0 gives i = 0, which is clamped to 1, so sentence 0.
		int i = 0;
		for (; i < Navigator.positions.length; i++) {
			if (Navigator.positions[i] >= position)
				break;
		}
		if (i < 1)
			i = 1;
		// 获取高亮要标记的句子
		int sentence = i - 1;
		if (sentence < 0)
			sentence = 0;
		// In record and recite modes, playback pauses as soon as the position crosses into a
		// sentence other than the highlighted one, and the highlight stays put. For example, after
		// playFrom(3) highlights row 3, the pause comes once the position passes positions[4],
		// since sentence then becomes 4. Mode 0 just moves the highlight.
		if (mode == 1 && sentence != selectedIndex) {
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().pause();
				readButton.setText(R.string.str_readit);
				return;
			}
		} else if (mode == 2 && sentence != selectedIndex) {
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().pause();
				readButton.setText(R.string.str_readit);
				return;
			}
		}
		highlightItem(sentence);
	}

	private void playFrom(int position) {
		try {
			highlightItem(position);
			// List rows and Navigator.positions share indexes, so row n starts at positions[n].
			// Any failure, such as an index past the array, is swallowed.
			AudioPlayer.getInstance().seekTo((int) Navigator.positions[position]);
			AudioPlayer.getInstance().resume();
			handler.post(syncTask);
			readButton.setText(R.string.str_pause);
		} catch (Exception e) {
		}
	}
	

	// 课程列表项持有者
	private final class ItemHolder {

		public TextView indexView;
		public TextView titleView;
		public TextView infoView;
		public Button readButton;
	}

	/*
	 * View Adapter
	 */
	private class LessonAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int selectedPosition = -1;

		public LessonAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public void setSelected(int position) {
			this.selectedPosition = position;
			this.notifyDataSetChanged();
		}

		/**
		 * lessons is non-null here because loadLessons creates an adapter only after the service
		 * returns a list.
		 */
		public int getCount() {
			return lessons.size();
		}

		/**
		 * Items and ids go unused; rows read the lesson maps directly by position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = inflater.inflate(R.layout.row_lesson, null);
				holder.indexView = (TextView) convertView.findViewById(R.id.lindex);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.infoView = (TextView) convertView.findViewById(R.id.info);
				holder.readButton = (Button) convertView.findViewById(R.id.lreadBtn);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			// Each lesson map supplies lindex, title and info as strings; a non-string value would
			// fail the cast.
			holder.indexView.setText((String) lessons.get(position).get("lindex"));
			holder.titleView.setText((String) lessons.get(position).get("title"));
			holder.infoView.setText((String) lessons.get(position).get("info"));
			// Only the row at selectedPosition gets the read2 background. selectedButton, a dialog
			// field, remembers it so that the next selection can turn the previous button back to
			// read1.
			if (selectedPosition == position) {
				if (selectedButton != null)
					selectedButton.setBackgroundResource(R.drawable.read1);
				holder.readButton.setBackgroundResource(R.drawable.read2);
				selectedButton = holder.readButton;
			} else {
				holder.readButton.setBackgroundResource(R.drawable.read1);
			}
			// Tapping a row's read button highlights it at once and plays from that sentence
			// through playFrom.
			holder.readButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (selectedButton != null)
						selectedButton.setBackgroundResource(R.drawable.read1);
					Button button = (Button) v;
					button.setBackgroundResource(R.drawable.read2);
					selectedButton = button;
					playFrom(position);
				}
			});

			return convertView;
		}
	}

	private static class LessonHandler extends Handler {
		/**
		 * Held weakly so that queued work does not keep a closed dialog alive; the dialog uses
		 * this handler to schedule syncTask and progressTask.
		 */
		WeakReference<LessonDialog> owner = null;

		LessonHandler(LessonDialog owner) {
			this.owner = new WeakReference<LessonDialog>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				LessonDialog dialog = owner.get();
				if (dialog == null)
					return;
				switch (msg.what) {
				case 1:
					break;
				}
			} catch (Exception e) {
			}
		}
	}
}
