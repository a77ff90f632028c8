/*
 * Shows full-screen content in a dialog: a text line plus a WebView that loads either a URL or an
 * HTML string. A URL shorter than 4 characters counts as absent, in which case the HTML is
 * rendered against the app asset base, with a fixed notice when the HTML is empty. onStop resets
 * Navigator.dialogState, drops the stored references and destroys the WebView.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.evdario.bean.JsAgent;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebViewHelper;

import me.uubook.spoken8000.R;

public class MessageDialog extends Dialog {
	private WebView webView;
	private Activity activity = null;
	private String url = null;
	private String text = null;
	private String html = null;
	private JsAgent jsAgent;

	public MessageDialog(Activity context,String url, String text, String html) {	
		super(context,Navigator.getSdkVersion()>6?R.style.dialog1:R.style.dialog0);
		activity = context;
		this.url = url;
		// A null text is turned into an empty string by Navigator.nullToEmpty before it is shown.
		this.text = Navigator.nullToEmpty(text);
		this.html = html;
		if (Navigator.fullScreen){
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Navigator.fullScreen){
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.message);		

		TextView messageText = (TextView) findViewById(R.id.messageTextView);
		messageText.setText(text);
		
		webView = (WebView)findViewById(R.id.messageWebView);
		WebViewHelper.setupWebView(activity, webView, jsAgent);	
		
		Button close = (Button)findViewById(R.id.messageCloseBtn);
		close.setOnClickListener(new View.OnClickListener () {
			public void onClick(View btn) {
				dismiss();
			}
		});

		try {
			if (null==url || url.length()<4) {
				if (null==html || html.length()<1){
					html = "出错了？没有内容啊。";
				}
				webView.loadDataWithBaseURL("file:///android_asset/wolib.html", html, "text/html", "UTF-8", null);
			} else {
				webView.loadUrl(url);
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected void onStop() {
		// After destroy the WebView field is null, so this teardown depends on onCreate having set
		// it.
		Navigator.dialogState = 0;
		activity = null;
		url = null;
		text = null;
		html = null;
		if (jsAgent != null) {
			jsAgent.destroy();
		}
		jsAgent = null;
		webView.addJavascriptInterface(null, null);
		webView.destroy();
		webView = null;
		super.onStop();
	}
}
