/*
 * Keeps, for each of four game modes, a list of at most ten score entries sorted best first, where
 * a higher level ranks first and score breaks ties. put inserts an entry at its rank and drops
 * anything past the tenth place. save and load move the whole board to and from a Gson JSON string
 * in a private SharedPreferences file.
 */
package com.cydazo.onetplay;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class ScoreBoard {
	private static int MAX_SCORE_COUNT = 10;
	private static String SCORE_NAME = "score";
	
	private ArrayList<ScoreItem> scoreFun, scoreNormal, scoreCrazy, scoreRelax;
	
	public ScoreBoard() {
		scoreFun = new ArrayList<ScoreItem>();
		scoreNormal = new ArrayList<ScoreItem>();
		scoreCrazy = new ArrayList<ScoreItem>();
		scoreRelax = new ArrayList<ScoreItem>();
	}
	
	private ArrayList<ScoreItem> getList(int mode) {
		// Any mode that is not FUN, NORMAL or CRAZY uses the relax list.
		return mode == GameMode.FUN ? scoreFun : (mode == GameMode.NORMAL ? scoreNormal : (mode == GameMode.CRAZY ? scoreCrazy : scoreRelax));
	}
	
	private void trim(ArrayList<ScoreItem> list) {
		// Removing index MAX_SCORE_COUNT until the size fits drops every entry past the tenth.
		while(list.size() > MAX_SCORE_COUNT)
			list.remove(MAX_SCORE_COUNT);
	}
	
	public int size(int mode) {
		return getList(mode).size();
	}
	
	public ScoreItem get(int mode, int index) {
		return getList(mode).get(index);
	}
	
	/**
	 * Places the new entry before the first one that ranks lower, so on a tie the older entry
	 * stays ahead. For example, with levels [5, 3], a level-4 entry goes in at index 1 and the
	 * method returns 1. The return value is -1 when the entry did not make the board.
	 */
	public int put(int mode, ScoreItem score) {
		int rank = -1;
		ArrayList<ScoreItem> list = getList(mode);
		for(int i=0; i<list.size(); i++) {
			if(list.get(i).compareTo(score) < 0) {
				list.add(i, score);
				trim(list);
				rank = i;
				break;
			}
		}
		// No lower entry was found, so the entry goes at the end only if the list still has room.
		if(rank == -1 && list.size() < MAX_SCORE_COUNT) {
			rank = list.size();
			list.add(score);
		}
		return rank;
	}
	
	public void save(Context context) {
		Gson gson = new GsonBuilder().create();
        // Gson skips static fields, so only the four lists are stored.
        String json = gson.toJson(this);  
        SharedPreferences sp = context.getSharedPreferences(SCORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();  
        ed.putString(SCORE_NAME, json);
        ed.commit();
	}
	
	public static ScoreBoard load(Context context) {
		ScoreBoard scoreBoard;
		SharedPreferences sp = context.getSharedPreferences(SCORE_NAME, Context.MODE_PRIVATE);
		String json = sp.getString(SCORE_NAME, "{}");  
		Gson gson = new GsonBuilder().create();
		try {
			// Any list that is still null after parsing is replaced with an empty one, so size and
			// get never meet a null list.
			scoreBoard = gson.fromJson(json, ScoreBoard.class);
			if(scoreBoard.scoreFun == null)
				scoreBoard.scoreFun = new ArrayList<ScoreItem>();
			if(scoreBoard.scoreNormal == null)
				scoreBoard.scoreNormal = new ArrayList<ScoreItem>();
			if(scoreBoard.scoreCrazy == null)
				scoreBoard.scoreCrazy = new ArrayList<ScoreItem>();
			if(scoreBoard.scoreRelax == null)
				scoreBoard.scoreRelax = new ArrayList<ScoreItem>();
		}
		catch(Exception e) {
			scoreBoard = new ScoreBoard();
		}
		return scoreBoard;
	}
	
	public static class ScoreItem {
		String name;
		int level;
		int score;
		
		/**
		 * Returns a positive value when this entry ranks above the other one.
		 */
		public int compareTo(ScoreItem item) {
			if(level < item.level)
				return -1;
			else if(level > item.level)
				return 1;
			else {
				if(score < item.score)
					return -1;
				else if(score > item.score)
					return 1;
				else
					return 0;
			}
		}
	}
}
