// Stand-in for the ad SDK's native express ad view (com.qq.e). The SDK itself is not rebuilt: the view
// stays empty.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {

	public NativeExpressADView(Context context) {
		super(context);
	}

	/**
	 * Renders nothing here, unlike the SDK view.
	 */
	public void render() {
	}

	public void destroy() {
	}
}
