/*
 * Runs an ad screen: on create it loads a reward video and a native express ad through the ad SDK,
 * shows HTML from Navigator.lastTag in a WebView, and posts handler message 1 after 5.1 seconds.
 * Message 1 shows the close button if a reward was already granted, and otherwise tries to play
 * the loaded reward video. A reward or a native ad click stores the current time under
 * PREF_TODAY_VIDEO and sets rewardGranted. After that, the video ending or closing leaves through
 * Navigator.openMap; without a reward, these events reveal the close button.
 */
package com.evdario.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;
import com.evdario.ads.Navigator;

import java.lang.ref.WeakReference;
import java.util.List;

import me.uubook.spoken8000.R;

/**
 * Shows a reward video and a native express ad. The back key is swallowed, so the screen is left
 * through openMap: the close button, a granted reward, or handler message 2.
 */
public class VideoAdActivity extends Activity implements View.OnClickListener, NativeExpressAD.NativeExpressADListener,
		RewardVideoADListener {

	private RewardVideoAD rewardVideoAD;

	/**
	 * Set only by onADLoad; showRewardOrClose plays the video only when it is true.
	 */
	private boolean rewardVideoLoaded;

	private boolean videoCached;

	/**
	 * Set by onReward or onADClicked; decides whether finishing or closing the video leaves the
	 * screen or just reveals the close button.
	 */
	private boolean rewardGranted;

	private ViewGroup adContainer;

	private NativeExpressAD nativeExpressAD;

	private NativeExpressADView nativeAdView;

	private Button closeButton;

	/**
	 * Holds the activity weakly; see ActivityHandler.
	 */
	public ActivityHandler handler = new ActivityHandler(this);

	private WebView adWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ad_video);
		adContainer = (ViewGroup) this.findViewById(R.id.container);
		closeButton = (Button) this.findViewById(R.id.buttonClose);
		closeButton.setOnClickListener(this);
		adWebView = (WebView) this.findViewById(R.id.adWebview);
		setupWebView();
		rewardGranted = false;
		loadRewardVideo();
		loadNativeAd();
		// Message 1 is handled after 5100 ms, giving the reward video time to load before
		// showRewardOrClose checks for it.
		handler.sendEmptyMessageDelayed(1, 5100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the native ad view, if one was loaded.
		if (null != nativeAdView) {
			nativeAdView.destroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonClose) {
			Navigator.openMap(this, this);
		}
	}

	/**
	 * 激励视频广告
	 */
	private void loadRewardVideo() {
		try {
			rewardVideoAD = new RewardVideoAD(this, "YOUR_GDT_APP_ID", "YOUR_REWARD_VIDEO_POS_ID", this);
			// Flags are cleared before loading so that only a fresh onADLoad marks the video
			// ready; if construction throws, they stay false and message 1 shows the close button
			// instead.
			rewardVideoLoaded = false;
			videoCached = false;
			rewardVideoAD.loadAD();
		} catch (Exception e) {
		}
	}

	private void showRewardOrClose() {
		try {
			// Every path that does not call showAD reveals the close button, including an
			// exception.
			if (rewardVideoLoaded && rewardVideoAD != null) {
				if (!rewardVideoAD.hasShown()) { // 此处展示激励视频广告
					long delta = 20 * 1000; // 广告过期前20秒内不再展示
					// With an expiry timestamp of 100000 ms, the video plays only while
					// elapsedRealtime is below 80000.
					if (SystemClock.elapsedRealtime() < (rewardVideoAD.getExpireTimestamp() - delta)) {
						rewardVideoAD.showAD();
					} else {
						closeButton.setVisibility(View.VISIBLE);
					}
				} else {
					closeButton.setVisibility(View.VISIBLE);
				}
			} else {
				closeButton.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			closeButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onADLoad() {
		rewardVideoLoaded = true;
	}

	@Override
	public void onVideoCached() {
		videoCached = true;
	}

	@Override
	public void onReward() {
		Toast.makeText(this, "谢谢您的支持，今日不再展示广告。", Toast.LENGTH_LONG).show();
		try {
			// The time of the reward is written under PREF_TODAY_VIDEO in the private PREF_TODAY
			// preferences; commit writes it synchronously.
			SharedPreferences sh = this.getSharedPreferences("PREF_TODAY", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sh.edit();
			editor.putLong("PREF_TODAY_VIDEO", System.currentTimeMillis());
			editor.commit();
		} catch (Exception e) {
		}
		rewardGranted = true;
	}

	@Override
	public void onADClick() {
		String url = (String) rewardVideoAD.getExts().get("clickUrl");
	}

	@Override
	public void onVideoComplete() {
		// Leaves only when a reward was granted; otherwise the user has to use the close button.
		if (rewardGranted) {
			Navigator.openMap(this, this);
		} else {
			closeButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onADClose() {
		if (rewardGranted) {
			Navigator.openMap(this, this);
		} else {
			closeButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onError(AdError error) {
		closeButton.setVisibility(View.VISIBLE);
	}

	private void loadNativeAd() {
		try {
			hideKeyboard();
			nativeExpressAD = new NativeExpressAD(this, createAdSize(), "YOUR_GDT_APP_ID",
					"YOUR_NATIVE_EXPRESS_POS_ID", this);
			nativeExpressAD
					.setVideoOption(new VideoOption.Builder().setAutoPlayPolicy(0)
							.setAutoPlayMuted(true).build());
			// Requests a single ad; onADLoaded uses only the first element of the list.
			nativeExpressAD.loadAD(1);
		} catch (NumberFormatException e) {
			// Only NumberFormatException is caught here; any other exception from creating or
			// loading the ad propagates.
			Toast.makeText(VideoAdActivity.this, "请输入合法的宽高数值", Toast.LENGTH_SHORT).show();
		}
	}

	private ADSize createAdSize() {
		int width = -1;
		int height = -2;
		return new ADSize(width, height);
	}

	@Override
	public void onADLoaded(List<NativeExpressADView> adList) {
		// The old view is destroyed and the container emptied before the new ad is added, so one
		// native ad is shown at a time.
		if (null != nativeAdView) {
			nativeAdView.destroy();
		}
		if (adContainer.getVisibility() != View.VISIBLE) {
			adContainer.setVisibility(View.VISIBLE);
		}
		if (adContainer.getChildCount() > 0) {
			adContainer.removeAllViews();
		}
		nativeAdView = adList.get(0);
		adContainer.addView(nativeAdView);
		nativeAdView.render();
	}

	@Override
	public void onNoAD(AdError adError) {
	}

	@Override
	public void onADClicked(NativeExpressADView nativeExpressADView) {
		Toast.makeText(this, "谢谢您的支持，今日不再展示广告。", Toast.LENGTH_LONG).show();
		rewardGranted = true;
		try {
			SharedPreferences sh = this.getSharedPreferences("PREF_TODAY", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sh.edit();
			editor.putLong("PREF_TODAY_VIDEO", System.currentTimeMillis());
			editor.commit();
		} catch (Exception e) {
		}
	}

	@Override
	public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
	}

	@Override
	public void onADClosed(NativeExpressADView nativeExpressADView) {
		// Hides the container and requests a replacement; onADLoaded makes the container visible
		// again when the new ad arrives.
		if (adContainer != null && adContainer.getChildCount() > 0) {
			adContainer.removeAllViews();
			adContainer.setVisibility(View.GONE);
		}
		loadNativeAd();
	}

	@Override
	public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
	}

	@Override
	public void onADExposure(NativeExpressADView nativeExpressADView) {
	}

	@Override
	public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
	}

	private void hideKeyboard() {
		// Hides the soft keyboard only when a focused view with a window token exists.
		if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this
					.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setupWebView() {
		try {
			adWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			adWebView.getSettings().setJavaScriptEnabled(true);
			adWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			adWebView.getSettings().setLoadsImagesAutomatically(true);
			adWebView.getSettings().setDefaultTextEncodingName("UTF-8");
			adWebView.getSettings().setAllowFileAccess(true);
			adWebView.getSettings().setSupportZoom(true);
			adWebView.getSettings().setBuiltInZoomControls(false);
			adWebView.getSettings().setDisplayZoomControls(false);

			adWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link followed in the WebView is passed to an external ACTION_VIEW
					// activity; returning true stops the WebView from loading it, and a missing
					// handler is ignored.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (Exception e) {
					}
					return true;
				}
			});
		} catch (Exception e) {
		}
		// Snippets shorter than 10 characters are not loaded; INVISIBLE still keeps the view's
		// layout space.
		if (Navigator.lastTag != null && Navigator.lastTag.length() >= 10) {
			adWebView.setVisibility(View.VISIBLE);
			adWebView.loadData(Navigator.lastTag, "text/html", "UTF-8");
		} else {
			adWebView.setVisibility(View.INVISIBLE);
		}
	}

	// 表示广告是否曝光可见
	@Override
	public void onADExpose() {
	}

	@Override
	public void onADShow() {
	}

	// 渲染
	@Override
	public void onRenderFail(NativeExpressADView nativeExpressADView) {
	}

	@Override
	public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
	}

	/**
	 * Holds the activity through a WeakReference, so pending delayed messages do not keep a
	 * destroyed activity alive; messages that arrive after it is collected are ignored.
	 */
	public static class ActivityHandler extends Handler {

		WeakReference<VideoAdActivity> activityRef = null;

		ActivityHandler(VideoAdActivity activity) {
			activityRef = new WeakReference<VideoAdActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				VideoAdActivity activity = activityRef.get();
				if (activity == null) {
					return;
				}
				switch (msg.what) {
				case 1:
					if (activity.rewardGranted) {
						activity.closeButton.setVisibility(View.VISIBLE);
					} else {
						activity.showRewardOrClose();
					}
					break;
				case 2:
					Navigator.openMap(activity, activity);
					break;
				}
			} catch (Exception e) {
				// Any exception while handling a message schedules message 2 after 5500 ms, which
				// leaves the screen through openMap.
				this.sendEmptyMessageDelayed(2, 5500);
			}
		}
	};

}
