/*
 * Shows a lesson as a full-screen dialog. The constructor fetches and parses the lesson JSON.
 * onCreate wires the read, record and recite pads and queues message 0, which downloads the lesson
 * audio and starts the shared AudioPlayer. Two runnables poll the player every 300 ms to move the
 * seek bar and highlight the row whose start time in Navigator.positions covers the current
 * position, while tapping a row seeks to that row's start. The listeners, the polling and the
 * adapter share mode, currentIndex and selectedButton. A separate MediaRecorder and MediaPlayer
 * record to a temp file and play it back, the recording and playing flags stop either from
 * starting while the other runs, and onStop frees both and clears queued handler work.
 */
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

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import me.uubook.spoken8000.R;

import org.json.JSONObject;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.BookWordService;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.FileUtil;
import com.evdario.data.ServerConfig;

public class LessonDialog2 extends Dialog {

	
	private ListView listView;
	private SeekBar seekBar;
	private LinearLayout readPad,recordPad,recitePad;
	private Button readButton,selectedButton;
	private TextView recordText;
	private EditText reciteEdit;
	private Activity activity;
	private List<Map<String, Object>> lessons;
	private LessonAdapter adapter;
	/**
	 * Row last highlighted; it starts at -1 so the first highlight of row 0 still counts as a
	 * change in highlightRow and syncHighlightToTime.
	 */
	private int currentIndex=-1;
	/**
	 * 0 is read, 1 is record and 2 is recite, set by the three pad buttons; in 1 and 2 the
	 * progress sync pauses playback when a new row begins.
	 */
	private byte mode=0;
	/**
	 * Passed to NetUtil.downloadFile; optLong yields 0 when "wooid" is absent, and then
	 * Navigator.currentBookId is used instead.
	 */
	private long wooId;
	/**
	 * Stays null when the fetch or parse fails; startPlayback checks for this before using it.
	 */
	private JSONObject lessonJson=null;
	private MediaPlayer mediaPlayer = null;
    private MediaRecorder mediaRecorder = null;
    private boolean recording=false,playing=false;
    /**
     * Created on the thread that builds the dialog; it posts the sync runnables and delivers
     * message 0.
     */
    private WeakHandler handler=new WeakHandler(this);
	
	public LessonDialog2(Activity activity,String path)
	{
		// The dialog theme is chosen by SDK level, with levels above 6 getting dialog1.
		super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
		this.activity=activity;
		if(Navigator.fullScreen)getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		
		try {
			// The lesson text is fetched synchronously inside the constructor, before onCreate
			// runs.
			String lessonString=NetUtil.fetchText(activity, path);
			if(lessonString==null){
				Toast.makeText(activity,"无法获取课程文件，请重试。",Toast.LENGTH_LONG).show();
				dismiss();
				return;
			}
			// A parse error goes to the empty catch below, leaving lessonJson null and wooId
			// unset.
			lessonJson=new JSONObject(lessonString);
			wooId=lessonJson.optLong("wooid");
			if(wooId==0)wooId=Navigator.currentBookId;

		} catch (Exception e) {
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Navigator.fullScreen)getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lesson);
        readButton=(Button)findViewById(R.id.lessonReadBtn);
        readButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				mode=0;
				readPad.setVisibility(View.VISIBLE);
				recordPad.setVisibility(View.GONE);
				recitePad.setVisibility(View.GONE);
				// Toggles the shared player; resuming re-posts startSyncRunnable so the seek bar
				// and highlight follow again.
				if(AudioPlayer.getInstance().isPlaying()){
					AudioPlayer.getInstance().pause();
					readButton.setText(R.string.str_readit);
				}
				else{
					AudioPlayer.getInstance().resume();
					// The bar's range is the track length, so progress values are positions in the
					// same units the player seeks by.
					seekBar.setMax(AudioPlayer.getInstance().getDuration());
					handler.post(startSyncRunnable);
					readButton.setText(R.string.str_pause);
				}
			}
        });
        
        Button hideButton=(Button)findViewById(R.id.lessonHideBtn);
        hideButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				mode=0;
				// Hiding only dismisses, so the AudioPlayer keeps its source and playback state;
				// the close button below resets it first when it is playing.
				if(AudioPlayer.getInstance().isPlaying()){
					readButton.setText(R.string.str_readit);
				}
				else{
					readButton.setText(R.string.str_pause);
				}
				dismiss();
			}
        });
        
        Button closeButton=(Button)findViewById(R.id.lessonCloseBtn);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				if(AudioPlayer.getInstance().isPlaying())AudioPlayer.getInstance().reset();
				mode=0;
				if(AudioPlayer.getInstance().isPlaying()){
					readButton.setText(R.string.str_readit);
				}
				else{
					readButton.setText(R.string.str_pause);
				}
				dismiss();
			}
        });
        
        seekBar=(SeekBar)findViewById(R.id.lessonSeeker);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// Seeking happens only when the thumb is released, and the highlight is updated at
				// once instead of waiting for the next poll.
				AudioPlayer.getInstance().seekTo(seekBar.getProgress());
				syncHighlightToTime(seekBar.getProgress());
			}
        });
        
        readPad=(LinearLayout)findViewById(R.id.lessonMPad);
        recordPad=(LinearLayout)findViewById(R.id.lessonRPad);
        recitePad=(LinearLayout)findViewById(R.id.lessonCPad);
        recordText=(TextView)findViewById(R.id.lessonRTextView);
        reciteEdit=(EditText)findViewById(R.id.lessonCEditText);
        
        Button recordButton=(Button)findViewById(R.id.lessonRecordBtn);
        recordButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				// Record mode only swaps the visible pad; the lesson audio keeps playing until the
				// sync pauses it at the next row.
				mode=1;
				readButton.setText(R.string.str_readit);
				
				recordText.setText(R.string.msg_recordhint);
				readPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.VISIBLE);
				recitePad.setVisibility(View.GONE);
			}
        });
        
        Button reciteButton=(Button)findViewById(R.id.lessonReciteBtn);
        reciteButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				mode=2;
				readButton.setText(R.string.str_readit);
				
				reciteEdit.setText(R.string.msg_recitehint);
				readPad.setVisibility(View.GONE);
				recordPad.setVisibility(View.GONE);
				recitePad.setVisibility(View.VISIBLE);
			}
        });
        
        final Button startButton=(Button)findViewById(R.id.lessonRStartBtn);
        startButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				if(playing){
					recordText.setText("请先停止播放再开始录音。");
					return;
				}
				// Each new recording deletes the previous temp file and records microphone audio
				// as 3GP with AMR-NB; output format must be set before the output file and
				// encoder.
				if(!recording){
					recording=!recording;
					startButton.setText(R.string.str_record3);
					recordText.setText("正在录音...");
					FileUtil.deleteRecordTemp();
					try{
						mediaRecorder = new MediaRecorder();
						mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
						mediaRecorder.setOutputFile(FileUtil.recordTempFile());
						mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
						try {
							mediaRecorder.prepare();
						} catch (IOException e) {
						}
						mediaRecorder.start();
					}catch(Exception e){
						// Any failure while building or starting the recorder resets the flag and
						// label and frees the recorder, so the next tap starts from scratch.
						recording=false;
						startButton.setText(R.string.str_record2);
						recordText.setText("录音失败，请重试。");
						if(mediaRecorder!=null)
							mediaRecorder.release();
						mediaRecorder=null;
					}
				}else{
					recording=!recording;
					startButton.setText(R.string.str_record2);
					recordText.setText("已经停止录音。");
					try{
						// MediaRecorder.stop throws a RuntimeException when no valid audio was
						// captured, for example when stopped right away; it is ignored so release
						// still runs.
						try{
							mediaRecorder.stop();
						}catch(RuntimeException e){
						}
						mediaRecorder.release();
						mediaRecorder=null;
					}catch(Exception e){
					}
				}
			}
        });
        
        final Button playButton=(Button)findViewById(R.id.lessonRPlayBtn);
        playButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
		    	// Recording and playback share one temp file, so each is refused while the other
		    	// is active.
		    	if(recording){
					recordText.setText("请先停止录音再开始播放。");
		    		return;
		    	}
		    	if(!playing){
		    		playing=!playing;
		    		playButton.setText(R.string.str_record5);
		    		recordText.setText("正在播放录音...");
		    		try{
		    			// Plays the temp recording; the completion listener resets the flag and
		    			// label and frees the player, so a finished clip needs no second tap.
		    			mediaPlayer = new MediaPlayer();
						try {
							mediaPlayer.setDataSource(FileUtil.recordTempFile());
							mediaPlayer.prepare();
			    			mediaPlayer.start();
						} catch (IOException e) {
						}
			    		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							@Override
							public void onCompletion(MediaPlayer mp) {
					    		playing=false;
					    		playButton.setText(R.string.str_record4);
					    		recordText.setText("播放录音结束。");
					    		mp.release();
					    		mediaPlayer=null;
							}  
			    		});
		    		}catch(Exception e){
		    		}
		    	}else{
		    		// Stopping playback early just releases the player without calling stop first.
		    		playing=!playing;
		    		playButton.setText(R.string.str_record4);
		    		recordText.setText("已经停止播放录音。");
		    		try{
		    			mediaPlayer.release();
		    			mediaPlayer=null;
		    		}catch(Exception e){
		    		}
		    	}
			}
        });
        
        Button clearButton=(Button)findViewById(R.id.lessonCClearBtn);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
		        reciteEdit.setText("");
		        reciteEdit.requestFocus();
			}
        });
        
        listView=(ListView)findViewById(R.id.lessonListView);
        // A cache color hint of 0 keeps the list background visible while scrolling.
        listView.setCacheColorHint(0);
		setupList();
		// Message 0 makes handleMessage call startPlayback after onCreate returns, once the list
		// and buttons exist.
		handler.sendEmptyMessage(0);
	}
	
	@Override
	protected void onStop() {
		try{
			// Stops and frees an unfinished recording, and the player of the recording, when the
			// dialog leaves the screen.
			if(mediaRecorder!=null){
				try{
					mediaRecorder.stop();
				}catch(RuntimeException e){}
				mediaRecorder.release();
				mediaRecorder = null;
			}
			if(mediaPlayer!=null){
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}catch(Exception e){}
		try{
			// progressRunnable re-posts itself every 300 ms with no end condition, so clearing the
			// queue here is what stops it.
			handler.removeCallbacksAndMessages(null);
		}catch(Exception e){}
		super.onStop();
	}
	
	/**
	 * Builds the local path from the JSON "local" value with its fixed prefix replaced by
	 * ServerConfig.storagePath, downloads "url" there, checks the file exists, then loads it as
	 * the player's single source. If JSON is missing or the file is absent it shows a toast and
	 * dismisses.
	 */
	private void startPlayback(){
		try {
			if(lessonJson==null){
				Toast.makeText(activity,"无法获取课程文件，请重试。",Toast.LENGTH_LONG).show();
				dismiss();
				return;
			}
			String urlPrefix=lessonJson.optString("url");
			String localPrefix=lessonJson.optString("local");
			localPrefix=Navigator.replaceAll(localPrefix,"/sdcard/lessons.example/",ServerConfig.storagePath);
			String path=NetUtil.downloadFile(activity, urlPrefix, localPrefix,wooId);
			if(!FileUtil.fileExists(path)){
				Toast.makeText(activity,"文件没有正确下载，请重试。",Toast.LENGTH_LONG).show();
				dismiss();
				return;
			}
			AudioPlayer.getInstance().setSingleSource(path);
		} catch (Exception e) {
		}
		// Runs even when the try threw, since only the two early returns skip it.
		AudioPlayer.getInstance().playNext();
		handler.post(startSyncRunnable);
		readButton.setText(R.string.str_pause);
	}
	
	/**
	 * Holds the dialog weakly so queued messages do not keep a dismissed dialog alive; only
	 * message 0 is handled.
	 */
	private static class WeakHandler extends Handler{
		WeakReference<LessonDialog2> dialogRef=null;
		WeakHandler(LessonDialog2 dialog){
			this.dialogRef=new WeakReference<LessonDialog2>(dialog);
		}
		@Override
		public void handleMessage(Message msg) {
			try{
				LessonDialog2 dialog=dialogRef.get();
				if(dialog==null)return;
				if(!Thread.currentThread().isInterrupted()){
					switch(msg.what){
					case 0:
						dialog.startPlayback();
						break;
					}
				}
			}catch(Exception e){
			}
		}
	}
	
	private void setupList(){
		// When the list cannot be parsed, loadList shows a message and leaves adapter null, so
		// later highlightRow calls throw inside their catch.
		loadList();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,long id) {
				playRow(index);
			}
        });
	}
	
	/**
	 * Rows come from BookWordService.parseWooList on the already parsed lessonJson; each row map
	 * supplies lindex, title and info.
	 */
	private void loadList(){
		lessons=null;
		lessons=BookWordService.parseWooList(activity, lessonJson);
		if(lessons==null){
			Navigator.showMessageRes(activity,R.string.msg_hint,R.string.msg_classerror);
			return;
		}
		adapter=null;
		adapter=new LessonAdapter(activity);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Works only on a change of row, and scrolls the list only when the row lies outside the
	 * visible range, so playback does not keep jerking the list.
	 */
	private void highlightRow(int index){
		try{
			if(index!=currentIndex){
				currentIndex=index;
				adapter.setSelectedRow(index);
				if(listView.getFirstVisiblePosition() > index || listView.getLastVisiblePosition() < index){
					listView.setSelection(index);
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * Sets the bar range and starts polling only if the player is already playing; otherwise
	 * nothing is scheduled.
	 */
	Runnable startSyncRunnable=new Runnable(){
		@Override
		public void run() {
			if(AudioPlayer.getInstance().isPlaying()){
				seekBar.setMax(AudioPlayer.getInstance().getDuration());
				handler.post(progressRunnable);
			}
		}
	};
	/**
	 * Updates bar and highlight only while playing, but re-posts itself every 300 ms either way.
	 */
	Runnable progressRunnable=new Runnable(){
		@Override
		public void run() {
			if(AudioPlayer.getInstance().isPlaying()){
				seekBar.setProgress(AudioPlayer.getInstance().getPosition());
				syncHighlightToTime(AudioPlayer.getInstance().getPosition());
			}
			handler.postDelayed(progressRunnable, 300);
		}
	};

	// Highlights the row whose start time precedes the given position; in record
	// and recite mode playback pauses when a new row is reached.
	private void syncHighlightToTime(long millis){
		int i = 0;
		// Treats Navigator.positions as ascending row start times in milliseconds and counts the
		// entries strictly below millis, then steps back one. With {0, 5000, 12000} and 6000 the
		// loop ends at 2, giving row 1; with 0 it ends at 0, and -1 is clamped to row 0.
		while(i < Navigator.positions.length){
			if(Navigator.positions[i] < millis)
				i++;
			else
				break;
		}
		i--;
		if(i < 0)i = 0;
		// With positions {0, 5000, 12000}, currentIndex 1 and a poll at 12300, i becomes 2, so
		// playback pauses and the return skips highlightRow, leaving row 1 marked.
		if(mode == 1){
			if(i != currentIndex){
				if(AudioPlayer.getInstance().isPlaying()){
					AudioPlayer.getInstance().pause();
					readButton.setText(R.string.str_readit);
					return;
				}
			}
		}else if(mode == 2){
			if(i != currentIndex){
				if(AudioPlayer.getInstance().isPlaying()){
					AudioPlayer.getInstance().pause();
					readButton.setText(R.string.str_readit);
					return;
				}
			}
		}
		highlightRow(i);
	}

	/**
	 * Highlights first so currentIndex already equals the row before playback resumes, then seeks
	 * to that row's start time.
	 */
	private void playRow(int index)
	{
		try{
			highlightRow(index);
			// positions holds the row start in milliseconds; an index past its end throws and is
			// swallowed by the catch.
			AudioPlayer.getInstance().seekTo((int)Navigator.positions[index]);
			AudioPlayer.getInstance().resume();
			handler.post(startSyncRunnable);
			readButton.setText(R.string.str_pause);
		}
	    catch (Exception ex) {
	    }
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		public TextView indexView;
		public TextView titleView;
		public TextView infoView;
		public Button rowButton;
	}
	
	private class LessonAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Row index drawn with the read2 background; setSelectedRow redraws the list so getView
		 * can apply it.
		 */
		private int selectedRow=-1;
		public void setSelectedRow(int index){
			selectedRow=index;
			notifyDataSetChanged();
		}
		public LessonAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return lessons.size();
		}

		/**
		 * Rows are read straight from lessons by position, so item and id are unused placeholders.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,ViewGroup parent) {
			ViewHolder holder = null;
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.row_lesson,null);
				holder.indexView = (TextView) convertView.findViewById(R.id.lindex);
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.infoView = (TextView) convertView.findViewById(R.id.info);
				holder.rowButton=(Button)convertView.findViewById(R.id.lreadBtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.indexView.setText((String)lessons.get(position).get("lindex"));
			holder.titleView.setText((String)lessons.get(position).get("title"));
			holder.infoView.setText((String)lessons.get(position).get("info"));
			// selectedButton is shared across rows; the previous one is reset to read1 before the
			// selected row's button takes read2, since recycled views may still hold the old
			// background.
			if(selectedRow==position){
				if(selectedButton!=null)selectedButton.setBackgroundResource(R.drawable.read1);
				holder.rowButton.setBackgroundResource(R.drawable.read2);
				selectedButton=holder.rowButton;
			}
			else{
				holder.rowButton.setBackgroundResource(R.drawable.read1);
			}
			// The listener is rebuilt on every bind so it captures this binding's position even
			// when the view is recycled.
			holder.rowButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					if(selectedButton!=null)selectedButton.setBackgroundResource(R.drawable.read1);
					((Button)v).setBackgroundResource(R.drawable.read2);
					selectedButton=(Button)v;
					playRow(position);
				}
			});
			return convertView;
		}
	}
	
}
