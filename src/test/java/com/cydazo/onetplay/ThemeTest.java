/*
 * Robolectric tests of custom themes. A theme is a .onet zip file in the Onet folder of external
 * storage that holds an onet.json description. Valid themes appear in the pause screen's theme
 * spinner after the two built-in ones. Choosing an invalid theme puts the game back on theme 0
 * with default padding and colours. The second test calls CustomTheme directly to cover its
 * defaults, index wrapping and rejection rules.
 */
package com.cydazo.onetplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Spinner;

import com.cydazo.onetplay.theme.CustomTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	/**
	 * For example, icons(2) gives "icons": ["icon0.png","icon1.png"]. Only the names are written;
	 * no image entries are added to the zip.
	 */
	private static String icons(int count) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < count; i++) {
			names.append(i == 0 ? "" : ",").append("\"icon").append(i).append(".png\"");
		}
		return "\"icons\": [" + names + "]";
	}

	/** Writes a theme file into the Onet folder of external storage, with onet.json if given. */
	private static File theme(String name, String json) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "Onet");
		dir.mkdirs();
		File file = new File(dir, name + ".onet");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// Without JSON, the zip holds only other.txt, so the theme has no onet.json.
		zip.putNextEntry(new ZipEntry(json == null ? "other.txt" : "onet.json"));
		zip.write((json == null ? "" : json).getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return file;
	}

	private static CustomTheme load(String json) throws IOException {
		return new CustomTheme(RuntimeEnvironment.getApplication().getResources(), theme("t", json).getPath());
	}

	/**
	 * Opens the pause screen over the game, picks a spinner position and resumes, so the choice
	 * takes effect on the game's view.
	 */
	private static void choose(Game game, int position) {
		PauseScreenTest.Pause pause = new PauseScreenTest.Pause(game, false);
		((Spinner) pause.activity.findViewById(R.id.theme)).setSelection(position);
		pause.click(R.id.resume);
		pause.close();
	}

	@Test
	public void customThemeIsListedAndUsedAndABadOneFallsBackToAnimal() throws IOException {
		// Mine lists the 36 icons a theme needs, but Bad lists only 35, so it is invalid yet still
		// listed.
		theme("Mine", "{" + icons(36) + ", \"iconPadding\": 0.2, \"normalColors\": [\"#ff0000\"]}");
		theme("Bad", "{" + icons(35) + "}");
		Game game = Game.newGame(GameMode.NORMAL);
		assertEquals(0.08f, game.view.getIconPadding(), 0);

		PauseScreenTest.Pause pause = new PauseScreenTest.Pause(game, false);
		Spinner themes = (Spinner) pause.activity.findViewById(R.id.theme);
		// Positions 0 and 1 are the built-in themes, and the two theme files follow them at
		// positions 2 and 3.
		assertEquals(4, themes.getCount());
		assertEquals("Fruits", themes.getItemAtPosition(1));
		assertEquals("Bad", themes.getItemAtPosition(2));
		assertEquals("Mine", themes.getItemAtPosition(3));
		pause.click(R.id.resume);
		pause.close();

		choose(game, 3);
		assertEquals(0.2f, game.view.getIconPadding(), 0);
		assertEquals(0xffff0000, game.view.getNormalColor());

		// Picking the invalid theme restores the default padding and colour and stores theme 0 in
		// the config.
		choose(game, 2);
		assertEquals(0.08f, game.view.getIconPadding(), 0);
		assertEquals(0xffd2fafa, game.view.getNormalColor());
		assertEquals(0, ((OnetApplication) game.activity.getApplication()).getConfig().theme);
	}

	@Test
	public void customThemeRules() throws IOException {
		// A theme with only its 36 icons is valid and takes defaults for everything else,
		// including no background.
		CustomTheme plain = load("{" + icons(36) + "}");
		assertTrue(plain.isValid());
		assertEquals(0.04f, plain.getIconPadding(), 0);
		assertEquals(0xffd5c9d8, plain.getNormalColor(4));
		assertEquals(null, plain.getBackground(0));
		CustomTheme colours = load("{" + icons(36) + ", \"tiles\": [\"t.png\"], \"backgrounds\": [\"a.png\", \"b.png\"],"
				+ " \"selectedColors\": [\"#010203\", \"#040506\"]}");
		assertTrue(colours.isValid());
		// Colour and background lists wrap by index, so index 3 in a list of two gives the second
		// entry (3 mod 2 = 1).
		assertEquals(0xff040506, colours.getSelectedColor(3));
		assertTrue(colours.getBackground(3) != null);

		// A theme is rejected when it has no onet.json, more than 36 icons, an empty tiles list,
		// or a colour string that cannot be parsed.
		assertFalse(load(null).isValid());
		assertFalse(load("{" + icons(37) + "}").isValid());
		assertFalse(load("{" + icons(36) + ", \"tiles\": []}").isValid());
		assertFalse(load("{" + icons(36) + ", \"matchColors\": [\"#12\"]}").isValid());
	}
}
