// Stand-in for the online leaderboard SDK: hands out the one manager of the process.
package com.scoreloop.client.android.ui;

public class ScoreloopManagerSingleton {
	private static final ScoreloopManager MANAGER = new ScoreloopManager();

	public static ScoreloopManager get() {
		return MANAGER;
	}
}
