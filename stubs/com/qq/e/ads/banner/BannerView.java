// Stand-in for the ad SDK's banner view (com.qq.e). The SDK itself is not rebuilt: the view stays empty and
// loadAD() always answers onNoAD on the main looper.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {

	private BannerADListener listener;

	public BannerView(Activity activity, ADSize size, String appId, String posId) {
		super(activity);
	}

	public void setRefresh(int seconds) {
	}

	public void setADListener(BannerADListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike the SDK, which requests a real banner, this always posts onNoAD to the main looper.
	 */
	public void loadAD() {
		final BannerADListener l = listener;
		if (l == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onNoAD(new AdError(5004, "no ad"));
			}
		});
	}
}
