// Stand-in for the ad SDK's interstitial (com.qq.e). The SDK itself is not rebuilt: loadAD() always answers
// onNoAD on the main looper, and show() has nothing to show.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class InterstitialAD {

	private InterstitialADListener listener;

	public InterstitialAD(Activity activity, String appId, String posId) {
	}

	public void setADListener(InterstitialADListener listener) {
		this.listener = listener;
	}

	/**
	 * No ad is ever fetched; onNoAD is always posted, unlike the SDK.
	 */
	public void loadAD() {
		final InterstitialADListener l = listener;
		if (l == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onNoAD(new AdError(5004, "no ad"));
			}
		});
	}

	public void show() {
	}
}
