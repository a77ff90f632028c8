/*
 * Shows one sentence and its meaning in a dialog, plays the sentence audio once through the shared
 * AudioPlayer singleton, and lets the user record their own voice and play it back, or switch to a
 * pad for typing the sentence. onCreate wires every button and then posts playTask 600 ms later.
 * playTask plays a local copy if one exists and otherwise hands the path to the player with the
 * activity as context. Recording and playback of the take share one temp file and are kept apart
 * by the recording and playing flags. onStop releases both media objects and drops any pending
 * playTask.
 */
package com.evdario.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.Navigator;
import com.evdario.ads.FileUtil;

import me.uubook.spoken8000.R;

/**
 * 特殊的发音对话框，不循环播放
 *
 */
public class OralAudioDialog extends Dialog {
	
	/**
	 * Plays back the user's own take, separate from the shared AudioPlayer that voices the
	 * sentence; null whenever no take is playing.
	 */
	private MediaPlayer player = null;
	private MediaRecorder recorder = null;
	
	/**
	 * Each record/play button refuses to act while the other flag is true, so the microphone and
	 * the take's playback never run together.
	 */
	private boolean recording = false;
	private boolean playing = false;
	
	private LinearLayout recordPad, practicePad;
	private TextView sentenceText, meaningText,statusText;
	private EditText inputText;
	private ImageButton playButton;
	
	private String sentence = "";
	private String meaning = "";
	/**
	 * When null, playTask returns at once and nothing is played, neither automatically nor from
	 * the play icon.
	 */
	private String audioPath = null;
	
	private Activity activity ;
	
	public OralAudioDialog(Activity activity,String sentence,String meaning,String audioPath) {
		// The theme is picked by SDK version: above 6 gets dialog1, otherwise dialog0.
		super(activity,Navigator.getSdkVersion()>6?R.style.dialog1:R.style.dialog0);
		this.activity = activity;
		this.sentence = sentence;
		this.meaning = meaning;
		this.audioPath = audioPath;
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView, or it throws.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.oral_prac);
		
		sentenceText = (TextView) findViewById(R.id.oralSentenceTV);
		sentenceText.setText(sentence);
		
		meaningText = (TextView) findViewById(R.id.oralMeaningTV);
		meaningText.setText(meaning);
				
		playButton = (ImageButton) findViewById(R.id.oralIBtn);
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggle: if the shared player is sounding, reset it and show the idle icon;
				// otherwise post playTask, which sets the icon itself.
				if(AudioPlayer.getInstance().isPlaying()){
					AudioPlayer.getInstance().reset();
					playButton.setImageResource(R.drawable.read1);
				}else{
					audioHandler.post(playTask);
				}
			}
		});
		
		((Button)findViewById(R.id.oralCloseBtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The isPlaying check after reset decides which icon is left on the button before
				// the dialog closes.
				if(AudioPlayer.getInstance().isPlaying()){
					AudioPlayer.getInstance().reset();
				}
				if(AudioPlayer.getInstance().isPlaying()){
					playButton.setImageResource(R.drawable.read2);
				}else{
					playButton.setImageResource(R.drawable.read1);
				}
				dismiss();
			}
		});
		
		recordPad = (LinearLayout) findViewById(R.id.oralRPad);
		practicePad = (LinearLayout) findViewById(R.id.oralCPad);
		
		statusText = (TextView) findViewById(R.id.oralRTextView);
		
		inputText = (EditText) findViewById(R.id.oralCEditText);
		
		Button recordModeBtn = (Button) findViewById(R.id.oralRecordBtn);
		recordModeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				statusText.setText(R.string.msg_oralohint);
				recordPad.setVisibility(View.VISIBLE);
				practicePad.setVisibility(View.GONE);
			}
		});
		
		Button reciteModeBtn = (Button) findViewById(R.id.oralReciteBtn);
		reciteModeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputText.setText(R.string.msg_oralihint);
				recordPad.setVisibility(View.GONE);
				practicePad.setVisibility(View.VISIBLE);
			}
		});
		
		final Button recordBtn = (Button) findViewById(R.id.oralRStartBtn);
		recordBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(playing){
					statusText.setText("请先停止播放再开始录音。");
					return;
				}
				// The flag flips first; if recorder setup throws, the catch below restores the
				// flag, the button text and a null recorder.
				recording = !recording;
				if(recording){
					recordBtn.setText(R.string.str_record3);
					statusText.setText("正在录音...");
					
				    // This runs before each new take, and the path from recordTempFile is the same
				    // one the play button later reads.
				    FileUtil.deleteRecordTemp();
					
					try {
						recorder = new MediaRecorder();
						// MediaRecorder needs this order: audio source, then output format, then
						// file and encoder, then prepare and start.
						recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);  
						recorder.setOutputFile(FileUtil.recordTempFile());
						recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						try {
							recorder.prepare();
						} catch (IOException ie) {
						}
						recorder.start();
					} catch (Exception e) {
						recording = false;
						recordBtn.setText(R.string.str_record2);
						statusText.setText("录音失败，请重试。");
						if(recorder!=null) recorder.release();
						recorder = null;
					} 
				}else{
					recordBtn.setText(R.string.str_record2);
					statusText.setText("已经停止录音。");
					try {
						try {
							// stop() can throw RuntimeException when almost no audio was captured;
							// that is swallowed so release still runs.
							recorder.stop();  
						} catch (RuntimeException re) {
						}
						recorder.release();  
						recorder = null;
					} catch (Exception e) {
					} 
				}
			}
		});
		
		final Button playBtn = (Button) findViewById(R.id.oralRPlayBtn);
		playBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(recording){
					statusText.setText("请先停止录音再开始播放。");
					return;
				}
				// Flipped before the player is built; the completion listener below sets it back
				// to false when the take ends.
				playing = !playing;
				if(playing){
					playBtn.setText(R.string.str_record5);
					statusText.setText("正在播放录音...");
					try {
						player = new MediaPlayer();
						try {
							player.setDataSource(FileUtil.recordTempFile());
							player.prepare();
							player.start();				
				        } catch (IOException e) {  
				        }
						// On natural end the flag, button text and status are reset, and player is
						// nulled so onStop does not release it a second time.
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								playing = false;
								playBtn.setText(R.string.str_record4);
								statusText.setText("播放录音结束。");
								mp.release();
								player = null;
							}
						});
					} catch (Exception e) {
					}  
				}else{
					playBtn.setText(R.string.str_record4);
					statusText.setText("已经停止播放录音。");
					try {  
						// A manual stop only releases the player; release also halts playback.
						player.release();  
						player = null;
					} catch (Exception e) {
					}
				}
			}
		});
		
		Button clearBtn = (Button)findViewById(R.id.oralCClearBtn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputText.setText("");
				inputText.requestFocus();
			}
		});
		// Plays the sentence automatically 600 ms after the dialog is built.
		audioHandler.postDelayed(playTask, 600);//播放句子
	}
	
	@Override
	protected void onStop() {
		// Mirrors the stop-button path: stop (ignoring a RuntimeException), then release, so
		// nothing keeps the microphone or the take open after the dialog hides.
		try {
			if(recorder!=null){
				try {
					recorder.stop();  
				} catch (RuntimeException re) {
				}
				recorder.release();  
				recorder = null;
			}
			if(player!=null){
				player.release();
				player = null;
			}
		} catch (Exception e) {
		}
		
		try {
			// A null token removes every callback and message, including a playTask still waiting
			// from onCreate.
			audioHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		
		super.onStop();
	}

	/**
	 * Built at field initialisation with the no-argument Handler constructor, so it uses the
	 * Looper of the thread that constructs the dialog.
	 */
	private AudioHandler audioHandler  = new AudioHandler(this);
	
	/**
	 * 播放消息处理，通过弱引用持有对话框
	 *
	 */
	@SuppressLint("HandlerLeak")
	private static class AudioHandler extends Handler{
		
		WeakReference<OralAudioDialog>	 dialogRef = null;
		
		AudioHandler(OralAudioDialog	 dialog){
			this.dialogRef = new WeakReference<OralAudioDialog>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				OralAudioDialog dialog = dialogRef.get();
				// Returns quietly once the dialog has been garbage-collected.
				if(dialog==null) return;
				if(msg.what==1){
				}else if(msg.what==100){
				}
			} catch (Exception e) {
			}
		}
	}
	
	Runnable playTask = new Runnable() {
		
		@Override
		public void run() {
			if(audioPath==null) return;
			long bookId = Navigator.currentBookId;
			// Looks for a local file under the current book id; when one is found it is played as
			// the single source.
			if(FileUtil.oralExists(audioPath, bookId)){
				AudioPlayer.getInstance().setSingleSource(FileUtil.oralFilePath(audioPath, bookId));
				AudioPlayer.getInstance().playNext();
				playButton.setImageResource(R.drawable.read2);
			}else{
				// The notice is replaced by the meaning again as soon as playWithContext returns.
				meaningText.setText("正在下载MP3文件。。。");
				AudioPlayer.getInstance().playWithContext(activity,audioPath,bookId);
				meaningText.setText(meaning);
				// The icon reflects whether the shared player is sounding right after the call.
				if(AudioPlayer.getInstance().isPlaying()){
					playButton.setImageResource(R.drawable.read2);
				}else{
					playButton.setImageResource(R.drawable.read1);
				}
				
			}
		}
	};
}
