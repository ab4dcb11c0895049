/*
 * Sets the contract that each theme fills in: subclasses supply icon, background and tile images
 * as BitmapSources, and paddings and per-level colors have defaults here. Each color getter cycles
 * through a fixed ARGB table by level; for example, level 4 takes normal color index 4 % 3 = 1.
 */
package com.cydazo.onetplay.theme;

import com.cydazo.onetplay.BitmapSource;

public abstract class Theme {
	public static final String DIRECTORY = "Onet";
	public static final String EXTENSION = ".onet";
	/**
	 * CustomTheme requires exactly this many icons in a theme file.
	 */
	public static final int ICON_COUNT = 36;
	
	private static int[] NORMAL_COLORS = new int[] {0xffd2fafa, 0xffd5c9d8, 0xfff4fad0};
	private static int[] SELECTED_COLORS = new int[] {0xff5ed8fc, 0xffc36feb, 0xfff8ce72};
	private static int[] HINTED_COLORS = new int[] {0xff00ff00};
	private static int[] MATCH_COLORS = new int[] {0xffff0000};
	
	public abstract BitmapSource getIcon(int index);
	public abstract BitmapSource getBackground(int level);
	public abstract BitmapSource getTile(int level);
	public float getIconPadding() {
		return 0.04f;
	}
	public float getTilePadding() {
		return 0;
	}
	public int getNormalColor(int level) {
		return NORMAL_COLORS[level % NORMAL_COLORS.length];
	}
	public int getSelectedColor(int level) {
		return SELECTED_COLORS[level % SELECTED_COLORS.length];
	}
	public int getHintedColor(int level) {
		return HINTED_COLORS[level % HINTED_COLORS.length];
	}
	public int getMatchColor(int level) {
		return MATCH_COLORS[level % MATCH_COLORS.length];
	}
}
