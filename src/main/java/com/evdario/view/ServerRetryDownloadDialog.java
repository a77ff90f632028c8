/*
 * Downloads one URL to a save path after first checking, on a worker thread, whether the URL is
 * reachable. If it is not, each alternate host from ServerConfig.hostList is tried in place of the
 * literal address, and the first reachable one replaces the URL and becomes the default host. The
 * worker thread reports back through ServerSearchHandler, whose message 2 starts the download on
 * the main thread. The download callback then drives the size label, the progress bar and the
 * closing toast.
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

import java.lang.ref.WeakReference;

import me.uubook.spoken8000.R;

import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.data.ServerConfig;

/**
 * Download dialog that first looks for a reachable download server.
 */
public class ServerRetryDownloadDialog extends Dialog{
    private Context context = null;
    
    private TextView sizeText;
	private ProgressBar progressBar;
	private String title;
    private String url;
    private String savePath;
    private boolean sizeKnown;
    /**
     * Message 1 shows the searching text and message 2 starts the download.
     */
    public ServerSearchHandler handler = new ServerSearchHandler(this);

    public ServerRetryDownloadDialog(Context context, String title, String downloadUrl, String savePath) {
    	super(context, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
        this.context = context;
        this.title = title;
        this.url = downloadUrl;
        this.savePath = savePath;
        sizeKnown = false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadnow);

        TextView titleView = (TextView)this.findViewById (R.id.downloadFileTV);
        // The title is shown now, but the size label stays empty until the first progress callback
        // with a known total.
        titleView.setText(title);
        
        sizeText = (TextView)this.findViewById(R.id.downloadSizeTV);
        sizeText.setText("");

        progressBar = (ProgressBar)this.findViewById(R.id.downloadProgressBar);
        
        Button cancelBtn = (Button)this.findViewById(R.id.downloadCloseBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v)  {
	        	dismiss();
	        }
	    });

        // onCreate starts the search, not the download; the download begins only when message 2
        // arrives.
        searchServer();
    }

    private void startDownload(){
		HttpTools httpTools = new HttpTools(context);
		httpTools.download(url, savePath, false, new HttpCallback(){

			@Override
			public void onStart() {}

			@Override
			public void onResult(String result) {}

			@Override
			public void onLoading(long total, long current) {
				try{
					// The maximum is fixed once from the first positive total, in thousands of
					// bytes, so a 900,000-byte file gives a maximum of 900.
					if(!sizeKnown && total > 0){
						progressBar.setMax((int)( total / 1000 ));
						sizeText.setText("大小："+ Navigator.formatSize(total));
						sizeKnown = true;
					}
					if(current > 0){
						progressBar.setProgress((int) (current / 1000));
					}
					// dismiss the dialog after the file was downloaded
			        if (total>0 && current>0 && total<=current) {
			            dismiss();
			            Toast.makeText(context, "下载已经完成，请再次点击打开或继续使用。",
			                    Toast.LENGTH_LONG).show();
			        }
				}catch(Exception e){}
				
			}

			@Override
			public void onFinish() {}

			@Override
			public void onError(Exception e) {
				// On failure the dialog closes with an error toast; this callback does not retry.
				dismiss();
				Toast.makeText(context, "下载出现错误，请重试。", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCancelled() {}});
    }

    private void searchServer(){
    	sizeText.setText("正在查找新的下载地址...");
    	new Thread(){
    		public void run(){
        		try{
        			// 尝试连接下载文件，是否能够连接到？如果能够连接到，就直接下载
        			if(NetUtil.isReachable(url)){
                        handler.sendEmptyMessage(2);
                        return;
        			}

        			handler.sendEmptyMessage(1);
        			String[] hosts = Navigator.splitSemi(ServerConfig.hostList);
        			// 如果不能连接到服务器，尝试使用其他备选地址重试
        			for(int i = 0; i < hosts.length; i++){
        				// The literal address in the URL is swapped for each candidate host, in
        				// list order.
        				String hostUrl = Navigator.replaceAll(url,"203.0.113.10", hosts[i]);
        				if(NetUtil.isReachable(hostUrl)){
        					ServerConfig.defaultHost = hosts[i];  // 使用这个默认地址
        					// url is written on the worker thread and read by startDownload after
        					// message 2, which is posted only after this assignment.
        					url = hostUrl; // 这是新的下载地址
        					break;
        				}
        			}
        			
            		// Sent whether or not a host answered, so the download is always attempted.
            		handler.sendEmptyMessage(2);
        		}catch(Exception e){}
    		}
    	}.start();
    }

    static public class ServerSearchHandler extends Handler{
    	WeakReference<ServerRetryDownloadDialog> dialogRef = null;

    	ServerSearchHandler(ServerRetryDownloadDialog dialog){
    		dialogRef = new WeakReference<ServerRetryDownloadDialog>(dialog);
    	}

		@Override
	    public void handleMessage(Message msg){
			try{
				ServerRetryDownloadDialog dialog = dialogRef.get();
				if(dialog == null){
					// Might occur when activity is gone
					return;
				}

		       switch(msg.what){
		        case 1:
		        	dialog.sizeText.setText("正在查找新的下载服务器...");
		            break;
		        case 2:
		        	dialog.startDownload();
		            break;
		        }
			}catch(Exception e){sendEmptyMessage(2);}
		}
    }
}
