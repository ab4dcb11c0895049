package com.cydazo.onetplay;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public class Utils {
	/**
	 * The screen's height in pixels when held upright, that is its longer side.
	 */
	public static int screenPortraitHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.max(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Full screen hides the pause button, so it is offered only where a Back key can pause.
	 */
	public static boolean canFullScreen(Context context) {
		return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}
}
