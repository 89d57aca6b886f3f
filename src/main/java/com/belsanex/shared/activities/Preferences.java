/*
 * Builds the settings screen in code rather than from XML: an editable API address and two lists
 * filled from the database. The first list holds the user's team from team_seasons, and the second
 * a player from that team's players. The activity only hosts SettingsFragment, which reads the
 * database of its StatwareBaseActivity host. Choosing a team refills the player list and clears a
 * chosen player who is not on the new team.
 */
package com.belsanex.shared.activities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.belsanex.shared.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app settings: the web API address, and the user's team and player.
 */
public class Preferences extends StatwareBaseActivity {
	public static final String KEY_API_URL = "pref_api_url";
	public static final String DEFAULT_API_URL = "http://127.0.0.1:8765/api/";
	/** a team_seasons.creatorGuid */
	public static final String KEY_TEAM_CREATOR_GUID = "pref_team_creator_guid";
	/** a players.creatorGuid */
	public static final String KEY_PLAYER_CREATOR_GUID = "pref_player_creator_guid";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the fragment itself, so adding one again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragmentCompat {
		public ListPreference mTeam;
		public ListPreference mPlayer;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, @Nullable String rootKey) {
			final Context context = getPreferenceManager().getContext();
			final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

			final EditTextPreference apiUrl = new EditTextPreference(context);
			apiUrl.setKey(KEY_API_URL);
			apiUrl.setTitle(R.string.pref_api_url_title);
			apiUrl.setDefaultValue(DEFAULT_API_URL);
			apiUrl.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
			screen.addPreference(apiUrl);

			mTeam = new ListPreference(context);
			mTeam.setKey(KEY_TEAM_CREATOR_GUID);
			mTeam.setTitle(R.string.pref_team_title);
			mTeam.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			screen.addPreference(mTeam);

			mPlayer = new ListPreference(context);
			mPlayer.setKey(KEY_PLAYER_CREATOR_GUID);
			mPlayer.setTitle(R.string.pref_player_title);
			mPlayer.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			screen.addPreference(mPlayer);

			setPreferenceScreen(screen);

			fill(mTeam, "SELECT teamName, creatorGuid FROM team_seasons WHERE deletedOn IS NULL ORDER BY teamName");
			// The first player list follows the team already saved, read back through
			// mTeam.getValue().
			fillPlayers(mTeam.getValue());

			// The listener runs before the new value is stored, so it passes newValue instead of
			// reading mTeam. Returning true lets the change be saved.
			mTeam.setOnPreferenceChangeListener((preference, newValue) -> {
				fillPlayers((String) newValue);
				return true;
			});
		}

		/**
		 * Lists the players of the team; a chosen player not on it is cleared.
		 */
		public void fillPlayers(@Nullable String teamCreatorGuid) {
			// In SQLite, || gives NULL when any part is NULL, so each COALESCE drops only the
			// missing piece. Jersey 23, Ann, Lee shows as '#23 Ann Lee', and with no jersey it
			// shows as 'Ann Lee'.
			fill(mPlayer, "SELECT COALESCE('#' || jerseyNumber || ' ', '') || COALESCE(firstName || ' ', '') || COALESCE(lastName, ''), creatorGuid"
					+ " FROM players WHERE teamCreatorGuid = ? AND deletedOn IS NULL ORDER BY lastName, firstName",
					teamCreatorGuid == null ? "" : teamCreatorGuid);
			// findIndexOfValue returns -1 when the saved player guid is not among the new values,
			// so a choice from another team is removed.
			if (mPlayer.getValue() != null && mPlayer.findIndexOfValue(mPlayer.getValue()) < 0) {
				mPlayer.setValue(null);
			}
		}

		/**
		 * Sets the entries (column 0) and values (column 1) of the list from the query.
		 */
		private void fill(ListPreference list, String sql, String... args) {
			final SQLiteDatabase database = ((StatwareBaseActivity) requireActivity()).database;
			final List<String> entries = new ArrayList<>();
			final List<String> values = new ArrayList<>();
			// try-with-resources closes the cursor even if reading fails. A query with no rows
			// leaves both lists empty.
			try (Cursor cursor = database.rawQuery(sql, args)) {
				while (cursor.moveToNext()) {
					entries.add(cursor.getString(0));
					values.add(cursor.getString(1));
				}
			}
			// Entries and values are built from the same rows in the same order, so index i of
			// each refers to the same row.
			list.setEntries(entries.toArray(new String[0]));
			list.setEntryValues(values.toArray(new String[0]));
		}
	}
}
