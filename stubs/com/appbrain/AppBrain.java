// Stand-in for the AppBrain ad SDK: its interstitial shows nothing and never fails.
package com.appbrain;

import android.app.Activity;

public class AppBrain {
	private static final Ads ADS = new Ads();

	public static Ads getAds() {
		return ADS;
	}

	public static class Ads {
		public void showInterstitial(Activity activity) {
		}
	}
}
