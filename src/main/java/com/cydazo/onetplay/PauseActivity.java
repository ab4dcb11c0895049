/*
 * Shows the pause screen over a running game: it reads the score from the intent, lists built-in
 * themes followed by sorted theme files from external storage, loads the widgets from mConfig on
 * resume and copies their states back into mConfig on pause. The buttons close the screen with a
 * result code telling the caller to resume, restart, end or save the game.
 */
package com.cydazo.onetplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.cydazo.onetplay.theme.Theme;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class PauseActivity extends BaseActivity {
	public static final String SCORE = "score";
	public static final int RESULT_RESTART = 100;
	public static final int RESULT_END_GAME = 101;
	public static final int RESULT_SAVE_GAME = 102;
	
	private Button mResume;
	private Button mRestart;
	private Button mEndGame;
	private Spinner mOrientation;
	private Spinner mTheme;
	private ToggleButton mFullScreen;
	private ToggleButton mMusic;
	private ToggleButton mSound;
	private ToggleButton mZoom;
	private ToggleButton mHint;
	private String[] mExternalThemes;
	private String[] mInternalThemes;

	private int mScore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pause);
		
		// Default result, so leaving by Resume or Back reports RESULT_OK unless a button overrides
		// it.
		setResult(RESULT_OK);
		mResume = findViewById(R.id.resume);
		mRestart = findViewById(R.id.restart);
		mEndGame = findViewById(R.id.end_game);
		
		mOrientation = findViewById(R.id.orientation);
		mTheme = findViewById(R.id.theme);
		mFullScreen = findViewById(R.id.full_screen);
		mMusic = findViewById(R.id.music);
		mSound = findViewById(R.id.sound);
		mZoom = findViewById(R.id.zoom);
		mHint = findViewById(R.id.hint);
		
		Bundle extras = getIntent().getExtras();
		// Decides in the End Game handler whether saving is offered; 0 when the extra is absent.
		mScore = extras.getInt(PauseActivity.SCORE, 0);

		scanThemes();
		
		if (Utils.canFullScreen(this)) {
			// hide logo when the full screen toggle is shown
			View logo = findViewById(R.id.logo);
			logo.setVisibility(View.GONE);
		}
		else {
			// hide full screen toggle when full screen is not available
			findViewById(R.id.full_screen_row).setVisibility(View.GONE);
		}

		initHandlers();
	}

	private void scanThemes() {
		// File.list returns null when the directory is missing or unreadable, hence the
		// empty-array fallback below.
		File themeDir = new File(Environment.getExternalStorageDirectory(), Theme.DIRECTORY);
		mExternalThemes = themeDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(Theme.EXTENSION);
			}
		});
		
		if (mExternalThemes == null) {
			mExternalThemes = new String[0];
		}
		
		// Strips the extension so the name stored as themeName is the bare file name.
		for (int i = 0; i < mExternalThemes.length; i++) {
			mExternalThemes[i] = mExternalThemes[i].substring(0,
					mExternalThemes[i].length() - Theme.EXTENSION.length()); 
		}
		
		// Sorted because onResume looks names up with Arrays.binarySearch.
		Arrays.sort(mExternalThemes);
		
		mInternalThemes = getResources().getStringArray(R.array.theme);
		
		// Built-in names come first, so external theme i sits at spinner position internal count +
		// i.
		String[] themes = new String[mInternalThemes.length + mExternalThemes.length];
		
		for (int i = 0; i < mInternalThemes.length; i++) {
			themes[i] = mInternalThemes[i];
		}
		for (int i = 0; i < mExternalThemes.length; i++) {
			themes[mInternalThemes.length + i] = mExternalThemes[i];
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, themes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTheme.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mOrientation.setSelection(mConfig.orientation);
		mFullScreen.setChecked(mConfig.fullScreen);
		mMusic.setChecked(mConfig.musicEnabled);
		mSound.setChecked(mConfig.soundEnabled);
		mZoom.setChecked(mConfig.zoomEnabled);
		mHint.setChecked(mConfig.hintEnabled);
		// themes below 2 are built in, 2 means an external theme by name
		if (mConfig.theme < 2) {
			mTheme.setSelection(mConfig.theme);
		}
		else {
			// A saved external theme no longer on storage falls back to theme 0.
			int i = Arrays.binarySearch(mExternalThemes, mConfig.themeName);
			if (i < 0) {
				mConfig.theme = 0;
				mTheme.setSelection(mConfig.theme);
			}
			else {
				mTheme.setSelection(mInternalThemes.length + i);
			}
		}
	}
	
	@Override
	protected void onPause() {
		mConfig.orientation = mOrientation.getSelectedItemPosition();
		mConfig.fullScreen = mFullScreen.isChecked();
		mConfig.musicEnabled = mMusic.isChecked();
		mConfig.soundEnabled = mSound.isChecked();
		mConfig.zoomEnabled = mZoom.isChecked();
		mConfig.hintEnabled = mHint.isChecked();
		mConfig.theme = mTheme.getSelectedItemPosition();
		// Subtracting 2 maps the position to an external name, which matches the spinner only when
		// the theme resource array has two entries.
		if (mConfig.theme >= 2) {
			mConfig.themeName = mExternalThemes[mConfig.theme - 2];
			mConfig.theme = 2;
		}
		super.onPause();
	}
	
	void initHandlers() {
		mResume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mRestart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener onRestart = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_RESTART);
						finish();
					}
				};
				
				new AlertDialog.Builder(PauseActivity.this)
					.setCancelable(true)
					.setMessage(R.string.restart_confirm)
					.setPositiveButton(R.string.restart, onRestart)
					.setNegativeButton(R.string.cancel, null)
					.show();
			}
		});
		
		mEndGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no score there is nothing to save, so the game ends without asking.
				if (mScore == 0) {
					setResult(RESULT_END_GAME);
					finish();
				}
				else {
					DialogInterface.OnClickListener onSave = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_SAVE_GAME);
							finish();
						}
					};
					
					DialogInterface.OnClickListener onEndGame = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_END_GAME);
							finish();
						}
					};
					
					// Cancelable with no cancel button: Back only closes the dialog and the pause
					// screen stays.
					new AlertDialog.Builder(PauseActivity.this)
						.setCancelable(true)
						.setMessage(R.string.end_game_message)
						.setPositiveButton(R.string.save, onSave)
						.setNeutralButton(R.string.end_game, onEndGame)
						.show();
				}
			}
		});
		
		// Music applies at once through mApp, while other toggles reach mConfig only in onPause.
		// Set in onCreate, this listener also fires from onResume's setChecked when the stored
		// value differs from the layout state.
		mMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mConfig.musicEnabled = isChecked;
				mApp.syncMusic();
			}
		});
	}
}
