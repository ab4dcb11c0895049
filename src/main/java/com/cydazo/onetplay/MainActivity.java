/*
 * Runs the main menu. It closes at once when the launcher only brings it to front or when the
 * package check fails. Otherwise it wires the buttons and syncs the music icon, installs a theme
 * file when opened with a view intent, and checks once per run for an update. Play either resumes
 * the saved game or asks for a mode; both routes start PlayActivity and request an interstitial ad
 * that onResume shows on return. Theme copying and the update request run in AsyncTasks that
 * report back on the UI thread.
 */
package com.cydazo.onetplay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.cydazo.onetplay.theme.Theme;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;
import com.scoreloop.client.android.ui.ScoreloopManager;
import com.scoreloop.client.android.ui.ScoreloopManagerSingleton;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	private static final String INTERSTITIAL_AD = "YOUR_INTERSTITIAL_AD_ID";

	private Button mSound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Relaunching from the launcher while already running only brings the task to front
		Intent intent = getIntent();
		if (intent.getAction().equals(Intent.ACTION_MAIN)) {
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				finish();
				return;
			}
		}

		// A failed check closes the activity before any layout is set.
		if (!checkPackage()) {
			finish();
			return;
		}

		setContentView(R.layout.main);

		mSound = findViewById(R.id.sound);
		mSound.setOnClickListener(doSound);
		findViewById(R.id.play).setOnClickListener(doPlay);
		findViewById(R.id.score).setOnClickListener(doScore);
		findViewById(R.id.instruction).setOnClickListener(doInstruction);
		findViewById(R.id.exit).setOnClickListener(doExit);
		findViewById(R.id.credit).setOnClickListener(doCredit);
		findViewById(R.id.scoreloop).setOnClickListener(doScoreloop);

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.version)).setText("v" + pi.versionName);
		}
		catch(PackageManager.NameNotFoundException e) {
		}

		mApp.syncMusic();
		updateMusicIcon();

		mStartAppAd = new StartAppAd(this);

		// A view intent carries a theme file; only the URI's path is used, so the file is read
		// directly from storage.
		if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			Uri uri = getIntent().getData();
			installTheme(uri.getPath());
		}

		// The flag lives on mApp rather than this activity, so recreating the menu does not repeat
		// the check.
		if (!mApp.isUpdateChecked()) {
			mApp.setUpdateChecked(true);
			checkUpdate();
		}
	}

	@Override
	protected void onDestroy() {
		// Music is released only when the menu really closes, not when it is destroyed to be
		// recreated.
		if (isFinishing()) {
			mApp.releaseMusicPlayer();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateMusicIcon();
		mStartAppAd.onResume();
		// The ad is shown only once it is ready; clearing the field afterwards lets
		// requestInterstitial load a new one next time.
		if (mInterstitial != null) {
			if (mInterstitial.isReady()) {
				mInterstitial.show();
				mInterstitial = null;
			}
		}
	}

	private InterstitialAd mInterstitial;
	private void requestInterstitial() {
		// At most one ad loads at a time; a call while one is pending or unshown does nothing.
		if (mInterstitial == null) {
			mInterstitial = new InterstitialAd(this, INTERSTITIAL_AD);
			AdRequest adRequest = new AdRequest();
			mInterstitial.loadAd(adRequest);
		}
	}

	private final View.OnClickListener doScore = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, ScoreActivity.class);
			intent.putExtra(ScoreActivity.MODE, mConfig.gameMode);
			startActivity(intent);
		}
	};

	private final View.OnClickListener doInstruction = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(MainActivity.this, InstructionActivity.class));
		}
	};

	private final View.OnClickListener doExit = new View.OnClickListener() {
		public void onClick(View v) {
			onBackPressed();
		}
	};

	private final View.OnClickListener doSound = new View.OnClickListener() {
		public void onClick(View v) {
			mApp.toggleMusic();
			updateMusicIcon();
		}
	};

	private final View.OnClickListener doCredit = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(MainActivity.this, CreditActivity.class));
		}
	};

	private final View.OnClickListener doScoreloop = new View.OnClickListener() {
		public void onClick(View v) {
			final ScoreloopManager scoreloop = ScoreloopManagerSingleton.get();
			final Continuation<Boolean> onContinue = new Continuation<Boolean>() {
                public void withValue(Boolean accepted, Exception e) {
                    if (accepted != null && accepted.booleanValue()) {
                    	Intent intent = new Intent(MainActivity.this, LeaderboardsScreenActivity.class);
            			intent.putExtra("mode", mConfig.gameMode);
            			intent.putExtra("leaderboard", 2);
            			startActivity(intent);
                    }
                    else {
						Toast.makeText(MainActivity.this, R.string.scoreloop_disabled, Toast.LENGTH_SHORT).show();
                    }
                }
            };
			scoreloop.askUserToAcceptTermsOfService(MainActivity.this, onContinue);
		}
	};

	private final View.OnClickListener doPlay = new View.OnClickListener() {
		public void onClick(View v) {
			final String json = getSharedPreferences(PlayActivity.SAVE_PREF_NAME, MODE_PRIVATE).getString(PlayActivity.SAVE_KEY_NAME, null);
			final GameState state = GameState.fromJson(json);
			// A missing or unparsable save gives a null state, so the player goes straight to mode
			// choice.
			if (state != null) {
				askForContinue(json, state);
			}
			else {
				askForGameMode();
			}
		}
	};

	private void askForGameMode() {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The chosen row index becomes the mode number, so the order of mode_item must
				// follow GameMode's codes.
				mConfig.gameMode = item;
				dialog.dismiss();
				Intent intent = new Intent(MainActivity.this, PlayActivity.class);
				intent.putExtra(PlayActivity.MODE, mConfig.gameMode);
				startActivity(intent);
				requestInterstitial();
			}
		};
		// Passing -1 leaves no row preselected, so a tap is needed to start.
		new AlertDialog.Builder(this)
			.setTitle(R.string.mode_title)
			.setSingleChoiceItems(R.array.mode_item, -1, onClick)
			.show();
	}
	
	private void askForContinue(final String json, final GameState state) {
		DialogInterface.OnClickListener doContinue = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The saved mode is copied into the config, and PlayActivity receives the raw JSON
				// rather than the parsed state.
				mConfig.gameMode = state.mode;
				Intent intent = new Intent(MainActivity.this, PlayActivity.class);
				intent.putExtra(PlayActivity.STATE, json);
				startActivity(intent);
				requestInterstitial();
			}
		};

		DialogInterface.OnClickListener doNewGame = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				askForGameMode();
			}
		};

		new AlertDialog.Builder(this)
			.setMessage(R.string.continue_message)
			.setPositiveButton(R.string.continue_label, doContinue)
			.setNeutralButton(R.string.new_game, doNewGame)
			.show();
	}

	private void updateMusicIcon() {
		// Clearing the old drawable's callback detaches it from the button before it is replaced.
		if (mSound.getBackground() != null) {
			mSound.getBackground().setCallback(null);
		}
		mSound.setBackgroundResource(mConfig.musicEnabled ? R.drawable.sound_on : R.drawable.sound_off);
	}

	private StartAppAd mStartAppAd;
	@Override
	public void onBackPressed() {
		Random rand = new Random();
		// nextInt(2) gives 0 or 1, so each of the two ad providers is chosen about half the time
		// before normal back handling.
		if (rand.nextInt(2) == 0) {
			mStartAppAd.showAd();
		}
		else {
			AppBrain.getAds().showInterstitial(this);
		}
		super.onBackPressed();
	}

	private void installTheme(final String file) {
		new AsyncTask<String, Integer, Boolean>() {
			private String mTheme;
			private int mSize;
			private ProgressDialog mDialog;

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (mDialog == null) {
					mDialog = new ProgressDialog(MainActivity.this);
					mDialog.setCancelable(false);
					mDialog.setIndeterminate(false);
					mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mDialog.setMessage("Installing theme: " + mTheme);
					mDialog.setMax(mSize);
					mDialog.show();
				}
				mDialog.setProgress(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				if (result) {
					Toast.makeText(MainActivity.this, R.string.theme_install_success, Toast.LENGTH_SHORT).show();
				}
				else {
					Toast.makeText(MainActivity.this, R.string.theme_install_failed, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected Boolean doInBackground(String... params) {
				File dir = new File(Environment.getExternalStorageDirectory(), Theme.DIRECTORY);
				File src = new File(params[0]);
				File dst = new File(dir, src.getName());
				// A file already in the theme folder needs no copy and counts as a success without
				// showing the dialog.
				if (src.getAbsolutePath().equalsIgnoreCase(dst.getAbsolutePath())) {
					return true;
				}

				mTheme = src.getName();
				// Removes as many trailing characters as Theme.EXTENSION has, so a file named like
				// forest plus the extension shows as forest.
				mTheme = mTheme.substring(0, mTheme.length() - Theme.EXTENSION.length());
				mSize = (int) src.length();

				// mTheme and mSize are set before this first update, because onProgressUpdate
				// builds the dialog from them.
				publishProgress(0);

				InputStream in = null;
				OutputStream out = null;
				try {
					// A file of this app's own data folder is private and is not copied out
					String data = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
					// The separator after the data folder path stops a sibling folder whose name
					// merely begins with the same text from matching.
					if (src.getCanonicalPath().startsWith(data)) {
						return false;
					}

					// mkdirs returns false when the folder already exists, so only a path that is
					// still not a directory is an error.
					if (!dir.mkdirs()) {
						if (!dir.isDirectory()) {
							throw new RuntimeException("Cannot create directory " + dir.getAbsolutePath());
						}
					}

					in = new BufferedInputStream(new FileInputStream(src));
					out = new BufferedOutputStream(new FileOutputStream(dst));

					byte[] buf = new byte[8192];
					int len;
					int total = 0;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
						total += len;
						// Progress is the running byte total, matching the dialog maximum of the
						// source length.
						publishProgress(total);
					}

					out.close();
					in.close();

					return true;
				}
				catch (Exception e) {
					e.printStackTrace();
					// Any failure removes the partly written copy so no truncated theme is left
					// behind.
					dst.delete();
					return false;
				}
				finally {
					// These closes cover streams left open when an exception skipped the ones in
					// the try; a second close after success has its exception ignored.
					if (in != null) {
						try {
							in.close();
						}
						catch (IOException e) {
						}
					}
					if (out != null) {
						try {
							out.close();
						}
						catch (IOException e) {
						}
					}
				}
			}
		}.execute(file);
	}

	// Verifies the package name against its expected MD5 digest
	private boolean checkPackage() {
		// Sixteen bytes, the size of an MD5 digest; Arrays.equals needs both length and every byte
		// to match.
		byte[] pkg = { 
				(byte)0x20, (byte)0x69, (byte)0x1d, (byte)0xf3, (byte)0x6e, (byte)0xa0, (byte)0x67, (byte)0x9e,
				(byte)0xe5, (byte)0x11, (byte)0xd1, (byte)0x9e, (byte)0x11, (byte)0x93, (byte)0x06, (byte)0xb6
		};

		boolean equal = false;
		try {
			String packageName = getPackageName();
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(packageName.getBytes());
			equal = Arrays.equals(pkg, digest);
		}
		catch (NoSuchAlgorithmException e) {
		}
		return equal;
	}

	private static final String URL = "http://examplesoft.example/api/update.php";
	private void checkUpdate() {
		final PackageManager pm = getPackageManager();
		final String packageName = getPackageName();
		final String installer = pm.getInstallerPackageName(packageName);

		// Stays empty if the package info lookup fails, so the request then sends an empty v
		// parameter.
		String version = "";
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			version = pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		}

		StringBuilder url = new StringBuilder(URL);
		url.append("?os=Android&id=");
		url.append(packageName);
		url.append("&v=");
		url.append(version);
		// The ins parameter is sent only when an installer is known.
		if (installer != null) {
			url.append("&ins=");
			url.append(installer);
		}

		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					URL url = new URL(params[0]);
					URLConnection conn = url.openConnection();
					InputStream in = conn.getInputStream();

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int c;
					// The whole reply is read into memory, then decoded as UTF-8 and parsed as a
					// JSON object whose url field is required.
					while ((c = in.read()) != -1) {
						out.write(c);
					}
					in.close();
					String jsonString = out.toString("UTF-8");
					JSONObject json = new JSONObject(jsonString);
					String link = json.getString("url");
					// Any failure, such as a network error, a non-JSON reply, a missing url field
					// or a link that fails isUpdateLink, gives null and so no dialog.
					return isUpdateLink(Uri.parse(link)) ? link : null;
				}
				catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(final String result) {
				// This runs on the UI thread, so a dialog can be shown here; a null result means
				// no update.
				if (result != null) {
					DialogInterface.OnClickListener doUpdate = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
						}
					};
					new AlertDialog.Builder(MainActivity.this)
						.setCancelable(true)
						.setMessage(R.string.update_message)
						.setPositiveButton(R.string.update, doUpdate)
						.setNegativeButton(R.string.cancel, null)
						.show();
				}
			}
		}.execute(url.toString());
	}

	// An update link leads to this app's page in a store, or to the update server's own site
	private boolean isUpdateLink(Uri link) {
		String scheme = link.getScheme();
		if ("market".equals(scheme) || "amzn".equals(scheme)) {
			// Store links must name this app: market links in their id parameter, amzn links in p.
			// For example, a market link whose id is another package is refused.
			return getPackageName().equals(link.getQueryParameter("market".equals(scheme) ? "id" : "p"));
		}
		// Web links must use the same host as the update server, compared without case; a link
		// with no host does not match.
		return ("http".equals(scheme) || "https".equals(scheme))
				&& Uri.parse(URL).getHost().equalsIgnoreCase(link.getHost());
	}
}
