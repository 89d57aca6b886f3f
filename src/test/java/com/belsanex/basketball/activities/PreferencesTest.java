/*
 * Exercises the app settings screen on the seeded teams. The team list comes from the database,
 * and choosing a team fills the player list. Both choices go to the default shared preferences,
 * where a newly opened screen finds them again. choose() drives the list dialog as a user would,
 * and stored() reads back what was written.
 */
package com.belsanex.basketball.activities;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.belsanex.basketball.TestDb;
import com.belsanex.shared.activities.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The app settings (BasketballPreferences) on TestDb's teams and players.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private Preferences.SettingsFragment settings;

	@Before
	public void setUp() {
		TestDb.fillAppDatabase();
		settings = open();
	}

	private static Preferences.SettingsFragment open() {
		final BasketballPreferences activity = Robolectric.buildActivity(BasketballPreferences.class).setup().get();
		// Lets pending fragment work finish, so the settings fragment is attached before the
		// lookup.
		ShadowLooper.idleMainLooper();
		return (Preferences.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static SharedPreferences stored() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** opens the list's dialog and taps the entry, as a user does */
	private static void choose(ListPreference list, String entry) {
		list.performClick();
		ShadowLooper.idleMainLooper();
		final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Taps the row at the entry's index. A name not among the entries would give index -1.
		Shadows.shadowOf(items).performItemClick(Arrays.asList(list.getEntries()).indexOf(entry));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void teamAndPlayerChosenAreKept() {
		final EditTextPreference api = settings.findPreference(Preferences.KEY_API_URL);
		assertEquals(Preferences.DEFAULT_API_URL, api.getText());
		// Teams are offered away first, then home. No player is offered until a team is chosen.
		assertEquals(Arrays.asList(TestDb.AWAY_NAME, TestDb.HOME_NAME), Arrays.asList(settings.mTeam.getEntries()));
		assertEquals(0, settings.mPlayer.getEntries().length);

		choose(settings.mTeam, TestDb.HOME_NAME);
		// What is stored is the team-season guid, not the name shown.
		assertEquals(TestDb.HOME_TEAM_SEASON.toString(), stored().getString(Preferences.KEY_TEAM_CREATOR_GUID, null));
		// the home players by name: Bell, Diaz, Fox, Lee, Moss, Ortiz
		assertEquals(6, settings.mPlayer.getEntries().length);
		assertEquals("#33 Fay Bell", settings.mPlayer.getEntries()[0].toString());

		choose(settings.mPlayer, "#3 Ann Lee");
		assertEquals(TestDb.HOME_PLAYERS[0].toString(), stored().getString(Preferences.KEY_PLAYER_CREATOR_GUID, null));

		// A second screen reads the stored keys and shows both choices as its current entries.
		final Preferences.SettingsFragment again = open();
		assertEquals(TestDb.HOME_NAME, again.mTeam.getEntry().toString());
		assertEquals("#3 Ann Lee", again.mPlayer.getEntry().toString());
	}

	@Test
	public void anotherTeamDropsThePlayerOfTheFormerOne() {
		choose(settings.mTeam, TestDb.HOME_NAME);
		choose(settings.mPlayer, "#3 Ann Lee");

		choose(settings.mTeam, TestDb.AWAY_NAME);
		assertEquals(TestDb.AWAY_TEAM_SEASON.toString(), stored().getString(Preferences.KEY_TEAM_CREATOR_GUID, null));
		// Switching team removes the stored player of the former team, and the list now offers
		// away players.
		assertNull(stored().getString(Preferences.KEY_PLAYER_CREATOR_GUID, null));
		assertTrue(Arrays.asList(settings.mPlayer.getEntries()).contains("#1 Gail Park"));
	}

	@Test
	public void apiAddressIsASetting() {
		final EditTextPreference api = settings.findPreference(Preferences.KEY_API_URL);
		// setText stores the value at once, and the summary shows the stored address.
		api.setText("http://10.0.0.5:9000/api/");
		assertEquals("http://10.0.0.5:9000/api/", stored().getString(Preferences.KEY_API_URL, null));
		assertEquals("http://10.0.0.5:9000/api/", api.getSummary().toString());
	}
}
