/*
 * Shows a sentence with its meaning and plays a segment of an audio file over and over, from
 * startPosition to endPosition, through the shared AudioPlayer singleton. The user can also record
 * a take and play it back, or type the sentence. playTask loads the file and sends message 100.
 * RepeatHandler answers 100 by restarting playback at startPosition and sending 100 to itself
 * again after the segment's length, so the loop runs until message 100 is removed by the play
 * icon, the close button or onStop. The recording and playing flags keep the microphone and the
 * take's playback apart. A missing file is checked in the constructor and again in show().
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
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.Navigator;
import com.evdario.ads.FileUtil;

import me.uubook.spoken8000.R;

/**
 * 特殊的发音对话框，具备循环播放功能
 *
 */
public class OralRepeatDialog extends Dialog {
	
	private MediaPlayer player = null;
	private MediaRecorder recorder = null;
	
	private boolean recording = false;
	private boolean playing = false;
	
	private LinearLayout recordPad, practicePad;
	private TextView sentenceText, meaningText,statusText;
	private EditText inputText;
	private ImageButton playButton;
	
	private String sentence = "";
	private String meaning = "";
	private String audioPath = null;
	
	private Activity activity ;
	/**
	 * Segment bounds in milliseconds, since their difference is used as a message delay; an
	 * endPosition below zero is replaced by the file's full duration on the first loop.
	 */
	private int startPosition=0;
	private int endPosition=0;
	
	public OralRepeatDialog(Activity activity,String sentence,String meaning,String audioPath,int startPosition,int endPosition) {
		super(activity,Navigator.getSdkVersion()>6?R.style.dialog1:R.style.dialog0);
		this.activity = activity;
		this.sentence = sentence;
		this.meaning = meaning;
		this.audioPath = audioPath;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		try {
			// A null or missing file shows a toast and dismisses; the catch swallows any error
			// thrown while checking.
			if(audioPath==null||!FileUtil.fileExists(audioPath)){
				Toast.makeText(activity, "无法获取媒体文件，请重试。", Toast.LENGTH_LONG).show();
				dismiss();
				return;
			}
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * dismiss() in the constructor cannot stop a later show(), so a missing file is checked again
	 * here and the dialog is not shown.
	 */
	@Override
	public void show() {
		if(audioPath!=null&&FileUtil.fileExists(audioPath)) super.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
				// Removing message 100 as well as resetting is needed, or the next scheduled
				// message would restart the segment.
				if(AudioPlayer.getInstance().isPlaying()){
					AudioPlayer.getInstance().reset();
					playButton.setImageResource(R.drawable.read1);
					try {
						repeatHandler.removeMessages(100);
					} catch (Exception e) {
					}
				}else{
					// Starts the loop again from the top by loading the file and sending message
					// 100.
					repeatHandler.post(playTask);
				}
			}
		});
		
		((Button)findViewById(R.id.oralCloseBtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(AudioPlayer.getInstance().isPlaying()){
					AudioPlayer.getInstance().reset();
				}
				try {
					// Stops the repeat loop before dismissing; the icon is then set from isPlaying
					// after the reset.
					repeatHandler.removeMessages(100);
				} catch (Exception e) {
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
				// The flag flips before the recorder is set up. If setup throws, the recorder is
				// freed and the flag and button go back to the start state.
				recording = !recording;
				if(recording){
					recordBtn.setText(R.string.str_record3);
					statusText.setText("正在录音...");
					
				    // Runs before each new take; playback reads the same recordTempFile path.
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
						// nulled so onStop does not release it again.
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
		//启动自动重复播放功能
		repeatHandler.postDelayed(playTask, 500);//播放句子
	}
	
	/**
	 * Clearing every callback and message stops the repeat loop and any playTask still pending
	 * after the dialog hides; the shared player is reset so the segment does not play on.
	 */
	@Override
	protected void onStop() {
		try {
			if(recorder!=null){
				try {
					// stop() may throw when too little audio was captured; release still runs.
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
			if(AudioPlayer.getInstance().isPlaying()){
				AudioPlayer.getInstance().reset();
			}
		} catch (Exception e) {
		}
		
		try {
			repeatHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		
		super.onStop();
	}

	/**
	 * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
	 * that constructs the dialog.
	 */
	private RepeatHandler repeatHandler  = new RepeatHandler(this);
	
	/**
	 * 自动重复播放部分，通过弱引用持有对话框
	 *
	 */
	@SuppressLint("HandlerLeak")
	private static class RepeatHandler extends Handler{
		
		WeakReference<OralRepeatDialog>	 dialogRef = null;
		
		RepeatHandler(OralRepeatDialog	 dialog){
			this.dialogRef = new WeakReference<OralRepeatDialog>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				OralRepeatDialog dialog = dialogRef.get();
				// Returns quietly once the dialog has been collected, which ends the loop.
				if(dialog==null) return;
				if(msg.what==1){
				}else if(msg.what==100){//循环播放片段
					// Example: with endPosition -1 and a duration of 8000, endPosition becomes
					// 8000 and is stored, so later loops skip the lookup; with startPosition 2000,
					// playback restarts at 2000 and the next message comes after 6000 ms.
					if(dialog.endPosition<0)
						dialog.endPosition = AudioPlayer.getInstance().getDuration();
					// A negative start or an end not after the start means no restart and no new
					// message, so the loop stops here.
					if(dialog.startPosition>=0&&dialog.endPosition>dialog.startPosition){
						AudioPlayer.getInstance().restartAt(dialog.startPosition);
						//片段播完后重播音频
						dialog.repeatHandler.sendEmptyMessageDelayed(100, dialog.endPosition-dialog.startPosition);
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	Runnable playTask = new Runnable() {
		
		@Override
		public void run() {
			// Loads the file into the shared player; the segment itself is started by the first
			// message 100, sent with no delay.
			AudioPlayer.getInstance().prepare(audioPath);
			playButton.setImageResource(R.drawable.read2);
			repeatHandler.sendEmptyMessage(100);
			
		}
	};
}
