/*
 * Tests the per-game settings screen for today's game. The screen shows halves, period length,
 * overtime length and sort-by-jersey. Each accepted change is written to that game's preference
 * row, which stored() reads back through GamePreference.getOrCreate. Edits go through the change
 * listener first, as the dialog does, so a refused value is neither saved nor shown. An accepted
 * change sets the activity result to OK.
 */
package com.belsanex.basketball.preferences;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;

import app.ui.prefs.GamePreferencesFragment;

import com.belsanex.basketball.TestDb;
import com.belsanex.basketball.data.BasketballGamePreference;
import com.belsanex.basketball.data.BasketballGamePreferenceFactory;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.activities.GameBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * GamePrefs on TestDb's game of today, whose preferences belong to the home team.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePrefsTest {
	private SQLiteDatabase db;
	private GamePrefs activity;
	private GamePreferencesFragment fragment;

	@Before
	public void setUp() {
		db = TestDb.fillAppDatabase();
		activity = Robolectric.buildActivity(GamePrefs.class, new Intent(RuntimeEnvironment.getApplication(), GamePrefs.class)
				.putExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID, TestDb.GAME_TODAY.toString())).setup().get();
		ShadowLooper.idleMainLooper();
		fragment = (GamePreferencesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private BasketballGamePreference stored() {
		// Reads the row for today's game and the home team; getOrCreate makes the row if none
		// exists.
		return (BasketballGamePreference) GamePreference.getOrCreate(new BasketballGamePreferenceFactory(), db,
				TestDb.GAME_TODAY, TestDb.HOME_TEAM_SEASON, TestDb.GAME_TODAY_ID, TestDb.HOME_TEAM_SEASON_ID);
	}

	/** what the edit dialog does with typed text */
	private boolean type(EditTextPreference preference, String text) {
		// Returns false when the listener refuses the text. Only accepted text reaches the
		// preference.
		final boolean accepted = preference.callChangeListener(text);
		if (accepted) {
			preference.setText(text);
		}
		// Lets any error dialog show before the caller looks for it.
		ShadowLooper.idleMainLooper();
		return accepted;
	}

	@Test
	public void showsTheFourSettingsOfTheGame() {
		assertNotNull(fragment);
		assertFalse(((CheckBoxPreference) fragment.findPreference("pUseHalves")).isChecked());
		assertEquals("8", fragment.periodLengthPreference.getText());
		// The summary adds the unit to the stored number.
		assertEquals("Current value: 8 minutes", fragment.periodLengthPreference.getSummary().toString());
		assertEquals("4", fragment.overtimeLengthPreference.getText());
		assertTrue(((CheckBoxPreference) fragment.findPreference("pSortByJersey")).isChecked());
	}

	@Test
	public void periodLengthIsSavedAndReadBack() {
		assertTrue(type(fragment.periodLengthPreference, "12"));
		assertEquals(12, stored().periodLength);
		// An accepted change sets RESULT_OK, the code on which the game screen reloads its
		// preferences.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());

		// A new screen built from the same intent shows the saved 12.
		final GamePrefs again = Robolectric.buildActivity(GamePrefs.class, activity.getIntent()).setup().get();
		ShadowLooper.idleMainLooper();
		final GamePreferencesFragment shown = (GamePreferencesFragment) again.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		assertEquals("12", shown.periodLengthPreference.getText());
	}

	@Test
	public void zeroAndTextAreRefusedWithTheErrorDialog() {
		// Zero and non-numeric text each give their own message.
		final String[][] cases = {{"0", "Number of minutes must be a positive, whole number."}, {"abc", "Invalid number of minutes"}};
		for (String[] c : cases) {
			final String bad = c[0];
			assertFalse(bad, type(fragment.periodLengthPreference, bad));
			final Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(bad, dialog.isShowing());
			assertEquals(c[1], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			// Dismissed so the next case reads its own dialog from getLatestDialog.
			dialog.dismiss();
			assertEquals(bad, 8, stored().periodLength);
			assertEquals(bad, "8", fragment.periodLengthPreference.getText());
		}
		// A negative overtime is refused as well, keeping the stored 4.
		assertFalse(type(fragment.overtimeLengthPreference, "-2"));
		assertEquals(4, stored().overtimeLength);
		// No change is accepted in this test, so the result stays cancelled.
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
	}

	@Test
	public void checkboxesAreSaved() {
		final CheckBoxPreference halves = fragment.findPreference("pUseHalves");
		// Calling only the change listener is enough for both flags to be saved.
		assertTrue(halves.callChangeListener(true));
		final CheckBoxPreference jersey = fragment.findPreference("pSortByJersey");
		assertTrue(jersey.callChangeListener(false));
		assertTrue(stored().useHalves);
		assertFalse(stored().sortByJersey);
	}

	@Test
	public void withoutExtrasTheScreenCloses() {
		// With no game guid extra, the screen finishes during setup.
		final GamePrefs bare = Robolectric.buildActivity(GamePrefs.class).setup().get();
		assertTrue(bare.isFinishing());

		// The home button is handled and finishes the screen as well.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}
}
