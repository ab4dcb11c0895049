package com.cydazo.onetplay;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** The launcher's start: the package check fails for this package, so the menu closes at once. */
	@Test
	public void launchFinishesUnderThePackageCheck() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Android calls no onStart or onResume for an activity that finishes in onCreate
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).create().get();
		assertTrue(main.isFinishing());
		System.out.println("MainActivity launched: finishing = " + main.isFinishing() + " (the package check)");
	}
}
