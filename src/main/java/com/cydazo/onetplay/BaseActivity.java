package com.cydazo.onetplay;

import android.app.Activity;
import android.os.Bundle;

/**
 * Gives every screen the application and its settings, and saves the settings when it pauses.
 */
public class BaseActivity extends Activity {
	protected OnetApplication mApp;
	protected Config mConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (OnetApplication) getApplication();
		mConfig = mApp.getConfig();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mApp.saveConfig();
	}
}
