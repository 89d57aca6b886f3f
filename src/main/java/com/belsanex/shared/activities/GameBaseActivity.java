/*
 * Loads the contest for one game screen and its home and visitor teams during onCreate, then calls
 * the subclass's refreshPreferences. The game is named by the creator guid text in the intent.
 * When that text is absent or no contest has that guid, onCreate returns early, so the game fields
 * stay null and refreshPreferences is not called; subclasses must handle that.
 */
package com.belsanex.shared.activities;

import android.os.Bundle;

import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.ContestTeam;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.util.Guid;

/**
 * Base of the screens of one game: loads the game named by the intent extra
 * EXTRA_GAME_CREATOR_GUID and its teams before the subclass goes on.
 */
public abstract class GameBaseActivity extends StatwareBaseActivity {
	public static final String EXTRA_GAME_CREATOR_GUID = "com.belsanex.shared.GameBaseActivity.gameCreatorGuid";
	public static final String EXTRA_EVENT_CREATOR_GUID = "com.belsanex.shared.GameBaseActivity.eventCreatorGuid";

	public Guid gameCreatorGuid;
	public Contest mContest;
	public TeamSeason mHomeTeam;
	public TeamSeason mVisitorTeam;
	public TeamSeason mOnBehalfOf;
	public ContestTeam mHomeContestTeam;
	public ContestTeam mVisitorContestTeam;
	public long mGameTime;

	public abstract void refreshPreferences();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String guidText = getIntent().getStringExtra(EXTRA_GAME_CREATOR_GUID);
		// Null text skips Guid.fromString, while malformed text makes it throw
		// InvalidOrMissingGuidException, which is not caught here.
		gameCreatorGuid = guidText == null ? null : Guid.fromString(guidText);
		if (gameCreatorGuid == null) {
			return;
		}

		mContest = Contest.getByCreatorGuid(database, gameCreatorGuid);
		if (mContest == null) {
			return;
		}
		mHomeTeam = TeamSeason.getByCreatorGuid(database, mContest.homeTeamCreatorGuid);
		mVisitorTeam = TeamSeason.getByCreatorGuid(database, mContest.awayTeamCreatorGuid);
		// A contest with no onBehalfOfTeamSeasonId leaves mOnBehalfOf null instead of running a
		// query.
		mOnBehalfOf = mContest.onBehalfOfTeamSeasonId == null ? null
				: TeamSeason.getByTeamSeasonId(database, mContest.onBehalfOfTeamSeasonId);

		refreshPreferences();
	}
}
