/*
 * Shows the saved high scores in four tabs, one per game mode, using a ScoreBoard loaded from
 * storage. Each tab's rank, name, level and score TextViews are filled as parallel columns with
 * one newline-terminated line per entry. The MODE extra picks the opening tab, and the HIGHLIGHT
 * extra gives a row to color yellow in that mode's table. The same MODE value serves as the tab
 * index and is compared with each GameMode constant, so a highlight shows only where the two
 * agree. The buttons close the screen or open the Scoreloop leaderboards once its terms of service
 * are accepted.
 */
package com.cydazo.onetplay;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManager;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

public class ScoreActivity extends BaseActivity {
	public static final String MODE = "mode";
	public static final String HIGHLIGHT = "highlight";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.score);
		
		TabHost host = findViewById(R.id.tabHost);
		host.setup();

		TabHost.TabSpec spec = host.newTabSpec("Tab 1");
		spec.setIndicator("Fun");
		spec.setContent(R.id.tab1);

		TabHost.TabSpec spec2 = host.newTabSpec("Tab 2");
		spec2.setIndicator("Normal");
		spec2.setContent(R.id.tab2);

		TabHost.TabSpec spec3 = host.newTabSpec("Tab 3");
		spec3.setIndicator("Crazy");
		spec3.setContent(R.id.tab3);

		TabHost.TabSpec spec4= host.newTabSpec("Tab 4");
		spec4.setIndicator("Relax");
		spec4.setContent(R.id.tab4);
		
		host.addTab(spec);
		host.addTab(spec2);
		host.addTab(spec3);
		host.addTab(spec4);

		Intent intent = getIntent();
		int mode = intent.getIntExtra(MODE, 0);
		// With no MODE extra this is 0, the first tab added ("Fun").
		host.setCurrentTab(mode);
		
		// The default of -1 means no row is highlighted, because loadScore skips negative values.
		int hl = intent.getIntExtra(HIGHLIGHT, -1);
		ScoreBoard scores = ScoreBoard.load(this);
		loadScore(scores, R.id.tab1, GameMode.FUN, hl, mode);
		loadScore(scores, R.id.tab2, GameMode.NORMAL, hl, mode);
		loadScore(scores, R.id.tab3, GameMode.CRAZY, hl, mode);
		loadScore(scores, R.id.tab4, GameMode.RELAX, hl, mode);
		
		findViewById(R.id.back).setOnClickListener(onBack);
		findViewById(R.id.scoreloop).setOnClickListener(onScoreloop);
	}
	
	private void loadScore(ScoreBoard scores, int id, int mode, int hl, int hlMode) {
		View tab = findViewById(id);
		TextView ranks = tab.findViewById(R.id.rank);
		TextView names = tab.findViewById(R.id.name);
		TextView levels = tab.findViewById(R.id.level);
		TextView scorev = tab.findViewById(R.id.score);
		// Each value is followed by "\n", so the text always ends with a newline and line i of
		// every column belongs to entry i.
		for(int i=0; i<scores.size(mode); i++) {
			ScoreBoard.ScoreItem item = scores.get(mode, i);
			ranks.append(String.valueOf(i+1) + "\n");
			names.append(item.name + "\n");
			levels.append(item.level + "\n");
			scorev.append(item.score + "\n");
		}
		// Only the table whose mode matches the requested mode is highlighted, and the same row is
		// colored in all four columns so it reads as one line.
		if(hlMode == mode && hl >= 0) {
			highlight(ranks, hl);
			highlight(names, hl);
			highlight(levels, hl);
			highlight(scorev, hl);
		}
	}
	
	private void highlight(TextView tv, int line) {
		String allText = tv.getText().toString();
		int start = 0;
		for(int i=0; i<line; i++) {
			start = allText.indexOf('\n', start) + 1;
			// indexOf returned -1, so the text has fewer lines than requested and is left
			// unchanged.
			if(start == 0)
				return;
		}
		int end = allText.indexOf('\n', start);
		// A last line with no trailing newline is colored to the end of the text.
		if(end == -1)
			end = allText.length();
		Spannable span = new SpannableString(allText);
		span.setSpan(new ForegroundColorSpan(Color.YELLOW), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(span);
	}
	
	private final OnClickListener onBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private final OnClickListener onScoreloop = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ScoreloopManager scoreloop = ScoreloopManagerSingleton.get();
			Continuation<Boolean> onContinue = new Continuation<Boolean>() {
				@Override
				public void withValue(Boolean value, Exception e) {
					if(value != null && value) {
						Intent intent = new Intent(ScoreActivity.this, LeaderboardsScreenActivity.class);
						// Passes the game mode from the inherited config, not the tab the user is
						// viewing.
						intent.putExtra("mode", mConfig.gameMode);
						intent.putExtra("leaderboard", 2);
						ScoreActivity.this.startActivity(intent);
					}
					else {
						Toast.makeText(ScoreActivity.this, R.string.scoreloop_disabled, Toast.LENGTH_SHORT).show();
					}
				}
			};
			scoreloop.askUserToAcceptTermsOfService(ScoreActivity.this, onContinue);
		}
	};
}
