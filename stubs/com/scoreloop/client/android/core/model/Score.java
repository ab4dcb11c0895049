// Stand-in for the online leaderboard SDK: a submitted score with its level and game mode.
package com.scoreloop.client.android.core.model;

import java.util.Map;

public class Score {
	private final Double mResult;
	private Integer mLevel;
	private Integer mMode;

	public Score(Double result, Map<String, Object> context) {
		mResult = result;
	}

	public Double getResult() {
		return mResult;
	}

	public Integer getLevel() {
		return mLevel;
	}

	public void setLevel(Integer level) {
		mLevel = level;
	}

	public Integer getMode() {
		return mMode;
	}

	public void setMode(Integer mode) {
		mMode = mode;
	}
}
