/*
 * Fills ResourceTheme's constructor with fixed lists of drawable ids: thirty-six fruit icons, no
 * backgrounds and one tile, plus the constant 0.08f. Every method comes from ResourceTheme; the
 * class adds only these arrays.
 */
package com.cydazo.onetplay.theme;

import android.content.res.Resources;

import com.cydazo.onetplay.R;

/**
 * Supplies the fruit drawables to ResourceTheme. It has no backgrounds, so getBackground gives
 * null.
 */
public class FruitTheme extends ResourceTheme
{
	/**
	 * Listed in numeric order, fruit_0 through fruit_35.
	 */
	private static int[] ICONS = {
		R.drawable.fruit_0,
		R.drawable.fruit_1,
		R.drawable.fruit_2,
		R.drawable.fruit_3,
		R.drawable.fruit_4,
		R.drawable.fruit_5,
		R.drawable.fruit_6,
		R.drawable.fruit_7,
		R.drawable.fruit_8,
		R.drawable.fruit_9,
		R.drawable.fruit_10,
		R.drawable.fruit_11,
		R.drawable.fruit_12,
		R.drawable.fruit_13,
		R.drawable.fruit_14,
		R.drawable.fruit_15,
		R.drawable.fruit_16,
		R.drawable.fruit_17,
		R.drawable.fruit_18,
		R.drawable.fruit_19,
		R.drawable.fruit_20,
		R.drawable.fruit_21,
		R.drawable.fruit_22,
		R.drawable.fruit_23,
		R.drawable.fruit_24,
		R.drawable.fruit_25,
		R.drawable.fruit_26,
		R.drawable.fruit_27,
		R.drawable.fruit_28,
		R.drawable.fruit_29,
		R.drawable.fruit_30,
		R.drawable.fruit_31,
		R.drawable.fruit_32,
		R.drawable.fruit_33,
		R.drawable.fruit_34,
		R.drawable.fruit_35
	};

	private static int[] BACKGROUNDS = {};

	private static int[] TILES = {
		R.drawable.tile
	};

	public FruitTheme(Resources res)
	{
		// Each instance passes the same static arrays, so every FruitTheme built from the same
		// resources is set up identically.
		super(res, ICONS, BACKGROUNDS, TILES, 0.08f);
	}
}
