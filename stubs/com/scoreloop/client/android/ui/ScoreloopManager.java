// Stand-in for the online leaderboard service, which can't be reached here: it asks for the
// service's terms in a plain dialog and keeps submitted scores in memory.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Score;

import java.util.ArrayList;
import java.util.List;

public class ScoreloopManager {
	private final List<Score> mScores = new ArrayList<Score>();

	public void askUserToAcceptTermsOfService(Activity activity, final Continuation<Boolean> continuation) {
		DialogInterface.OnClickListener onAnswer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				continuation.withValue(which == DialogInterface.BUTTON_POSITIVE, null);
			}
		};
		new AlertDialog.Builder(activity)
			.setCancelable(false)
			.setMessage("Accept the online leaderboard's terms of service?")
			.setPositiveButton("Accept", onAnswer)
			.setNegativeButton("Decline", onAnswer)
			.show();
	}

	/**
	 * The challenge flag is ignored here, and the score never leaves the process, while the real
	 * manager submits it to the online service.
	 */
	public void onGamePlayEnded(Score score, Boolean challenge) {
		synchronized (mScores) {
			mScores.add(score);
		}
	}

	List<Score> getScores(int mode) {
		List<Score> scores = new ArrayList<Score>();
		synchronized (mScores) {
			for (Score score : mScores) {
				if (score.getMode() != null && score.getMode() == mode) {
					scores.add(score);
				}
			}
		}
		return scores;
	}
}
