/*
 * Shows an update prompt that either displays update details passed in by the caller or, in
 * check-only mode, first asks NetUtil for them. Network results come back as Message codes to
 * UpdateHandler on the main thread: 1 starts the check, 22 and 30 report no update or an update,
 * 10 carries a resolved download URL, and 2, 3 and 4 report failures. Pressing the update button
 * resolves the URL on a worker thread, downloads the APK with HttpTools into app-private storage,
 * and installs it once the progress callback reports every byte. onStop cancels downloads and
 * drops queued messages.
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
import android.provider.Settings;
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
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;

import java.io.File;
import java.lang.ref.WeakReference;

import me.uubook.spoken8000.Cover;
import me.uubook.spoken8000.R;

public class UpdateDialog extends Dialog {
	
	private Activity activity;
	/**
	 * True only with the single-argument constructor; it keeps the update button hidden until code
	 * 30 arrives and schedules the check in onCreate.
	 */
	private boolean checkOnly = false;

	private String currentVersion;
	private int versionCode;
	private String newVersion;
	private int updateCode;
	private String updateInfo;
	private String downloadUrl;
	/**
	 * Created lazily by getApkPath and reused after that, so the download and the install use the
	 * same path.
	 */
	private File apkFile;
	
	private Button updateButton;
	private TextView statusView;
	private ProgressBar progressBar;

	/**
	 * Stops repeated taps from starting parallel downloads; only failure code 4 clears it again.
	 */
	private boolean downloadStarted = false;
	private HttpTools downloader;
	/**
	 * Named after the package of Cover, so a package "a.b" gives "a.b.apk".
	 */
	private String apkName = Cover.class.getPackage().getName() + ".apk";
	private UpdateHandler handler = new UpdateHandler(this);
    
	/**
	 * Holds the dialog weakly so queued messages do not keep a dismissed dialog alive; messages
	 * that arrive after it is collected are dropped.
	 */
	private static class UpdateHandler extends Handler {	
		WeakReference<UpdateDialog> dialogRef = null;
		
		UpdateHandler(UpdateDialog dialog) {
			dialogRef = new WeakReference<UpdateDialog>(dialog);            
        } 
		
        @Override
        public void handleMessage(Message msg) {
        	// Any exception in a branch is swallowed, so a failed UI update leaves the dialog as
        	// it was.
        	try {
                UpdateDialog dialog = dialogRef.get();
                if (dialog == null) return;
    
                switch (msg.what) {
                case 22: 
                	Navigator.showInfo(dialog.activity, "提示：", "当前已是最新版本，不需要更新。");
                	dialog.closeDialog(0);                	
                	break;
                // Payload contract for code 30: arg1 is the version code, arg2 the update code,
                // obj the download URL, and the bundle holds newVersion and updateInfo.
                case 30:
                	dialog.versionCode = msg.arg1;
            		dialog.updateCode = msg.arg2;
            		dialog.downloadUrl = (String)msg.obj;            		

            		Bundle data = msg.getData();
            		dialog.newVersion = data.getString("newVersion"); 
            		dialog.updateInfo = data.getString("updateInfo"); 
		    	  	// Literal "\n" sequences in updateInfo become <br>, and substring(1) drops the
		    	  	// first character of dialog_update_msg2, so that string must not be empty.
		    	  	dialog.statusView.setText(Html.fromHtml(dialog.activity.getText(R.string.dialog_update_msg).toString() + "<font color='blue'>" + dialog.newVersion + "</font>。<br>" + Navigator.replaceAll(dialog.updateInfo.toString(), "\\n", "<br>") + "<br><br>" + dialog.activity.getText(R.string.dialog_update_msg2).toString().substring(1)));            		
		    	  	// The button was left hidden in check-only mode and appears only now that
		    	  	// there is something to download.
		    	  	dialog.updateButton.setVisibility(View.VISIBLE);
                    break;
                case 10:
                	dialog.downloadApk((String)msg.obj);
                	break;
                case 1:
                	// Passes this dialog's handler so the check reports back here as code 22, 30
                	// or 2.
                	NetUtil.checkUpdate(dialog.activity, dialog.handler);
                	break;
                case 2:  
                	Navigator.showInfo(dialog.activity, "提示：", "检查更新出现问题，请重试。");
                	dialog.closeDialog(0);
                	break;
                case 3: 
                	Navigator.showInfo(dialog.activity, "错误：", "下载地址不存在。");
                	dialog.closeDialog(0);
    				break;
                case 4: 
                	Navigator.showInfo(dialog.activity, "错误：", "下载出现错误，请重试。");
                	// The dialog stays open, and clearing the flag lets the user tap update again.
                	dialog.downloadStarted = false;
    				break;
                default: 
                    break;
                }
        	}catch(Exception e){}
        }
	}  
	
	/**
	 * 程序需要更新的构造器
	 */
	public UpdateDialog(Cover activity, int versionCode, String newVersion, int updateCode, String updateInfo, String downloadUrl) {
		// SDK versions above 6 get style dialog1, older ones dialog0.
		super(activity, (Navigator.getSdkVersion() > 6)? R.style.dialog1 : R.style.dialog0);
        this.activity = activity;
        this.versionCode = versionCode;
        this.newVersion = newVersion;
        this.updateCode = updateCode;
        this.updateInfo = updateInfo;
        this.downloadUrl = downloadUrl;
        // With the details already known, onCreate shows them and the button at once and runs no
        // check.
        this.checkOnly = false;
	}    
	
	/**
	 * 仅检查程序是否有更新的构造器
	 */
	public UpdateDialog(Activity activity) {
        super(activity, (Navigator.getSdkVersion() > 6)? R.style.dialog1 : R.style.dialog0);
        this.activity = activity;
        this.checkOnly = true;
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏
		this.setContentView(R.layout.update);
		TextView updateTitle = (TextView)this.findViewById(R.id.updateTitle);
		currentVersion = Navigator.getVersionName(activity);
		updateTitle.setText("当前版本：" + currentVersion + "。" + activity.getText(R.string.msg_updatetitle));

		statusView = (TextView)this.findViewById(R.id.updateStatus);
		statusView.setBackgroundColor(Color.WHITE);
		if (checkOnly) {
			statusView.setText(Html.fromHtml(activity.getText(R.string.dialog_update_check).toString())); 
		}else{
			// Same formatting as code 30 in the handler, built from the constructor arguments
			// instead.
			statusView.setText(Html.fromHtml(activity.getText(R.string.dialog_update_msg).toString() + "<font color='blue'>" + newVersion + "</font>。<br>" + Navigator.replaceAll(updateInfo.toString(), "\\n", "<br>") + "<br><br>" + activity.getText(R.string.dialog_update_msg2).toString().substring(1)));
		}			
		
		updateButton = (Button) this.findViewById(R.id.updateBtn);
		updateButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The flag is set before the worker thread starts, so a second tap during URL
				// resolution does nothing.
				if (!downloadStarted) {
					downloadStarted = true;				
					fetchDownloadUrl();
				}
			}
		});
		if (!checkOnly) {
			updateButton.setVisibility(View.VISIBLE);
		}
		updateButton.setText(R.string.dialog_update_title);
		
		Button cancelButton = (Button) this.findViewById(R.id.upCloseBtn);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				closeDialog(0);
			}
		});	
		
		progressBar = (ProgressBar) this.findViewById(R.id.updateProgressBar); 
		progressBar.setMax(100);
		progressBar.setProgress(0);
		
		downloader = new HttpTools(activity);
		
		// Starts the check 500 ms after creation by way of handler code 1.
		if (checkOnly) handler.sendEmptyMessageDelayed(1, 500);
	}
	
	@Override
	protected void onStop() {
		// Wrapped in try so a failure while cancelling cannot stop super.onStop from running.
		try{
			downloader.cancelAllRequest();
			downloader.quitDownloadQueue();
			handler.removeCallbacksAndMessages(null);
		}catch(Exception e){}
		super.onStop();
	}

	/**
	 * 按默认的处理方式关闭对话框
	 * @param showFinal 大于0时先显示的提示文字资源
	 */
	private void closeDialog(int showFinal){
		// showFinal is a string resource id; 0 skips the message, and every call here passes 0.
		if (showFinal>0) Navigator.showMessageRes(activity, R.string.msg_hint, showFinal);
		// The class must match exactly, so only a Cover instance, not a subclass, gets message 2
		// on its handler.
		if (activity.getClass().equals(Cover.class)) {
			((Cover)activity).handler.sendEmptyMessage(2);
		}
		this.onStop();
		this.dismiss();
	}
	
	private void installUpdate() {
		//android 8.0安装需要请求安装未知应用来源的权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Without the install permission on 8.0+, an explanation leads to the system settings
			// screen and nothing is installed from here.
			if (!activity.getPackageManager().canRequestPackageInstalls()) {
				//权限缺失
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("权限缺失！");
				builder.setMessage("安装应用需要打开未知来源权限，请去“设置”中开启权限。");
				builder.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							//去设置界面打开权限
							openUnknownSourcesSettings();
						}
					}
				});
				builder.create().show();
			}else{
				// If apkFile is still null, getApkPath builds the same path the download used.
				installFromFile(apkFile == null ? new File(getApkPath()) : apkFile);
			}
		}else{
			installFromFile(apkFile == null ? new File(getApkPath()) : apkFile);
		}	   
	}

	/**
	 * 手动设置android 8.0允许安装未知应用来源
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void openUnknownSourcesSettings() {
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
		//注意这个是8.0新API
		activity.startActivityForResult(intent, 10086);
	}
	
	/**
	 * 通过Intent安装
	 */
	private void installFromFile(File apkFile){
		//调用系统安装界面
	 	Intent intent = new Intent(Intent.ACTION_VIEW);  
 		//7.0及以上uri要换为FileProvider提供的content Uri，authority要和清单文件中provider的android:authorities一致
 		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
 			//7.0以下安装程序按文件读取，私有目录中的文件和目录要对其可读
 			apkFile.setReadable(true, false);
 			// Before 7.0 the installer reads a plain file URI, so the APK must be readable by all
 			// and its folder traversable.
 			apkFile.getParentFile().setExecutable(true, false);
 			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
 		}else{
 			// The authority must match the FileProvider declared in the manifest, or getUriForFile
 			// throws.
 			Uri apkUri = FileProvider.getUriForFile(this.getContext(), "me.uubook.library.spoken8000.fileprovider", apkFile); 
 			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
 			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //使用content Uri
 		}
 		// Needed because the intent is started from the base context rather than from an activity.
 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		activity.getBaseContext().startActivity(intent);  
	}

	private String getApkPath(){
		if (apkFile!=null) return apkFile.getAbsolutePath(); 
		
		try{
			// Kept in a subfolder of the app's private files directory, which is created on first
			// use.
			File updateDir = new File(activity.getFilesDir(), "apps.example");
			if (!updateDir.exists())
			    	updateDir.mkdirs();
	     
			apkFile = new File(updateDir,apkName);
			// Any older APK at that path is deleted, so the download always writes a fresh file.
			if (apkFile.exists()) apkFile.delete();			
		}catch(Exception e){
		}		
		return apkFile.getAbsolutePath();    
	}
	
	private void fetchDownloadUrl() { 
		// URL resolution runs off the main thread; null posts code 3, an exception posts code 4,
		// and otherwise code 10 carries the resolved URL.
		new Thread() {
			@Override
			public void run(){
				try{
					String resolvedUrl = NetUtil.resolveDownloadUrl(downloadUrl);
					if (resolvedUrl == null) {
						handler.sendEmptyMessage(3);
					}else{
						Message msg = Message.obtain();
						msg.what = 10;
						msg.obj = resolvedUrl;
						handler.sendMessage(msg);
					}
				}catch(Exception e){
					handler.sendEmptyMessage(4);
				}
			}
		}.start();
	}
	
	/**
	 * 下载apk文件，完成后安装
	 */
	private void downloadApk(String downloadUrl){
		String saveFile = getApkPath();
		downloader.download(downloadUrl, saveFile, false, new HttpCallback() {
			public void onResult(String result){
			}
			public void onError(Exception e){
				// Code 4 shows an error and re-enables the update button.
				handler.sendEmptyMessage(4);
			}
			public void onCancelled(){
			}
			public void onStart(){
			}
			public void onLoading(long count, long current) {
				// Completion is detected when the received bytes reach a positive total; the
				// dialog is then dismissed and Navigator.release is called on the activity.
				if (count>0 && count<=current) {
					installUpdate();
					dismiss();	
					Navigator.release(activity);			
					return;
				}				
				// Both values are scaled to thousands so the bar's int range is kept: 5,000,000
				// total and 1,250,000 received give max 5000 and progress 1250.
				int max = (int)(count/1000);
				int progress = (int)(current/1000);
				progressBar.setMax(max);
				progressBar.setProgress(progress); 
			}
			public void onFinish(){
			}
		});
	}				
}
