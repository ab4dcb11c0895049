/*
 * Robolectric checks of two static screens. The instruction screen must contain its rule text
 * exactly once. The credit screen must show the version, and each link button must start a VIEW
 * intent. Which link a button opens depends on the package recorded as the app's installer.
 */
package com.cydazo.onetplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void instructionsShowHowToPlay() {
		InstructionActivity screen = Robolectric.buildActivity(InstructionActivity.class).setup().get();
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, "at most three straight lines",
				View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}

	/**
	 * Clicks a button, takes the intent it started and checks that it is a VIEW intent. It returns
	 * the intent's data so the caller can compare the link.
	 */
	private static String opened(CreditActivity credit, int button) {
		credit.findViewById(button).performClick();
		Intent intent = shadowOf(credit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void creditsShowTheVersionAndOpenTheStoreOfTheInstaller() {
		CreditActivity credit = Robolectric.buildActivity(CreditActivity.class).setup().get();
		assertEquals("v1.0", ((TextView) credit.findViewById(R.id.version)).getText().toString());
		assertEquals("http://examplesoft.example/onet", opened(credit, R.id.rate_app));
		assertEquals("http://examplesoft.example/products", opened(credit, R.id.more_apps));
		assertEquals("http://examplesoft.example", opened(credit, R.id.visit_us));

		// When no installer is set, the buttons open plain web links. Recording an app store as
		// the installer switches the rating button to a market-scheme link, and recording a
		// different store switches the more-apps button to that store's own scheme.
		credit.getPackageManager().setInstallerPackageName("com.cydazo.onetplay", "com.android.vending");
		assertEquals("market://details?id=com.cydazo.onetplay", opened(credit, R.id.rate_app));
		credit.getPackageManager().setInstallerPackageName("com.cydazo.onetplay", "com.amazon.venezia");
		assertEquals("amzn://apps/android?s=Examplesoft", opened(credit, R.id.more_apps));

		// The back button only finishes the credit screen.
		credit.findViewById(R.id.back).performClick();
		assertTrue(credit.isFinishing());
	}
}
