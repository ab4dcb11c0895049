package com.cydazo.onetplay;

/**
 * The player's settings, kept by OnetApplication and saved as JSON in shared preferences.
 */
public class Config {
	public int gameMode = GameMode.NORMAL;
	/** 0 dynamic, 1 landscape, 2 portrait */
	public int orientation = 0;
	/** 0 animal, 1 fruits, 2 custom by themeName */
	public int theme = 0;
	public String themeName = "";
	public boolean fullScreen = false;
	public boolean musicEnabled = true;
	public boolean soundEnabled = true;
	public boolean zoomEnabled = false;
	public boolean hintEnabled = true;
	public String lastUser = "";
}
