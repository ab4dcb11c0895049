package com.cydazo.onetplay;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.google.gson.Gson;

/**
 * Holds the settings for every activity and plays the background music.
 */
public class OnetApplication extends Application {
	private static final String CONFIG_NAME = "config";

	private Config mConfig;
	private MediaPlayer mMusicPlayer;
	private boolean mUpdateChecked;

	@Override
	public void onCreate() {
		super.onCreate();
		String json = getSharedPreferences(CONFIG_NAME, MODE_PRIVATE).getString(CONFIG_NAME, null);
		try {
			mConfig = new Gson().fromJson(json, Config.class);
		}
		catch (Exception e) {
		}
		if (mConfig == null) {
			mConfig = new Config();
		}
	}

	public Config getConfig() {
		return mConfig;
	}

	public void saveConfig() {
		SharedPreferences.Editor ed = getSharedPreferences(CONFIG_NAME, MODE_PRIVATE).edit();
		ed.putString(CONFIG_NAME, new Gson().toJson(mConfig));
		ed.commit();
	}

	/**
	 * Plays the music in a loop while it is enabled, and stops it otherwise.
	 */
	public void syncMusic() {
		if (!mConfig.musicEnabled) {
			releaseMusicPlayer();
			return;
		}
		if (mMusicPlayer == null) {
			// create gives null where the music can't be played
			mMusicPlayer = MediaPlayer.create(this, R.raw.music);
			if (mMusicPlayer == null) {
				return;
			}
			mMusicPlayer.setLooping(true);
		}
		if (!mMusicPlayer.isPlaying()) {
			mMusicPlayer.start();
		}
	}

	public void toggleMusic() {
		mConfig.musicEnabled = !mConfig.musicEnabled;
		syncMusic();
	}

	public void releaseMusicPlayer() {
		if (mMusicPlayer != null) {
			mMusicPlayer.release();
			mMusicPlayer = null;
		}
	}

	public boolean isUpdateChecked() {
		return mUpdateChecked;
	}

	public void setUpdateChecked(boolean checked) {
		mUpdateChecked = checked;
	}
}
