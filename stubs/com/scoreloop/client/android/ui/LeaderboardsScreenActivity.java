// Stand-in for the online leaderboard screen: lists the scores kept by the stand-in manager for
// the "mode" extra, best first.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.scoreloop.client.android.core.model.Score;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LeaderboardsScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<Score> scores = ScoreloopManagerSingleton.get().getScores(getIntent().getIntExtra("mode", 0));
		Collections.sort(scores, new Comparator<Score>() {
			public int compare(Score a, Score b) {
				return b.getResult().compareTo(a.getResult());
			}
		});
		String[] rows = new String[scores.size()];
		for (int i = 0; i < rows.length; i++) {
			// Rows show only rank, result and level and no player name, which the online
			// leaderboard screen lists with each score.
			rows[i] = (i + 1) + ". " + scores.get(i).getResult().intValue() + " (level " + scores.get(i).getLevel() + ")";
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		setContentView(list);
	}
}
