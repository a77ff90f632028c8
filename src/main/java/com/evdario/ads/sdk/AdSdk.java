/*
 * Lifecycle hooks for the ad SDK that the app can call at start and stop; both bodies are empty.
 */
package com.evdario.ads.sdk;

import android.content.Context;

/**
 * Start and stop of the ad SDK. The SDK is a plain stand-in (stubs/com/qq/e) that needs neither, so both
 * calls do nothing.
 */
public class AdSdk {

	public static void init(Context context, String cacheDir) {
	}

	public static void shutdown() {
	}
}
