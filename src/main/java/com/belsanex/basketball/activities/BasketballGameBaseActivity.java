/*
 * Adds basketball-specific preference loading and game clock setup to the shared game screen base.
 * On create it sets mGameTime to the maximum game time stored for the game creator. Preferences
 * load lazily on the first getPreferences call. refreshPreferences resolves the team season from
 * the contest's onBehalfOfTeamSeasonId, or falls back to the home team. The base-class fields
 * mContest, database, gameCreatorGuid and mHomeTeam must be set first, or no preferences load.
 */
package com.belsanex.basketball.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import app.util.DebugFlags;

import com.belsanex.basketball.data.BasketballContest;
import com.belsanex.basketball.data.BasketballGamePreference;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IGamePreferenceFactory;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.activities.GameBaseActivity;
import com.google.inject.Inject;

/**
 * A BaseActivity class for the game screens in Basketball.
 */
public abstract class BasketballGameBaseActivity extends GameBaseActivity {
	public static final String TAG = "ds.bb.GameBaseActivity";

	@Inject public IGamePreferenceFactory mGamePreferenceFactory;
	@Nullable public BasketballGamePreference mPreferences;

	/**
	 * Gets the preferences as a BasketballGamePreferences.
	 *
	 * @return null if could not read.
	 */
	@Nullable
	public BasketballGamePreference getPreferences() {
		// If refresh stops early, mPreferences stays null, so every later call tries the load
		// again.
		if (mPreferences == null) {
			refreshPreferences();
		}

		return mPreferences;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a creator guid, mGameTime keeps whatever value the base class gave it.
		if (gameCreatorGuid == null) {
			if (!DebugFlags.loggingDisabled) {
				Log.e(TAG, "missing gameCreatorGuid");
			}
		} else {
			// Update mGameTime
			mGameTime = BasketballContest.maxGameTime(database, gameCreatorGuid);
		}
	}

	@Override
	public void refreshPreferences() {
		BasketballGamePreference preferences = null;
		TeamSeason onBehalfOfTeam = null;

		// An early return leaves mPreferences as it was, so any earlier loaded value is kept.
		if (mContest == null || database == null ||
				mGamePreferenceFactory == null || gameCreatorGuid == null) {
			return;
		}

		// Load game preferences
		onBehalfOfTeam = TeamSeason.getByTeamSeasonId(database,
				mContest.onBehalfOfTeamSeasonId);

		// The contest's team season id may match no row, so the home team is used instead.
		if (onBehalfOfTeam == null) {
			onBehalfOfTeam = mHomeTeam;

			if (onBehalfOfTeam == null) {
				return;
			}
		}

		preferences = (BasketballGamePreference)
				GamePreference.getOrCreate(mGamePreferenceFactory, database, gameCreatorGuid,
						onBehalfOfTeam.CreatorGuid, mContest.gameId,
						onBehalfOfTeam.teamSeasonId);

		// A failed load still reaches the assignment below and replaces any earlier preferences
		// with null.
		if (preferences == null) {
			if (!DebugFlags.loggingDisabled) {
				Log.e(TAG, "Could not load game preferences for gameCreatorGuid: " + gameCreatorGuid);
			}
		}

		mPreferences = preferences;
	}
}
