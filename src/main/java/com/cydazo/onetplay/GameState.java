/*
 * Holds a saved game and converts it to and from JSON with Gson; fromJson yields null for a null
 * string or when parsing throws.
 */
package com.cydazo.onetplay;

import com.google.gson.Gson;

public class GameState {
	int width;
	int height;
	int[] data;
	float timeLeft;
	float lastMatch;
	int score;
	int level;
	int hint;
	boolean isHinted;
	int mode;

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static GameState fromJson(String json) {
		Gson gson = new Gson();
		GameState o = null;
		try {
			o = gson.fromJson(json, GameState.class);
		}
		catch (Exception e) {
		}
		return o;
	}
}
