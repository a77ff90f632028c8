// Stand-in for the ad SDK's native ad size (com.qq.e). The SDK itself is not rebuilt; the size is not used.
package com.qq.e.ads.nativ;

public class ADSize {

	/**
	 * Width and height are ignored here.
	 */
	public ADSize(int width, int height) {
	}
}
