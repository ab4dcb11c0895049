/*
 * Robolectric tests of the toggles on PauseActivity. One test shows that the zoom and hint choices
 * are stored when the screen pauses and are read back when the application is created again. The
 * other reads the application's private mMusicPlayer field by reflection to show that the music
 * toggle creates a looping, playing player and drops it when turned off.
 */
package com.cydazo.onetplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static ActivityController<PauseActivity> pauseScreen() {
		// Each call builds a new pause screen with a score of 0 and takes it through setup, so its
		// toggles show the current settings.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PauseActivity.class)
				.putExtra(PauseActivity.SCORE, 0);
		return Robolectric.buildActivity(PauseActivity.class, intent).setup();
	}

	private static ToggleButton toggle(ActivityController<PauseActivity> screen, int id) {
		return (ToggleButton) screen.get().findViewById(id);
	}

	@Test
	public void settingsComeBackAfterARestart() {
		ActivityController<PauseActivity> screen = pauseScreen();
		toggle(screen, R.id.zoom).setChecked(true);
		toggle(screen, R.id.hint).setChecked(false);
		// The settings are stored on pause, so this call must come before the restart or the new
		// screen would show defaults.
		screen.pause();

		// the app starts again and reads the saved settings
		OnetApplication app = (OnetApplication) RuntimeEnvironment.getApplication();
		// Running onCreate again reloads the configuration from storage, as a fresh start would.
		app.onCreate();
		ActivityController<PauseActivity> again = pauseScreen();
		assertTrue(toggle(again, R.id.zoom).isChecked());
		assertFalse(toggle(again, R.id.hint).isChecked());
	}

	@Test
	public void musicFollowsTheMusicSetting() {
		// Every media source reports a duration of 1000 and no preparation delay, so the shadow
		// player can prepare and start without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		OnetApplication app = (OnetApplication) RuntimeEnvironment.getApplication();
		ActivityController<PauseActivity> screen = pauseScreen();
		toggle(screen, R.id.music).setChecked(false);
		// While music is off, the application holds no player at all rather than a stopped one.
		assertNull(ReflectionHelpers.getField(app, "mMusicPlayer"));
		toggle(screen, R.id.music).setChecked(true);
		MediaPlayer player = ReflectionHelpers.getField(app, "mMusicPlayer");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		toggle(screen, R.id.music).setChecked(false);
		assertNull(ReflectionHelpers.getField(app, "mMusicPlayer"));
	}
}
