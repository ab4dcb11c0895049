// Stand-in for the StartApp ad SDK: it shows no ad and never fails.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
	public StartAppAd(Context context) {
	}

	public void onResume() {
	}

	public void showAd() {
	}
}
