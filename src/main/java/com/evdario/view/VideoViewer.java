/*
 * Plays one video full screen in landscape. onCreate reads the "uri" extra, binds the progress bar
 * and the VideoView with a media controller, and then calls loadVideo. loadVideo passes the
 * address through NetUtil.resolveMediaUrl, swaps a "wolib=" marker for a fixed host prefix, and
 * starts playback from the beginning. The Back key closes the activity.
 */
package com.evdario.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;

import me.uubook.spoken8000.R;

/**
 * 视频播放界面
 */
public class VideoViewer extends Activity {

	private String videoUri;
	private ProgressBar progressBar;
	private VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, because the platform rejects
		// feature requests once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题栏

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//设置为水平模式
		this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.view_video);
		
		ActivityHelper.register(this);

		// The empty Bundle is replaced by getExtras; when the intent carries no extras, videoUri
		// stays null and loadVideo shows the empty-address toast.
		Bundle bundle = new Bundle();
		Intent intent = getIntent();
		bundle = intent.getExtras();
		if(bundle!=null){
			videoUri = bundle.getString("uri");
			videoUri = Navigator.nullToDefault(videoUri, "");
		}
		
		progressBar = (ProgressBar)this.findViewById(R.id.videoPB);
		
		videoView = (VideoView)this.findViewById(R.id.videoVV);
		videoView.setMediaController(new MediaController(this)); // 添加控制条
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
			}});
		
		// Must run after videoView is bound, because loadVideo plays into it.
		this.loadVideo();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	// 处理物理返回 Back 按钮 ============================================
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity and returns true, so the default key handling does not also
		// run.
		switch (keyCode) { // 响应Back键
			case KeyEvent.KEYCODE_BACK:
				// 退出当前界面，返回上一级
				this.finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 处理系统命令 ===========================================================

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both orientation cases do nothing; the call to super is still required by the platform.
		switch (newConfig.orientation) {
			case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
				break;
			case android.content.res.Configuration.ORIENTATION_PORTRAIT:
				break;
		}
		super.onConfigurationChanged(newConfig);
	}

	// 播放视频 ==========================================================
	private void loadVideo(){
		// A null or empty address only shows a toast; the view is left unstarted and the activity
		// stays open.
		if(this.videoUri==null || this.videoUri.length()<1){
			Toast.makeText(this, "播放网址为空。", Toast.LENGTH_SHORT).show();
			return;
		}
		// Any exception from resolving, parsing or starting playback is swallowed, so a failure
		// leaves the screen without a message.
		try{
			videoUri = NetUtil.resolveMediaUrl(videoUri);
			// Only an address that still starts with the marker after resolution is rewritten,
			// through Navigator.replaceAll, to point at the fixed host.
			if(videoUri.startsWith("wolib=")){ //资源
				videoUri = Navigator.replaceAll(videoUri, "wolib=", "http://v.videohost.example/");
			}
			videoView.setVideoURI(Uri.parse(videoUri));
			// seekTo(0) comes before start so playback begins at the start of the video.
			videoView.seekTo(0); // 从开头播放
			videoView.requestFocus();
			videoView.start();
		}catch(Exception ex){}
	}
}
