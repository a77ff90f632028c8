/*
 * Shows dictionary web pages for a single word inside a WebView dialog that can fill the screen.
 * onCreate wires three site buttons and a close button, configures the WebView, and posts message
 * 1 so the handler loads the Bing page by default. Each lookup first checks for a network and an
 * empty word, then builds a URL in which spaces and "..." are replaced by underscores.
 * Navigator.wordItems is cleared on every lookup and on close. Pages' JavaScript alerts, confirms
 * and prompts appear as native dialogs, and the back key walks WebView history before it closes
 * the dialog.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;

import java.lang.ref.WeakReference;

import me.uubook.spoken8000.R;

public class WordDetailDialog extends Dialog {
		
	private Activity activity;
	private WebView webView;
	/**
	 * Trimmed in the constructor and never null after it, because null becomes an empty string.
	 */
	private String word = "";

	private WordDetailHandler handler = new WordDetailHandler(this);
	/**
	 * Holds the dialog weakly so a delayed message cannot keep a closed dialog alive; later
	 * messages are ignored.
	 */
	private static class WordDetailHandler extends Handler {	
		WeakReference<WordDetailDialog> dialogRef = null;
		
		WordDetailHandler(WordDetailDialog dialog) {
            dialogRef = new WeakReference<WordDetailDialog>(dialog);            
        } 
		
        @Override
        public void handleMessage(Message msg) { 
        	try {
		        WordDetailDialog dialog = dialogRef.get();
		        if (dialog == null) return;
		        switch (msg.what) { 
				// Code 1 comes from onCreate and loads the default Bing lookup.
				case 1:
					dialog.loadBingSearch();
					break;
				// Code 2 shows an interstitial for Navigator.currentBookId.
				case 2:
					Navigator.showInterstitial(dialog.activity, Navigator.currentBookId);
					break;
				}     	
        	}catch(Exception e){}
        }
	}  
	
	public WordDetailDialog(Activity activity, String word) {
		super(activity, (Navigator.getSdkVersion() > 6)? R.style.dialog1 : R.style.dialog0);
        this.activity = activity;
        // A null word becomes empty, and " take off " becomes "take off".
        this.word = Navigator.nullToEmpty(word).trim();
        if (Navigator.fullScreen) {
        	// Set here and again in onCreate, so full-screen mode holds before and after the
        	// content is set.
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        }
        // MATCH_PARENT in both directions makes the dialog fill the window.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);			
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题栏 
		if (Navigator.fullScreen) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        }
		this.setContentView(R.layout.worddetail);
		
		TextView title = (TextView)this.findViewById(R.id.wordDetailTitle);
		title.setText("[" + word + "]的单词详解：");		
		
		Button cambridgeBtn = (Button) this.findViewById(R.id.worddWebBtn);
		cambridgeBtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
		    	try{
		    		// Cleared before every lookup, the same as on close and when the dialog opens.
		    		Navigator.wordItems = null; 
		    		if (!NetUtil.isNetworkAvailable(activity)) {
		    			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_notconnect);
		    			return;
		    		}
		    		// An empty word gets a fixed note shown against a local asset base URL, and no
		    		// site is queried.
		    		if (word == null || word.length()<1) {
		    			webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", "查询单词请使用lexicon.example的相关功能。", "text/html", "UTF-8", null);
		    			return;
		    		}				
					Toast.makeText(activity, "正在向cambridge.org查询...", Toast.LENGTH_SHORT).show();
					// Spaces become underscores, so "take off" is sent as "take_off".
					String query = Navigator.replaceAll(word, " ", "_");
					query = Navigator.replaceAll(query, "...", "_");
					webView.loadUrl("https://dictionary.cambridge.org/us/dictionary/english/" + query);
		    	}catch(Exception e){}
		    }
		});
		
		Button bingBtn = (Button) this.findViewById(R.id.wordCardBtn);
		bingBtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
		    	try{
		    		Navigator.wordItems = null; 
		    		if (!NetUtil.isNetworkAvailable(activity)) {
		    			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_notconnect);
		    			return;
		    		}
		    		if (word == null || word.length()<1) {
		    			webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", "查询单词请使用lexicon.example的相关功能。", "text/html", "UTF-8", null);
		    			return;
		    		}				
					Toast.makeText(activity, "正在向Bing.com查询...", Toast.LENGTH_SHORT).show();
					String query = Navigator.replaceAll(word, " ", "_");
					query = Navigator.replaceAll(query, "...", "_");
					// The same query string is sent as both the q and pq parameters.
					webView.loadUrl("https://cn.bing.com/dict/search?q=" + query + "&pq=" + query);
		    	}catch(Exception e){}
		    }
		});
		
		Button youdaoBtn = (Button) this.findViewById(R.id.wordYoudaoBtn);
		youdaoBtn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
		    	try{
		    		Navigator.wordItems = null; 
		    		if (!NetUtil.isNetworkAvailable(activity)) {
		    			Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_notconnect);
		    			return;
		    		}
		    		if (word == null || word.length()<1) {
		    			webView.loadDataWithBaseURL("file:///android_asset/wordSearch.html", "查询单词请使用lexicon.example的相关功能。", "text/html", "UTF-8", null);
		    			return;
		    		}				
					Toast.makeText(activity, "正在向Youdao.com查询...", Toast.LENGTH_SHORT).show();
					String query = Navigator.replaceAll(word, " ", "_");
					query = Navigator.replaceAll(query, "...", "_");
					// Same checks and query building as the other two site buttons, with only the
					// URL different.
					webView.loadUrl("https://m.youdao.com/dict?le=eng&q=" + query);
		    	}catch(Exception e){}
		    }
		});
		
		Button cancelButton = (Button) this.findViewById(R.id.wdCloseBtn);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener(){
			public void onClick(View v) {
				Navigator.wordItems = null; 
				dismiss();
			}
		});
		
		webView = (WebView) this.findViewById(R.id.wordDetailView);
		setupWebView();
		
		Navigator.wordItems = null; 
		// Posted after a 100 ms delay instead of loaded directly, so the first lookup runs after
		// onCreate returns.
		handler.sendEmptyMessageDelayed(1, 100);
	}			

	@Override
	protected void onStop() {
		try{
			// Drops the pending initial load if the dialog closes within the 100 ms delay.
			handler.removeCallbacksAndMessages(null);
		}catch(Exception e){} 
		super.onStop();
	} 
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK) {
        	// Back steps through pages opened inside the WebView first and closes the dialog only
        	// when none are left.
        	if (webView.canGoBack()) {
        		webView.goBack();
        	}else{
        		Navigator.wordItems = null; 
        		dismiss();
        	}
        	// Returning true keeps the key from reaching the default handler.
        	return true; // Always eat back button.
        }
        return super.onKeyDown(keyCode, event);
    }
	
	private void loadBingSearch() {
		try{
			if (NetUtil.isNetworkAvailable(activity) ) {
				String query = Navigator.replaceAll(word, " ", "_");
				query = Navigator.replaceAll(query, "...", "_");
				webView.loadUrl("https://cn.bing.com/dict/search?q=" + query + "&pq=" + query);
			}else{
				// With no network, a hint message is shown and the WebView is left as it was.
				Navigator.showMessageRes(activity, R.string.msg_hint, R.string.msg_cannotwoolib);
			}
		}catch(Exception e){}
	}
	
    @SuppressWarnings({ "deprecation", "unused" })
	private void setupWebView(){
		try{
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setBackgroundColor(Color.rgb(255, 255, 255)); 
			webView.setHorizontalScrollBarEnabled(false);  
			webView.setVerticalScrollBarEnabled(false); //不显示滚动条
			// JavaScript is enabled, so the chrome client below must answer the pages' alert,
			// confirm and prompt calls.
			webView.getSettings().setJavaScriptEnabled(true);  
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			webView.setWebChromeClient(new WebChromeClient() {
				// Returning true tells the WebView this dialog handles the confirm; each button
				// settles the JsResult once, and non-cancelable means back cannot leave it
				// pending.
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.question);
					builder.setTitle(R.string.msg_hint);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();  
						}
					});
					builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
					builder.setCancelable(false);
					builder.create();
					builder.show();
					return true;
				}
				
				// No input field is shown, so confirm() returns no text; the cancel listener
				// settles the result if the dialog is dismissed some other way.
				public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.msg_hint).setMessage(message).setIcon(R.drawable.info)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						} })
					.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								result.cancel();
							} });
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();      
						} });
					// DO NOT process when Key is pressed (SEARCH, HOME, etc)
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true; 
						} });
					builder.setCancelable(false);
					builder.create().show();
					return true; 
				}
				
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(R.drawable.info)
											.setTitle(R.string.msg_hint)
											.setMessage(message)
											.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) { 
													result.confirm(); 
												} });
					// Not cancelable, so the page stays blocked until OK confirms the alert.
					builder.setCancelable(false);
					builder.create();
					builder.show();
					return true;
				} 
				
			}); 

        	webView.setWebViewClient(new WebViewClient() {
        	   @Override 
        	   public void onLoadResource(WebView view, String url) {
        	        super.onLoadResource(view, url);
        	   }
        	   
	           @Override
	           public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	   // Links whose host is "evdario" are swallowed, .apk links open in an outside
	        	   // app, and every other link loads in this same WebView.
	        	   if( "evdario".equals(Uri.parse(url).getHost())) { 
	        		   return true; 
	        	   }else if (url.toLowerCase().endsWith(".apk")) {
					    //当网页中的链接以.apk为后缀时，以系统浏览器打开
					    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					    activity.startActivity(intent);
					    return true; 
				   }
	               view.loadUrl(url); //active same webView. 
	               return true;
	           }
	           
	           @Override
	           public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	   // Also stops such a page when it starts loading without passing through
	        	   // shouldOverrideUrlLoading, as after a redirect.
	        	   if( "evdario".equals(Uri.parse(url).getHost())) {
	        		  view.stopLoading();
	        	   }
	           }
	 
	           @Override
	           public void onPageFinished(WebView view, String url) {
	           }
	
	           @Override 
	           public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	           }

	       });        

		   webView.setOnLongClickListener(new View.OnLongClickListener() { 
               @Override
		       public boolean onLongClick(View v) {
		           // Consuming the long press keeps text in the page from being selected.
		           return true;  //禁止选中文字
		       }
		   });
        
		}catch(Exception e){
		}  
   
	}     

}
