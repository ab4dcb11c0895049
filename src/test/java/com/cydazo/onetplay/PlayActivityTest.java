/*
 * Exercises PlayActivity through the Game helper: new games in each mode, matching and scoring,
 * hints, level clears, the last level, gravity, reshuffling, time-outs, and turning and recreating
 * the screen. Boards come either from a new game or from a loaded GameState with a chosen layout,
 * level and score. Results are read from the model, the on-screen texts, dialogs, the saved
 * instance state and stored preferences. Game.idle advances the main looper so that timed steps,
 * such as the one-second bonus delay, run.
 */
package com.cydazo.onetplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	private static int[] board(int width, int height, int... cells) {
		int[] data = new int[width * height];
		Arrays.fill(data, -1);
		// Cells come as (x, y, value) triples and every other cell is -1, so board(16, 9, 0, 0, 3,
		// 1, 0, 3) puts a 3 at (0, 0) and another at (1, 0).
		for (int i = 0; i < cells.length; i += 3) {
			data[cells[i + 1] * width + cells[i]] = cells[i + 2];
		}
		return data;
	}

	/**
	 * The level is not shown on screen, so it is read from the activity's saved instance state
	 * under "level".
	 */
	private static Bundle saved(Game game) {
		Bundle bundle = new Bundle();
		game.controller.saveInstanceState(bundle);
		return bundle;
	}

	@Test
	public void newGameInEachMode() {
		// For each mode index 0 to 3: board width, board height and time limit in seconds. The
		// timer's max is in milliseconds.
		int[][] expected = { { 10, 6, 240 }, { 16, 9, 480 }, { 16, 9, 300 }, { 16, 9, 86400 } };
		for (int mode = 0; mode < 4; mode++) {
			Game game = Game.newGame(mode);
			assertEquals(expected[mode][0], game.model().getWidth());
			assertEquals(expected[mode][1], game.model().getHeight());
			ProgressBar timer = (ProgressBar) game.activity.findViewById(R.id.timer);
			assertEquals(expected[mode][2] * 1000, timer.getMax());
			// Only Relax hides the timer.
			assertEquals(mode == GameMode.RELAX ? View.GONE : View.VISIBLE, timer.getVisibility());
			// A new board has no empty cells, since a -1 would index counts[-1] and throw. Each
			// value from 0 to 35 must also appear an even number of times, so every tile can pair.
			int[] counts = new int[36];
			for (int value : game.model().getData()) {
				counts[value]++;
			}
			for (int count : counts) {
				assertEquals(0, count % 2);
			}
			Bundle state = saved(game);
			assertEquals(1, state.getInt("level"));
			assertEquals("4", game.text(R.id.hint_text));
			assertEquals("0", game.text(R.id.score));
		}
	}

	@Test
	public void matchRemovesThePairAndAddsTheBonusASecondLater() {
		Game game = Game.newGame(GameMode.NORMAL);
		Point[] pair = game.findPair();
		game.match(pair[0], pair[1]);
		assertEquals(-1, game.model().getData(pair[0].x, pair[0].y));
		assertEquals(-1, game.model().getData(pair[1].x, pair[1].y));
		// matched 0.3 s into the level, after the match animation: 20 + (int) (10 - 10 * 0.3 / 20)
		assertEquals("+29", game.text(R.id.bonus));
		// The bonus is only displayed at first; the score takes it a second later, and the bonus
		// text clears.
		assertEquals("0", game.text(R.id.score));
		Game.idle(1000);
		assertEquals("29", game.text(R.id.score));
		assertEquals("", game.text(R.id.bonus));

		// two tiles of different values stay
		int[] before = game.model().getData().clone();
		Point a = null, b = null;
		// Scans row-major over the 16-wide board for the first tile and the next tile with a
		// different value.
		for (int i = 0; b == null; i++) {
			Point p = new Point(i % 16, i / 16);
			int v = game.model().getData(p.x, p.y);
			if (v == -1) continue;
			if (a == null) a = p;
			else if (v != game.model().getData(a.x, a.y)) b = p;
		}
		game.match(a, b);
		// Tiles of different values never match, so the board is unchanged.
		assertArrayEquals(before, game.model().getData());
	}

	@Test
	public void hintMarksAPairAndCostsTheNextMatch() {
		Game game = Game.newGame(GameMode.NORMAL);
		// Each hint uses up one of the four.
		game.activity.findViewById(R.id.hint).performClick();
		assertEquals("3", game.text(R.id.hint_text));
		// mHinted is private to OnetView and is read by reflection; it holds the two marked cells.
		@SuppressWarnings("unchecked")
		ArrayList<Point> hinted = (ArrayList<Point>) ReflectionHelpers.getField(game.view, "mHinted");
		assertEquals(2, hinted.size());
		Point a = hinted.get(0), b = hinted.get(1);
		assertEquals(game.model().getData(a.x, a.y), game.model().getData(b.x, b.y));
		assertNotNull(game.view.findPath(a, b));

		game.match(new Point(a), new Point(b));
		// A match right after a hint shows -30 instead of +29, and the score still reads 0 once it
		// lands.
		assertEquals("-30", game.text(R.id.bonus));
		Game.idle(1000);
		assertEquals("0", game.text(R.id.score));

		GameState state = Game.state(16, 9, 1, 50, board(16, 9, 0, 0, 1, 1, 0, 1));
		// With no hints left, the button only shows a toast and the count stays 0.
		state.hint = 0;
		Game none = Game.load(state);
		none.activity.findViewById(R.id.hint).performClick();
		assertEquals("No more hint", ShadowToast.getTextOfLatestToast());
		assertEquals("0", none.text(R.id.hint_text));
	}

	@Test
	public void clearingALevelAddsTheTimeAndOffersTheNext() {
		// The two 3s are the board's only tiles, so this match clears level 1.
		Game game = Game.load(Game.state(16, 9, 1, 50, board(16, 9, 0, 0, 3, 1, 0, 3)));
		game.match(new Point(0, 0), new Point(1, 0));
		AlertDialog done = Game.dialog();
		assertEquals("Start Level 2", done.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Game.idle(1000);
		// 29 for the match and the 99 whole seconds left
		assertEquals(String.valueOf(50 + 29 + 99), game.text(R.id.score));
		// Starting level 2 raises the saved level and gives a full new board with 3 hints.
		Game.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, saved(game).getInt("level"));
		assertEquals("3", game.text(R.id.hint_text));
		for (int value : game.model().getData()) {
			assertTrue(value >= 0);
		}

		// The same clear on level 4, but the neutral button leaves the game and stores it.
		Game again = Game.load(Game.state(16, 9, 4, 50, board(16, 9, 0, 0, 3, 1, 0, 3)));
		again.match(new Point(0, 0), new Point(1, 0));
		Game.click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(again.activity.isFinishing());
		GameState stored = GameState.fromJson(again.activity.getSharedPreferences(PlayActivity.SAVE_PREF_NAME, 0)
				.getString(PlayActivity.SAVE_KEY_NAME, null));
		// The stored level stays 4, and the score includes the match and the time bonus: 50 + 29 +
		// 99 = 178.
		assertEquals(4, stored.level);
		assertEquals(50 + 29 + 99, stored.score);
	}

	@Test
	public void clearingTheLastLevelCompletesTheGame() {
		// Clearing level 18 brings "Game completed" instead of an offer of the next level.
		Game game = Game.load(Game.state(16, 9, 18, 500, board(16, 9, 0, 0, 3, 1, 0, 3)));
		game.match(new Point(0, 0), new Point(1, 0));
		assertEquals("Game completed", shadowOf(Game.dialog()).getTitle().toString());
		Game.idle(1000);
		Game.click(DialogInterface.BUTTON_POSITIVE);
		// 500 + 29 + 99 = 628 is shown as the final score.
		assertEquals("Your Score: " + (500 + 29 + 99), shadowOf(Game.dialog()).getTitle().toString());
	}

	@Test
	public void gravityMovesTheTilesFromLevelTwo() {
		// level 2 pulls every column to the top
		Game game = Game.load(Game.state(4, 3, 2, 0, board(4, 3, 0, 0, 5, 2, 0, 9, 0, 1, 6, 3, 1, 9, 0, 2, 5, 1, 2, 8)));
		// The 6 at (0, 1) lies between the 5s at (0, 0) and (0, 2), so the path goes round through
		// ring column -1 in three lines.
		game.match(new Point(0, 0), new Point(0, 2));
		// After the removal each column closes up to row 0: the 6 moves from (0, 1), the 8 from
		// (1, 2) and the 9 from (3, 1), while the 9 at (2, 0) stays.
		assertArrayEquals(board(4, 3, 0, 0, 6, 1, 0, 8, 2, 0, 9, 3, 0, 9), game.model().getData());
	}

	@Test
	public void boardWithNoPairLeftIsShuffled() {
		// after the two 5s go, the 4 in the middle is shut in and the other 4 can't reach it
		Game game = Game.load(Game.state(3, 3, 1, 0, new int[] { 5, 1, 5, 2, 4, 3, 4, 6, 7 }));
		game.match(new Point(0, 0), new Point(2, 0));
		int[] data = game.model().getData();
		// The matched cells stay empty; the shuffle moves only the remaining tiles.
		assertEquals(-1, data[0]);
		assertEquals(-1, data[2]);
		int[] left = data.clone();
		Arrays.sort(left);
		// The seven remaining tiles are all still there.
		assertArrayEquals(new int[] { -1, -1, 1, 2, 3, 4, 4, 6, 7 }, left);
		// A pair exists again, and the shuffle sound, read from the pool by reflection, was
		// played.
		assertTrue(game.view.hasPair());
		SoundPool sounds = ReflectionHelpers.getField(game.activity, "mSoundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.shuffle));
	}

	@Test
	public void timeOutEndsTheGame() {
		Game game = Game.newGame(GameMode.FUN);
		// Fun mode allows 240 s, so 241 s of looper time runs the clock out.
		Game.idle(241 * 1000);
		assertEquals("Game over", shadowOf(Game.dialog()).getTitle().toString());
		// back from the background, no second game over comes on top
		AlertDialog over = Game.dialog();
		// Pausing and resuming must not raise a second game over, so the latest dialog is still
		// the same object.
		game.controller.pause().resume();
		Game.idle(1000);
		assertSame(over, Game.dialog());
		// With score 0, the neutral button finishes the game.
		Game.click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(game.activity.isFinishing());

		GameState state = Game.state(16, 9, 3, 120, board(16, 9, 0, 0, 1, 1, 0, 1));
		// With only half a second left, one idle second ends a game that has a score of 120.
		state.timeLeft = 0.5f;
		Game scored = Game.load(state);
		Game.idle(1000);
		Game.click(DialogInterface.BUTTON_NEUTRAL);
		// With a score, leaving shows the score dialog instead of finishing at once.
		assertFalse(scored.activity.isFinishing());
		assertEquals("Your Score: 120", shadowOf(Game.dialog()).getTitle().toString());
	}

	@Test
	public void turningTheScreenTurnsTheBoardAndTheGameSurvivesRecreation() {
		// The 3s sit at (0, 0) and (5, 4), the 7s at (2, 2) and (9, 8).
		Game game = Game.load(Game.state(16, 9, 1, 40, board(16, 9, 0, 0, 3, 5, 4, 3, 2, 2, 7, 9, 8, 7)));
		game.activity.findViewById(R.id.hint).performClick();
		// The hint used above leaves 1 of the loaded 2, and (0, 0) is selected before the turn.
		game.tap(0, 0);
		// A surface taller than it is wide turns the 16x9 board into a 9x16 one.
		game.surface(480, 800);
		OnetModel model = game.model();
		assertTrue(model.isPortrait());
		// landscape (x, y) turns to portrait (8 - y, x)
		assertEquals(3, model.getData(8, 0));
		assertEquals(3, model.getData(4, 5));
		assertEquals(7, model.getData(6, 2));
		assertEquals(7, model.getData(0, 9));
		@SuppressWarnings("unchecked")
		ArrayList<Point> hinted = (ArrayList<Point>) ReflectionHelpers.getField(game.view, "mHinted");
		assertEquals(3, model.getData(hinted.get(0).x, hinted.get(0).y));
		assertEquals(3, model.getData(hinted.get(1).x, hinted.get(1).y));
		// the selection turned too: tapping the other 3 where it now stands matches
		game.tap(4, 5);
		Game.idle(1500);
		assertEquals(-1, model.getData(8, 0));
		assertEquals(-1, model.getData(4, 5));

		int[] data = model.getData().clone();
		String score = game.text(R.id.score);
		// Recreation must restore the board, the score and the hint count, which is 1 after the
		// hint used above.
		game.controller.recreate();
		PlayActivity again = game.controller.get();
		OnetView view = (OnetView) ((android.view.ViewGroup) again.findViewById(R.id.onet_view_container)).getChildAt(0);
		assertArrayEquals(data, view.getModel().getData());
		assertEquals(score, ((android.widget.TextView) again.findViewById(R.id.score)).getText().toString());
		assertEquals("1", ((android.widget.TextView) again.findViewById(R.id.hint_text)).getText().toString());

		// a board of another size, set once the surface is laid out, is turned and laid out anew
		Game other = Game.newGame(GameMode.FUN);
		other.surface(480, 800);
		// A 4x3 model set on a surface that is already portrait is turned as well. With height 3
		// the rule is (2 - y, x), so the 5s at (0, 0) and (3, 2) move to (2, 0) and (0, 3).
		other.view.setModel(new OnetModel(4, 3, board(4, 3, 0, 0, 5, 3, 2, 5)));
		assertTrue(other.model().isPortrait());
		other.match(new Point(2, 0), new Point(0, 3));
		// Removing the only pair leaves the board empty.
		assertTrue(other.model().isEmpty());
	}
}
