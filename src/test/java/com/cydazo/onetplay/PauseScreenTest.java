/*
 * Drives PauseActivity against a running PlayActivity under Robolectric, replaying the lifecycle
 * by hand. Pause opens the screen by Back key or pause button and captures the intent the game
 * started for a result. It then pauses the game and builds the pause activity from that intent,
 * and close returns the result code and resumes the game. The tests cover resuming with the clock
 * held, restarting, ending with and without a score, saving and reloading, and settings that take
 * effect on return.
 */
package com.cydazo.onetplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.SoundPool;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PauseScreenTest {

	/** The pause screen as the game opens it, and its return to the game. */
	static class Pause {
		final Game game;
		final Intent request;
		final ActivityController<PauseActivity> controller;
		final PauseActivity activity;

		/**
		 * Robolectric only records the started activity, so the request is read back from the
		 * shadow and built here, after pausing the game as Android would.
		 */
		Pause(Game game, boolean backKey) {
			this.game = game;
			if (backKey) {
				game.activity.onBackPressed();
			}
			else {
				game.activity.findViewById(R.id.pause).performClick();
			}
			request = shadowOf(game.activity).getNextStartedActivityForResult().intent;
			game.controller.pause();
			controller = Robolectric.buildActivity(PauseActivity.class, request).setup();
			activity = controller.get();
		}

		void click(int id) {
			activity.findViewById(id).performClick();
			Game.idle(10);
		}

		/** The pause screen closes: it pauses, then the game gets its result and resumes. */
		void close() {
			// Each button must have finished the pause screen before its result can be delivered.
			assertTrue(activity.isFinishing());
			controller.pause();
			// The game reacts to the result code set by the button; no data intent is passed.
			shadowOf(game.activity).receiveResult(request, shadowOf(activity).getResultCode(), null);
			game.controller.resume();
		}
	}

	/**
	 * One match of the first joinable pair, then one second for the bonus to land, leaves a score
	 * of 29, as traced in PlayActivityTest.
	 */
	private static Game scored() {
		Game game = Game.newGame(GameMode.NORMAL);
		Point[] pair = game.findPair();
		game.match(pair[0], pair[1]);
		Game.idle(1000);
		return game;
	}

	@Test
	public void resumeGoesOnAndRestartStartsAfresh() {
		Game game = scored();
		Pause pause = new Pause(game, false);
		// The game hands its current score to the pause screen.
		assertEquals(29, pause.request.getIntExtra(PauseActivity.SCORE, -1));
		ProgressBar timer = (ProgressBar) game.activity.findViewById(R.id.timer);
		int progress = timer.getProgress();
		// Two seconds while paused must not move the timer.
		Game.idle(2000);
		assertEquals(progress, timer.getProgress());
		pause.click(R.id.resume);
		assertEquals(Activity.RESULT_OK, shadowOf(pause.activity).getResultCode());
		pause.close();
		Game.idle(2000);
		// Once resumed the clock runs again, and the progress drops.
		assertTrue(timer.getProgress() < progress);

		// The second pause takes the Back key path.
		Pause again = new Pause(game, true);
		again.click(R.id.restart);
		// Restart asks for confirmation, and the positive button confirms it.
		Game.click(DialogInterface.BUTTON_POSITIVE);
		again.close();
		// A fresh game shows score 0 and four hints, with no empty (-1) cell on the board.
		assertEquals("0", game.text(R.id.score));
		assertEquals("4", game.text(R.id.hint_text));
		for (int value : game.model().getData()) {
			assertTrue(value >= 0);
		}
	}

	@Test
	public void endGameWithoutScoreEndsAndWithScoreOffersSaveOrEnd() {
		Game game = Game.newGame(GameMode.NORMAL);
		Pause pause = new Pause(game, false);
		// With score 0, End Game closes at once and the game finishes.
		pause.click(R.id.end_game);
		pause.close();
		assertTrue(game.activity.isFinishing());
		game.controller.pause();

		Game other = scored();
		Pause ask = new Pause(other, false);
		ask.click(R.id.end_game);
		// With a score, the pause screen stays open and asks; the neutral button ends without
		// saving.
		assertFalse(ask.activity.isFinishing());
		Game.click(DialogInterface.BUTTON_NEUTRAL);
		ask.close();
		assertEquals("Your Score: 29", shadowOf(Game.dialog()).getTitle().toString());
		// the clock stays stopped behind the question
		Game.idle(481 * 1000);
		assertEquals("Your Score: 29", shadowOf(Game.dialog()).getTitle().toString());
	}

	@Test
	public void savedGameComesBackAndIsClearedOnceLoaded() {
		Game game = scored();
		// The board before saving, kept for comparison with the loaded game.
		int[] board = game.model().getData().clone();
		Pause pause = new Pause(game, false);
		pause.click(R.id.end_game);
		// Here the positive button is the save choice, as the stored JSON read below shows.
		Game.click(DialogInterface.BUTTON_POSITIVE);
		pause.close();
		assertTrue(game.activity.isFinishing());

		// The save sits under SAVE_KEY_NAME in the SAVE_PREF_NAME preferences and is loaded
		// through the STATE extra.
		String json = game.activity.getSharedPreferences(PlayActivity.SAVE_PREF_NAME, 0)
				.getString(PlayActivity.SAVE_KEY_NAME, null);
		Game loaded = new Game(Game.playIntent().putExtra(PlayActivity.STATE, json));
		assertArrayEquals(board, loaded.model().getData());
		assertEquals("29", loaded.text(R.id.score));
		assertEquals("4", loaded.text(R.id.hint_text));
		// Loading consumes the save: the key is gone afterwards.
		assertNull(loaded.activity.getSharedPreferences(PlayActivity.SAVE_PREF_NAME, 0)
				.getString(PlayActivity.SAVE_KEY_NAME, null));
	}

	@Test
	public void settingsAreKeptAndAppliedWhenTheGameResumes() {
		Game game = Game.newGame(GameMode.NORMAL);
		Pause pause = new Pause(game, false);
		((ToggleButton) pause.activity.findViewById(R.id.full_screen)).setChecked(true);
		((ToggleButton) pause.activity.findViewById(R.id.hint)).setChecked(false);
		((ToggleButton) pause.activity.findViewById(R.id.zoom)).setChecked(true);
		((ToggleButton) pause.activity.findViewById(R.id.sound)).setChecked(false);
		((Spinner) pause.activity.findViewById(R.id.orientation)).setSelection(2);
		// The widget changes above take effect only through resume and close; orientation position
		// 2 is portrait, per Config.orientation.
		pause.click(R.id.resume);
		pause.close();

		// Full screen hides both the top bar and the bottom container.
		assertEquals(View.GONE, game.activity.findViewById(R.id.top_bar).getVisibility());
		assertEquals(View.GONE, game.activity.findViewById(R.id.ad_container_bottom).getVisibility());
		// Turning hints off hides both the hint button and its count.
		assertEquals(View.GONE, game.activity.findViewById(R.id.hint).getVisibility());
		assertEquals(View.GONE, game.activity.findViewById(R.id.hint_text).getVisibility());
		assertTrue(game.view.isZoomEnabled());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.activity.getRequestedOrientation());
		// The sound pool is read by reflection to confirm that a selecting tap played nothing with
		// sound off.
		SoundPool sounds = ReflectionHelpers.getField(game.activity, "mSoundPool");
		game.tap(0, 0);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.select));

		// the next pause screen shows what was kept
		Pause next = new Pause(game, true);
		// The settings persist into the next pause screen, which is opened here with the Back key.
		assertTrue(((ToggleButton) next.activity.findViewById(R.id.full_screen)).isChecked());
		assertFalse(((ToggleButton) next.activity.findViewById(R.id.sound)).isChecked());
		assertEquals(2, ((Spinner) next.activity.findViewById(R.id.orientation)).getSelectedItemPosition());
	}
}
