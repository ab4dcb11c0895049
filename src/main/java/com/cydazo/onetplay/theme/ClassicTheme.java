/*
 * Supplies a ResourceTheme with fixed lists of drawable resource IDs for icons, backgrounds and
 * tiles, plus a float constant, all passed to the superclass constructor.
 */
package com.cydazo.onetplay.theme;

import android.content.res.Resources;

import com.cydazo.onetplay.R;

public class ClassicTheme extends ResourceTheme
{
	/**
	 * Thirty-six icon drawables listed in numeric order, so position n holds classic_n.
	 */
	private static int[] ICONS = {
		R.drawable.classic_0,
		R.drawable.classic_1,
		R.drawable.classic_2,
		R.drawable.classic_3,
		R.drawable.classic_4,
		R.drawable.classic_5,
		R.drawable.classic_6,
		R.drawable.classic_7,
		R.drawable.classic_8,
		R.drawable.classic_9,
		R.drawable.classic_10,
		R.drawable.classic_11,
		R.drawable.classic_12,
		R.drawable.classic_13,
		R.drawable.classic_14,
		R.drawable.classic_15,
		R.drawable.classic_16,
		R.drawable.classic_17,
		R.drawable.classic_18,
		R.drawable.classic_19,
		R.drawable.classic_20,
		R.drawable.classic_21,
		R.drawable.classic_22,
		R.drawable.classic_23,
		R.drawable.classic_24,
		R.drawable.classic_25,
		R.drawable.classic_26,
		R.drawable.classic_27,
		R.drawable.classic_28,
		R.drawable.classic_29,
		R.drawable.classic_30,
		R.drawable.classic_31,
		R.drawable.classic_32,
		R.drawable.classic_33,
		R.drawable.classic_34,
		R.drawable.classic_35
	};

	/**
	 * Five background drawables; position n holds classic_bg_n.
	 */
	private static int[] BACKGROUNDS = {
		R.drawable.classic_bg_0,
		R.drawable.classic_bg_1,
		R.drawable.classic_bg_2,
		R.drawable.classic_bg_3,
		R.drawable.classic_bg_4
	};

	/**
	 * Holds only one tile drawable.
	 */
	private static int[] TILES = {
		R.drawable.tile
	};

	public ClassicTheme(Resources res)
	{
		// Every instance hands the same static arrays to the superclass, so none of them is
		// rebuilt per theme.
		super(res, ICONS, BACKGROUNDS, TILES, 0.08f);
	}
}
