// Stand-in for the ad SDK's banner size (com.qq.e). The SDK itself is not rebuilt.
package com.qq.e.ads.banner;

public enum ADSize {
	BANNER
}
