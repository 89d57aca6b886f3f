/*
 * Lists the games of the team and player picked in the settings under today, future and past
 * headers, and opens a game on tap. Each onResume reads both ids from the default shared
 * preferences. If either is missing it shows a message instead; otherwise it restarts loader 0
 * only when an id changed. The loader callbacks rebuild the section views by hand from the
 * adapters in the loaded map, or show a no-games message.
 */
package com.belsanex.basketball.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import app.game.shared.model.Game;
import app.games.GamesLoader;

import com.belsanex.basketball.R;
import com.belsanex.shared.Data.IGamePreferenceFactory;
import com.belsanex.shared.activities.GameBaseActivity;
import com.belsanex.shared.activities.Preferences;
import com.belsanex.shared.activities.StatwareBaseActivity;
import com.belsanex.shared.util.Guid;

import java.util.Map;
import java.util.Objects;

/**
 * The start screen: the games of the team and player chosen in the settings, by section.
 */
public class GamesList extends StatwareBaseActivity implements LoaderManager.LoaderCallbacks<Map<String, Adapter>> {
	/**
	 * Screen name sent to metrics in onCreate.
	 */
	public static final String TAG = "ds.bb.GamesList";
	public static final int MENU_SETTINGS = 1;

	public TextView mMessage;
	public LinearLayout mSections;
	/**
	 * The ids the current loader was started with, as trimmed strings or null; onResume compares
	 * the settings against them to decide on a restart.
	 */
	public String mTeamGuid;
	public String mPlayerGuid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendScreenViewToMetrics(TAG);
		setContentView(R.layout.games_list);
		mMessage = findViewById(R.id.games_list_message);
		mSections = findViewById(R.id.games_list_sections);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The settings may have changed while another screen was shown.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final String team = emptyToNull(settings.getString(Preferences.KEY_TEAM_CREATOR_GUID, null));
		final String player = emptyToNull(settings.getString(Preferences.KEY_PLAYER_CREATOR_GUID, null));
		// On the first resume both fields are still null, so any pair of set ids counts as a
		// change and starts the loader.
		final boolean changed = !Objects.equals(team, mTeamGuid) || !Objects.equals(player, mPlayerGuid);
		mTeamGuid = team;
		mPlayerGuid = player;

		// Without both ids there is nothing to load, and a missing team is reported before a
		// missing player.
		if (team == null || player == null) {
			LoaderManager.getInstance(this).destroyLoader(0);
			mSections.removeAllViews();
			showMessage(team == null ? R.string.screens_no_team : R.string.screens_no_player);
		}
		else if (changed) {
			// If the ids are unchanged, the loader and the sections already shown are kept.
			LoaderManager.getInstance(this).restartLoader(0, null, this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.screens_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, BasketballPreferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@NonNull
	@Override
	public Loader<Map<String, Adapter>> onCreateLoader(int id, Bundle args) {
		final IGamePreferenceFactory preferenceFactory = injector.getInstance(IGamePreferenceFactory.class);
		return new GamesLoader(this, database, Guid.fromString(mTeamGuid), Guid.fromString(mPlayerGuid), preferenceFactory);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Map<String, Adapter>> loader, Map<String, Adapter> sections) {
		mSections.removeAllViews();
		// This array fixes the display order, and the map is keyed by the localized section title,
		// so each lookup uses the same string the header shows.
		final int[] titles = {R.string.gameslist_section_today, R.string.gameslist_section_future, R.string.gameslist_section_past};
		for (int title : titles) {
			// A null map or a missing title just skips that section.
			final Adapter adapter = sections == null ? null : sections.get(getString(title));
			if (adapter != null) {
				addSection(getString(title), adapter);
			}
		}
		// A section whose adapter has no games still adds its header, so in that case the message
		// is hidden too.
		if (mSections.getChildCount() == 0) {
			showMessage(R.string.screens_no_games);
		}
		else {
			mMessage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Map<String, Adapter>> loader) {
		mSections.removeAllViews();
	}

	/**
	 * Adds a header and one row per game; a tap opens the game.
	 */
	public void addSection(String title, Adapter adapter) {
		// The header is inflated with mSections as parent for its layout params but not attached,
		// so the explicit addView adds it once.
		final TextView header = (TextView) getLayoutInflater().inflate(R.layout.list_item_section, mSections, false);
		header.setText(title);
		mSections.addView(header);
		for (int i = 0; i < adapter.getCount(); i++) {
			final Game game = (Game) adapter.getItem(i);
			// No view is recycled here: each row is a fresh view from the adapter, because rows go
			// into a plain layout, not a list.
			final View row = adapter.getView(i, null, mSections);
			// The lambda captures this row's game, so each row opens its own game.
			row.setOnClickListener(v -> startActivity(new Intent(this, GameDetail.class)
					.putExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID, game.creatorGuid.toString())));
			mSections.addView(row);
		}
	}

	public void showMessage(int message) {
		mMessage.setText(message);
		mMessage.setVisibility(View.VISIBLE);
	}

	private static String emptyToNull(String value) {
		// A blank or whitespace-only setting counts as unset, the same as a missing key.
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}
}
