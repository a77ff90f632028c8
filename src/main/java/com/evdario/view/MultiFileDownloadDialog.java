/*
 * Downloads, in order, every file listed under "wolib" in a JSON description, saving each one
 * under a subdirectory named by "wodir". Progress is shown as a combined total against the
 * declared "wosize". onCreate shows the title and size, then searchServer checks on a worker
 * thread whether the first file's URL answers and switches to a reachable alternate host if it
 * does not. It then posts message 2, so downloadCurrent runs on the main thread. Each finished or
 * already present file moves on through nextFile until the index passes the end of the list. The
 * cancel button sets cancelled, which stops both progress updates and the move to later files.
 */
package com.evdario.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.tools.HttpTools;

import java.io.File;
import java.lang.ref.WeakReference;

import me.uubook.spoken8000.R;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.FileUtil;
import com.evdario.data.ServerConfig;

/**
 * Dialog that downloads the files listed in a JSON description one after another.
 */
public class MultiFileDownloadDialog extends Dialog{
    private Context context = null;
    
    private TextView sizeText;
	private ProgressBar progressBar;
	private JSONObject info;
    private String title, dirName;
    /**
     * totalSize is the declared size of the whole set and currentSize is the size of the file in
     * progress. downloadedBytes is the sum of files already finished or skipped; the bar shows
     * their running total.
     */
    private long totalSize,currentSize,downloadedBytes;
    private JSONArray files;
    private int index;
    private boolean cancelled;
    private String currentName, currentUrl, currentPath;
    public MultiFileHandler handler = new MultiFileHandler(this);

    public MultiFileDownloadDialog(Context context, JSONObject info) {
    	super(context, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
        this.context = context;
        this.info = info;
        this.title = info.optString("wobook");
        this.dirName = info.optString("wodir");
        this.totalSize= info.optLong("wosize");
        this.files = info.optJSONArray("wolib");

        cancelled = false;
        index = 0;
        // The first entry is prepared here so that searchServer has a URL to probe. A missing
        // list, an empty list or a rejected name leaves the current fields null, and the exception
        // is ignored.
        try{
            JSONObject onefile = (JSONObject)files.get(0);
            currentName = onefile.optString("womp3");
            currentUrl = buildUrl(dirName,currentName);
            currentPath= buildPath(dirName,currentName);
            currentSize = onefile.optLong("wosize");
            downloadedBytes = 0;
        }catch(Exception e){}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadpatch_now);

        TextView titleView = (TextView)this.findViewById (R.id.downloadFileTV);
        titleView.setText(title);
        
        sizeText = (TextView)this.findViewById(R.id.downloadSizeTV);
        sizeText.setText("大小："+ Navigator.formatSize(totalSize));

        progressBar = (ProgressBar)this.findViewById(R.id.downloadProgressBar);
        // Units are thousands of bytes, matching the progress values set in downloadCurrent.
        progressBar.setMax((int )(totalSize / 1000));

        Button cancelBtn = (Button)this.findViewById(R.id.downloadCloseBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v)  {
	            cancelled = true;
	        	dismiss();
	        }
	    });

        searchServer();
    }
    
    private String buildUrl(final String dirname, final String filename){
    	// Reads ServerConfig.defaultHost at call time, so a host chosen by searchServer applies to
    	// every later file.
    	return "http://" + ServerConfig.defaultHost + "/download/" + dirname +"/" + filename;
    }

    private String buildPath(final String dirname, final String filename){
    	// A name with a ".." segment, split on either kind of slash, is refused, so a listed file
    	// cannot be written outside its subdirectory.
    	if(hasParentSegment(dirname) || hasParentSegment(filename)){
    		throw new IllegalArgumentException("Invalid file name: " + dirname + "/" + filename);
    	}
    	return FileUtil.getSubDir(dirname) + filename;
    }

    private static boolean hasParentSegment(final String name){
    	// A null name counts as having no parent segment.
    	if(name == null) return false;
    	for(String part : name.split("[/\\\\]")){
    		if(part.equals("..")) return true;
    	}
    	return false;
    }

    private void nextFile(){
    	// After cancellation no further file is started, which ends the chain of downloads.
    	if(cancelled) return;

    	index++;
    	// Reaching the end of the list is the only success path: the dialog closes and a
    	// completion toast is shown.
    	if(index>=files.length()) {
    		dismiss();
    	    Toast.makeText(context, "下载已经完成，请继续使用。",Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	try{
            JSONObject onefile = (JSONObject)files.get(index);
            currentName = onefile.optString("womp3");
            currentUrl = buildUrl(dirName, currentName);
            currentPath = buildPath(dirName, currentName);
            currentSize = onefile.optLong("wosize");
            
            downloadCurrent();
        }catch(Exception e){}

    }
    
    private void downloadCurrent(){
    	sizeText.setText(currentName + " [" + Navigator.formatSize(currentSize) + "]");

    	if(FileUtil.fileExists(currentPath)){
    		// Skip files that are already complete
    		File entry = new File(currentPath);
    		// A local file at least as long as the declared size counts as complete: it is skipped
    		// and its declared size is added to downloadedBytes. A shorter file is deleted and
    		// fetched again from the start.
    		if(entry.length()>=currentSize){
    			downloadedBytes += currentSize;
    			nextFile();
    			return;
    		}else{
    			entry.delete();
    		}
    	}
    	
		HttpTools httpTools = new HttpTools(context);
		httpTools.download(currentUrl, currentPath, false, new HttpCallback(){

			@Override
			public void onStart() {}

			@Override
			public void onResult(String result) {}

			@Override
			public void onLoading(long total, long current) {
		        if(cancelled) {
		            return;
		        }
		        
				try{
					if(current > 0){
						// Progress adds finished files to the current one. With 2,000,000 bytes
						// done and 500,000 read of the current file, a 5,000,000-byte set shows
						// 2500 of 5000.
						progressBar.setProgress((int) ((downloadedBytes + current) / 1000));
					}
					// move on to the next file once this one is downloaded
			        if (total>0 && current>0 && total<=current) {
			        	// The total reported by the transfer, not the declared size, is added
			        	// before moving on.
			        	downloadedBytes += total;
			        	nextFile();
			        }
				}catch(Exception e){}
				
			}

			@Override
			public void onFinish() {}

			@Override
			public void onError(Exception e) {
				dismiss();
				Toast.makeText(context, "下载出现错误，请重试。", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCancelled() {}});
    }

    private void searchServer(){
    	sizeText.setText("正在查找新的下载地址...");
    	new Thread(){
    		// Runs on a worker thread because the reachability checks block; results reach the
    		// views only through handler messages.
    		public void run(){
        		try{
        			// 尝试连接下载文件，是否能够连接到？如果能够连接到，就直接下载
        			if(NetUtil.isReachable(currentUrl)){
                        handler.sendEmptyMessage(2);
                        return;
        			}

        			// Message 1 only updates the label, and the search carries on.
        			handler.sendEmptyMessage(1);
        			String[] hosts = Navigator.splitSemi(ServerConfig.hostList);
        			// 如果不能连接到服务器，尝试使用其他备选地址重试
        			for(int i = 0; i < hosts.length; i++){
        				// Each host from the semicolon-separated list is put in place of the
        				// literal address in the URL. The first reachable one becomes the default
        				// host for later files.
        				String hostUrl = Navigator.replaceAll(currentUrl,"203.0.113.10", hosts[i]);
        				if(NetUtil.isReachable(hostUrl)){
        					ServerConfig.defaultHost = hosts[i];  // 使用这个默认地址
        					currentUrl = hostUrl; // 这是新的下载地址
        					break;
        				}
        			}
            		// Message 2 is sent even when no host answered, so the download is still
            		// attempted.
            		handler.sendEmptyMessage(2);
        		}catch(Exception e){}
    		}
    	}.start();
    }

    static public class MultiFileHandler extends Handler{
    	WeakReference<MultiFileDownloadDialog> dialogRef = null;

    	MultiFileHandler(MultiFileDownloadDialog dialog){
    		// A weak reference lets the dialog be collected while messages are still queued.
    		dialogRef = new WeakReference<MultiFileDownloadDialog>(dialog);
    	}

		@Override
	    public void handleMessage(Message msg){
			try{
				MultiFileDownloadDialog dialog = dialogRef.get();
				if(dialog == null){
					// Might occur when activity is gone
					return;
				}

		       switch(msg.what){
		        case 1:
		        	dialog.sizeText.setText("正在查找新的下载服务器...");
		            break;
		        case 2:
		        	// downloadCurrent runs here, on the main thread, because it touches views.
		        	dialog.downloadCurrent();
		            break;
		        }
			}catch(Exception e){}
		}
    }
}
