package com.cydazo.onetplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Drives a game as a player does: starts it as the main menu does, taps cells, answers dialogs. */
class Game {
	final ActivityController<PlayActivity> controller;
	final PlayActivity activity;
	final OnetView view;
	int width, height;

	Game(Intent intent) {
		controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		activity = controller.get();
		view = (OnetView) ((ViewGroup) activity.findViewById(R.id.onet_view_container)).getChildAt(0);
		surface(800, 480);
	}

	/** The device reports the surface size, as it does once the view is laid out or turned. */
	void surface(int width, int height) {
		this.width = width;
		this.height = height;
		view.onSurfaceChanged(null, width, height);
	}

	static Game newGame(int mode) {
		return new Game(playIntent().putExtra(PlayActivity.MODE, mode));
	}

	static Game load(GameState state) {
		return new Game(playIntent().putExtra(PlayActivity.STATE, state.toJson()));
	}

	static Intent playIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
	}

	/** A saved game of the given board, in Normal mode with 100 s left. */
	static GameState state(int width, int height, int level, int score, int[] data) {
		GameState state = new GameState();
		state.width = width;
		state.height = height;
		state.data = data;
		state.level = level;
		state.score = score;
		state.hint = 2;
		state.mode = GameMode.NORMAL;
		state.timeLeft = 100;
		state.lastMatch = 100;
		return state;
	}

	OnetModel model() {
		return view.getModel();
	}

	void tap(int x, int y) {
		OnetModel m = model();
		float size = Math.min(width / (m.getWidth() + 0.4f), height / (m.getHeight() + 0.4f));
		float px = (width - size * m.getWidth()) / 2 + size * (x + 0.5f);
		float py = (height - size * m.getHeight()) / 2 + size * (y + 0.5f);
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
	}

	/** Taps both cells and lets the match animation run. */
	void match(Point a, Point b) {
		tap(a.x, a.y);
		tap(b.x, b.y);
		idle(500);
	}

	/** The first pair that a path joins, as the hint finds it. */
	Point[] findPair() {
		OnetModel m = model();
		int total = m.getWidth() * m.getHeight();
		for (int i = 0; i < total; i++) {
			Point a = new Point(i % m.getWidth(), i / m.getWidth());
			for (int j = i + 1; j < total; j++) {
				Point b = new Point(j % m.getWidth(), j / m.getWidth());
				if (m.getData(a.x, a.y) != -1 && m.getData(a.x, a.y) == m.getData(b.x, b.y)
						&& view.findPath(a, b) != null) {
					return new Point[] { a, b };
				}
			}
		}
		return null;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void click(int which) {
		dialog().getButton(which).performClick();
		idle(10);
	}

	Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}
}
