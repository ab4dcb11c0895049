/*
 * Fills ResourceTheme's constructor with fixed lists of drawable ids: thirty-six animal icons, no
 * backgrounds and one tile, plus the constant 0.08f. Every method comes from ResourceTheme; the
 * class adds only these arrays.
 */
package com.cydazo.onetplay.theme;

import android.content.res.Resources;

import com.cydazo.onetplay.R;

/**
 * Supplies the animal drawables to ResourceTheme. It has no backgrounds, so getBackground gives
 * null.
 */
public class AnimalTheme extends ResourceTheme
{
	/**
	 * Listed in numeric order, animal_0 through animal_35.
	 */
	private static int[] ICONS = {
		R.drawable.animal_0,
		R.drawable.animal_1,
		R.drawable.animal_2,
		R.drawable.animal_3,
		R.drawable.animal_4,
		R.drawable.animal_5,
		R.drawable.animal_6,
		R.drawable.animal_7,
		R.drawable.animal_8,
		R.drawable.animal_9,
		R.drawable.animal_10,
		R.drawable.animal_11,
		R.drawable.animal_12,
		R.drawable.animal_13,
		R.drawable.animal_14,
		R.drawable.animal_15,
		R.drawable.animal_16,
		R.drawable.animal_17,
		R.drawable.animal_18,
		R.drawable.animal_19,
		R.drawable.animal_20,
		R.drawable.animal_21,
		R.drawable.animal_22,
		R.drawable.animal_23,
		R.drawable.animal_24,
		R.drawable.animal_25,
		R.drawable.animal_26,
		R.drawable.animal_27,
		R.drawable.animal_28,
		R.drawable.animal_29,
		R.drawable.animal_30,
		R.drawable.animal_31,
		R.drawable.animal_32,
		R.drawable.animal_33,
		R.drawable.animal_34,
		R.drawable.animal_35
	};

	private static int[] BACKGROUNDS = {};

	private static int[] TILES = {
		R.drawable.tile
	};

	public AnimalTheme(Resources res)
	{
		// Each instance passes the same static arrays, so every AnimalTheme built from the same
		// resources is set up identically.
		super(res, ICONS, BACKGROUNDS, TILES, 0.08f);
	}
}
