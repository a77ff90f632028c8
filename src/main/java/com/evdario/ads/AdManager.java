/*
 * Shows banner and interstitial ads through one shared instance whose counters are static, so
 * every caller advances the same rotation. showBanner and showInterstitialCycle step an index that
 * wraps from 3 back to 1, then call createBanner or loadInterstitial. When offline, the
 * interstitial paths show the flash dialog instead, while showBanner leaves the layout empty.
 * Banner and interstitial clicks call addWeight. loadInterstitial keeps one InterstitialAD tied to
 * the Activity that asked for it, until release clears both static references.
 */
package com.evdario.ads;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.comm.util.AdError;
import com.evdario.module.FlashDialogManager;

public class AdManager {

	// 权重
	public static int weight = 0;
	// banner 轮播次数
	public static int bannerIndex = 0;
	public static int adCount = 0;
	// interstitial 轮播次数
	public static int interstitialIndex = 0;

	// flash标识
	public static byte flashCount = 0;

	private static final AdManager instance = new AdManager();

	/**
	 * Paired with interstitialActivity; loadInterstitial compares that reference to decide whether
	 * to build a new ad.
	 */
	private static InterstitialAD interstitialAd = null;
	private static Activity interstitialActivity = null;

	private AdManager() {
	}

	public static AdManager getInstance() {
		return instance;
	}

	/**
	 * An interstitial click (230) or the value 340 adds 3, and a banner click (120) or any other
	 * value adds 2. The check comes before the add, so from 9 an interstitial click gives 12 and
	 * later clicks change nothing.
	 */
	public static void addWeight(int w) {
		if (weight < 10) {
			if (w == 230)
				weight = weight + 3;
			else if (w == 340)
				weight = weight + 3;
			else
				weight = weight + 2;
		}
	}

	public void showBanner(final Activity act, LinearLayout bannerLayout) {
		try {
			// The layout is cleared before the network check, so an offline call leaves no old
			// banner behind.
			bannerLayout.removeAllViews();
			boolean netState = NetUtil.isNetworkAvailable(act);
			if (!netState)
				return;
			// The rotation runs 1, 2, 3, 1, and so on; every slot calls createBanner with the same
			// arguments.
			bannerIndex++;
			if (bannerIndex > 3) {
				bannerIndex = 1;
			}
			if (bannerIndex == 1) {
				instance.createBanner(act, bannerLayout);
			} else if (bannerIndex == 2) {
				instance.createBanner(act, bannerLayout);
			} else {
				instance.createBanner(act, bannerLayout);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 展现插屏
	 */
	public void showInterstitial(Activity act) {
		try {
			boolean netState = NetUtil.isNetworkAvailable(act);
			// Without a network, the flash dialog stands in for the network ad.
			if (!netState)
				instance.showFlashAd(act);
			else {
				instance.loadInterstitial(act);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 展现插屏
	 */
	public void showInterstitialCycle(Activity act) {
		try {
			boolean netState = NetUtil.isNetworkAvailable(act);
			if (!netState)
				instance.showFlashAd(act);
			else {
				// This is the same 1-to-3 rotation as bannerIndex, kept in its own static counter.
				interstitialIndex++;
				if (interstitialIndex > 3) {
					interstitialIndex = 1;
				}
				if (interstitialIndex == 1) {
					instance.loadInterstitial(act);
				} else if (interstitialIndex == 2) {
					instance.loadInterstitial(act);
				} else {
					instance.loadInterstitial(act);
				}
			}
		} catch (Exception e) {
		}
	}

	public void showFlashAd(Context context) {
		try {
			// Caps the flash dialog at two showings: counts 0 and 1 pass and are incremented, and
			// 2 or more returns at once. A negative count is reset to 0 first, and no code in this
			// class decrements it.
			if (flashCount > 1)
				return;
			else if (flashCount < 0)
				flashCount = 0;
			flashCount++;

			FlashDialogManager.getInstance().showFlash(context);
		} catch (Exception e) {
		}
	}

	/* ******************************************************
	 * 展现常规的Banner广告
	 * *****************************************************
	 */
	public void createBanner(final Activity act, LinearLayout bannerLayout) {
		try {
			bannerLayout.removeAllViews();
			BannerView bv = new BannerView(act, ADSize.BANNER,
					"YOUR_APP_ID", "YOUR_BANNER_POS_ID");
			// 注意：如果开发者的banner不是始终展示在屏幕中的话，请关闭自动刷新，否则将导致曝光率过低。
			// 并且应该自行处理：当banner广告区域出现在屏幕后，再手动loadAD。
			bv.setRefresh(30);
			// Only the click callback does anything; it adds the banner step of 2 to weight.
			bv.setADListener(new BannerADListener() {
				// 显示成功调用此回调函数
				@Override
				public void onADReceiv() {
				}

				// 显示失败调用此回调函数
				@Override
				public void onNoAD(AdError error) {
				}

				// banner条被点击之后调用
				@Override
				public void onADClicked() {
					addWeight(120);
				}

				// 关闭按钮被点击之后调用
				@Override
				public void onADClosed() {
				}

				@Override
				public void onADExposure() {
				}

				@Override
				public void onADLeftApplication() {
				}

				@Override
				public void onADOpenOverlay() {
				}

				@Override
				public void onADCloseOverlay() {
				}
			});
			// add banner to the LinearLayout
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			// The view is attached to the layout before loadAD, so the received ad appears in
			// place.
			bannerLayout.addView(bv, lp);
			bv.loadAD();
		} catch (Exception e) {
		}
	}

	/* ******************************************************
	 * 展现高级插屏广告
	 * *****************************************************
	 */
	@SuppressWarnings("deprecation")
	public void loadInterstitial(final Activity act) {
		try {
			// The interstitial is created for the Activity passed in and reused while that Activity
			// asks again; another Activity gets a new one. Later calls only replace its listener.
			if (interstitialAd == null || interstitialActivity != act) {
				interstitialAd = new InterstitialAD(act, "YOUR_APP_ID",
						"YOUR_INTERSTITIAL_POS_ID");
				interstitialActivity = act;
			}

			// A fresh listener replaces the old one on every call. Its onADReceive shows the ad as
			// soon as it loads, so this method both loads and displays.
			interstitialAd.setADListener(new InterstitialADListener() {

				@Override
				public void onADReceive() {
					interstitialAd.show();
				}

				@Override
				public void onNoAD(AdError error) {
				}

				@Override
				public void onADOpened() {
				}

				@Override
				public void onADExposure() {
				}

				@Override
				public void onADClicked() {
					addWeight(230);
				}

				@Override
				public void onADLeftApplication() {
				}

				@Override
				public void onADClosed() {
				}
			});
			interstitialAd.loadAD();
		} catch (Exception e) {
		}
	}

	protected static void preload(Context con) {
	}

	// 退出时释放插屏，它持有创建它的Activity
	public static void release(Context con) {
		interstitialAd = null;
		interstitialActivity = null;
	}

	public void onResume(Activity act) {
	}

	public void onPause(Activity act) {
	}

	public void onDestroy(Activity act) {
	}

}
