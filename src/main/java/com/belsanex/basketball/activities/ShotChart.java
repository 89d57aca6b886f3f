/*
 * Shows a game's shots on a court view, with a home/away/both team filter, a player list and
 * made/attempted counts per team and player. onResume registers the refresh receiver, labels the
 * team buttons, installs the check listener, fills the player list and then loads the shots;
 * onPause unregisters the receiver. A team change resets the player choice, rebuilds the player
 * list and reloads the shots from the database. A player click only refilters the shots already
 * loaded and recounts. mTeamGuid and mPlayerGuid drive both the chart and the stats, and mPlayers
 * and mStats are the adapters' own lists, changed in place and then announced with
 * notifyDataSetChanged.
 */
package com.belsanex.basketball.activities;

import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.court.ui.ShotChartCellBinder;
import app.court.ui.ShotChartRefreshReceiver;
import app.court.ui.ShotChartTextBinder;

import com.belsanex.basketball.R;
import com.belsanex.basketball.controls.ShotChartView;
import com.belsanex.basketball.data.BasketballEvent;
import com.belsanex.basketball.data.Shot;
import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.util.Guid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's shots on a court, for both teams, one team or one player, with made/attempted counts.
 */
public class ShotChart extends BasketballGameBaseFragment<GameDetail>
		implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	/**
	 * Passed as the screen name to sendScreenViewToMetrics.
	 */
	public static final String TAG = "ds.bb.ShotChart";
	/**
	 * Keys of the row maps used by both lists. The guid key is bound to no view but names the
	 * row's player, and it is null for the all-players and team rows.
	 */
	public static final String KEY_JERSEY = "jersey";
	public static final String KEY_NAME = "name";
	public static final String KEY_GUID = "guid";
	public static final String KEY_FG = "fg";
	public static final String KEY_THREES = "threes";
	public static final String KEY_FT = "ft";

	/**
	 * What the list binders are given; they draw with the layouts' own colours.
	 */
	public static class ShotChartPalette {
	}

	public final ShotChartPalette mPalette = new ShotChartPalette();
	/**
	 * Registered for GameDetail.ACTION_REFRESH only between onResume and onPause.
	 */
	public final ShotChartRefreshReceiver mRefreshReceiver = new ShotChartRefreshReceiver(this);
	/**
	 * The players adapter holds this very list, so it is cleared and refilled rather than
	 * replaced. After showPlayers its first row is always "All players".
	 */
	public final List<Map<String, Object>> mPlayers = new ArrayList<>();
	/**
	 * The stats adapter's own list, rebuilt in place by showStats.
	 */
	public final List<Map<String, Object>> mStats = new ArrayList<>();

	public ShotChartView mChart;
	public RadioGroup mTeams;
	public SimpleAdapter mPlayersAdapter;
	public SimpleAdapter mStatsAdapter;
	/** null = both teams / all players */
	public Guid mTeamGuid;
	/**
	 * Null means all players; set by onItemClick and reset on every team change.
	 */
	public Guid mPlayerGuid;
	/**
	 * The shots last loaded by getShots; null until a load succeeds.
	 */
	public List<Shot> mShots;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.shot_chart, container, false);
		mChart = view.findViewById(R.id.shot_chart_view);
		mTeams = view.findViewById(R.id.shot_chart_teams);
		// the filter is not kept over a recreation, so the views showing it are not restored either
		mTeams.setSaveFromParentEnabled(false);

		mPlayersAdapter = new SimpleAdapter(requireActivity(), mPlayers, R.layout.list_item_shot_player,
				new String[]{KEY_JERSEY, KEY_NAME}, new int[]{android.R.id.text1, android.R.id.text2});
		mPlayersAdapter.setViewBinder(new ShotChartTextBinder(mPalette));
		final ListView players = view.findViewById(R.id.shot_chart_players);
		players.setSaveFromParentEnabled(false);
		players.setAdapter(mPlayersAdapter);
		players.setOnItemClickListener(this);

		mStatsAdapter = new SimpleAdapter(requireActivity(), mStats, R.layout.list_item_shot_stats,
				new String[]{KEY_JERSEY, KEY_NAME, KEY_FG, KEY_THREES, KEY_FT},
				new int[]{android.R.id.text1, android.R.id.text2, R.id.shot_stats_fg, R.id.shot_stats_threes, R.id.shot_stats_ft});
		mStatsAdapter.setViewBinder(new ShotChartCellBinder(mPalette));
		((ListView) view.findViewById(R.id.shot_chart_stats)).setAdapter(mStatsAdapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		sendScreenViewToMetrics(TAG);
		LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mRefreshReceiver, new IntentFilter(GameDetail.ACTION_REFRESH));

		final Contest contest = getContest();
		if (contest != null) {
			((RadioButton) mTeams.findViewById(R.id.shot_chart_home)).setText(teamName(contest.homeTeamCreatorGuid));
			((RadioButton) mTeams.findViewById(R.id.shot_chart_away)).setText(teamName(contest.awayTeamCreatorGuid));
		}
		mTeams.setOnCheckedChangeListener(this);
		// Fills the player list first; getShots then recounts through showStats, which uses the
		// same shownTeams.
		showPlayers();
		getShots();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mRefreshReceiver);
		super.onPause();
	}

	/**
	 * Reloads the game's shots into the chart and the counts below it.
	 */
	public List<Shot> getShots() {
		final SQLiteDatabase database = getDatabase();
		// Returns without touching the chart or the counts when there is no database or game.
		if (database == null || getGameCreatorGuid() == null) {
			return null;
		}
		// Each call reads all of the game's shots; the chart applies the team and player filter.
		mShots = BasketballEvent.getShots(database, eventFactory(), getGameCreatorGuid());
		mChart.setShots(mShots, mTeamGuid, mPlayerGuid);
		showStats();
		return mShots;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		final Contest contest = getContest();
		// With no contest, a home or away check falls to the else branch and shows both teams.
		if (checkedId == R.id.shot_chart_home && contest != null) {
			mTeamGuid = contest.homeTeamCreatorGuid;
		}
		else if (checkedId == R.id.shot_chart_away && contest != null) {
			mTeamGuid = contest.awayTeamCreatorGuid;
		}
		else {
			mTeamGuid = null;
		}
		// Cleared because the chosen player need not be on the newly shown team.
		mPlayerGuid = null;
		showPlayers();
		((ListView) requireView().findViewById(R.id.shot_chart_players)).clearChoices();
		getShots();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mPlayers directly; row 0 ("All players") has a null guid, so
		// tapping it clears the player filter.
		mPlayerGuid = (Guid) mPlayers.get(position).get(KEY_GUID);
		// Reuses mShots without reading the database again.
		mChart.setShots(mShots, mTeamGuid, mPlayerGuid);
		showStats();
	}

	/**
	 * The teams the filter covers: the chosen one, or home and visitors.
	 */
	public List<Guid> shownTeams() {
		// Empty when no team is chosen and there is no contest; the player list is then only "All
		// players" and the counts are empty.
		final List<Guid> teams = new ArrayList<>();
		final Contest contest = getContest();
		if (mTeamGuid != null) {
			teams.add(mTeamGuid);
		}
		else if (contest != null) {
			teams.add(contest.homeTeamCreatorGuid);
			teams.add(contest.awayTeamCreatorGuid);
		}
		return teams;
	}

	/**
	 * "All players" and then the players of the shown teams.
	 */
	public void showPlayers() {
		mPlayers.clear();
		mPlayers.add(row(null, getString(R.string.screens_all_players), null));
		for (Guid team : shownTeams()) {
			mPlayers.addAll(roster(team));
		}
		mPlayersAdapter.notifyDataSetChanged();
	}

	/**
	 * Counts per team (no jersey) and per player; only the chosen player's when one is chosen.
	 */
	public void showStats() {
		mStats.clear();
		final SQLiteDatabase database = getDatabase();
		final Guid game = getGameCreatorGuid();
		if (database != null && game != null) {
			for (Guid team : shownTeams()) {
				final List<Map<String, Object>> rows = new ArrayList<>();
				// The team total row (null jersey and guid) appears only when no player is chosen.
				if (mPlayerGuid == null) {
					rows.add(row(null, teamName(team), null));
				}
				for (Map<String, Object> player : roster(team)) {
					if (mPlayerGuid == null || mPlayerGuid.equals(player.get(KEY_GUID))) {
						rows.add(player);
					}
				}
				// roster returns fresh maps, so writing the counts into them leaves mPlayers
				// unchanged.
				for (Map<String, Object> row : rows) {
					final int[] s = BasketballEvent.getShotStats(database, eventFactory(), game, team, (Guid) row.get(KEY_GUID));
					// Slots: 2 made, 2 missed, 3 made, 3 missed, FT made, FT missed.
					row.put(KEY_FG, (s[0] + s[2]) + "/" + (s[0] + s[1] + s[2] + s[3]));
					row.put(KEY_THREES, s[2] + "/" + (s[2] + s[3]));
					row.put(KEY_FT, s[4] + "/" + (s[4] + s[5]));
					mStats.add(row);
				}
			}
		}
		// Runs even when nothing was loaded, so the cleared list shows as empty.
		mStatsAdapter.notifyDataSetChanged();
	}

	public List<Map<String, Object>> roster(Guid team) {
		final List<Map<String, Object>> players = new ArrayList<>();
		final SQLiteDatabase database = getDatabase();
		// Any missing input gives an empty roster.
		if (database == null || team == null || getGameCreatorGuid() == null || getPreferences() == null) {
			return players;
		}
		final Cursor cursor = TeamSeason.getTeamGameRosterInfoCursor(database, team, getGameCreatorGuid(), getPreferences());
		try {
			final int jersey = cursor.getColumnIndex("jersey");
			final int firstName = cursor.getColumnIndex("firstName");
			final int lastName = cursor.getColumnIndex("lastName");
			final int guid = cursor.getColumnIndex("creatorGuid");
			while (cursor.moveToNext()) {
				final String first = DB.getStringOrNull(cursor, firstName);
				final String last = DB.getStringOrNull(cursor, lastName);
				// Missing parts become "" before trimming: first null and last "Lee" gives "Lee",
				// and both null give "".
				final String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
				players.add(row(DB.getStringOrNull(cursor, jersey), name, DB.getGuidOrNull(cursor, guid)));
			}
		}
		finally {
			// Closed in finally so a failed read does not leave the cursor open.
			cursor.close();
		}
		return players;
	}

	public static Map<String, Object> row(String jersey, String name, Guid guid) {
		final Map<String, Object> row = new HashMap<>();
		row.put(KEY_JERSEY, jersey);
		row.put(KEY_NAME, name);
		row.put(KEY_GUID, guid);
		return row;
	}

	public String teamName(Guid team) {
		// "" when there is no database, no team, or no team season for the guid.
		final TeamSeason teamSeason = getDatabase() == null || team == null ? null : TeamSeason.getByCreatorGuid(getDatabase(), team);
		return teamSeason == null ? "" : teamSeason.teamName;
	}

	public IEventFactory eventFactory() {
		return getInjector().getInstance(IEventFactory.class);
	}
}
