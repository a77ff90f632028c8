// Stand-in for the ad SDK's banner listener (com.qq.e). The SDK itself is not rebuilt.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public interface BannerADListener {
	void onADReceiv();

	void onNoAD(AdError error);

	void onADClicked();

	void onADClosed();

	void onADExposure();

	void onADLeftApplication();

	void onADOpenOverlay();

	void onADCloseOverlay();
}
