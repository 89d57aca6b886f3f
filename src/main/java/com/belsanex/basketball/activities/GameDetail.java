package com.belsanex.basketball.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.court.ui.GameDetailRefreshReceiver;

import com.belsanex.basketball.R;
import com.belsanex.basketball.preferences.GamePrefs;
import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.IContestScore;
import com.belsanex.shared.Data.TeamSeason;

/**
 * One game: entry, play-by-play or shot chart, one at a time, switched from the action bar.
 */
public class GameDetail extends BasketballGameBaseActivity {
	public static final String TAG = "ds.bb.GameDetail";
	public static final String ACTION_REFRESH = "com.belsanex.basketball.activities.GameDetail.refresh";
	public static final int REQUEST_GAME_PREFS = 1;
	public static final int MENU_ENTRY = 1;
	public static final int MENU_PLAYS = 2;
	public static final int MENU_SHOT_CHART = 3;
	public static final int MENU_GAME_PREFS = 4;

	public final GameDetailRefreshReceiver mRefreshReceiver = new GameDetailRefreshReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendScreenViewToMetrics(TAG);
		setContentView(R.layout.game_detail);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// A recreated activity gets its shown fragment back from the fragment manager.
		if (savedInstanceState == null) {
			show(new Entry());
		}
		else {
			// the clock set in Entry, which may be later than the last event
			mGameTime = savedInstanceState.getLong("mGameTime", mGameTime);
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("mGameTime", mGameTime);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, new IntentFilter(ACTION_REFRESH));

		// Broadcasts sent while another screen was on top were missed, so the score is read again.
		if (database != null && gameCreatorGuid != null) {
			mContest = Contest.getByCreatorGuid(database, gameCreatorGuid);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setTitle(actionBar);
		}
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
		super.onPause();
	}

	/**
	 * Shows the teams and the score of mContest, visitors first: "LAK 3 @ RIV 2".
	 */
	public void setTitle(ActionBar actionBar) {
		if (mContest == null || database == null) {
			return;
		}
		// A negative score marks a score still to be calculated from the events.
		if (mContest.homeScore < 0 || mContest.awayScore < 0) {
			injector.getInstance(IContestScore.class).calculateTeamScores(this, database, mContest);
		}
		// Short names keep the score in view next to the menu items; the subtitle has the full names.
		actionBar.setTitle(getString(R.string.screens_game_title, shortName(mVisitorTeam), mContest.awayScore,
				shortName(mHomeTeam), mContest.homeScore));
		actionBar.setSubtitle(getString(R.string.screens_game_teams, mVisitorTeam == null ? "" : mVisitorTeam.teamName,
				mHomeTeam == null ? "" : mHomeTeam.teamName));
	}

	private static String shortName(TeamSeason team) {
		if (team == null) {
			return "";
		}
		return team.teamAcronym == null || team.teamAcronym.isEmpty() ? team.teamName : team.teamAcronym;
	}

	public boolean isShotChartVisible() {
		return getSupportFragmentManager().findFragmentById(R.id.game_detail_content) instanceof ShotChart;
	}

	public void show(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.game_detail_content, fragment).commitNow();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ENTRY, Menu.NONE, R.string.screens_entry).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_PLAYS, Menu.NONE, R.string.screens_plays).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_SHOT_CHART, Menu.NONE, R.string.screens_shot_chart).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_GAME_PREFS, Menu.NONE, R.string.screens_game_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case MENU_ENTRY:
				show(new Entry());
				return true;
			case MENU_PLAYS:
				show(new EventList());
				return true;
			case MENU_SHOT_CHART:
				show(new ShotChart());
				return true;
			case MENU_GAME_PREFS:
				startActivityForResult(new Intent(this, GamePrefs.class)
						.putExtra(EXTRA_GAME_CREATOR_GUID, gameCreatorGuid.toString()), REQUEST_GAME_PREFS);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_GAME_PREFS && resultCode == RESULT_OK) {
			// The shown screen reloads with these when it resumes.
			refreshPreferences();
		}
	}
}
