/*
 * Handles a click on a chapter's audio button. If audio is playing it stops playback; otherwise it
 * finds or fetches the chapter's audio and either plays it or opens it in the course dialog.
 * Whether the chapter is unlocked chooses both the button background and what playOrDownload does
 * with the file. Remote sources go through a confirmation dialog, which picks a working URL on a
 * background thread and then starts the download on the UI thread. Zip-packed audio is first
 * copied to a temporary mp3 in the cache directory.
 */
package com.evdario.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.Toast;

import com.evdario.data.FeatureFlags;
import com.evdario.data.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;

import me.uubook.spoken8000.R;

public class DownloadClickHandler {

	private Activity activity;
	private Button button;
	private long resourceId;
	private long fileSize;
	private String url;
	private boolean isUnlocked = false;

	public DownloadClickHandler(Activity activity, Button button, long resId, long size, String url) {
		this.activity = activity;
		this.button = button;
		resourceId = resId;
		fileSize = size;
		this.url = url;
	}

	public void handleClick() {
		try {
			int state = FeatureFlags.getFlag(Navigator.chapterInfo, "UUM");
			int state2 = FeatureFlags.getDefaultFlag("UUM");
			// The chapter is unlocked when its UUM flag is 2, or when the default UUM flag is 2000
			// and the chapter index is above 0. This is recomputed on every click.
			if (state==2 || (state2 == 2000 && Navigator.chapterIndex > 0)) {
				isUnlocked = true;
			} else {
				isUnlocked = false;
			}
			
			// A click during playback acts as stop: the player is reset and the button returns to
			// the idle background of the current mode.
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();
				if (button!=null) {
					if (isUnlocked) {
						button.setBackgroundResource(R.drawable.btn_subtitle1);
					} else {
						button.setBackgroundResource(R.drawable.btn_mp3a);
					}
				}
				return;
			}

			// A stored file for this resource is played without any network check. The chapter
			// index is passed as its absolute value, so -2 and 2 give the same lookup.
			String fileShort = FileUtil.resolveAudioPath(resourceId, fileSize, 3, Math.abs(Navigator.chapterIndex));
			if (fileShort != null) {
				playOrDownload(activity, button, fileShort);
				return;
			}

			if (url == null || url.length() < 1) {
				Toast.makeText(activity, "错误：没有有效的下载地址。",Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (url != null && 
					(url.startsWith("http://") || url.startsWith("https://"))) { //http link
				if (!NetUtil.isNetworkAvailable(activity)) {
					Toast.makeText(activity, "错误：网络未连接，请连接后重试。",Toast.LENGTH_SHORT).show();
					return;
				}
			}

			String lowerUrl = url.toLowerCase();
			String sysName = "";
			if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) { //http link
				sysName = url;

				showConfirmDialog(sysName);	
				
			} else if (lowerUrl.startsWith("zip=")) { //read from zip book file.
				sysName = url.substring("zip=".length());

				byte[] buf = WooResourceLoader.loadResource(activity,
						FileUtil.bookFileBase(resourceId), sysName,
						resourceId);
				// The cache directory is cleared before the extracted bytes are written to a new
				// temp .mp3 there, which is marked for deletion when the VM exits.
				FileUtil.clearCache();
				File fdir = new File(FileUtil.getCacheDir());
				File ft = File.createTempFile("evdario", ".mp3", fdir);
				ft.deleteOnExit();
				FileOutputStream fos = new FileOutputStream(ft);
				fos.write(buf);
				fos.close();

				playOrDownload(activity, button, ft.getAbsolutePath());
			} else if (lowerUrl.startsWith("wolib=")) { //server-point link
				sysName = url.substring("wolib=".length());

				String systemUrl = "";
				String[] ss = Navigator.splitSemi(ServerConfig.hostList);
				for (int i = 0; i < ss.length; i++) {
					if (i == 0) {
						systemUrl = "http://" + ss[i] + (sysName.startsWith("/") ? sysName : ("/" + sysName));
					} else {
						systemUrl = systemUrl + " http://" + ss[i] + (sysName.startsWith("/") ? sysName : ("/" + sysName));
					}
				}
				showConfirmDialog(systemUrl);	
	
			} else { //local path
				sysName = url;
				playOrDownload(activity, button, sysName);
			}
		} catch (Exception e) {
		}
	}


	private void showConfirmDialog(final String sysName) {
		DialogInterface.OnClickListener doAction = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dialog.dismiss();
						// 在后台挑选可用的地址，再下载为本章的MP3文件
						new Thread() {
							public void run() {
								// pickValidUrl runs on this background thread. Its result goes
								// back through runOnUiThread because the dialogs must be shown
								// from the UI thread.
								final String mp3Url = AudioPlayer.pickValidUrl(sysName);
								activity.runOnUiThread(new Runnable() {
									public void run() {
										if (mp3Url != null && mp3Url.length() >= 1) {
											Navigator.showDownloadDialog(activity, "MP3", mp3Url, FileUtil.bookFilePath(resourceId, fileSize));
										} else {
											Navigator.showInfo(activity, "出错了！", "没有找到可用的MP3文件下载地址。");
										}
									}
								});
							}
						}.start();
					} catch (Exception e) {
					}
				}
			};

		AlertDialog.Builder adb = new AlertDialog.Builder(activity)
			.setIcon(R.drawable.question)
			.setTitle(R.string.msg_hint).setMessage(R.string.msg_downloadconfirm)
			.setPositiveButton(R.string.str_yes, doAction);
		adb.setCancelable(true);
		adb.create();
		adb.show();
	}
	
	private void playOrDownload(Activity act, Button button, String sysName) {
		// Paths shorter than 5 characters, or starting with ERRO_ (the failure prefix
		// ResourceResolver returns), are ignored.
		if (sysName == null || sysName.length() < 5
				|| sysName.startsWith("ERRO_"))
			return;
		try {
			// Locked chapters play the file as a single source, and unlocked ones open it in the
			// course dialog; each case sets its own active background.
			if (!isUnlocked) {
				if (button!=null) {
					button.setBackgroundResource(R.drawable.btn_mp3b);
				}
				AudioPlayer.getInstance().setSingleSource(sysName);
				AudioPlayer.getInstance().playNext();
			} else {
				if (button!=null) {
					button.setBackgroundResource(R.drawable.btn_subtitle2);
				}
				Navigator.showCourseDialog(act, sysName);
			}
		} catch (Exception e) {			
		}
	}

}
