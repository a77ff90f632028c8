/*
 * Downloads one URL into a file with several threads, each writing its own byte range into a
 * preallocated file. prepare must run before start, which does nothing while chunks is null. For a
 * fresh download, prepare splits the work into chunks and stores them through BookStore; otherwise
 * it reloads the stored chunks and reports progress. Each DownloadThread requests its remaining
 * range, writes at the matching offset, records progress with updateChunk and posts a message to
 * the handler after each buffer. pause sets a state that the threads check after each buffer.
 */
package com.evdario.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evdario.bean.DownloadChunk;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {

	/**
	 * isFinished reports true exactly while state is 2, which start sets.
	 */
	private int state = 1; // 1: ready; 2: started; 3: paused
	private int taskId; // task id;
	private String url = "";
	private String filePath = "";
	private int threadCount = 1;
	private int totalLength = 0;
	private List<DownloadChunk> chunks;
	private Handler handler;
	private Context context;

	public DownloadTask(int id, String source, String path, int threads,
			Context owner, Handler callback) {
		taskId = id;
		url = source;
		filePath = path;
		threadCount = threads;
		handler = callback;
		context = owner;
	}

	public boolean isFinished() {
		return state == 2;
	}

	public DownloadResult prepare() {
		if (needsDownload(taskId)) {
			if (!prepareFile()) {
				// A failed length lookup or file setup is reported as a result with a total of -1.
				return new DownloadResult(-1, 0, ""+ taskId);
			}
			// The last chunk takes the remainder: 1000 bytes on 3 threads gives a chunkLen of 333
			// and ranges 0-332, 333-665 and 666-999.
			int chunkLen = totalLength / threadCount;
			chunks = new ArrayList<DownloadChunk>();
			for (int i = 0; i < threadCount - 1; i++) {
				DownloadChunk chunk = new DownloadChunk(taskId, i, i* chunkLen,
						(i + 1)* chunkLen - 1, 0, url);
				chunks.add(chunk);
			}
			DownloadChunk chunk = new DownloadChunk(taskId, threadCount - 1,
					(threadCount - 1)* chunkLen, totalLength - 1, 0, url);
			chunks.add(chunk);
			BookStore.addChunks(context, chunks);
			return new DownloadResult(totalLength, 0,""+ taskId);
		}
		else{
			// When resuming from stored chunks, the total sums each inclusive range (end - start +
			// 1) and the progress sums the bytes each chunk has saved.
			chunks = BookStore.listChunks(context, taskId);
			int downComp = 0;
			int totalLen = 0;
			for (DownloadChunk chunk : chunks) {
				downComp = downComp + chunk.getU4();
				totalLen = totalLen + (chunk.getU3()- chunk.getU2() + 1);
			}
			return new DownloadResult(totalLen, downComp, ""+ taskId);
		}
	}

	private boolean prepareFile() {
		try {
			RandomAccessFile raf = null;
			totalLength = NetUtil.getContentLength(url);
			if (totalLength < 0)
				return false;
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			raf = new RandomAccessFile(file, "rwd");
			// The file is sized to the full length up front so each thread can seek to its own
			// offset; mode rwd writes content changes to storage synchronously.
			raf.setLength(totalLength);
			raf.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	private boolean needsDownload(int taskId) {
		return !BookStore.hasChunks(context, taskId);
	}

	public void start() {
		if (chunks==null)
			return;
		// A second start while state is 2 is ignored, so threads are not launched twice. pause and
		// resume move state away from 2, which lets start run again.
		if (state == 2)
			return;
		state = 2;
		for (DownloadChunk chunk : chunks) {
			new DownloadThread(chunk.getId(),
					chunk.getU1(), chunk.getU2(),
					chunk.getU3(), chunk.getU4(),
					chunk.getU5()).start();
		}
	}
	
	public String getFilePath(){
		return filePath;
	}
	
	public void clearCache(int taskId) {
		BookStore.deleteChunks(context, taskId);
	}	

	public void pause() {
		state = 3;
	}

	public void resume() {
		state = 1;
	}

	public class DownloadThread extends Thread {
		private int chunkTask = 0;
		private int chunkIndex = 0;
		private int rangeStart = 0;
		private int rangeEnd = 0;
		private int downloaded = 0;
		private String downloadUrl = "";

		public DownloadThread(int chunkTask, int chunkIndex, int rangeStart,
				int rangeEnd, int downloaded, String url) {
			this.chunkTask = chunkTask;
			// The chunk's task id and index are passed back to updateChunk together
			// with the bytes saved.
			this.chunkIndex = chunkIndex;
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
			this.downloaded = downloaded;
			this.downloadUrl = url;
		}

		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			InputStream in = null;
			try {
				URL url = new URL(downloadUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(3 * 1000);
				conn.setRequestMethod("GET");
				// The range skips the bytes already saved: chunk 333-665 with 100 bytes saved
				// requests bytes=433-665 and writes from offset 433.
				conn.setRequestProperty("Range", "bytes="
						+ (rangeStart + downloaded) + "-" + rangeEnd);
				raf = new RandomAccessFile(filePath, "rwd");
				raf.seek(rangeStart + downloaded);
				in = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = in.read(buffer)) != -1) {
					raf.write(buffer, 0, len);
					downloaded = downloaded + len;
					// Progress is stored after every buffer so that a later prepare can resume.
					// The message carries what 1, the chunk's task id as text in obj, and the byte
					// count in arg1.
					BookStore.updateChunk(context, chunkTask,
									chunkIndex, downloaded);
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = "" + chunkTask;
					msg.arg1 = len;
					handler.sendMessage(msg);
					// State is checked only after a buffer is written, so after pause each thread
					// stops after at most one more 1024-byte write.
					if (state == 3) {
						return;
					}
				}
			} catch (Exception e) {
				// 下载出错时以失败的准备结果通知，界面显示连接失败
				handler.obtainMessage(2, new DownloadResult(-1, 0, "" + taskId)).sendToTarget();
			} finally {
				try {
					in.close();
					raf.close();
					conn.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
