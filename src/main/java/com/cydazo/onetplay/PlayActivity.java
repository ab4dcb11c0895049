/*
 * Runs one play session: the tile board, a countdown clock, the score with its delayed bonus,
 * hints, sounds, level dialogs and the final score dialogs. The state comes from one of three
 * places: a JSON game passed in the launching intent, the Bundle written by onSaveInstanceState,
 * or a new game. OnetView reports selections and matches through gameListener. afterMatch works
 * out the bonus, shifts tiles with gravitate, and opens nextLevel once the board is empty. A
 * Handler drives two runnables on shared fields. timerCallback lowers mState.timeLeft and ends in
 * showGameOver, while bonusCallback moves mBonus into mState.score. mPaused stops the clock, and
 * mGameEnded keeps it stopped after the game-over or score dialog.
 */
package com.cydazo.onetplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.cydazo.onetplay.theme.AnimalTheme;
import com.cydazo.onetplay.theme.CustomTheme;
import com.cydazo.onetplay.theme.FruitTheme;
import com.cydazo.onetplay.theme.Theme;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Score;
import com.scoreloop.client.android.ui.ScoreloopManager;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;

import java.io.File;

public class PlayActivity extends BaseActivity
{
	/**
	 * Intent extra key for the game mode of a new game. It is read only when no STATE extra yields
	 * a game.
	 */
	public static final String MODE = "mode";
	
	public static final String STATE = "state";
	
	/**
	 * The last level. Below it, nextLevel offers the next level; at it, the game ends with the
	 * score dialog, and gravitate picks a random gravity.
	 */
	private static final int MAX_LEVEL = 18;
	
	private static final int MAX_HINT = 4;
	
	private static final int BONUS_SCORE = 10;
	
	private static final int BASIC_SCORE = 20;

	private static final int BONUS_TIME = 20;
	
	/**
	 * With 10 updates a second, UPDATE_DELAY works out to 100 ms, and each tick takes 0.1 s off
	 * the clock.
	 */
	private static final int UPDATE_FREQ = 10; // times/second;
	
	private static final int UPDATE_DELAY = 1000 / UPDATE_FREQ;
	
	private AdView mAdView;
	
	private ViewGroup mAdContTop;
	
	private ViewGroup mAdContBottom;
	
	private Handler mHandler = new Handler();
	
	private OnetView mOnetView;
	
	private GameState mState;

	private boolean mPaused = false;

	// set once the game-over or score dialog is up, so the clock never runs again
	private boolean mGameEnded = false;
    
	private Button mPauseButton;
	
    private Theme mTheme;
    
    /**
     * Full clock length in seconds for the current mode, taken from the table in updateGameParams.
     * startLevel and updateLevel use it.
     */
    private int mGameDuration;
    
    private ProgressBar mTimer;
    
    private TextView mScoreView;
    
    private TextView mBonusView;
    
    private Button mHintButton;

    private TextView mHintText;
    
    /**
     * Points earned but not yet in mState.score. updateScore shows them, and bonusCallback,
     * addBonus, onSaveInstanceState and saveGameStateAndFinish fold them in.
     */
    private int mBonus; 
    
    private SoundPool mSoundPool;
    
    private int mSelectSound;
    
    private int mMatchSound;
    
    private int mShuffleSound;
    
    private int mFinishSound;

    /**
     * Theme index and name used by the last updateTheme call. updateConfig compares them against
     * mConfig to decide whether to rebuild the theme.
     */
    private int mLastTheme;
    
    private String mLastThemeName;
    
    // periodic timer that restart every 100ms
	private Runnable timerCallback = new Runnable()
	{	
		public void run() 
		{			
			// While paused, the runnable does not post itself again, so the clock stays stopped
			// until startTimer is called, for example from onResume or startLevel.
			if (!mPaused)
			{
				mState.timeLeft -= 1.0f * UPDATE_DELAY / 1000;
				// Progress is kept in milliseconds to match the max set in updateLevel. For
				// example, 43.6 s left shows as 43600 out of 240000 for a 240 s game.
				mTimer.setProgress((int) (mState.timeLeft * 1000));
				if (mState.timeLeft <= 0)
				{
					showGameOver();
				}
				else
				{
					startTimer();
				}
			}
		}
	};

	// runnable to add/remove bonus score after 1 second
    final Runnable bonusCallback = new Runnable() 
    {
		public void run() 
		{
			// The score is clamped at zero. For example, a score of 15 with a pending -30 becomes
			// 0, not -15.
			mState.score = Math.max(0, mState.score + mBonus);
			mBonus = 0;
			updateScore();
		}
    };
	
    private final View.OnClickListener onPauseClick = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			onBackPressed();
		}
	};

	private final View.OnClickListener onHint = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Only one hint can be active at a time. isHinted blocks further presses until
			// afterMatch clears it on the next match.
			if (!mState.isHinted)
			{
				if (mState.hint > 0)
				{
					mState.hint--;
					mOnetView.showHint();
					mState.isHinted = true;
					updateHint();
				}
				else
				{
					Toast.makeText(PlayActivity.this, "No more hint", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
    final OnetView.GameListener gameListener = new OnetView.GameListener()
    {
		public void onSelect() 
		{ 
			playSound(mSelectSound); 
		}

		public void beforeMatch() 
		{			
			playSound(mMatchSound);
		}
		
		public void afterMatch()
		{
			int bonus;
			// t is the time in seconds since the previous match, measured on the countdown clock.
			// The mark then moves to now.
			float t = mState.lastMatch - mState.timeLeft;
			mState.lastMatch = mState.timeLeft;
			// new bonus
			if (mState.isHinted)
			{
				// last match consumed a hint
				mState.isHinted = false;
				// A match made with a hint costs 30 points instead of earning any.
				bonus = - BASIC_SCORE - BONUS_SCORE;
			}
			else
			{
				// Float arithmetic with the cast applied after max. For t = 5: 10 - 10*5/20 = 7.5,
				// which becomes 7, plus 20 gives 27. Any t of 20 s or more earns just the basic
				// 20.
				bonus = (int) Math.max(0, BONUS_SCORE - BONUS_SCORE * t / BONUS_TIME) + BASIC_SCORE;
			}
				
			if (mOnetView.isEmpty())
			{
				// extra time bonus goes here
				if (mState.mode != GameMode.RELAX)
				{
					// The compound assignment truncates the float. For example, 27 plus 43.6 s
					// left gives 70.
					bonus += mState.timeLeft;
				}
				// level cleared, stop the timer
				mPaused = true;
			}
			else
			{
				gravitate();
			}
			final int finalBonus = bonus;
			// The score views and the level dialog are updated through runOnUiThread, so they
			// touch views on the UI thread whichever thread the listener is called on.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (finalBonus != 0)
						addBonus(finalBonus);
					updateScore();
					if (mOnetView.isEmpty() && mState.timeLeft > 0)
					{
						playSound(mFinishSound); 
						nextLevel();
					}
				}
			});
		}
		
		public void onRandomize()
		{
			playSound(mShuffleSound);
		}
    };
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play);
        
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
        mTimer = findViewById(R.id.timer);
        mScoreView = findViewById(R.id.score);
        mBonusView = findViewById(R.id.bonus);
        mPauseButton = findViewById(R.id.pause);
        mHintButton = findViewById(R.id.hint);
        mHintText = findViewById(R.id.hint_text);
        
        mAdView = findViewById(R.id.ad_view);
        mAdContTop = findViewById(R.id.ad_container_top);
        mAdContBottom = findViewById(R.id.ad_container_bottom);
               
        // create onet view
        mOnetView = new OnetView(this);
        mOnetView.setListener(gameListener);
        ((LinearLayout) findViewById(R.id.onet_view_container)).addView(mOnetView);
        
        // The theme is built before any state is loaded, because updateTheme reads only mConfig.
        // updateLevel, which reads mState.level, must wait until mState is set.
        updateTheme();
        
        // load game
        if (savedInstanceState == null)
        {
        	// only takes from new intent if it has a state
        	mState = GameState.fromJson(getIntent().getStringExtra(PlayActivity.STATE));
    		if (mState != null)
    		{
    			// The board is rebuilt from the saved width, height and cells. updateGameParams
    			// sets only the mode and duration that matter here, since the state's size was
    			// already set from the JSON.
    			mOnetView.setModel(new OnetModel(mState.width, mState.height, mState.data));
    	        updateGameParams(mState.mode);    	        
    	        if (mState.isHinted)
    	        {
    	        	mOnetView.showHint();
    	        }
    	        updateLevel();
    		}
    		else
    		{
    			// otherwise starts a new game
    			mState = new GameState();
    	        // updateGameParams must run before the model is created, because it sets the board
    	        // size that OnetModel is built with.
    	        updateGameParams(getIntent().getIntExtra(PlayActivity.MODE, GameMode.NORMAL));
        		mOnetView.setModel(new OnetModel(mState.width, mState.height));
    			startLevel(1);    			
    		}
        }
        else
        {
        	mState = new GameState();
	        // updateGameParams restores the mode and duration. The width and height it sets are
	        // then replaced by the saved values below.
	        updateGameParams(savedInstanceState.getInt("mode"));
        	
            mState.score = savedInstanceState.getInt("score");
            mState.level = savedInstanceState.getInt("level");
            mState.timeLeft = savedInstanceState.getFloat("timeLeft");
            mState.lastMatch = savedInstanceState.getFloat("lastMatch");
            mState.hint = savedInstanceState.getInt("hint");
            mState.width = savedInstanceState.getInt("width");
            mState.height = savedInstanceState.getInt("height");
            mState.data = savedInstanceState.getIntArray("data");
            mState.isHinted = savedInstanceState.getBoolean("isHinted");

        	mOnetView.setModel(new OnetModel(mState.width, mState.height, mState.data));
            if (mState.isHinted)
            {
            	mOnetView.showHint();
            }
            updateLevel();
        }
        updateScore();
        
        // sound init
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        // load returns sound IDs that playSound passes back to the pool. The pool plays at most
        // two streams at once.
        mSelectSound = mSoundPool.load(this, R.raw.select, 1);
        mMatchSound = mSoundPool.load(this, R.raw.match, 1);
        mShuffleSound = mSoundPool.load(this, R.raw.shuffle, 1);
        mFinishSound = mSoundPool.load(this, R.raw.finish, 1);

        // listeners init
        mPauseButton.setOnClickListener(onPauseClick);
        mHintButton.setOnClickListener(onHint);

        // Places the ad view in the container that matches the current orientation, as if the
        // configuration had just changed.
        onConfigurationChanged(getResources().getConfiguration());
        
        // saved state used, no longer needed.
        clearSavedGameState();
        
        // check game over or complete
        if (mState.timeLeft == 0)
        	showGameOver();
        else if (mOnetView.isEmpty())
        	nextLevel();
        
    }
    
    @Override
    protected void onDestroy()
    {
    	// Nulling the pool makes playSound skip any late call, for example one from a match
    	// callback after destruction.
    	mSoundPool.release();
    	mSoundPool = null;
    	super.onDestroy();
    }
    
    // initialize parameters according to game mode
    private void updateGameParams(int mode)
    {
		mState.mode = mode;
	
    	// The table is indexed by the mode value, so a mode must be 0 to 3. Durations are in
    	// seconds.
    	int[] duration = { 60 * 4, 60 * 8, 60 * 5, 86400 };
    	mGameDuration = duration[mode];
    	
    	// FUN games use a 10 by 6 board; all other modes use 16 by 9.
    	if (mode == GameMode.FUN)
    	{
    		mState.width = 10;
    		mState.height = 6;
    	}
    	else
    	{
    		mState.width  = 16;
    		mState.height = 9;
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// The pending bonus is folded into the score here without the zero clamp of bonusCallback,
    	// so the Bundle holds no separate bonus.
    	mState.score += mBonus;
    	mBonus = 0;
        outState.putInt("mode", mState.mode);
    	outState.putInt("level", mState.level);
    	outState.putInt("score", mState.score);
    	outState.putInt("hint", mState.hint);
        outState.putFloat("timeLeft", mState.timeLeft);
        outState.putFloat("lastMatch", mState.lastMatch);
        outState.putBoolean("isHinted", mState.isHinted);
		OnetModel data = mOnetView.getModel();
        outState.putInt("width", data.getWidth());
        outState.putInt("height", data.getHeight());
        outState.putIntArray("data", data.getData());
    }
        
    @Override
    protected void onPause()
    {
    	super.onPause();
    	mOnetView.onPause();
    	// Only the flag is set, so the posted timerCallback returns without rescheduling itself.
    	mPaused = true;
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	mOnetView.onResume();
    	// A cleared board or an ended game stays paused so the clock does not run behind its dialog.
    	mPaused = mOnetView.isEmpty() || mGameEnded;
    	// Settings may have changed in another activity, so zoom, hint, full-screen and theme
    	// choices are applied again on every resume.
    	updateConfig();
     	startTimer();
		// Orientation values 0, 1 and 2 choose sensor, landscape or portrait. Any other value
		// leaves the orientation unspecified, as onPause set it.
		switch (mConfig.orientation)
		{
			case 0: // dynamic
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 1: // landscape
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2: // portrait
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
		}
    }
    
    // add bonus points after 1 second, so users can see them
    private void addBonus(int bonus)
    {
    	// adding won't cancel the previous bonus
    	mState.score += mBonus;
    	// The pending bonus is replaced rather than added to, after the old one has been moved
    	// into the score. The delayed fold then restarts a full second from now.
    	mBonus = bonus;
    	mHandler.removeCallbacks(bonusCallback);
		mHandler.postDelayed(bonusCallback, 1000);
    }
    
    private void startLevel(int level)
    {
    	// Level 1 resets the score, the pending bonus and the hints. Later levels add one hint,
    	// but never above MAX_HINT.
    	if (level == 1)
    	{
    		mBonus = 0;
    		mState.score = 0;
    		// a new game starts with the most hints
    		mState.hint = MAX_HINT;
    		mState.isHinted = false;
    	}
    	else 
    	{
    		// new level give 1 hint, up to a maximum
    		if (mState.hint < MAX_HINT)
    		{
    			mState.hint++;
    		}
    	}
    	mState.level = level;
    	// The clock and the match-interval mark both start full, so the first match's bonus is
    	// timed from the level start.
    	mState.timeLeft = mGameDuration;
    	mState.lastMatch = mState.timeLeft;
		// The same model is refilled with newGame and then set back on the view, so the view takes
		// up the new tiles before the icon order is shuffled.
		mOnetView.getModel().newGame();
		mOnetView.setModel(mOnetView.getModel());
		mOnetView.shuffleIconOrder();
		updateLevel();
		updateScore();
		startTimer();
    }

	private void updateConfig()
	{
		mOnetView.setZoomEnabled(mConfig.zoomEnabled);
		mHintButton.setVisibility(mConfig.hintEnabled ? View.VISIBLE : View.GONE);
		mHintText.setVisibility(mConfig.hintEnabled ? View.VISIBLE : View.GONE);
		
		boolean fs = mConfig.fullScreen;
		findViewById(R.id.top_bar).setVisibility(fs ? View.GONE : View.VISIBLE);
		findViewById(R.id.ad_container_bottom).setVisibility(fs ? View.GONE : View.VISIBLE);
	
		// Only a change in theme index or name triggers a rebuild and a recolour for the current
		// level.
		if (mLastTheme != mConfig.theme || !mLastThemeName.equals(mConfig.themeName))
		{
			updateTheme();
			updateLevel();
		}
	}
	
	private void updateTheme()
	{
		// get theme
		mLastTheme = mConfig.theme;
		mLastThemeName = mConfig.themeName;
		switch (mConfig.theme)
		{
			case 0: // animal
				mTheme = new AnimalTheme(getResources());
				break;
			case 1: // fruits
				mTheme = new FruitTheme(getResources());
				break;
			case 2: // custom
				// A custom theme is a file under the external storage directory, built from
				// Theme.DIRECTORY, the theme name and Theme.EXTENSION.
				File file = new File(Environment.getExternalStorageDirectory(), Theme.DIRECTORY + "/" + mConfig.themeName + Theme.EXTENSION);
				CustomTheme custom = new CustomTheme(getResources(), file.getAbsolutePath());
				if (custom.isValid())
					mTheme = custom;
				else
				{
					// An invalid custom theme switches the setting back to animal. mLastTheme
					// keeps 2, so the next updateConfig sees a difference and rebuilds the animal
					// theme again.
					mConfig.theme = 0;
					mTheme = new AnimalTheme(getResources());
				}
				break;
		}
					
		// get icons
		BitmapSource[] icons = new BitmapSource[Theme.ICON_COUNT];
		// The view gets one icon for each of the theme's Theme.ICON_COUNT slots.
		for (int i = 0; i < icons.length; i++)
		{
			icons[i] = mTheme.getIcon(i);
		}
		mOnetView.setIcons(icons);
		mOnetView.setIconPadding(mTheme.getIconPadding());
		mOnetView.setTilePadding(mTheme.getTilePadding());
	}

	private void updateLevel()
	{
		// Levels 1 to 18 map to theme indices 0 to 17, so tiles, background and colours can differ
		// per level.
		mOnetView.setTile(mTheme.getTile(mState.level - 1));
		mOnetView.setBackground(mTheme.getBackground(mState.level - 1));
		mOnetView.setNormalColor(mTheme.getNormalColor(mState.level - 1));
		mOnetView.setSelectedColor(mTheme.getSelectedColor(mState.level - 1));
		mOnetView.setHintedColor(mTheme.getHintedColor(mState.level - 1));
		mOnetView.setMatchColor(mTheme.getMatchColor(mState.level - 1));
		
		// The progress bar works in milliseconds and is hidden in RELAX mode.
		mTimer.setMax(mGameDuration * 1000);
		mTimer.setProgress((int) (mState.timeLeft * 1000));
		mTimer.setVisibility(mState.mode == GameMode.RELAX ? View.GONE : View.VISIBLE);
		updateHint();
	}

	private void updateScore()
	{
		mScoreView.setText(mState.score + "");
		if (mBonus == 0)
		{
			mBonusView.setText("");
		}
		else
		{
			// The format adds a sign, so the view shows "+27" or "-30", and nothing when there is
			// no pending bonus.
			mBonusView.setText(String.format("%+d", mBonus));
		}
	}

	private void updateHint()
	{
		mHintText.setText(mState.hint + "");
	}

	private void startTimer()
	{
		// Removing any queued callback first keeps exactly one timer chain running, even when
		// startTimer is called several times.
		mHandler.removeCallbacks(timerCallback);
		mHandler.postDelayed(timerCallback, UPDATE_DELAY); // call every 100 ms 
	}
	
	private void nextLevel()
	{
		mPaused = true;
		// Both dialogs cannot be cancelled, so the player must choose a button. The clock stays
		// stopped until the next level starts.
		if (mState.level < MAX_LEVEL)
		{
	        Dialog.OnClickListener doStartLevel = new Dialog.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which) 
				{
					mPaused = false;
					startLevel(mState.level + 1);
				}
			};
	        
	        Dialog.OnClickListener doSave = new Dialog.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which) 
				{
					saveGameStateAndFinish();
				}
			};
			
			// Save here stores the cleared board, and the game then resumes through the same
			// empty-board check in onCreate.
			new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.level_completed)
				.setMessage("Great, you've finished level " + mState.level + "!")
				.setPositiveButton("Start Level " + (mState.level + 1), doStartLevel)
				.setNeutralButton(R.string.save, doSave)
				.show(); 			
		}
		else
		{
	        Dialog.OnClickListener doFinish = new Dialog.OnClickListener()
	        {
				public void onClick(DialogInterface dialog, int which)
				{
					askToSubmitScore();
				}
			};
			
			new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.game_completed_title)
				.setMessage(R.string.game_completed_message)
				.setPositiveButton(R.string.finish, doFinish)
				.show(); 				
		}
	}
	
	private void gravitate()
	{
		// gravity per level, starting from level 2
		final int[] gravity = { 
				2, 3, 4, 5, 17, 18,
				6, 7, 8, 9, 10,
				11, 12, 13, 14,
				16
		};

		// Levels 2 to 17 use table entries 0 to 15. For example, level 6 uses gravity[4].
		if (mState.level >= 2 && mState.level < MAX_LEVEL)
		{
			mOnetView.gravitate(gravity[mState.level - 2]);
		}
		else if (mState.level == MAX_LEVEL)
		{
			// The final level picks one of the 16 gravities at random after each match.
			mOnetView.gravitate(gravity[(int) (Math.random() * gravity.length)]);
		}
		else if (!mOnetView.hasPair())
		{
			// On level 1 there is no gravity. The board is reshuffled only when no matching pair
			// remains.
			mOnetView.randomize();
		}
	}
	
	private void playSound(int id)
	{	
		// Sound follows the user's setting and is skipped once onDestroy has released the pool.
		if (mConfig.soundEnabled && mSoundPool != null)
		{
			mSoundPool.play(id, 1, 1, 1, 0, 1.0f);
		}		
	}
	
	private void showLocalScore(int highlight)
	{
		// The local score screen opens for this mode, with the new entry's position highlighted.
		Intent intent = new Intent(getApplicationContext(), ScoreActivity.class);
		intent.putExtra(ScoreActivity.MODE, mState.mode);
		intent.putExtra(ScoreActivity.HIGHLIGHT, highlight);
		startActivity(intent);
	}

	private void showGameOver()
	{
		mGameEnded = true;
		OnClickListener doFinish = new Dialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// A game that ends with zero points closes without a score dialog.
				if (mState.score == 0)
				{
					finish();
				}
				else
				{
					askToSubmitScore();
				}
			}
		};
        new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(R.string.game_over_title)
			.setMessage(R.string.game_over_message)
			.setNeutralButton(R.string.finish, doFinish)
			.show();
	}

	@Override
    public void onBackPressed()
	{
		// The timer chain is removed as well as paused. onActivityResult runs before onResume, and
		// onResume restarts the chain.
		mPaused = true;
		mHandler.removeCallbacks(timerCallback);
		
		Intent intent = new Intent(this, PauseActivity.class);
		// The pause screen shows the score including any bonus that has not been folded in yet.
		intent.putExtra(PauseActivity.SCORE, mState.score + mBonus);
		startActivityForResult(intent, 0);
	}
	
	private void saveGameStateAndFinish()
	{
		// A pending bonus is added now, as its callback would a second later, so the save keeps it.
		bonusCallback.run();
		// If the posted bonusCallback still fires later, mBonus is 0 by then, so it adds nothing.
		OnetModel model = mOnetView.getModel();
		mState.width = model.getWidth();
		mState.height = model.getHeight();
		mState.data = model.getData();
	    // The whole state is stored as JSON in private preferences. clearSavedGameState removes it
	    // when the next PlayActivity is created.
	    SharedPreferences pref = getSharedPreferences(SAVE_PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString(SAVE_KEY_NAME, mState.toJson());
		ed.commit();
		Toast.makeText(this, R.string.game_saved, Toast.LENGTH_SHORT).show();
		finish();	
	}
	
	private void clearSavedGameState()
	{
	    SharedPreferences pref = getSharedPreferences(SAVE_PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.remove(SAVE_KEY_NAME);
		ed.commit();		
	}
	
	/**
	 * The preferences file name and the key inside it are the same string.
	 */
	public static final String SAVE_PREF_NAME = "gameState";
	public static final String SAVE_KEY_NAME = SAVE_PREF_NAME;
	
	private void askToSubmitScore()
	{
		mPaused = true;
		mGameEnded = true;
		// board.put inserts the score into the mode's local table and returns its position. A
		// non-negative position makes the dialog show the name field below.
		final ScoreBoard board = ScoreBoard.load(this);
		final ScoreBoard.ScoreItem score = new ScoreBoard.ScoreItem();
		score.score = mState.score;
		score.level = mState.level;
		final int position = board.put(mState.mode, score);
		
		// message dialog with edit text
		View view = getLayoutInflater().inflate(R.layout.enter_name, null);
		final EditText ed = view.findViewById(R.id.name);
		ed.setSingleLine(true);
		ed.setText(mConfig.lastUser);
		ed.selectAll();
		
        final OnClickListener onSubmit = new Dialog.OnClickListener()
		{
        	public void onClick(DialogInterface dialog, int which)
			{
				// prepare for submission
		        final ScoreloopManager sl = ScoreloopManagerSingleton.get();
		        final Continuation<Boolean> onContinue = new Continuation<Boolean>()
		        {
					public void withValue(Boolean value, Exception e)
					{
						// value is a Boolean that may be null. Only true, meaning the terms were
						// accepted, sends the score with its level and mode.
						if (value != null && value)
						{
							final Score gameScore = new Score(Double.valueOf(mState.score), null);
							gameScore.setLevel(mState.level);
							gameScore.setMode(mState.mode);
							sl.onGamePlayEnded(gameScore, false);
						}
						finish();
						
						score.name = ed.getText().toString();
						// The local table is saved only when the score earned a place and a name
						// was entered. That name becomes the default for next time.
						if (position >= 0 && !score.name.equals(""))
						{
							board.save(getApplicationContext());
							mConfig.lastUser = score.name;
							showLocalScore(position);
						}		
					}
		        };
				sl.askUserToAcceptTermsOfService(PlayActivity.this, onContinue);
			}
		};
		final OnClickListener onLocal = new Dialog.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
				
				score.name = ed.getText().toString();
				if (position >= 0 && !score.name.equals(""))
				{
					board.save(getApplicationContext());
					mConfig.lastUser = score.name;
					showLocalScore(position);
				}			
			}
		};
		
		// The dialog cannot be cancelled. Both buttons close this activity and may then save
		// locally, while submit also asks for online submission first.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("Your Score: " + mState.score)
			.setPositiveButton(R.string.submit_score, onSubmit)
			.setNeutralButton(R.string.game_over, onLocal);
			
		// Without a place on the board, the dialog has no message or name field, and neither
		// button saves the board.
		if (position >= 0)
		{
			builder.setMessage(R.string.top_score_message);
			builder.setView(view);
		}
		builder.show();
	}

	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {	
		// The RESULT_ codes come back from PauseActivity. Any other result does nothing here, and
		// onResume restarts the timer.
		switch(resultCode)
		{
			// End game offers the score dialog only for a positive score.
			case PauseActivity.RESULT_END_GAME:
				// go home
				if (mState.score > 0)
				{
					askToSubmitScore();
				}
				else
				{
					finish();
				}
				break;
				
			case PauseActivity.RESULT_SAVE_GAME:
				// save
				saveGameStateAndFinish();
				break;
				
			case PauseActivity.RESULT_RESTART:
				// restart
				startLevel(1);
				break;
		}
  }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// check landscape or portrait
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// move ad view to bottom container
			if (mAdView.getParent() == mAdContTop)
			{
				// Portrait moves the ad below the board. A fresh ad is requested only if the view
				// is actually shown.
				mAdContTop.removeAllViews();
				mAdContBottom.addView(mAdView);
				if (mAdView.isShown())
					mAdView.loadAd(new AdRequest());
			}
		}
		else
		{
			// move ad view to top container
			if (mAdView.getParent() == mAdContBottom)
			{
				// Landscape moves the ad above the board. On screens whose portrait height is 480
				// or less, it is hidden, and then no request is made.
				mAdContBottom.removeAllViews();
				mAdContTop.addView(mAdView);
				
				// remove ad view on smaller screens
				if (Utils.screenPortraitHeight(this) <= 480)
					mAdView.setVisibility(View.GONE);
					
				if (mAdView.isShown())
					mAdView.loadAd(new AdRequest());
			}
		}	
	}
}
