// Small working replacement for the download tool of the volley "ext" add-on, on HttpURLConnection.
// Downloads run one after another on a worker thread; every callback runs on the main
// thread. A download ends with onLoading(total, total) (total = bytes written when the server sends no
// length), then onResult(target path) and onFinish(); a failure gives onError, a cancel gives onCancelled.
package com.android.volley.ext.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ext.HttpCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpTools {

	private final Handler main = new Handler(Looper.getMainLooper());
	private final ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	/** Bumped by cancelAllRequest(); a download started under an older value stops. */
	private final AtomicInteger generation = new AtomicInteger();

	public HttpTools(Context context) {
		queue.allowCoreThreadTimeOut(true);
	}

	public void download(final String url, final String target, boolean resume, final HttpCallback callback) {
		final int gen = generation.get();
		queue.execute(new Runnable() {
			public void run() {
				fetch(url, target, gen, callback);
			}
		});
	}

	public void cancelAllRequest() {
		generation.incrementAndGet();
	}

	/** Stops the downloads like cancelAllRequest(); the idle worker thread ends by itself. */
	public void quitDownloadQueue() {
		cancelAllRequest();
	}

	private void fetch(String url, String target, int gen, HttpCallback callback) {
		if (gen != generation.get()) {
			post(callback, 5, null, 0, 0);
			return;
		}
		post(callback, 0, null, 0, 0);
		File file = new File(target);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Accept-Encoding", "identity");
			int code = conn.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " for " + url);
			long total = conn.getContentLength();
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			in = conn.getInputStream();
			out = new FileOutputStream(file, false);
			byte[] buf = new byte[8192];
			long current = 0;
			long last = System.nanoTime() / 1000000;
			int n;
			while ((n = in.read(buf)) != -1) {
				if (gen != generation.get())
					break;
				out.write(buf, 0, n);
				current += n;
				// progress at most every 200 ms, and never total<=current before the file is closed
				long now = System.nanoTime() / 1000000;
				if (now - last >= 200 && (total <= 0 || current < total)) {
					last = now;
					post(callback, 1, null, total > 0 ? total : -1, current);
				}
			}
			out.close();
			out = null;
			if (gen != generation.get()) {
				file.delete();
				post(callback, 5, null, 0, 0);
				return;
			}
			if (total > 0 && current != total)
				throw new IOException("Incomplete download: " + current + " of " + total + " bytes");
			post(callback, 1, null, current, current);
			post(callback, 2, target, 0, 0);
			post(callback, 3, null, 0, 0);
		} catch (Exception e) {
			file.delete();
			post(callback, 4, e, 0, 0);
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	/** what: 0 start, 1 loading, 2 result, 3 finish, 4 error, 5 cancelled. */
	private void post(final HttpCallback cb, final int what, final Object arg, final long total, final long current) {
		if (cb == null)
			return;
		main.post(new Runnable() {
			public void run() {
				switch (what) {
				case 0:
					cb.onStart();
					break;
				case 1:
					cb.onLoading(total, current);
					break;
				case 2:
					cb.onResult((String) arg);
					break;
				case 3:
					cb.onFinish();
					break;
				case 4:
					cb.onError((Exception) arg);
					break;
				default:
					cb.onCancelled();
				}
			}
		});
	}
}
