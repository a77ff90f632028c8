/*
 * Hosts the app's main web view, with a bar of buttons for the menu, the home page, the map, the
 * library and the user page, and opens on a page chosen by the int extra "key_para". The same
 * activity loads a reward video ad at creation, then shows it on request through showRewardAd.
 * When the reward is granted, it stores the time in preferences. The options menu flips fullscreen
 * and orientation through the shared Navigator state. On destroy, release clears the handler,
 * blanks the page and destroys the web view.
 */
package com.evdario.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.evdario.ads.ActivityHelper;
import com.evdario.ads.BookStore;
import com.evdario.ads.Navigator;
import com.evdario.ads.NetUtil;
import com.evdario.ads.WebViewHelper;
import com.evdario.bean.JsAgent;

import java.lang.ref.WeakReference;

import me.uubook.spoken8000.R;

public class House extends Activity implements RewardVideoADListener {
	
	/**
	 * Holds the activity only through a weak reference, so messages still queued cannot keep a
	 * destroyed House in memory; release clears the queue.
	 */
	private WeakHandler handler = new WeakHandler(this);
	
	private JsAgent jsAgent;
	
	private RelativeLayout layout;
	private WebView webView;

	/**
	 * Start page selector from the launching intent; stays 0 when there are no extras, which falls
	 * through to the home page.
	 */
	private int para;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		// requestWindowFeature and the fullscreen flag must be set before setContentView.
		// Fullscreen applies only while Navigator.fullScreen is true.
		if (Navigator.fullScreen) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.house);

		Navigator.cacheScreenSize(this);
		ActivityHelper.register(this);
		
		Bundle bundle = new Bundle();
		// getExtras returns null when the intent carries no extras, hence the null check; a bundle
		// without "key_para" yields 0 from getInt.
		bundle = getIntent().getExtras();
		
		if(bundle!=null) {
			try {  
				para = bundle.getInt("key_para"); 
			} catch (Exception e) {  
				
			}
		}
		
		layout = (RelativeLayout)this.findViewById(R.id.houseLayout);
		
		webView = (WebView) findViewById(R.id.houseWebView);
		
		WebViewHelper.setupWebView(this, webView, jsAgent);
		Navigator.setCookies(this, null, null);

		Button menuBtn = (Button) this.findViewById(R.id.houseMenuBtn);
		menuBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				House.this.openOptionsMenu();
			}
		});
		
		Button homeBtn = (Button) this.findViewById(R.id.houseHomeBtn);
		homeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				WebViewHelper.loadHouse(webView);
			}
		});

		Button shelfBtn = (Button) this.findViewById(R.id.shelfLibBtn);
		shelfBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Navigator.openMap(House.this, House.this);
			}
		});

		Button libraryBtn = (Button) this.findViewById(R.id.houseLibBtn);
		libraryBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Navigator.openLibrary(House.this);
			}
		});

		Button userBtn = (Button) this.findViewById(R.id.houseUserBtn);
		userBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WebViewHelper.loadClient(House.this, webView);
				webView.scrollTo(0, 0);
			}
		});
		
		// Mapping: 1 loads the shelf at Navigator.shelfPage, 2 loads the catalog of
		// Navigator.currentBookId from index 0, 100 starts the library, and 10 or any other value,
		// including 0, loads the home page.
		if(para==1) {
			WebViewHelper.loadShelf(House.this, webView, Navigator.shelfPage);
		} else if(para==2) {
			WebViewHelper.loadBookCatalog(this, webView, Navigator.currentBookId, 0);
		} else if(para==10) {
			WebViewHelper.loadHouse(webView);
		} else if(para==100) {
			Navigator.openLibrary(this);
		} else {
			WebViewHelper.loadHouse(webView);
		}		
		
		// 装入广点通激励视频
		loadRewardAd();
	}

	@Override
	protected void onResume() {		
		super.onResume();		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks web history first; only when there is none does it leave for the map.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				// A null URL or a bundled asset page goes to the else branch; otherwise only a
				// page starting with about:blank, compared case-insensitively, leads to the map,
				// and any other remote page just stays on the history entry.
				if (webView.getUrl() != null && (!webView.getUrl().toLowerCase().startsWith("file:///android_asset/"))) {
					// 这里直接就将页面打开书架
					if (webView.getUrl().toLowerCase().startsWith("about:blank")) {						
						Navigator.openMap(this, this);			        		
					}			        			        		
				} else {			        		
					// 外部网页去掉的jstool，回到本地首页时重新加上
					webView.addJavascriptInterface(new JsAgent(this, webView), "jstool");
					WebViewHelper.loadHouse(webView);
				} 
			} else {
				Navigator.openMap(this, this);
			}
			// Consuming the key keeps the default handling, which would finish the activity, from
			// running.
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		// Screen size is cached again first, so code reacting to the new configuration reads the
		// new dimensions.
		Navigator.cacheScreenSize(this);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onDestroy() {
		// 清理资源
		try {
			// Any exception from release is swallowed, so super.onDestroy, which Activity
			// requires, still runs.
			release();
		}
		catch (Exception ex) {}
		
		super.onDestroy();
	}
	
	/**
	 * 释放类内部WebView等多个对象的资源
	 */
	public void release() {
		try {
			// Passing null removes every pending callback and message of this handler.
			handler.removeCallbacksAndMessages(null);
		} catch (Exception ex) {}
		
		// The page is blanked before the bridge and the view are torn down, so the old page stops
		// running first.
		loadBlankPage();
		
		if (jsAgent != null) {
			jsAgent.destroy();
		}
		jsAgent = null;
		
		// Views are removed from the layout before webView.destroy is called. After release,
		// layout and webView are null, so a second call throws on layout.
		layout.removeAllViews();
		layout = null;
		
		webView.addJavascriptInterface(null, null);
		webView.destroy();
		webView = null;
	}
	
	/**
	 * Flips between portrait and landscape from the current orientation; any other orientation
	 * value requests nothing. The screen size is cached either way.
	 */
	private void toggleOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		Navigator.cacheScreenSize(this);
	}
	
	/**
	 * fullScreen true means fullscreen is on now. The state is flipped and persisted as "1" or "0"
	 * under PREF_FULLSCREEN.
	 */
	private void toggleFullscreen() {
		if(Navigator.fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// FLAG_FORCE_NOT_FULLSCREEN takes precedence over FLAG_FULLSCREEN, so it is cleared
			// for fullscreen to take effect.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		
		Navigator.fullScreen = !Navigator.fullScreen;
		
		BookStore.putKeyValue(this, "PREF_FULLSCREEN", Navigator.fullScreen?"1":"0");
	}
	
	public void loadBlankPage() {
		try {
			String blankHtml = "<html><head>"
			        + "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
			        + "</head><body topmargin=0 leftmargin=0></body></html>";
			// The empty document gets the bundled shelf page as its base URL. Errors, including a
			// null webView, are ignored.
			webView.loadDataWithBaseURL("file:///android_asset/shelf.html", blankHtml, "text/html", "UTF-8", null);
		} catch (Exception ex) {}
	}
	
	public void openSatchel() {
		// Without a network connection, only a hint message is shown and nothing is started.
		if(!NetUtil.isNetworkAvailable(this)) {
        	Navigator.showMessageRes(this, R.string.msg_hint, R.string.msg_notconnect);
        	return;
        }
		
		// The static start URL is set before startActivity, so Satchel can read it when it starts.
		Satchel.startUrl = "http://s.bookshop.example/satchel/word/index.html";
		Intent intent = new Intent();
		intent.setClass(House.this, Satchel.class);
		startActivity(intent);
		// House finishes after launching Satchel, so back from Satchel does not return here.
		finish();
	}

	/**
	 * Messages delivered after the activity is collected find a null reference and return at once.
	 */
	private static class WeakHandler extends Handler {
		WeakReference<House> activityRef = null;
		
	    WeakHandler(House act) {
	    	activityRef = new WeakReference<House>(act);
	    }
	    
		@Override
		public void handleMessage(Message msg) {
			try {
				House act = activityRef.get();
				if (act == null) return;
			}
			catch (Exception ex) {}
		}
	}
	
/**
 * 广点通广告
 */
	
	private RewardVideoAD rewardAd;
	
	/**
	 * adLoaded is set by onADLoad and videoCached by onVideoCached; loadRewardAd resets both
	 * before each request.
	 */
	private boolean adLoaded;
	private boolean videoCached;
	
	@Override
	public void onADClick() {
		String clickUrl = (String)rewardAd.getExts().get("clickUrl");
	}
	
	@Override
	public void onADExpose() {

	}
	
	@Override
	public void onReward() {
		Toast.makeText(this, "谢谢您的支持，今日不再展示广告。", Toast.LENGTH_LONG).show();
		
        try {
        	// Mode 0 is the private mode; commit writes synchronously. The wall-clock time in ms
        	// is stored under PREF_TODAY_VIDEO.
        	SharedPreferences settings = getSharedPreferences("PREF_TODAY", 0);

        	SharedPreferences.Editor editor = settings.edit();
            editor.putLong("PREF_TODAY_VIDEO", System.currentTimeMillis());
            editor.commit();
        } catch (Exception ex) {}
	}

	@Override
	public void onADShow() {

	}

	@Override
	public void onVideoComplete() {

	}

	@Override
	public void onADClose() {

	}

	@Override
	public void onError(AdError error) {

	}
	
	/**
	 * The flags are reset before loadAD, so a stale true cannot outlive the new request; a failure
	 * while building the ad leaves rewardAd null.
	 */
	private void loadRewardAd() {
		try {
			rewardAd = new RewardVideoAD(this, "YOUR_GDT_APP_ID", "YOUR_REWARD_POS_ID",
					this);
			adLoaded = false;
			videoCached = false;
			rewardAd.loadAD();			
		} catch (Exception ex) {}
	}
	
	@Override
	public void onADLoad() {
		adLoaded = true;
	}

	@Override
	public void onVideoCached() {
		videoCached = true;
	}
	
	/**
	 * An ad is shown only when it is loaded, not yet shown and not near expiry. In the expired and
	 * already-shown cases, a new load is requested, so a later call can succeed.
	 */
	public void showRewardAd() {
		try {
			if(adLoaded && rewardAd!=null) {
				if(!rewardAd.hasShown()) {		
					long delta = 1000 * 20; //建议给广告过期时间加个buffer,单位ms，这里demo采用20s 这样保证实际过期时间会长于20s
					// With the 20000 ms buffer and an expiry of 100000 in the elapsedRealtime
					// base, an ad shows at 79000; at 85000 the check (85000 < 80000) fails, so a
					// reload is requested instead.
					if (SystemClock.elapsedRealtime() < (rewardAd.getExpireTimestamp() - delta)) {
						rewardAd.showAD();
					} else {
						Toast.makeText(this, "奖励广告已过期，请稍等几秒后重试！", Toast.LENGTH_LONG).show();
						rewardAd.loadAD();
					}
				} else {
					Toast.makeText(this, "此条广告已经展示过，请再次请求广告后进行广告展示！", Toast.LENGTH_LONG).show();
					rewardAd.loadAD();
				}
			} else {
				// Before any ad has loaded, the message depends only on whether Navigator reports
				// a video already seen today.
				if(Navigator.isTodayVideoShown(this)) {
					Toast.makeText(this, "奖励广告还未成功加载。您当前仍不会显示广告。", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "奖励广告还未成功加载！", Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception ex) {}
	}
	
/**
 * house的选项菜单
 */
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids: 3 fullscreen, 9 orientation, 2 about, 1 quit. The fullscreen title follows
		// fullScreen when the menu is built.
		menu.add(0,3,0,Navigator.fullScreen?R.string.app_screen1:R.string.app_screen2).setIcon(R.drawable.icon_setup);
		menu.add(0, 9, 1, R.string.app_screen)
				.setIcon(R.drawable.icon_s);
		menu.add(0, 2, 2, R.string.app_aboutus).setIcon(R.drawable.icon_us);
		menu.add(0, 1, 3, R.string.app_quit).setIcon(R.drawable.icon_close);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {	
		if (item.getItemId() == 3) {
			toggleFullscreen();
		} else if (item.getItemId() == 1) {
			Navigator.showExitDialog(House.this);
		} else if (item.getItemId() == 9) {
			toggleOrientation();
		} else {
			Navigator.showAbout(House.this);
		}

		return super.onOptionsItemSelected(item);
	}
}
