/*
 * Robolectric tests of the high-score flow, run through the Game test helper. A game is driven to
 * the point where its time runs out, and the tests then press dialog buttons to save a score
 * locally, to submit it to the leaderboard stub after its terms dialog, or to skip it. Saved
 * scores are read back through ScoreBoard, which keeps them in shared preferences. ScoreActivity
 * is checked for its tabs, row order and highlight. The last test pins down the ScoreBoard ranking
 * and trimming rules directly.
 */
package com.cydazo.onetplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

	/**
	 * The saved scores and the remembered name live in this application's storage, so every load
	 * and save in these tests goes through it.
	 */
	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds a score entry by setting its fields directly, so boards can be filled without playing
	 * a game.
	 */
	private static ScoreBoard.ScoreItem item(String name, int level, int score) {
		ScoreBoard.ScoreItem item = new ScoreBoard.ScoreItem();
		item.name = name;
		item.level = level;
		item.score = score;
		return item;
	}

	/** A Normal game at level 3 with 120 points whose time runs out: the name dialog opens. */
	private static Game gameOver(String name) {
		// The grid is 16 by 9 cells to match the first two arguments of Game.state; every cell
		// holds -1 except cells 0 and 1, which share the value 4.
		int[] data = new int[16 * 9];
		Arrays.fill(data, -1);
		data[0] = data[1] = 4;
		GameState state = Game.state(16, 9, 3, 120, data);
		// With only half a time unit left, idling for 1000 runs the clock out and brings up the
		// first end-of-game dialog.
		state.timeLeft = 0.5f;
		Game game = Game.load(state);
		Game.idle(1000);
		// The neutral button of that first dialog opens the name dialog whose R.id.name field is
		// set below.
		Game.click(DialogInterface.BUTTON_NEUTRAL);
		// A null name leaves the field as the game filled it in, which lets a test read the name
		// that was offered.
		if (name != null) {
			((EditText) Game.dialog().findViewById(R.id.name)).setText(name);
		}
		return game;
	}

	/**
	 * The stub activity passes its ListView straight to setContentView, so that list is the only
	 * child of the content frame and its adapter count is the number of rows.
	 */
	private static int leaderboardRows(int mode) {
		Intent intent = new Intent(context(), LeaderboardsScreenActivity.class).putExtra("mode", mode);
		LeaderboardsScreenActivity board = Robolectric.buildActivity(LeaderboardsScreenActivity.class, intent).setup().get();
		return ((ListView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0)).getAdapter().getCount();
	}

	@Test
	public void namedScoreIsSavedAndShownWithItsRowMarked() {
		Game game = gameOver("Ann");
		// The second neutral press saves the score under the typed name and closes the game.
		Game.click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(game.activity.isFinishing());
		ScoreBoard board = ScoreBoard.load(context());
		assertEquals(1, board.size(GameMode.NORMAL));
		assertEquals("Ann", board.get(GameMode.NORMAL, 0).name);
		assertEquals(3, board.get(GameMode.NORMAL, 0).level);
		assertEquals(120, board.get(GameMode.NORMAL, 0).score);
		Intent shown = game.nextStarted();
		assertEquals(ScoreActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(GameMode.NORMAL, shown.getIntExtra(ScoreActivity.MODE, -1));
		// The highlight is 0 because the new entry is the only one, so it ranks first.
		assertEquals(0, shown.getIntExtra(ScoreActivity.HIGHLIGHT, -1));

		// the next game offers the last name
		gameOver(null);
		assertEquals("Ann", ((EditText) Game.dialog().findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void emptyNameSavesNothing() {
		// With an empty name the game still finishes, but no entry is stored and no score screen
		// is started.
		Game game = gameOver("");
		Game.click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(game.activity.isFinishing());
		assertEquals(0, ScoreBoard.load(context()).size(GameMode.NORMAL));
		assertNull(game.nextStarted());
	}

	@Test
	public void submitAsksForTheTermsAndSendsOnlyWhenAccepted() {
		// Rows are counted before and after, so the test does not depend on how many scores the
		// process-wide stub manager already holds.
		int before = leaderboardRows(GameMode.NORMAL);
		gameOver("Bo");
		// The positive button on the name dialog submits the score, which first opens the terms
		// dialog; declining there still keeps the local entry but adds no leaderboard row.
		Game.click(DialogInterface.BUTTON_POSITIVE);
		Game.click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(before, leaderboardRows(GameMode.NORMAL));
		assertEquals(1, ScoreBoard.load(context()).size(GameMode.NORMAL));

		gameOver("Bo");
		Game.click(DialogInterface.BUTTON_POSITIVE);
		Game.click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(before + 1, leaderboardRows(GameMode.NORMAL));
		assertEquals(2, ScoreBoard.load(context()).size(GameMode.NORMAL));
	}

	@Test
	public void highScoresShowEachModeBestFirst() {
		ScoreBoard board = ScoreBoard.load(context());
		board.put(GameMode.CRAZY, item("Cy", 2, 900));
		board.put(GameMode.CRAZY, item("Di", 5, 100));
		board.put(GameMode.CRAZY, item("Ed", 2, 950));
		board.put(GameMode.FUN, item("Fa", 1, 10));
		board.save(context());

		// HIGHLIGHT 1 is a rank position. Ranked by level first and then score, the order is Di
		// (5, 100), Ed (2, 950), Cy (2, 900), so row 1 is Ed.
		Intent intent = new Intent(context(), ScoreActivity.class)
				.putExtra(ScoreActivity.MODE, GameMode.CRAZY).putExtra(ScoreActivity.HIGHLIGHT, 1);
		ScoreActivity scores = Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
		// The current tab index equals the mode value passed in.
		assertEquals(GameMode.CRAZY, ((TabHost) scores.findViewById(R.id.tabHost)).getCurrentTab());
		TextView names = (TextView) scores.findViewById(R.id.tab3).findViewById(R.id.name);
		assertEquals("Di\nEd\nCy\n", names.getText().toString());
		assertEquals("5\n2\n2\n", ((TextView) scores.findViewById(R.id.tab3).findViewById(R.id.level)).getText().toString());
		Spanned marked = (Spanned) names.getText();
		ForegroundColorSpan[] spans = marked.getSpans(0, marked.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals("Ed", marked.subSequence(marked.getSpanStart(spans[0]), marked.getSpanEnd(spans[0])).toString());
		// The tab that holds FUN scores has only Fa, and a mode with no scores shows empty text.
		assertEquals("Fa\n", ((TextView) scores.findViewById(R.id.tab1).findViewById(R.id.name)).getText().toString());
		assertEquals("", ((TextView) scores.findViewById(R.id.tab2).findViewById(R.id.name)).getText().toString());

		// Declining the terms after the leaderboard button only shows a toast; accepting opens the
		// leaderboard screen with a "leaderboard" extra of 2 for this mode.
		scores.findViewById(R.id.scoreloop).performClick();
		Game.click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(context().getString(R.string.scoreloop_disabled), ShadowToast.getTextOfLatestToast());
		scores.findViewById(R.id.scoreloop).performClick();
		Game.click(DialogInterface.BUTTON_POSITIVE);
		Intent leaderboard = shadowOf(scores).getNextStartedActivity();
		assertEquals(LeaderboardsScreenActivity.class.getName(), leaderboard.getComponent().getClassName());
		assertEquals(2, leaderboard.getIntExtra("leaderboard", 0));
	}

	@Test
	public void scoreBoardRanksTrimsAndSurvivesBadData() {
		// put returns the rank the entry lands at, or -1 when it does not make the list. The trace
		// is: a goes to 0; b (level 3) goes above it to 0; c goes to 2 after b and a; and d ties
		// with a, so it lands below a at 2, giving b, a, d, c.
		ScoreBoard board = new ScoreBoard();
		assertEquals(0, board.put(GameMode.FUN, item("a", 2, 100)));
		// level ranks before score
		assertEquals(0, board.put(GameMode.FUN, item("b", 3, 10)));
		assertEquals(2, board.put(GameMode.FUN, item("c", 2, 50)));
		// a tie ranks below the equal entry
		assertEquals(2, board.put(GameMode.FUN, item("d", 2, 100)));
		for (int i = 0; i < 6; i++) {
			board.put(GameMode.FUN, item("e", 1, 1));
		}
		assertEquals(10, board.size(GameMode.FUN));
		// Six more entries fill the board to 10. Entry f ranks below all of them and is dropped,
		// while g (3, 5) lands at 1 just under b (3, 10), and the lowest entry is trimmed to keep
		// 10.
		assertEquals(-1, board.put(GameMode.FUN, item("f", 1, 0)));
		assertEquals(1, board.put(GameMode.FUN, item("g", 3, 5)));
		assertEquals(10, board.size(GameMode.FUN));
		assertEquals("g", board.get(GameMode.FUN, 1).name);
		assertEquals(0, board.size(GameMode.RELAX));

		// Stored data that is not valid JSON loads as an empty board instead of throwing.
		context().getSharedPreferences("score", 0).edit().putString("score", "{not json").commit();
		assertEquals(0, ScoreBoard.load(context()).size(GameMode.FUN));
	}
}
