// Stand-in for the ad SDK's reward video (com.qq.e). The SDK itself is not rebuilt: loadAD() always answers
// onError on the main looper, nothing is ever shown and no reward is ever granted.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAD {

	private final RewardVideoADListener listener;

	public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
		this.listener = listener;
	}

	/**
	 * Always posts onError here, so onADLoad, onReward and showAD never take effect.
	 */
	public void loadAD() {
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onError(new AdError(5004, "no ad"));
			}
		});
	}

	public boolean hasShown() {
		return false;
	}

	public long getExpireTimestamp() {
		return 0;
	}

	public void showAD() {
	}

	public Map<String, ?> getExts() {
		return new HashMap<String, Object>();
	}
}
