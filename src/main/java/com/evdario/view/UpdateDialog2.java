/*
 * Shows an install-and-update dialog whose text describes another app; its update controls stay
 * hidden until an update check reports a newer version. UpdateHandler is the hub. Message 1 runs
 * the check, 30 fills in version details and shows the update button, and 10 downloads the APK
 * from the given URL. Messages 2, 3, 4 and 22 report network, address, download and up-to-date
 * states. When the APK download reaches its total, installApk launches the system installer,
 * asking first for the unknown-sources permission on Android 8.0 and later. onStop cancels pending
 * requests and messages, and dismissWithHint always goes through it.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.tools.HttpTools;

import java.io.File;
import java.lang.ref.WeakReference;

import me.uubook.spoken8000.Cover;
import me.uubook.spoken8000.R;

import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;

/**
 * 版本更新对话框。
 */
public class UpdateDialog2 extends Dialog {
    private Activity activity = null;

    /**
     * Read in onCreate from the package com.evdario.hi.
     */
    private String installedVersion;
    private int newVersionCode, newCode;
    private String newVersion, updateInfo, downloadUrl;
    private String apkName="com.evdario.hi.apk";
    private File apkFile; // 更新的文件
    private HttpTools downloader;  // 使用的下载器
    /**
     * Cleared by message 4 after a failed download.
     */
    private boolean downloading = false;  // 正在下载新的版文件

	private TextView statusText;
	private Button updateButton;
	private ProgressBar progressBar;

	private UpdateHandler handler = new UpdateHandler(this);
	
    public UpdateDialog2(Activity activity) {
    	super(activity, Navigator.getSdkVersion() > 6 ? R.style.dialog1 : R.style.dialog0);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// no title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Comes after requestWindowFeature, which Android requires to be called before the content
        // view is set.
        setContentView(R.layout.wonscard);

        TextView title = (TextView)findViewById(R.id.dwTitle);
		installedVersion = Navigator.getVersionNameOf(activity, "com.evdario.hi");
        title.setText("WonsCard万词牌安装：");

        statusText = (TextView)findViewById(R.id.dwStatus);
        statusText.setBackgroundColor(Color.WHITE);
        statusText.setText(Html.fromHtml(
        		"WonsCard拥有一万张单词卡牌，"
        		+ "通过有趣的小游戏来练习单词。<br>"
        		+ "感兴趣的同学请到App Store或Google Play搜索“<font color='blue'>WonsCard</font>”下载安装。"));
        
        updateButton = (Button)findViewById(R.id.dwUpdateBtn);
        // Stays hidden until message 30 reports a newer version.
        updateButton.setVisibility(View.GONE);
        
        Button closeButton = (Button)findViewById(R.id.dwUpCloseBtn);
        closeButton.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v)  {
	        	dismissWithHint(0);
	        }
	    });
    
        progressBar = (ProgressBar)findViewById(R.id.dwProgressBar);
        // Starts with a 0 to 100 range; downloadApk replaces the maximum with the size in
        // thousands of bytes.
        progressBar.setMax(100);
        progressBar.setProgress(0);

        // A single shared downloader lets onStop cancel everything it queued.
        downloader = new HttpTools(activity);
    }

    @Override
    protected void onStop() {
    	// Abort any pending requests
    	try{
    		// Stops active and queued downloads before clearing handler messages, so no callback
    		// or message reaches the dialog after it stops.
    		downloader.cancelAllRequest();
    		downloader.quitDownloadQueue();
	    	handler.removeCallbacksAndMessages(null);
    	}catch(Exception e){
    	
    	}
    	super.onStop();
    }
    
    private void dismissWithHint(int resid){
    	// A positive resource id shows that message first, while 0 skips it.
    	if(resid>0) {
    		Navigator.showMessageRes(activity, R.string.msg_hint, resid);
    	}

    	// When the dialog was opened from Cover, that activity's handler receives message 2.
    	if(activity.getClass().equals(Cover.class)) {
    		((Cover)activity).handler.sendEmptyMessage(2);
    	}
    	
        // onStop is called directly to cancel downloads and clear messages before the dialog is
        // dismissed.
        onStop();
        this.dismiss();
    }

    
    /************************************
     * 安装Apk文件。
     ***************************************/
    private void installApk(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From 8.0 on, installing needs the unknown-sources permission. Without it the user
            // gets a dialog leading to settings and the install is abandoned, so it must be called
            // again after the permission is granted.
            boolean canInstallApp = activity.getPackageManager().canRequestPackageInstalls();
            if(!canInstallApp){
                // 8.0兼容性处理：获取未知应用安装权限
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("权限缺失！");
                builder.setMessage("安装应用需要打开未知来源权限，请去“设置”中开启权限。");
                builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    openInstallSettings();
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
        }
		// Uses the prepared file when there is one, otherwise the path that getApkPath prepares.
		launchInstaller(apkFile == null ? new File(getApkPath()) : apkFile);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openInstallSettings(){
        // Opens the system screen where the user can allow this app to install packages.
        Intent intent=new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        activity.startActivityForResult(intent, 10086);
    }

    private void launchInstaller(File apkFile){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Before Android 7.0 a file URI is passed directly. From 7.0 on, file URIs cannot be
        // shared with other apps, so the file goes through the FileProvider authority as a content
        // URI with a read grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        } else {
            Uri apkUri = FileProvider.getUriForFile(getContext(), "me.uubook.library.spoken8000.fileprovider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // NEW_TASK is added because the installer is started from the base context rather than
        // from the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.activity.getBaseContext().startActivity(intent);
    }
    
    /**************************************
     * Get a temp apk file ready to write
     */
    private String getApkPath(){
    	// Once a file has been chosen its path is reused, so repeated calls return the same
    	// location.
    	if(apkFile!=null) return apkFile.getAbsolutePath();
    	
		try{
	    	File cardDir = new File(activity.getFilesDir(), "apk.example");
	    	if(!cardDir.exists()) cardDir.mkdirs();
	    	apkFile = new File(cardDir, apkName);
	    	// A leftover APK is deleted so that the download writes a fresh file.
	    	if(apkFile.exists()) apkFile.delete();
    	}catch(Exception e){
    	}
        return apkFile.getAbsolutePath();
    }

    private void downloadApk(final String urlStr){
    	// getApkPath creates the directory and clears any old file before the download writes to
    	// it.
    	String savePath = getApkPath();

        downloader.download(urlStr, savePath, false, new HttpCallback(){
    			@Override
    			public void onStart() {}
    			@Override
    			public void onResult(String result) {}
    			@Override
    			public void onFinish() {}

    			@Override
    			public void onLoading(long total, long current)  {
    		        // install and close the dialog after the file was downloaded
    		        if (total>0 && current>0 && total<=current) {
    		        	installApk();
            			dismiss();
    		        }else{
    					int totalKb=(int)( total / 1000 );
    					int currentKb=(int) (current / 1000);
    			        progressBar.setMax(totalKb);
    			        progressBar.setProgress(currentKb);
    		        }
    			}

    			@Override
    			public void onError(Exception e) {
    				// Errors go through the handler as message 4, which shows the error and clears
    				// downloading.
    				handler.sendEmptyMessage(4);
    			}

    			@Override
    			public void onCancelled() {}
    	});
    }

    /***************************************************************
     * 消息处理类
     * ************************************************************
     */
    private static class UpdateHandler extends Handler {
    	WeakReference<UpdateDialog2> dialogRef = null;

    	UpdateHandler(UpdateDialog2 dialog){
    		this.dialogRef = new WeakReference<UpdateDialog2>(dialog);
    	}

		@Override
	    public void handleMessage(Message msg){
			try{
				UpdateDialog2 dialog = dialogRef.get();
				if(dialog == null){
					// Might occur when activity is gone
					return;
				}

			   String publicURL=null;
		       switch(msg.what){
		        case 1:
					// The check is given this handler, so its answers come back as the messages
					// handled below.
					NetUtil.checkUpdate(dialog.activity, dialog.handler);
		            break;
		        case 2:
		            Navigator.showInfo(dialog.activity, "提示：", "网络似乎没有连接，请重试。");
		            // The network-failure, missing-address and already-installed cases all close
		            // the dialog through dismissWithHint.
		            dialog.dismissWithHint(0);
		        	break;
		        case 3:
		            Navigator.showInfo(dialog.activity, "错误：", "下载地址不存在。");
		            dialog.dismissWithHint(0);
		        	break;
		        case 4:
		            Navigator.showInfo(dialog.activity, "错误：", "下载出现错误，请重试。");
		            dialog.downloading = false;
		        	break;
		        case 10:    // Start real download tasks
		        	// msg.obj carries the download URL as a String.
		        	publicURL = (String)msg.obj;
		        	dialog.downloadApk(publicURL);
		        	break;
		        case 22:
		            Navigator.showInfo(dialog.activity, "提示：", "你已经安装了最新版万词牌，请启动进入。");
		            dialog.dismissWithHint(0);
		        	break;
		        case 30:
		        	// arg1 and arg2 carry the new version numbers and obj carries the download
		        	// URL; the bundle holds the version name and the update text.
		        	dialog.newVersionCode = msg.arg1;
		        	dialog.newCode = msg.arg2;
		        	dialog.downloadUrl = (String)msg.obj;
		        	Bundle data = msg.getData();
		        	dialog.newVersion = data.getString("newVersion");
		        	dialog.updateInfo = data.getString("updateInfo");
	                // The update text has its "\\n" sequences replaced by <br> before it is
	                // rendered as HTML, and substring(1) drops the first character of the second
	                // message resource.
	                dialog.statusText.setText(Html.fromHtml(dialog.activity.getText(
	                    	R.string.dialog_update_msg).toString()
	                        + "<font color='blue'>" + dialog.newVersion + "</font>。<br>"
	                        + Navigator.replaceAll(dialog.updateInfo.toString(), "\\n", "<br>") + "<br><br>"
	                        + dialog.activity.getText(R.string.dialog_update_msg2).toString().substring(1)));
	                // 显示更新按钮
	                dialog.updateButton.setVisibility(View.VISIBLE);
		        	break;
		        }
			}catch(Exception e){
			}
		}
    }
}
