/*
 * Loads a theme from a zip archive whose onet.json lists zip entry names for icons, backgrounds
 * and tiles, plus optional paddings and color arrays. The constructor parses and checks all of
 * this up front, shuffles the icon order, and sets mValid; on any failure it closes the zip and
 * isValid returns false. Images are not decoded at load time: each getter returns a BitmapSource
 * that reads its zip entry only when getBitmap is called, so mZipFile stays open for that. Missing
 * optional values fall back to the Theme defaults or the bundled tile drawable.
 */
package com.cydazo.onetplay.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.cydazo.onetplay.BitmapSource;
import com.cydazo.onetplay.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomTheme extends Theme {
	private ZipFile mZipFile;
	private String[] mIcons, mBackgrounds, mTiles;
	private int[] mNormalColors, mSelectedColors, mHintedColors, mMatchColors;
	private Resources mResources;
	private float mIconPadding, mTilePadding;
	private boolean mValid;
	
	public CustomTheme(Resources resources, String filename) {
		try {
			mResources = resources;
			mZipFile = new ZipFile(filename);
			ZipEntry entry = mZipFile.getEntry("onet.json");
			if(entry == null)
				throw new RuntimeException("onet.json not found");
			InputStream stream = mZipFile.getInputStream(entry);
			// The buffer is sized from the entry's uncompressed size, and the loop repeats read
			// because one call may return fewer bytes than asked for.
			byte[] bytes = new byte[(int)entry.getSize()];
			int len = 0;
			while(len < bytes.length) {
				int current = stream.read(bytes, len, bytes.length - len);
				len += current;
			}
			stream.close();
			String json = new String(bytes, "UTF-8");
			JSONObject object = new JSONObject(json);
			JSONArray icons = object.getJSONArray("icons");
			// Exactly ICON_COUNT (36) icon names are required; any other count marks the theme
			// invalid.
			if(icons.length() != ICON_COUNT)
				throw new RuntimeException("Theme should have " + ICON_COUNT + " icons.");
			mIcons = new String[icons.length()];
			for(int i=0; i<mIcons.length; i++)
				mIcons[i] = icons.getString(i);
			if(object.has("backgrounds")) {
				JSONArray backgrounds = object.getJSONArray("backgrounds");
				mBackgrounds = new String[backgrounds.length()];
				for(int i=0; i<mBackgrounds.length; i++)
					mBackgrounds[i] = backgrounds.getString(i);
			}
			else
				mBackgrounds = new String[0];

			// Without "tiles", mTiles stays null and getTile uses R.drawable.tile. A present but
			// empty array is rejected because getTile would otherwise take a modulo by zero.
			if(object.has("tiles")) {
				JSONArray tiles = object.getJSONArray("tiles");
				if(tiles.length() == 0)
					throw new RuntimeException("Theme should have one tile at minimum.");
				mTiles = new String[tiles.length()];
				for(int i=0; i<mTiles.length; i++)
					mTiles[i] = tiles.getString(i);
			}
			if(object.has("iconPadding"))
				mIconPadding = (float)object.getDouble("iconPadding");
			else
				mIconPadding = super.getIconPadding();
			if(object.has("tilePadding"))
				mTilePadding = (float)object.getDouble("tilePadding");
			else
				mTilePadding = super.getTilePadding();
			
			// A missing or non-array key gives null and the Theme colors are used instead.
			mNormalColors = loadColors(object, "normalColors");
			mSelectedColors = loadColors(object, "selectedColors");
			mHintedColors = loadColors(object, "hintedColors");
			mMatchColors = loadColors(object, "matchColors");
			
			// Each position is swapped with a randomly chosen one, so which image stands for each
			// icon index changes with every new theme instance.
			Random rand = new Random();
			for(int i=0; i<mIcons.length; i++) {
				int index = rand.nextInt(mIcons.length);
				String tmp = mIcons[i];
				mIcons[i] = mIcons[index];
				mIcons[index] = tmp;
			}
			
			mValid = true;
		}
		catch(Exception e) {
			// Exceptions from any step above, including the RuntimeExceptions thrown here and bad
			// color strings, end up in this catch.
			mValid = false;
			// An invalid theme is not used, so its zip file is closed.
			try {
				if(mZipFile != null)
					mZipFile.close();
			}
			catch(IOException closeError) {
			}
		}
	}
	
	public boolean isValid() {
		return mValid;
	}
	
	/**
	 * Decodes the entry each time getBitmap is called and returns null if the entry is missing or
	 * reading fails. inScaled = false keeps the image's own pixel size instead of scaling it for
	 * screen density.
	 */
	private BitmapSource loadBitmap(final String name) {
		return new BitmapSource() {
			@Override
			public Bitmap getBitmap() {
				try {
					ZipEntry entry = mZipFile.getEntry(name);
					if(entry == null)
						throw new RuntimeException(name + " not found");
					InputStream stream = mZipFile.getInputStream(entry);
					byte[] bytes = new byte[(int)entry.getSize()];
					int len = 0;
					while(len < bytes.length) {
						int current = stream.read(bytes, len, bytes.length - len);
						len += current;
					}
					stream.close();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;
					return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				}
				catch(Exception e) {
					return null;
				}
			}
		};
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
	
	/**
	 * Only a JSONException (for example, a missing key) turns into null. A color string that
	 * Color.parseColor rejects throws out of this method and makes the whole theme invalid.
	 */
	private int[] loadColors(JSONObject object, String key) {
		try {
			JSONArray colors = object.getJSONArray(key);
			int[] result = new int[colors.length()];
			for(int i=0; i<result.length; i++) {
				result[i] = Color.parseColor(colors.getString(i));
			}
			return result;
		}
		catch(JSONException e) {
			return null;
		}
	}
	
	@Override
	public BitmapSource getIcon(int index) {
		// No modulo is applied here, so index must lie in 0..ICON_COUNT-1.
		return loadBitmap(mIcons[index]);
	}

	@Override
	public BitmapSource getBackground(int level) {
		// Backgrounds repeat by level; with 3 backgrounds, level 4 uses index 1.
		return mBackgrounds.length == 0 ? null : loadBitmap(mBackgrounds[level % mBackgrounds.length]);
	}

	@Override
	public BitmapSource getTile(int level) {
		return mTiles == null ? loadBitmap(R.drawable.tile) : loadBitmap(mTiles[level % mTiles.length]);
	}
	
	@Override
	public float getIconPadding() {
		return mIconPadding;
	}

	@Override
	public float getTilePadding() {
		return mTilePadding;
	}
	
	@Override
	public int getNormalColor(int level) {
		// A color array that is present cycles by level just as the images do.
		return mNormalColors != null ? mNormalColors[level % mNormalColors.length] : super.getNormalColor(level);
	}

	@Override
	public int getSelectedColor(int level) {
		return mSelectedColors != null ? mSelectedColors[level % mSelectedColors.length] : super.getSelectedColor(level);
	}
	
	@Override
	public int getHintedColor(int level) {
		return mHintedColors != null ? mHintedColors[level % mHintedColors.length] : super.getHintedColor(level);
	}
	
	@Override
	public int getMatchColor(int level) {
		return mMatchColors != null ? mMatchColors[level % mMatchColors.length] : super.getMatchColor(level);
	}
}
