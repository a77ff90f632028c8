// Stand-in for the ad SDK's error value (com.qq.e). The SDK itself is not rebuilt: every load answers "no ad".
package com.qq.e.comm.util;

public class AdError {

	private final int code;
	private final String message;

	public AdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
