package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookParser;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.FileUtil;
import com.evdario.ads.WebBridge;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import me.uubook.spoken8000.R;

import org.json.JSONObject;

public class LessonDialog3 extends Dialog {
    /**
     * Host activity, used for toasts, URL and path resolution, chapter parsing and the download
     * dialog.
     */
    private Activity activity = null;
	/**
	 * Chapter rows from BookParser, read by the adapter under the keys "lindex", "title" and
	 * "info". Null when parsing failed.
	 */
	private List<Map<String,Object>> items = null;
	private LessonAdapter adapter;
	private ListView lessonList;
	private Button readButton;
	/**
	 * The row read button currently drawn with the read2 background. It is shared across all rows
	 * so that selecting another row can restore this one to read1.
	 */
	private Button selectedButton = null;
	private SeekBar seekBar;
	private LinearLayout playPad,recordPad,recitePad;
	private EditText reciteEdit;
	private TextView recordText;
	
	/**
	 * Filesystem path of the lesson audio, set by loadLesson and checked by waitForDownload and
	 * startPlayback.
	 */
	private String localPath = null;
	/**
	 * Chapter index last highlighted. Starting at -1 means the first highlightItem call is never
	 * skipped.
	 */
	private int currentIndex = -1;
	private byte mode = 0; //0:播放模式；1:录音模式；2:背诵模式
	private JSONObject lesson = null;
	
	private MediaPlayer player = null;
	private MediaRecorder recorder = null;
	/**
	 * Both flags refer to the user's own recording, not the lesson audio, and each one blocks
	 * starting the other.
	 */
	private boolean recording = false,playing = false;

	/**
	 * A Handler made with no looper argument is bound to the looper of the thread that constructs
	 * the dialog, so the posted runnables and messages run there.
	 */
	private LessonHandler handler = new LessonHandler(this);

	/**
	 * Holds the dialog only weakly, so delayed messages still queued do not keep a closed dialog
	 * alive. Message 0 loads the lesson and message 1 polls for the download.
	 */
	private static class LessonHandler extends Handler {
		WeakReference<LessonDialog3> dialogRef = null;
		LessonHandler(LessonDialog3 dialog) {
			dialogRef = new WeakReference<LessonDialog3>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				LessonDialog3 dialog = dialogRef.get();
				if (null == dialog) {
					return;
				}

				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						dialog.loadLesson();
						break;
					case 1:
						dialog.waitForDownload();
						break;
					}
				}			
			} catch (Exception e) {
				
			}
		}
	};
	
	/**
	 * Starts the polling loop only if the player already reports playing. Otherwise nothing is
	 * polled until the next start posts this again.
	 */
	Runnable progressStarter = new Runnable() {
		@Override
		public void run() {
			if (AudioPlayer.getInstance().isPlaying()) {
				seekBar.setMax(AudioPlayer.getInstance().getDuration());
				handler.post(progressTask);
			}
		}		
	};

	Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (AudioPlayer.getInstance().isPlaying()) {
				// update seek bar
				seekBar.setMax(AudioPlayer.getInstance().getDuration());
					seekBar.setProgress(AudioPlayer.getInstance().getPosition());
				
				// update list highlight
				syncHighlight(AudioPlayer.getInstance().getPosition());
			}

			// The task reposts itself whether or not audio is playing, so once started it keeps
			// running, idling while paused, until onStop removes all callbacks.
			handler.postDelayed(progressTask, 300);
		}
	};

	/**
	 * Uses style dialog1 when Navigator.getSdkVersion() exceeds 6, otherwise dialog0. A null
	 * lesson JSON shows a toast and dismisses right away.
	 */
	public LessonDialog3(Activity context,JSONObject lessonJson) {	
		// Full screen and MATCH_PARENT make the dialog fill the screen.
		super(context,Navigator.getSdkVersion()>6?R.style.dialog1:R.style.dialog0);
		activity = context;
		lesson = lessonJson;
		if (Navigator.fullScreen){
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		if (null == lesson) {
			try {
				Toast.makeText(context,"无法获取课程文件，请重试。",Toast.LENGTH_LONG).show();
				dismiss();
			} catch (Exception e) {}
			return;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Navigator.fullScreen){
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		this.setContentView(R.layout.lesson);
		
		readButton = (Button) findViewById(R.id.lessonReadBtn);
		// Switches back to play mode and toggles the shared player between pause and resume. On
		// resume the progress loop is restarted through progressStarter.
		readButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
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
					handler.post(progressStarter);
			  		readButton.setText(R.string.str_pause);
				}
			}
		});
		
		Button hideBtn = (Button)findViewById(R.id.lessonHideBtn);
		hideBtn.setVisibility(View.GONE);
		hideBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				mode = 0;
				if (AudioPlayer.getInstance().isPlaying()) {
					readButton.setText(R.string.str_readit);
				} else {
					readButton.setText(R.string.str_pause);
				}
				dismiss();
			}
		});

		Button closeBtn = (Button)findViewById(R.id.lessonCloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				// Resets the shared player only when it reports playing, before closing.
				if (AudioPlayer.getInstance().isPlaying()){
					AudioPlayer.getInstance().reset();
				}
				mode = 0;
				if (AudioPlayer.getInstance().isPlaying()) {
					readButton.setText(R.string.str_readit);
				} else {
					readButton.setText(R.string.str_pause);
				}
				dismiss();
			}
		});
		
		seekBar = (SeekBar) findViewById(R.id.lessonSeeker);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {}
			public void onStartTrackingTouch(SeekBar sb) {}
			// Seeking is applied only when the user releases the thumb, and the highlight jumps to
			// the chapter at the new position.
			public void onStopTrackingTouch(SeekBar sb) {
					AudioPlayer.getInstance().seekTo(seekBar.getProgress());
				syncHighlight(seekBar.getProgress());
			}
		});
		
		playPad = (LinearLayout) findViewById(R.id.lessonMPad);
		recordPad = (LinearLayout) findViewById(R.id.lessonRPad);
		recitePad = (LinearLayout) findViewById(R.id.lessonCPad);		
		recordText = (TextView) findViewById(R.id.lessonRTextView);
		reciteEdit = (EditText) findViewById(R.id.lessonCEditText);				

		Button recordBtn = (Button) findViewById(R.id.lessonRecordBtn);
		recordBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				// Only swaps the visible pad. Lesson audio keeps playing until syncHighlight
				// pauses it at the next chapter change.
				mode = 1;
				readButton.setText(R.string.str_readit);
				recordText.setText(R.string.msg_recordhint);
				playPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.VISIBLE);
				recitePad.setVisibility(View.GONE);
			}
		});
		
		Button reciteBtn = (Button) findViewById(R.id.lessonReciteBtn);
		reciteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				mode = 2;
				readButton.setText(R.string.str_readit);
				reciteEdit.setText(R.string.msg_recitehint);
				playPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.GONE);
				recitePad.setVisibility(View.VISIBLE);
			}
		});
		
		
		final Button recordStartBtn = (Button)findViewById(R.id.lessonRStartBtn);
		recordStartBtn.setOnClickListener(new View.OnClickListener(){
			@SuppressWarnings("deprecation")
			public void onClick(View btn) {
				// Recording and replaying the recording are mutually exclusive.
				if (playing) {
					recordText.setText("请先停止播放再开始录音。");
					return;
				}
				if (!recording) {
					// The flag flips before the recorder is built. If setup throws, the recorder is
					// freed and the flag and button go back to the start state.
					recording = !recording;
					recordStartBtn.setText(R.string.str_record3);
					recordText.setText("正在录音...");
					// Removes the previous recording, since each new one is written to the same
					// temp file.
					FileUtil.deleteRecordTemp();
					try {
						// The order matters: the audio source is set before the output format, and
						// the output file and encoder are set after the format and before prepare.
						recorder = new MediaRecorder();
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				        recorder.setOutputFile(FileUtil.recordTempFile());
				        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				        try{
				          recorder.prepare();
				        }catch(IOException e){
				        }

				        recorder.start();					
					} catch (Exception e) {
						recording = false;
						recordStartBtn.setText(R.string.str_record2);
						recordText.setText("录音失败，请重试。");
						if (null != recorder) recorder.release();
						recorder = null;
					}
				} else {
					recording = !recording;
					recordStartBtn.setText(R.string.str_record2);
					recordText.setText("已经停止录音。");
					try {
						try {
							// MediaRecorder.stop throws a RuntimeException when no valid audio was
							// captured, for example when stop follows start at once. The recorder
							// is still released afterwards.
							recorder.stop();
						} catch (RuntimeException e) {}
						recorder.release();
						recorder = null;
					} catch (Exception e) {}
				}					
			}
		});
		final Button recordPlayBtn = (Button)findViewById(R.id.lessonRPlayBtn);
		recordPlayBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View btn) {
				if (recording) {
					recordText.setText("请先停止录音再开始播放。");
					return;
				}
				// Replays the temp recording. The completion listener puts the flag and button
				// back to the start state and frees the player.
				if (!playing) {
					playing = !playing;
					recordPlayBtn.setText(R.string.str_record5);
					recordText.setText("正在播放录音...");
					try{
						player = new MediaPlayer();
						try{
							player.setDataSource(FileUtil.recordTempFile());
							player.prepare();
							player.start();
						}catch(IOException e){}
				 		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			 		  	    public void onCompletion(MediaPlayer m){
			 		  	       playing = false;
			 		  	       recordPlayBtn.setText(R.string.str_record4);
			 		  	       recordText.setText("播放录音结束。");
			 		  	       m.release();
			 		  	       player = null;
			 		  	    }
			 		   });
					} catch (Exception e) {}
					
				} else {
					// A manual stop releases the player directly without calling stop first.
					playing = !playing;
					recordPlayBtn.setText(R.string.str_record4);
					recordText.setText("已经停止播放录音。");
					try {
					player.release();
				    player = null;
					} catch (Exception e) {
						
					}
				}						
			} 
		});
		
		
		Button clearBtn = (Button)findViewById(R.id.lessonCClearBtn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				reciteEdit.setText("");
				reciteEdit.requestFocus();
			}
		});
		
		lessonList = (ListView) findViewById(R.id.lessonListView);
		// A transparent cache color hint keeps the list background from flashing while scrolling.
		lessonList.setCacheColorHint(android.graphics.Color.TRANSPARENT);
		
		// The list is filled here. loadLesson runs afterwards, as a queued message, once onCreate
		// has returned.
		setupList();
		handler.sendEmptyMessage(0);
	}
	
	@Override
	protected void onStop() {
		try {
			// A recording still running when the dialog stops is finalized here, and the player
			// of the recording is freed.
			if (null != recorder) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {}
				recorder.release();
				recorder = null;			
			}				
			if (null != player) {
				player.release();
				player = null;
			}
		} catch (Exception e) {}
		try {
			// Clears the pending download poll and the self-reposting progressTask.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception e) {}
		super.onStop();
	}

	private void loadLesson() {
		String url = lesson.optString("url");
		
		if (url.toLowerCase().startsWith("http")) {
			url = NetUtil.resolveMediaUrl(url);
		} else {
			url = WebBridge.resolveLocalUrl(activity,url);
		}	
		if (url.toLowerCase().startsWith("file://")) {
			localPath = url.substring(7);
			startPlayback();
		} else {
			// Any other URL is stored under the lesson's "local" name, defaulting to "wootmp.mp3".
			// The download dialog opens only if that file is missing, but the 800 ms poll is
			// queued in both cases.
			localPath = FileUtil.resolvePath(lesson.optString("local","wootmp.mp3"));
			if (!FileUtil.fileExists(localPath)) {
				DownloadDialog downloader = new DownloadDialog(activity, url, localPath);
		        downloader.setCancelable(false);
		        downloader.show();
			}
			handler.sendEmptyMessageDelayed(1, 800);
		}
	}

	/**
	 * Rechecks every 500 ms until the file exists or onStop removes the message.
	 */
	private void waitForDownload() {
		if (!FileUtil.fileExists(localPath)) {
			handler.sendEmptyMessageDelayed(1, 500);
		} else {
			startPlayback();
		}
	}

	private void startPlayback() {
		try {
			if (null == lesson || localPath == null) {
				Toast.makeText(activity,"无法获取课程文件，请重试。",Toast.LENGTH_LONG).show();
				dismiss();
				return;
			}
			// The lesson file becomes the player's single source, and playNext then starts it.
			AudioPlayer.getInstance().setSingleSource(localPath);
		} catch (Exception e) {}
		AudioPlayer.getInstance().playNext();
		seekBar.setMax(AudioPlayer.getInstance().getDuration());
		handler.post(progressStarter);
  		readButton.setText(R.string.str_pause);
	}

	private void setupList() {
		this.loadItems();
		
		lessonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int index, long id) {
				playItem(index);
			}
		});
	}
	
	/**
	 * When parsing returns null, a message is shown and no adapter is attached.
	 */
	private void loadItems() {
		items = null;
		items = BookParser.parseChapters(activity, lesson);
		if (null == items) {
			Navigator.showMessageRes(activity, R.string.msg_hint,R.string.msg_classerror);
			return;
		}
		
		adapter = null;
		adapter = new LessonAdapter(activity);
		lessonList.setAdapter(adapter);		
	}

	/**
	 * Binds chapter rows and draws the row at highlightIndex with the read2 background.
	 */
	private class LessonAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int highlightIndex = -1;
		
		public LessonAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Rebinds all visible rows so the highlight moves.
		 */
		public void setHighlight(int index) {
			highlightIndex = index;
			this.notifyDataSetChanged();
		}
		
		public int getCount() { 
			return items.size(); 
		}
		
		public Object getItem(int position) { 
			return null; 
		}

		public long getItemId(int position) { 
			return 0; 
		}

		/**
		 * Views are recycled through a RowHolder tag. The click listener is replaced on each bind
		 * so that it captures the row's current position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			RowHolder holder;
			if (convertView == null) {
				holder = new RowHolder();
				
				convertView = inflater.inflate(R.layout.row_lesson, null);
				holder.indexView = (TextView)convertView.findViewById(R.id.lindex);
				holder.titleView = (TextView)convertView.findViewById(R.id.title);
				holder.infoView = (TextView)convertView.findViewById(R.id.info);
				holder.readButton = (Button)convertView.findViewById(R.id.lreadBtn);
				convertView.setTag(holder);
			} else {
				holder = (RowHolder)convertView.getTag();
			}

			holder.indexView.setText((String)items.get(position).get("lindex"));
			holder.titleView.setText((String)items.get(position).get("title"));
			holder.infoView.setText((String)items.get(position).get("info"));
					
			// When the highlighted row binds, the previously selected button is reset to read1
			// before this row's button takes over as the selected one.
			if (highlightIndex == position) {
				if (null != selectedButton) {
					selectedButton.setBackgroundResource(R.drawable.read1);
				}
				holder.readButton.setBackgroundResource(R.drawable.read2);
				selectedButton = holder.readButton;
			} else {
				holder.readButton.setBackgroundResource(R.drawable.read1);
			}
			
			// Marks the button at once, then plays the chapter, which also updates the adapter's
			// highlight index.
			holder.readButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View btn) {
					if (null != selectedButton) {
						selectedButton.setBackgroundResource(R.drawable.read1);
					}
					((Button)btn).setBackgroundResource(R.drawable.read2);
					selectedButton = (Button)btn;
					playItem(position);
				}
			});
			
			return convertView;
		}
	}

	private final class RowHolder {
		public TextView indexView, titleView, infoView;
		public Button readButton;
	}
		
	/**
	 * Returns early when the index has not changed, so the 300 ms progress ticks do not trigger a
	 * full rebind. The list scrolls only when the row is off screen: with rows 3 to 8 visible,
	 * index 10 calls setSelection(10).
	 */
	private void highlightItem(int index) {
		try {
			if (index == currentIndex) {
				return;
			}
			
			currentIndex = index;
			adapter.setHighlight(index);
			if (lessonList.getFirstVisiblePosition()>index 
					|| lessonList.getLastVisiblePosition()<index) {
				lessonList.setSelection(index);
			}
		} catch (Exception e) {}
	}

	/**
	 * Expects Navigator.positions in ascending order. It picks the last entry strictly below the
	 * position, clamped to 0. With {0, 5000, 12000}: 7000 gives 1, 5000 gives 0, 20000 gives 2.
	 */
	private void syncHighlight(long position) {
		int index = 0;
		for (index = 0; index < Navigator.positions.length; index++) {
			if (Navigator.positions[index] >= position) {
				break;
			}
		}
		index = index - 1;
		if (index < 0) {
			index = 0;
		}

		// In record and recite modes, crossing into another chapter pauses playback and returns
		// before highlighting, so currentIndex keeps the old chapter. Once paused, progressTask
		// stops calling syncHighlight until a row is tapped, and playItem then highlights the new
		// chapter before resuming.
		if (mode == 1) {
			if (index != currentIndex) {
				if (AudioPlayer.getInstance().isPlaying()) {
					AudioPlayer.getInstance().pause();
		    		readButton.setText(R.string.str_readit);
					return;
				}
			}					
		} else if (mode == 2) {
			if (index != currentIndex) {
				if (AudioPlayer.getInstance().isPlaying()) {
					AudioPlayer.getInstance().pause();
		    		readButton.setText(R.string.str_readit);
					return;
				}
			}					
		}		
		highlightItem(index);
	}

	private void playItem(int index) {
			try {
				highlightItem(index);
				// Seeks to the chapter's start offset from Navigator.positions. An index out of
				// range throws there and is caught.
				AudioPlayer.getInstance().seekTo((int)Navigator.positions[index]);
				AudioPlayer.getInstance().resume();
				handler.post(progressStarter);
		  		readButton.setText(R.string.str_pause);
			} catch (Exception e) {}
	}	
}
