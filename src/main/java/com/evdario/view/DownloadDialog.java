/*
 * Shows a modal progress dialog that downloads one URL to a local path as soon as it is created.
 * onCreate inflates the views and calls startDownload. The HttpTools callback in startDownload
 * updates the size label and the progress bar, and closes the dialog with a toast on completion or
 * on error. DownloadHandler lets other threads post messages that change the label or restart the
 * download on the main thread, and onStop clears any such queued messages.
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

import com.evdario.ads.Navigator;

/**
 * Dialog that downloads a file and shows the download progress.
 */
public class DownloadDialog extends Dialog{
    private Context context = null;
    
    private TextView sizeText;
	private ProgressBar progressBar;
    private String url = null;
    private String savePath = null;
    private boolean sizeKnown;
    /**
     * Public so other code can post to it; message 1 sets the label text and message 2 restarts
     * the download.
     */
    public DownloadHandler handler = new DownloadHandler(this);

    public DownloadDialog(Context context, String downloadUrl, String savePath) {
    	// An SDK level above 6 selects style dialog1, otherwise dialog0.
    	super(context, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
        this.context = context;
        this.url = downloadUrl;
        this.savePath = savePath;
        sizeKnown = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadnow);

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

        // The download starts only after the views exist, because the callback writes into
        // sizeText and progressBar.
        startDownload();
    }

    @Override
    protected void onStop() {
    	// Drop pending handler messages
    	try{
	    	// Clears queued messages so that a posted restart cannot run after the dialog has
	    	// stopped.
	    	handler.removeCallbacksAndMessages(null);
    	}catch(Exception e){
    	
    	}
    	super.onStop();
    }

    private void startDownload(){
    	// savePath must contain a '/': without one, lastIndexOf returns -1 and substring throws.
    	// The parent directory is created before the download writes the file.
    	File dir = new File(savePath.substring(0, savePath.lastIndexOf("/")));
    	if(!dir.exists()){
    		Navigator.ensureDirFile(dir);
    	}

		HttpTools tools = new HttpTools(context);
		tools.download(url, savePath, false, new HttpCallback(){

			@Override
			public void onStart() {}

			@Override
			public void onResult(String result) {}

			@Override
			public void onLoading(long total, long current) {
				try{
					// The bar's maximum is set only once, on the first callback that reports a
					// positive total, in thousands of bytes. A 2,450,000-byte file gives a maximum
					// of 2450, and 1,225,000 bytes read gives progress 1225, which is half the
					// bar.
					if(!sizeKnown && total>0){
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
				dismiss();
				Toast.makeText(context, "下载出现错误，请重试。", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCancelled() {}});
    }

    static public class DownloadHandler extends Handler{
    	WeakReference<DownloadDialog> dialogRef = null;

    	DownloadHandler(DownloadDialog dialog){
    		// A weak reference keeps queued messages from holding the dialog alive after it is
    		// closed.
    		dialogRef = new WeakReference<DownloadDialog>(dialog);
    	}

		@Override
	    public void handleMessage(Message msg){
			try{
				DownloadDialog dialog = dialogRef.get();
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
