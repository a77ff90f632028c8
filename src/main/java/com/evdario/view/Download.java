/*
 * Runs one download from the UI thread. onCreate builds a DownloadTask and runs its prepare on a
 * plain thread; the result comes back as message 2. onPrepared then either finishes at once or
 * starts the task, whose threads send message 1 for each write. onProgress adds those counts to
 * done until done reaches total, when onFinished calls clearCache for the task id, shows a toast
 * and closes the page. onDestroy pauses the task.
 */
package com.evdario.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.DownloadResult;
import com.evdario.ads.DownloadTask;
import com.evdario.ads.Navigator;

import java.io.File;
import java.lang.ref.WeakReference;

import me.uubook.spoken8000.R;

/**
 * 下载页: downloads one file with DownloadTask (several Range threads). Extras: "url" the file,
 * "path" the target file, "title" optional. The chunks are kept through BookStore under the task
 * id path.hashCode(), so opening the page again with the same path resumes the download.
 */
public class Download extends Activity {

	/**
	 * Thread count handed to DownloadTask.
	 */
	private static final int THREADS = 3;

	private DownloadTask task;
	private int taskId;
	private int total;
	/**
	 * Bytes written so far. It changes only on the UI thread, inside the handler's callbacks.
	 */
	private int done;
	private TextView sizeText;
	private ProgressBar progressBar;
	/**
	 * Holds the activity weakly, so queued messages do not keep a closed page alive.
	 */
	private DownloadHandler handler = new DownloadHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.downloadnow);
		ActivityHelper.register(this);
		Navigator.downloadView = this;

		String url = getIntent().getStringExtra("url");
		String path = getIntent().getStringExtra("path");
		String title = getIntent().getStringExtra("title");
		// Falls back to the file name: "/a/b/c.zip" gives "c.zip". A path with no '/' is used
		// whole, since lastIndexOf gives -1.
		if (title == null)
			title = path.substring(path.lastIndexOf("/") + 1);

		TextView titleText = (TextView) findViewById(R.id.downloadFileTV);
		titleText.setText(title);
		sizeText = (TextView) findViewById(R.id.downloadSizeTV);
		sizeText.setText("正在连接服务器...");
		progressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);

		Button closeBtn = (Button) findViewById(R.id.downloadCloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		File dir = new File(path).getParentFile();
		if (dir != null && !dir.exists())
			Navigator.ensureDirFile(dir);

		// The same path gives the same id, which is what lets a reopened page find its chunks.
		taskId = path.hashCode();
		task = new DownloadTask(taskId, url, path, THREADS, this, handler);
		// 取文件长度要联网，放到后台线程
		new Thread() {
			public void run() {
				DownloadResult result = task.prepare();
				handler.obtainMessage(2, result).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// 暂停的下载线程写完当前一块就停止，已下载部分留待下次续传
		task.pause();
		// Drops queued progress and prepare messages so none reach a destroyed page.
		handler.removeCallbacksAndMessages(null);
		if (Navigator.downloadView == this)
			Navigator.downloadView = null;
		super.onDestroy();
	}

	private void onPrepared(DownloadResult result) {
		// A negative total marks failure, whether from prepare or from a download thread.
		if (result.total < 0) {
			sizeText.setText("连接服务器失败，请检查网络后重试。");
			return;
		}
		total = result.total;
		done = result.done;
		progressBar.setMax(total);
		showProgress();
		// A resumed file may already be complete, for example done 5000 of total 5000; then
		// nothing is started.
		if (done >= total)
			onFinished();
		else
			task.start();
	}

	private void onProgress(int len) {
		// For example, with total 1000 and done 600 after prepare, writes of 250 and 150 bring
		// done to 1000 and end the download.
		done += len;
		showProgress();
		if (done >= total)
			onFinished();
	}

	private void showProgress() {
		progressBar.setProgress(done);
		sizeText.setText(Navigator.formatSize(done) + " / " + Navigator.formatSize(total));
	}

	private void onFinished() {
		task.clearCache(taskId);
		Toast.makeText(this, "下载已经完成，请继续使用。", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Message 1 comes from the download threads with the bytes just written in arg1; message 2
	 * carries the DownloadResult of prepare, or one with total -1 when a download thread fails.
	 */
	private static class DownloadHandler extends Handler {
		WeakReference<Download> ref = null;

		DownloadHandler(Download activity) {
			ref = new WeakReference<Download>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				Download activity = ref.get();
				// Messages that arrive after the page is gone or finishing are ignored.
				if (activity == null || activity.isFinishing())
					return;
				switch (msg.what) {
				case 1:
					activity.onProgress(msg.arg1);
					break;
				case 2:
					activity.onPrepared((DownloadResult) msg.obj);
					break;
				}
			} catch (Exception e) {
			}
		}
	}
}
