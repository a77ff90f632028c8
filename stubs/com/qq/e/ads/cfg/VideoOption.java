// Stand-in for the ad SDK's video options (com.qq.e). The SDK itself is not rebuilt; the options are not used.
package com.qq.e.ads.cfg;

public class VideoOption {

	public static class Builder {

		/**
		 * Setters ignore their arguments; build() returns empty options.
		 */
		public Builder setAutoPlayPolicy(int policy) {
			return this;
		}

		public Builder setAutoPlayMuted(boolean muted) {
			return this;
		}

		public VideoOption build() {
			return new VideoOption();
		}
	}
}
