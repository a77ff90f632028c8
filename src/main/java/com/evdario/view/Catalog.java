/*
 * Shows the catalogue of whichever book Navigator.currentBookId names at creation, starting at
 * page 0. The WebView is built in code rather than from a layout.
 */
package com.evdario.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.evdario.ads.ActivityHelper;
import com.evdario.ads.Navigator;
import com.evdario.ads.WebViewHelper;

/**
 * 读物目录: the current book's catalogue in a WebView, 20 entries a page, with the routes
 * lasttime, book=&lt;id&gt;&amp;page=&lt;n&gt; and dir=&lt;i&gt;&amp;book=&lt;id&gt;.
 */
public class Catalog extends Activity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityHelper.register(this);
		webView = new WebView(this);
		setContentView(webView);
		WebViewHelper.setupCatalogView(this, webView, null);
		WebViewHelper.showCatalog(this, webView, Navigator.currentBookId, 0);
	}

	@Override
	protected void onDestroy() {
		// Destroyed before super.onDestroy so the WebView does not outlive the activity.
		webView.destroy();
		super.onDestroy();
	}
}
