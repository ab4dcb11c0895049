/*
 * Builds a theme from drawable resource ids given by the caller, with the icon order shuffled once
 * at construction. Each getter wraps an id in a BitmapSource that decodes the resource only when
 * getBitmap is called, and cycles through the arrays by index or level. Tile padding and colors
 * come from the Theme defaults.
 */
package com.cydazo.onetplay.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydazo.onetplay.BitmapSource;

import java.util.Random;

public class ResourceTheme extends Theme {
	protected int[] mIcons, mBackgrounds, mTiles;
	protected Resources mResources;
	protected float mIconPadding;

	public ResourceTheme(Resources resources, int[] icons, int[] backgrounds, int[] tiles, float iconPadding) {
		mResources = resources;
		mIcons = icons;
		mIconPadding = iconPadding;
		mBackgrounds = backgrounds;
		mTiles = tiles;
		
		// The icons array is not copied, so the caller's array is itself shuffled in place.
		Random rand = new Random();
		for(int i=0; i<mIcons.length; i++) {
			int index = rand.nextInt(mIcons.length);
			int tmp = mIcons[i];
			mIcons[i] = mIcons[index];
			mIcons[index] = tmp;
		}
	}
	
	private BitmapSource loadBitmap(final int id) {
		return new BitmapSource() {
			@Override
			public Bitmap getBitmap() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				return BitmapFactory.decodeResource(mResources, id, options);
			}
		};
	}

	@Override
	public BitmapSource getIcon(int index) {
		// The index wraps around; with 36 icons, index 40 gives icon 4.
		return loadBitmap(mIcons[index % mIcons.length]);
	}

	@Override
	public BitmapSource getBackground(int level) {
		return mBackgrounds.length > 0 ? loadBitmap(mBackgrounds[level % mBackgrounds.length]) : null;
	}

	@Override
	public BitmapSource getTile(int level) {
		// tiles must hold at least one id, or the modulo throws ArithmeticException.
		return loadBitmap(mTiles[level % mTiles.length]);
	}

	@Override
	public float getIconPadding() {
		return mIconPadding;
	}
}
