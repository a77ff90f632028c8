/*
 * Shows a practice dialog for one word: its text, meaning and phonetic, a play button for
 * reference audio, a microphone recorder that can play back the take, and a free-typing recite
 * box. Example records for the word are fetched on a background thread half a second after
 * creation. When they arrive, the hidden spinner is filled and each selection swaps the displayed
 * text. Background threads do not touch views: they store results in fields such as items and
 * mp3Path and post numbered messages to PracticeHandler, which runs on the main thread and updates
 * views or shows an error toast. Recording and playback check the isRecording and isPlaying flags
 * so neither starts while the other is active, and onStop frees whatever is still open.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.ads.AudioPlayer;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.ResourceResolver;
import com.evdario.ads.FileUtil;
import com.evdario.bean.HistoryRecord;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.uubook.spoken8000.R;

// 口语练习窗口类
public class OralPracticeDialog extends Dialog {
    private Activity owner;
    private String phonetic;
    private String word;
    private String meaning ;
    private String audioUrl;

    private LinearLayout recordPad;
    private LinearLayout recitePad;
    private TextView recordStatus;

    private EditText reciteEdit;
    private TextView wordText;
    private TextView meaningText;

    private TextView phoneticText;
    private ImageButton playButton;
    private Spinner sentenceSpinner;
    /**
     * Player for the user's own recording only; reference audio goes through the shared
     * AudioPlayer instead.
     */
    private MediaPlayer player=null;
    private MediaRecorder recorder=null;
    /**
     * True from a successful record start until the matching stop; a failed start puts it back to
     * false.
     */
    private boolean isRecording=false;
    private boolean isPlaying=false;
    /**
     * Spinner position used by the play button. It stays 0 until items load, so the first lookups
     * resolve the word's own audio.
     */
    private int selectedItemIndex;

    /**
     * Result of the last ResourceResolver call, written on a worker thread and read by handler
     * cases 2 and 3. It holds either a file path or one of the ERRO_ codes.
     */
    private String mp3Path=null;
    /**
     * Example records from NetUtil.fetchWordRecords. Index 0 is labelled as the word itself and
     * later indexes as numbered sentences. It stays null until loadItems succeeds.
     */
    private ArrayList<HistoryRecord> items=null;
    private PracticeHandler handler=new PracticeHandler(this);

    public OralPracticeDialog(Activity owner, String word, String meaning, String phonetic, String audioUrl) {
        // The dialog theme depends on Navigator.getSdkVersion being above 6.
        super(owner, Navigator.getSdkVersion()>6? R.style.dialog1:R.style.dialog0);
        this.owner=owner;
        this.word=Navigator.nullToEmpty(word).trim();
        this.meaning=Navigator.nullToEmpty(meaning);
        this.phonetic=Navigator.nullToEmpty(phonetic);
        this.audioUrl=audioUrl;
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.word_oral_prac);
        wordText=(TextView)findViewById(R.id.woralOneTV);
        wordText.setText(word);
        meaningText=(TextView)findViewById(R.id.woralTwoTV);
        meaningText.setText(meaning);
        phoneticText=(TextView)findViewById(R.id.woralThreeTV);
        Typeface typeface=Typeface.createFromAsset(owner.getAssets(),"segoeui.ttf");
        phoneticText.setTypeface(typeface);
        // The phonetic is wrapped in square brackets here and in every later update (showItem and
        // handler cases 2 and 3).
        phoneticText.setText("["+phonetic+"]");
        playButton = (ImageButton)findViewById(R.id.woralIBtn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click while the shared AudioPlayer is playing acts as stop; any other click
                // starts a lookup.
                if(AudioPlayer.getInstance().isPlaying()){
                    AudioPlayer.getInstance().reset();
                    playButton.setImageResource(R.drawable.read1);
                } else{
                    // Index 0 is the word itself. Resolving runs on a new thread while the status
                    // text reports a download. The result comes back as a message code: 12 for
                    // null or ERRO_NETWORK, 11 for ERRO_PARAM, 13 for ERRO_FILE_NONE, 14 for
                    // ERRO_EXCEPTION, and 2 for a usable path.
                    if(selectedItemIndex==0){
                        phoneticText.setText("正在下载MP3文件。。。");
                        (new Thread(){public void run(){
                            // This uses audioUrl if given, otherwise the first item's getU5, otherwise
                            // null.
                            mp3Path=ResourceResolver.resolveResource(owner,word,audioUrl==null?(items==null||items.size()<1)?null:items.get(0).getU5():audioUrl,Navigator.currentBookId);
                            if(mp3Path==null||mp3Path.equals("ERRO_NETWORK")){handler.sendEmptyMessage(12);}
                            else if(mp3Path.equals("ERRO_PARAM")){handler.sendEmptyMessage(11);}
                            else if(mp3Path.equals("ERRO_FILE_NONE")){handler.sendEmptyMessage(13);}
                            else  if(mp3Path.equals("ERRO_EXCEPTION")){handler.sendEmptyMessage(14);}
                            else{handler.sendEmptyMessage(2);}
                        }}).start();
                    } else{
                        // With no items, a sentence index cannot be resolved, so loading is
                        // retried through message 1 instead of playing anything.
                        if(items==null||items.size()<1){
                            phoneticText.setText("正在查找或下载数据。");
                            handler.sendEmptyMessage(1);
                        } else{
                            phoneticText.setText("正在下载MP3文件。。。");
                            (new Thread(){public void run(){
                                // Passes the whole selected record rather than a URL. Success is
                                // reported as message 3, so the handler shows that record's
                                // phonetic.
                                mp3Path=ResourceResolver.resolveResource(owner,word,items.get(selectedItemIndex),Navigator.currentBookId);
                                if(mp3Path==null||mp3Path.equals("ERRO_NETWORK")){handler.sendEmptyMessage(12);}
                                else if(mp3Path.equals("ERRO_PARAM")){handler.sendEmptyMessage(11);}
                                else if(mp3Path.equals("ERRO_FILE_NONE")){handler.sendEmptyMessage(13);}
                                else  if(mp3Path.equals("ERRO_EXCEPTION")){handler.sendEmptyMessage(14);}
                                else{handler.sendEmptyMessage(3);}
                            }}).start();
                        }
                    }
                }
            }
        });
        Button closeBtn=(Button)findViewById(R.id.woralCloseBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AudioPlayer.getInstance().isPlaying()){AudioPlayer.getInstance().reset();}
                // The icon is chosen from the player's state after the reset above.
                if(AudioPlayer.getInstance().isPlaying()){playButton.setImageResource(R.drawable.read2);}
                else{playButton.setImageResource(R.drawable.read1);}
                dismiss();
            }
        });
        recordPad=(LinearLayout)findViewById(R.id.woralRPad);
        recitePad=(LinearLayout)findViewById(R.id.woralCPad);
        recordStatus =(TextView)findViewById(R.id.woralRTextView);
        reciteEdit=(EditText)findViewById(R.id.woralCEditText);
        // 录音模块点击事件
        Button recordBtn=(Button)findViewById(R.id.woralRecordBtn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordStatus.setText(R.string.msg_oralohint);
                // The record and recite panels are exclusive: showing one hides the other.
                recordPad.setVisibility(View.VISIBLE);
                recitePad.setVisibility(View.GONE);
            }
        });
        Button reciteBtn=(Button)findViewById(R.id.woralReciteBtn);
        reciteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reciteEdit.setText(R.string.msg_oralihint);
                recordPad.setVisibility(View.GONE);
                recitePad.setVisibility(View.VISIBLE);
            }
        });
        final Button recordStart=(Button)findViewById(R.id.woralRStartBtn);
        recordStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Recording and playback both use FileUtil.recordTempFile, so each refuses to
                    // start while the other is running.
                    if (isPlaying){recordStatus.setText("请先停止播放再开始录音。"); return;}
                    if (!isRecording){
                        isRecording=!isRecording;
                        recordStart.setText(R.string.str_record3);
                        recordStatus.setText("正在录音...");

                        FileUtil.deleteRecordTemp();
                        // 录音文件
                        recorder=new MediaRecorder(); //new出MediaRecorder对象
                        // MediaRecorder needs this order: audio source, then output format, then
                        // output file and encoder, then prepare and start. Calls made out of order
                        // throw IllegalStateException.
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        recorder.setOutputFile(FileUtil.recordTempFile());//设置输出文件
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        try{recorder.prepare();} //准备录制
                        catch(IOException e){}
                        try{recorder.start();}
                        catch(RuntimeException e){
                            // A recorder that fails to start is freed and the button goes back to its start state.
                            isRecording=false; recordStart.setText(R.string.str_record2); recordStatus.setText("录音失败，请重试。");
                            recorder.release(); recorder=null;
                        }
                    }
                    else{
                        isRecording=!isRecording;
                        recordStart.setText(R.string.str_record2);
                        recordStatus.setText("已经停止录音。");
                        // stop comes before release; a stop that throws still releases. Clearing the
                        // field means onStop will not stop this recorder a second time.
                        try{recorder.stop();}catch(RuntimeException e){}
                        recorder.release();
                        recorder=null;
                    }
                } catch(Exception err){}
            }
        });
        final Button recordPlay=(Button)findViewById(R.id.woralRPlayBtn);
        recordPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isRecording){recordStatus.setText("请先停止录音再开始播放。"); return;}
                    if (!isPlaying){
                        isPlaying=!isPlaying;
                        recordPlay.setText(R.string.str_record5);
                        recordStatus.setText("正在播放录音...");

                        player=new MediaPlayer();
                        // When playback ends on its own, this listener does the same reset as the
                        // stop branch below, so the next click creates a fresh player.
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                isPlaying=false;
                                recordPlay.setText(R.string.str_record4);
                                recordStatus.setText("播放录音结束。");
                                mp.release(); player=null;
                            }
                        });
                        try{
                            // prepare runs synchronously on the main thread and reads the local
                            // temp file written by the recorder.
                            player.setDataSource(FileUtil.recordTempFile());
                            player.prepare();
                            player.start();
                        } catch(IOException e){}
                    }
                    else{
                        // A manual stop releases the player directly without calling stop, and
                        // clears the field so onStop skips it.
                        isPlaying=!isPlaying;
                        recordPlay.setText(R.string.str_record4);
                        recordStatus.setText("已经停止播放录音。");
                        player.release();
                        player=null;
                    }

                } catch(Exception err){}
            }
        });
        Button reciteClear=(Button)findViewById(R.id.woralCClearBtn);
        reciteClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reciteEdit.setText("");
                reciteEdit.requestFocus();
            }
        });
        // 例句选择项
        sentenceSpinner =(Spinner)findViewById(R.id.woralSpinner);
        // Stays hidden until populateSpinner has records to list.
        sentenceSpinner.setVisibility(View.GONE);
        sentenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the index the play button resolves next and shows that record's word,
                // meaning and phonetic.
                selectedItemIndex=position;
                showItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Item loading is deferred by 500 ms through the handler rather than started inline.
        handler.sendEmptyMessageDelayed(1,500);
    }

    @Override
    protected void onStop() {
        // If the dialog stops mid-recording, this stops and frees the recorder, and frees the
        // player of the recording. Errors from stop are ignored.
        try{if(recorder!=null){try{recorder.stop();}catch(RuntimeException e){} recorder.release(); recorder=null;}
            if(player!=null){player.release(); player=null;}}catch(Exception err){}
        // Pending messages, including a delayed load, are dropped so no handler work runs for a
        // stopped dialog.
        try{handler.removeCallbacksAndMessages(null);}catch(Exception err){}
        super.onStop();
    }

    /**
     * Fetches example records on a worker thread. On success, message 6 hands over to
     * populateSpinner on the main thread. A null or empty result shows a long toast asking for a
     * network connection. An empty word skips the fetch entirely, and any exception is swallowed
     * without a message.
     */
    private void loadItems(){
        (new Thread(){public void run(){
            try {
                if (word == null || word.length() < 1) {return;}
                // items is assigned off the main thread before message 6 is sent, so the handler
                // sees the new list when it runs.
                items = NetUtil.fetchWordRecords(owner, word);
                if (items == null || items.size()<1){
                    // Toast 只能在主线程显示
                    owner.runOnUiThread(new Runnable(){public void run(){
                        Toast.makeText(owner, "本地未找到例句需联网下载，请检查网络连接并重试。", Toast.LENGTH_LONG).show();
                    }});
                } else{
                    handler.sendEmptyMessage(6);
                }
            } catch(Exception err){}
        }}).start();
    }

    /**
     * Builds one label per record: index 0 gets the word label and each later index i gets a
     * numbered sentence label. For example, three records give the word label, sentence 1 and
     * sentence 2. The spinner is then reset to the first record and revealed.
     */
    private void populateSpinner(){
        try {
            String[] sentences = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                sentences[i] = i == 0 ? ("练习单词：" + word) : ("练习例句-" + i);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(owner,
                android.R.layout.select_dialog_singlechoice, sentences);
            adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            sentenceSpinner.setAdapter(adapter);
            sentenceSpinner.setSelection(0);
            sentenceSpinner.setVisibility(View.VISIBLE); showItem(0);
        } catch(Exception err){}
    }

    /**
     * Plays a resolved file through the shared AudioPlayer and shows the playing icon. A path that
     * is null, shorter than five characters or starts with ERRO_ changes nothing. A path whose
     * file is missing shows the idle icon instead.
     */
    private void updatePlayButton(String path){
        if(path==null||path.length()<5||path.startsWith("ERRO_")){return;}
        try{
            if(FileUtil.fileExists(path)){
                AudioPlayer.getInstance().setSingleSource(path);
                AudioPlayer.getInstance().playNext();
                playButton.setImageResource(R.drawable.read2);
            } else{
                playButton.setImageResource(R.drawable.read1);
            }
        } catch(Exception err){}
    }

    /**
     * Shows record i, with getU2 as the word, getU3 as the meaning and getU4 as the phonetic. It
     * throws if items is null or i is out of range; populateSpinner's catch absorbs that.
     */
    private void showItem(int i){
        wordText.setText(items.get(i).getU2());
        meaningText.setText(items.get(i).getU3());
        phoneticText.setText("["+items.get(i).getU4()+"]");
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * dialog. It holds the dialog only weakly, so queued or delayed messages do not keep a
     * dismissed dialog alive. Once the dialog is collected, messages are dropped.
     */
    private static class PracticeHandler extends Handler {
        WeakReference<OralPracticeDialog> dialogRef=null;
        PracticeHandler(OralPracticeDialog d){dialogRef=new WeakReference<OralPracticeDialog>(d);}
        @Override
        public void handleMessage(Message msg) {
            try {
                OralPracticeDialog dialog=dialogRef.get();
                if(dialog==null){return;}
                // Codes: 1 loads items, 2 and 3 finish a word or sentence lookup, 6 fills the
                // spinner, and 11 to 14 show error toasts.
                switch(msg.what){
                    case 1:{dialog.loadItems(); break;}
                    case 2:{
                        // Falls back to the first record's getU4 only when the dialog's own
                        // phonetic is null.
                        String ph=dialog.phonetic==null?((dialog.items==null||dialog.items.size()<1)?null:dialog.items.get(0).getU4()):dialog.phonetic;
                        dialog.phoneticText.setText("["+ph+"]");
                        if(dialog.mp3Path!=null){dialog.updatePlayButton(dialog.mp3Path);}
                        else{dialog.updatePlayButton(FileUtil.wordAudioFilePath(dialog.word));}
                        break;
                    }
                    case 3:{
                        // Replaces the download status text with the selected record's phonetic.
                        dialog.phoneticText.setText("["+dialog.items.get(dialog.selectedItemIndex).getU4()+"]");
                        if(dialog.mp3Path!=null){dialog.updatePlayButton(dialog.mp3Path);}
                        else{dialog.updatePlayButton(FileUtil.wordAudioKeyPath(dialog.word,dialog.items.get(dialog.selectedItemIndex).getU1()));}
                        break;
                    }
                    case 6:{dialog.populateSpinner(); break;}
                    // 以下错误提示信息
                    case 11: {try{Toast.makeText(dialog.owner, "错误：未能联网获取到单词卡牌信息。",Toast.LENGTH_SHORT).show();}catch(Exception err){} break;}
                    case 12: {try{Toast.makeText(dialog.owner, "错误：网络未连接，请连接后重试。",Toast.LENGTH_SHORT).show();}catch(Exception err){} break;}
                    case 13: {try{Toast.makeText(dialog.owner, "错误：网络文件不存在。",Toast.LENGTH_SHORT).show();}catch(Exception err){} break;}
                    case 14: {try{Toast.makeText(dialog.owner, "错误：处理出现异常，请重试。",Toast.LENGTH_SHORT).show();}catch(Exception err){} break;}
                    default: break;
                }
            } catch(Exception err){}
        }
    }

}
