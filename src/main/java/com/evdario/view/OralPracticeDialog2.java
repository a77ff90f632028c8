/*
 * Runs a practice screen for one sentence: it shows the text and its meaning, loops a segment of
 * the lesson audio, and lets the user record their own voice, play it back, or type the sentence.
 * playAudioTask prepares the shared AudioPlayer from a local file, or first downloads the file on
 * a worker thread, then sends message 100. PlaybackHandler answers message 100 by seeking to
 * startMs and scheduling another 100 after the segment length, so the segment repeats until
 * message 100 is removed. The recording and playing flags keep recording and playback of the
 * recording from overlapping. onStop releases the recorder and player and clears every pending
 * handler message and callback.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.FileUtil;

import me.uubook.spoken8000.R;

public class OralPracticeDialog2 extends Dialog {
	private MediaPlayer player = null;
    private MediaRecorder recorder = null;
    /**
     * A null audioId turns off lesson audio, because playAudioTask returns at once.
     */
    private String sentence = "", meaning = "", audioId = null;
    /**
     * The segment bounds are in milliseconds. An endMs below 0 stands for the end of the audio and
     * is replaced by the duration when the first message 100 is handled.
     */
    private int startMs = 0, endMs = 0;
    
    private TextView sentenceText, meaningText, recordStatus;
    private EditText inputEdit;
    private ImageButton playButton;
    /**
     * The start buttons refuse to begin one of these while the other is true, so at most one is
     * set at a time.
     */
    private boolean recording = false, playing = false;
    /**
     * The record and recite buttons show one of these pads and hide the other.
     */
    private LinearLayout recordPad, inputPad;
    
    /**
     * Constructor
     */
    public OralPracticeDialog2(Activity activity, String sentence, String meaning, String audioId, int startMs,int endMs) {
    	// SDK levels above 6 get style dialog1, and lower levels get dialog0.
    	super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
    	this.activity = activity;
    	
    	this.sentence = sentence;
    	this.meaning = meaning;
    	this.audioId = audioId;
    	this.startMs = startMs;
    	this.endMs = endMs;
    	
       	this.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	//layout define
        // The window size is set again here after the window feature request, matching the
        // constructor: full width, height wrapped to content.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.oral_prac);
        
        //textview
        this.sentenceText = (TextView) this.findViewById(R.id.oralSentenceTV);
        this.sentenceText.setText(this.sentence);
        this.meaningText = (TextView) this.findViewById(R.id.oralMeaningTV);
        this.meaningText.setText(this.meaning);
        
        //button events
    	this.playButton = (ImageButton) this.findViewById(R.id.oralIBtn);
    	this.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button toggles playback. Stopping resets the player and removes any pending
				// message 100 so the loop ends. Starting posts playAudioTask again, which
				// re-prepares the audio and restarts the loop.
				if (AudioPlayer.getInstance().isPlaying()) {
					AudioPlayer.getInstance().reset();
					playButton.setImageResource(R.drawable.read1);
					try{handler.removeMessages(100);} catch(Exception err){}
					return;
				} else {
					handler.post( playAudioTask );
				}
			}
		});
        
    	Button closeBtn = (Button) this.findViewById(R.id.oralCloseBtn);
    	closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AudioPlayer.getInstance().isPlaying()) {
					AudioPlayer.getInstance().reset();
				}
				// Pending message 100 is removed before dismissing, so the segment loop cannot
				// restart the audio after the dialog closes.
				try{handler.removeMessages(100);} catch(Exception err){}
				if (AudioPlayer.getInstance().isPlaying()) playButton.setImageResource(R.drawable.read2);
				else playButton.setImageResource(R.drawable.read1);
				dismiss();
			}
		});
    	this.recordPad = (LinearLayout) this.findViewById(R.id.oralRPad);
    	this.inputPad = (LinearLayout) this.findViewById(R.id.oralCPad);
    	this.recordStatus = (TextView) this.findViewById(R.id.oralRTextView);
    	this.inputEdit = (EditText) this.findViewById(R.id.oralCEditText);
    	
    	Button recordBtn = (Button) this.findViewById(R.id.oralRecordBtn);
    	recordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				recordStatus.setText(R.string.msg_oralohint);
				recordPad.setVisibility( View.VISIBLE );
				inputPad.setVisibility( View.GONE );
			}
		});
    	
    	Button reciteBtn = (Button) this.findViewById(R.id.oralReciteBtn);
    	reciteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputEdit.setText(R.string.msg_oralihint);
				recordPad.setVisibility( View.GONE );
				inputPad.setVisibility( View.VISIBLE );
			}
		});
    	final Button recordStartBtn = (Button) this.findViewById(R.id.oralRStartBtn);
    	recordStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Recording is refused while the recording is being played back, so the temp file
				// is not written and read at the same time.
				if (playing) {
					recordStatus.setText("请先停止播放再开始录音。");
					return;
				}
				
				if (!recording) {
					// The flag flips before the recorder is set up. If setup throws, the recorder is
					// freed and the flag and button go back to the start state.
					recording = !recording;
					recordStartBtn.setText( R.string.str_record3 );
					recordStatus.setText("正在录音...");
					
					//初始化
					FileUtil.deleteRecordTemp();
					try {
						recorder = new MediaRecorder();
						// MediaRecorder needs this order: audio source, output format, output
						// file, encoder, then prepare and start. Any failure in setup or start
						// lands in the catch below.
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						recorder.setOutputFile( FileUtil.recordTempFile() );
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						
						try {
							recorder.prepare();
						} catch(IOException err){}
						
						//开始录音
						recorder.start();
					} catch(Exception err) {
						recording = false;
						recordStartBtn.setText( R.string.str_record2 );
						recordStatus.setText("录音失败，请重试。");
						if (recorder != null) recorder.release();
						recorder = null;
					}
				} else {
					// MediaRecorder.stop throws RuntimeException when no valid audio was captured,
					// for example right after start. It is caught so the recorder is still
					// released.
					recording = !recording;
					recordStartBtn.setText( R.string.str_record2 );
					recordStatus.setText("已经停止录音。");
					
					//停止录音
					try {
						try {
							recorder.stop();
						} catch(RuntimeException err) {}
		    			recorder.release();
		    			recorder = null;
					} catch(Exception err) {}
				}
			}
		});
    	final Button recordPlayBtn = (Button) this.findViewById(R.id.oralRPlayBtn);
    	recordPlayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (recording) {
					recordStatus.setText("请先停止录音再开始播放。");
					return;
				}
				
				// Plays back the temp recording made by the record button. Pressing again while
				// playing stops it early.
				if (!playing) {
					playing = !playing;
					recordPlayBtn.setText( R.string.str_record5 );
					recordStatus.setText("正在播放录音...");
					
					try {
						//初始化录音到MediaPlayer
						player = new MediaPlayer();
						try {
							player.setDataSource( FileUtil.recordTempFile() );
							player.prepare();
							
							//开启MediaPlayer播放
							player.start();
						} catch (IOException err) {}
						
						// When playback reaches the end, the flag and button go back to the idle
						// state and the player is released. This is why the stop branch below is
						// needed only for an early stop.
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								playing = false;
								recordPlayBtn.setText( R.string.str_record4 );
								recordStatus.setText("播放录音结束。");
								mp.release();
								player = null;
							}
						});
					} catch(Exception err) {}
				} else {
					// An early stop releases the player directly. The completion listener does not
					// fire, so the flag and button text are reset here instead.
					playing = !playing;
					recordPlayBtn.setText( R.string.str_record4 );
					recordStatus.setText("已经停止播放录音。");
					
					//停止MediaPlayer
					try {
						player.release();
						player = null;
					} catch(Exception err) {}
				}
			}
		});
    	Button clearBtn = (Button) this.findViewById(R.id.oralCClearBtn);
    	clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputEdit.setText("");
				inputEdit.requestFocus();
			}
		});
    	
        //播放
        this.handler.postDelayed(playAudioTask, 500);
    }
    
    @Override
    protected void onStop() {
    	try {
    		// The recorder is still active if the dialog stops mid-recording. stop may throw when
    		// nothing was captured, so release still runs after it.
    		if (this.recorder != null) {
		    	try {
		    		this.recorder.stop();
		    	} catch(RuntimeException err){}
		    	this.recorder.release();
		    	this.recorder = null;
    		}
    		if (this.player != null) {
    			this.player.release();
    			this.player = null;
    		}
    	} catch(Exception err){}
    	try {
    		// Passing null removes every pending message 100 and any queued playAudioTask or
    		// posted download result. A download result posted after this point is dropped by its
    		// isShowing check.
    		this.handler.removeCallbacksAndMessages(null);
    	} catch(Exception err){}
    	super.onStop();
    }
    
    /**
     * Used only as the context passed to NetUtil.downloadAudio.
     */
    private Activity activity = null;
    /**
     * A Handler built with no arguments binds to the looper of the thread constructing the dialog,
     * so the dialog must be created on a thread that has a looper, normally the main thread.
     */
    private PlaybackHandler handler = new PlaybackHandler(OralPracticeDialog2.this);
    private static class PlaybackHandler extends Handler {
    	/**
    	 * A weak reference keeps queued messages from holding the dialog in memory after it is
    	 * closed.
    	 */
    	WeakReference<OralPracticeDialog2> dialogRef = null;
    	
    	PlaybackHandler(OralPracticeDialog2 dialog) {
    		this.dialogRef = new WeakReference<OralPracticeDialog2>(dialog);
    	}

    	@Override
		public void handleMessage(Message msg) {
    		try {
    			//get instance
    			OralPracticeDialog2 dialog = dialogRef.get();
    			if (dialog == null) return;
    			
    			switch (msg.what) {
    			case 1:
    				break;
    			case 100:
    				//replay the segment between startMs and endMs
    				if (dialog.endMs < 0)
						dialog.endMs = AudioPlayer.getInstance().getDuration();
					if (dialog.startMs >= 0 && dialog.endMs > dialog.startMs) {
						AudioPlayer.getInstance().restartAt(dialog.startMs);
						dialog.handler.sendEmptyMessageDelayed(100, dialog.endMs-dialog.startMs);
					}
    				break;
    			default:
    				break;
    			}
    		} catch(Exception err){}
    	}
    }
    
    private Runnable playAudioTask = new Runnable() {
		public void run() {
			if (audioId == null) return;
				
			// The local file is looked up by audioId together with the current book id from
			// Navigator.
			if (FileUtil.oralExists(audioId, Navigator.currentBookId)) {
				AudioPlayer.getInstance().prepare(
						FileUtil.oralFilePath(audioId, Navigator.currentBookId) );
				playButton.setImageResource(R.drawable.read2);
				// Sending 100 right away starts the segment loop, and the handler then seeks to
				// startMs.
				handler.sendEmptyMessage(100);
				
			} else {
				meaningText.setText( "正在获取MP3文件。。。" );
				// The download runs off the main thread; its result comes back through the handler,
				// and is dropped if the dialog has closed meanwhile.
				(new Thread() { public void run() {
					// Returns a local path on success or null on failure. The null case is shown
					// as an error in the meaning field.
					final String path = NetUtil.downloadAudio(activity, audioId, Navigator.currentBookId);
					handler.post(new Runnable() { public void run() {
						if (!isShowing()) return;
						if (path == null) {
							meaningText.setText( "无法获取MP3文件，请重试。" );
							return;
						}
						
						AudioPlayer.getInstance().prepare( path );
						meaningText.setText( meaning );
						playButton.setImageResource(R.drawable.read2);
						handler.sendEmptyMessage(100);
					}});
				}}).start();
			}
		}
	};
}
