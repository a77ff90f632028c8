/*
 * Drives one play button for one track. startPlayback stops playback if the shared AudioPlayer is
 * playing; otherwise it plays a stored track file or resolves the configured url by its prefix.
 * For http/https, same= with no local copy, and wolib=, it asks for confirmation and runs
 * DownloadTask. That task picks a reachable address off the UI thread and passes it with a save
 * path to Navigator.showDownloadDialog. zip= entries are copied to a temporary file and played at
 * once, and the button background shows btn_read2 while playing and btn_read1 after a second press
 * stops it.
 */
package com.evdario.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import me.uubook.spoken8000.R;

import org.json.JSONObject;

import com.evdario.data.FeatureFlags;
import com.evdario.data.ServerConfig;

/**
 * 用于获取并播放MP3点读资源
 *
 */
public class Mp3Downloader {

	private Activity activity;
	private Button button;
	private long bookId;
	private long chapterId;
	private long sectionId;
	private String url;
	private String title;

	/**
	 * 构造MP3下载器
	 */
	public Mp3Downloader(Activity activity, Button button, long bookId, long chapterId, long sectionId, String url, String title) {
		this.activity = activity;
		this.button = button;
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.sectionId = sectionId;
		this.url = url;
		this.title = title;
	}

	/**
	 * 开始播放MP3，正在播放时则停止
	 */
	public void startPlayback() {
		try {
			if (AudioPlayer.getInstance().isPlaying()) {
				AudioPlayer.getInstance().reset();
				button.setBackgroundResource(R.drawable.btn_read1);
				return;
			}

			// MP3已经存在本地，直接播放该文件
			String trackFile = FileUtil.trackPath(bookId, chapterId, sectionId);
			// trackPath is the path showResult saves to for urls other than same=, so a finished
			// download is found here on the next press.
			if (FileUtil.fileExists(trackFile)) {
				playUrl(activity, button, trackFile);
				return;
			}

			// 没有下载地址
			if (null == url || url.length() < 1) {
				Toast.makeText(activity, "错误：没有有效的下载地址。", Toast.LENGTH_SHORT).show();
				return;
			}

			// 网络未连接
			if (null != url && (url.startsWith("http://") || url.startsWith("https://")) && !NetUtil.isNetworkAvailable(activity)) {
				Toast.makeText(activity, "错误：网络未连接，请连接后重试。", Toast.LENGTH_SHORT).show();
				return;
			}

			// 链接，使用异步下载器下载
			String lowerUrl = url.toLowerCase();
			if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
				confirmDownload(url);
			} else if (lowerUrl.startsWith("same=")) { // 指向当前课程
				// same= first looks for an existing chapter file, using Math.abs of
				// Navigator.chapterIndex as the position; a null result means there is no local
				// copy.
				String mp3 = FileUtil.resolveAudioPath(bookId, chapterId, 3, Math.abs(Navigator.chapterIndex));
				if (null != mp3) {
					playUrl(activity, button, mp3);
					return;
				}

				// 本地没有，确认后下载
				confirmDownload(url);
			} else if (lowerUrl.startsWith("zip=")) {// 打入书包的MP3文件
				String rname = url.substring("zip=".length());
				byte[] data = WooResourceLoader.loadResource(activity, FileUtil.bookFileBase(bookId), rname, bookId);
				FileUtil.clearCache();
				// The package entry is copied to a temporary mp3 in the cache directory because
				// AudioPlayer plays from a path; deleteOnExit removes it only when the VM exits.
				File tmpFile = File.createTempFile("evdario", ".mp3", new File(FileUtil.getCacheDir()));
				tmpFile.deleteOnExit();
				FileOutputStream fos = new FileOutputStream(tmpFile);
				fos.write(data);
				fos.close();
				playUrl(activity, button, tmpFile.getAbsolutePath());
			} else if (lowerUrl.startsWith("wolib=")) {// 指向网络资源
				String resId = url.substring("wolib=".length());
				String urls = "";
				String[] serverList = Navigator.splitSemi(ServerConfig.hostList);
				for (int i = 0; i < serverList.length; i++) {
					if (i == 0) {
						urls = "http://" + serverList[i] + (resId.startsWith("/") ? resId : "/" + resId);
					} else {
						urls = urls + " http://" + serverList[i] + (resId.startsWith("/") ? resId : "/" + resId);
					}
				}
				confirmDownload(urls);
			} else {
				playUrl(activity, button, url);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 确认启动异步下载器下载MP3
	 */
	private void confirmDownload(final String downloadUrl) {
		// Only the positive button starts the download; cancelling or dismissing the dialog does
		// nothing else.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.question);
		builder.setTitle(R.string.msg_hint);
		builder.setMessage(R.string.msg_downloadconfirm);
		builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// 启动异步下载任务
					new DownloadTask().execute(downloadUrl);
				} catch (Exception e) {

				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.create();
		builder.show();
	}

	/**
	 * 从指定的Url开始播放
	 */
	private void playUrl(Activity act, Button btn, String url) {
		// Rejects null, strings shorter than five characters and strings starting with ERRO_. A
		// rejected url plays nothing and leaves the button unchanged.
		if (null != url && url.length() >= 5 && !url.startsWith("ERRO_")) {
			try {
				if (btn != null) {
					btn.setBackgroundResource(R.drawable.btn_read2);
				}

				AudioPlayer.getInstance().setSingleSource(url);
				AudioPlayer.getInstance().playNext();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 异步下载任务，避免阻塞UI线程
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			Toast.makeText(activity, "正在获取MP3文件，请稍等。", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(String... requestUrl) {
			// Runs on a background thread; the returned address reaches onPostExecute on the UI
			// thread.
			return resolveMp3Url(requestUrl);
		}

		/**
		 * 获取可用的MP3下载地址
		 */
		protected String resolveMp3Url(String... args) {
			String mp3Url = null;
			try {
				// The same= test reads the outer url field, not the argument. For same= the
				// argument is that same string; for wolib= it is the expanded host list.
				if (url.toLowerCase().startsWith("same=")) { // 来自本课程的U3
					// Takes the UMU value from the current chapter's U3 text. A value that is not
					// http, https or wolib= leaves mp3Url null.
					String mediaUrl = (FeatureFlags.getValue(Navigator.chapters.get(Math.abs(Navigator.chapterIndex)).getU3().trim(), "UMU"));
					if (mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) {
						mp3Url = pickAvailableUrl(mediaUrl);
					} else if (mediaUrl.startsWith("wolib=")) { // 记录的是资源ID
						String resId = mediaUrl.substring("wolib=".length());
						String urls = "";
						String[] serverList = Navigator.splitSemi(ServerConfig.hostList);
						for (int i = 0; i < serverList.length; i++) {
							if (i == 0) {
								urls = "http://" + serverList[i] + (resId.startsWith("/") ? resId : "/" + resId);
							} else {
								urls = urls + " http://" + serverList[i] + (resId.startsWith("/") ? resId : "/" + resId);
							}
						}
						mp3Url = pickAvailableUrl(urls);
					}
				} else {
					// 传进来的URL可能会有多个
					mp3Url = pickAvailableUrl(args[0]);
				}
			} catch (Exception e) {
			}
			return mp3Url;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String result) {
			// 显示结果
			showResult(result);
		}

		/**
		 * 显示结果
		 */
		protected void showResult(String url) {
			try {
				if (url != null && url.length() >= 1) {
					title = "[" + title + "]的MP3";
					String savePath = null;
					// same= saves to the chapter-level bookFilePath; every other url saves to the
					// per-section trackPath that startPlayback checks first.
					if (Mp3Downloader.this.url.toLowerCase().startsWith("same=")) {
						savePath = FileUtil.bookFilePath(bookId, chapterId);
					} else {
						savePath = FileUtil.trackPath(bookId, chapterId, sectionId);
					}
					Navigator.showDownloadDialog(activity, title, url, savePath);
				} else {
					Navigator.showInfo(activity, "出错了！", "没有找到可用的MP3文件下载地址。");
				}
			} catch (Exception e) {

			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * 如果地址有多个，挨个尝试 根据原始Url获取一个可以使用的地址
	 * 
	 * @param mediaUrl
	 * @return U3中的Url可能包含有多个单词发音地址，每个地址之间以空格分隔，格式如下：
	 *         url1_URL url2_URL url3_URL
	 */
	private String pickAvailableUrl(String mediaUrl) {
		// Selects an address the same way as AudioPlayer.pickValidUrl, except that a one-character
		// value is never scanned and so returns null.
		if (null == mediaUrl || mediaUrl.length() < 1) {
			return "";
		}

		String validUrl = null;
		try {
			if (!mediaUrl.toLowerCase().endsWith(".mp3") && !mediaUrl.toLowerCase().startsWith("http")) {
				if (mediaUrl.length() > 0) {
					JSONObject jobj = new JSONObject(mediaUrl);
					mediaUrl = jobj.getString("UMU");
				}
			}
		} catch (Exception e) {
		}

		if (null == mediaUrl) {
			return validUrl;
		}

		try {
			if (mediaUrl.length() > 1) {
				String[] urls = mediaUrl.split(" ");
				int index = (int) (Math.random() * urls.length);
				for (int i = index; i < urls.length; i++) {
					String url = urls[i].trim();
					try {
						if (NetUtil.isReachable(url)) {
							validUrl = url;
							break;
						}
					} catch (Exception e) {
						// 无法检查时直接使用该地址
						return url;
					}
				}

				if (null == validUrl) {
					for (int i = 0; i < index; i++) {
						String url = urls[i].trim();
						try {
							if (NetUtil.isReachable(url)) {
								validUrl = url;
								break;
							}
						} catch (Exception e) {
							return url;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return validUrl;
	}
}
