/*
 * Drives the game detail screen under Robolectric on the seeded database. setUp writes six events
 * for today's game straight into the events table and then opens the screen on that game. Each
 * test switches the content fragment through the options menu (plays, shot chart or game
 * preferences), acts on its views and dialogs, and idles the main looper before it reads fragment
 * fields or the action bar title. plays and eventGuid are static and are also called from
 * GamesListTest, so both classes seed the same game.
 */
package com.belsanex.basketball.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belsanex.basketball.R;
import com.belsanex.basketball.StartApp;
import com.belsanex.basketball.TestDb;
import com.belsanex.basketball.preferences.GamePrefs;
import com.belsanex.shared.activities.GameBaseActivity;
import com.belsanex.shared.util.Guid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameDetailTest {
	/**
	 * Database from TestDb.fillAppDatabase. The tests write to it directly, both to seed rows and
	 * to change them while the screen is open.
	 */
	SQLiteDatabase db;
	/**
	 * Kept so tests can pause, resume and recreate the screen, and so tearDown can destroy it.
	 */
	ActivityController<GameDetail> controller;
	GameDetail detail;

	@Before
	public void setUp() {
		db = TestDb.fillAppDatabase();
		// Seeded before setup() takes the activity to resumed, so the first display already
		// includes these plays.
		plays(db, TestDb.GAME_TODAY);
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameDetail.class)
				.putExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID, TestDb.GAME_TODAY.toString());
		controller = Robolectric.buildActivity(GameDetail.class, intent).setup();
		detail = controller.get();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: the screens' receivers must be gone.
		controller.pause().stop().destroy();
	}

	/**
	 * Five plays (Q1-Q2): home 2 pt made; away 3 pt miss + home rebound; away foul; away 3 pt made;
	 * away turnover. Score: away 3, home 2.
	 */
	public static void plays(SQLiteDatabase db, Guid game) {
		// Six events in five plays. The missed three and its rebound share play 2, as event
		// numbers 1 and 2 within it. Quarter numbers follow from gameTime in event().
		final Guid home = TestDb.HOME_TEAM_SEASON, away = TestDb.AWAY_TEAM_SEASON;
		shot(db, 1, game, 1, 30, home, TestDb.HOME_PLAYERS[0], 2, 2, 20f, 12f);
		shot(db, 2, game, 2, 60, away, TestDb.AWAY_PLAYERS[0], 0, 3, 80f, 22f);
		final ContentValues rebound = event(3, game, "Rebound", 2, 2, 60, home, TestDb.HOME_PLAYERS[1]);
		rebound.put("isOffensive", 0);
		db.insertOrThrow("events", null, rebound);
		final ContentValues foul = event(4, game, "Foul", 3, 1, 90, away, TestDb.AWAY_PLAYERS[1]);
		foul.put("isTechnical", 0);
		db.insertOrThrow("events", null, foul);
		// Time 500 gives quarter 1 + 500/480 = 2 in event(), and so does 520 for the turnover
		// below.
		shot(db, 5, game, 4, 500, away, TestDb.AWAY_PLAYERS[2], 3, 3, 100f, 23f);
		db.insertOrThrow("events", null, event(6, game, "Turnover", 5, 1, 520, away, TestDb.AWAY_PLAYERS[0]));
	}

	public static Guid eventGuid(int n) {
		// Puts n in the 12-digit last group, so n = 5 gives e0000000-0000-4000-8000-000000000005.
		// Tests rebuild an event's guid from its number this way.
		return Guid.fromString(String.format("e0000000-0000-4000-8000-%012d", n));
	}

	/**
	 * Inserts one shot row. Points 0 marks a miss and sets wasMade to 0. A made shot must pass
	 * points equal to attempted.
	 */
	static void shot(SQLiteDatabase db, int n, Guid game, double play, long time, Guid team, Guid player, int points,
			int attempted, float angle, float distance) {
		final ContentValues v = event(n, game, "Shot", play, 1, time, team, player);
		v.put("points", points);
		v.put("attemptedPoints", attempted);
		v.put("wasMade", points > 0 ? 1 : 0);
		v.put("shotAngle", angle);
		v.put("shotDistance", distance);
		// Every shot gets the same court location; only angle and distance differ between shots.
		v.put("shotLocationX", 300);
		v.put("shotLocationY", 400);
		db.insertOrThrow("events", null, v);
	}

	/**
	 * Fills the columns common to all event types. The caller adds any type-specific columns and
	 * does the insert.
	 */
	static ContentValues event(int n, Guid game, String type, double play, int inPlay, long time, Guid team, Guid player) {
		final ContentValues v = new ContentValues();
		v.put("creatorGuid", eventGuid(n).toString());
		v.put("eventType", type);
		v.put("gameCreatorGuid", game.toString());
		v.put("teamCreatorGuid", team.toString());
		// Any team other than the home team season gets the away id.
		v.put("teamSeasonId", team.equals(TestDb.HOME_TEAM_SEASON) ? TestDb.HOME_TEAM_SEASON_ID : TestDb.AWAY_TEAM_SEASON_ID);
		v.put("playerCreatorGuid", player.toString());
		v.put("playNumberInGame", play);
		v.put("eventNumberInPlay", inPlay);
		v.put("gameTime", time);
		// Integer division by 480 seconds, the 8-minute quarter: time 90 gives 1, time 500 gives
		// 2, and time 1920 gives 5.
		v.put("quarterNumber", 1 + time / 480);
		return v;
	}

	/**
	 * Selecting the item replaces the content fragment. Idling lets that transaction run before
	 * the lookup, so the lookup finds the event list.
	 */
	private EventList showPlays() {
		detail.onOptionsItemSelected(new RoboMenuItem(GameDetail.MENU_PLAYS));
		ShadowLooper.idleMainLooper();
		return (EventList) detail.getSupportFragmentManager().findFragmentById(R.id.game_detail_content);
	}

	private ListView list(EventList plays) {
		return plays.requireView().findViewById(android.R.id.list);
	}

	private String title() {
		return detail.getSupportActionBar().getTitle().toString();
	}

	@Test
	public void opensOnEntryWithTeamsAndScoreInTheTitle() {
		assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.game_detail_content) instanceof Entry);
		// The away abbreviation and score come first: away 3 from the made three, home 2 from the
		// made two.
		assertEquals("LAK 3 @ RIV 2", title());
		assertEquals("Lakeview Bears @ Riverside Hawks", detail.getSupportActionBar().getSubtitle().toString());
	}

	@Test
	public void playByPlayListsPeriodTimesAndDescriptions() {
		final List<String> texts = StartApp.visibleTexts(showPlays().requireView());
		// Clock times count down from 08:00 within each quarter. gameTime 30 shows 07:30, 90 shows
		// 06:30, and 500 is 20 s into Q2, so it shows 07:40. The miss and its rebound both show
		// 07:00 because both have gameTime 60.
		assertEquals(List.of("Q1 07:30", "2 pt shot made by #3 Ann Lee", "Q1 07:00", "3 pt shot missed by #1 Gail Park",
				"Q1 07:00", "Defensive rebound by #5 Bea Moss", "Q1 06:30", "Personal foul on #4 Hope Adams",
				"Q2 07:40", "3 pt shot made by #11 Iris Young", "Q2 07:20", "Turnover for #1 Gail Park"), texts);
		assertFalse(detail.isShotChartVisible());
	}

	@Test
	public void tappedPlayOpensInEventEditAndItsSaveShowsInListAndTitle() throws Exception {
		final EventList plays = showPlays();
		// Rows follow event order (made two, missed three, rebound, foul, made three), so position
		// 4 is event 5.
		list(plays).performItemClick(null, 4, 4);
		final Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(EventEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(TestDb.GAME_TODAY.toString(), edit.getStringExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID));
		assertEquals(eventGuid(5).toString(), edit.getStringExtra(GameBaseActivity.EXTRA_EVENT_CREATOR_GUID));

		// The 3 pointer made becomes a miss.
		controller.pause();
		// The detail screen was paused just above, as it is when the editor covers it. The editor
		// gets its own controller.
		final EventEdit editor = Robolectric.buildActivity(EventEdit.class, edit).setup().get();
		StartApp.waitForLoaders(editor);
		editor.mThreePtMissedButton.performClick();
		editor.gSave.performClick();
		assertTrue(editor.isFinishing());
		// The save is handed to the sync, which marks the event posted or errored.
		for (int i = 0; i < 250 && DatabaseUtils.queryNumEntries(db, "events", "postedOn IS NOT NULL OR erroredOn IS NOT NULL") == 0; i++) {
			// Polls up to 250 times at 20 ms, about 5 s, until the save has reached the database
			// as posted or errored.
			Thread.sleep(20);
		}
		// Resumes only after the sync has written, so the screen can reload the edited event and
		// the score.
		controller.resume();
		ShadowLooper.idleMainLooper();

		assertEquals("3 pt shot missed by #11 Iris Young", plays.mPlays.get(4).subtitle);
		// With the three now missed, the away score drops from 3 to 0.
		assertEquals("LAK 0 @ RIV 2", title());
	}

	@Test
	public void longPressAsksAndYesDeletesTheWholePlayNoKeepsIt() {
		final EventList plays = showPlays();
		final ListView list = list(plays);
		// Position 2 is the rebound, event 3, whose play 2 also holds the missed three.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		assertEquals(eventGuid(3), plays.mFirstEventInPlayForDeleteDlg.CreatorGuid);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Answering no keeps all six rows.
		assertEquals(6, plays.mPlays.size());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Answering yes removes both events of play 2, leaving 4 rows.
		assertEquals(4, plays.mPlays.size());
		assertEquals("2 pt shot made by #3 Ann Lee", plays.mPlays.get(0).subtitle);
		assertEquals("Personal foul on #4 Hope Adams", plays.mPlays.get(1).subtitle);

		// Deleting a scoring play updates the score shown in the title.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After the first deletion, position 2 is the made three, so deleting it takes the away
		// score from 3 to 0.
		assertEquals("LAK 0 @ RIV 2", title());
	}

	@Test
	public void shotChartFiltersByTeamAndPlayerWithTheirCounts() {
		detail.onOptionsItemSelected(new RoboMenuItem(GameDetail.MENU_SHOT_CHART));
		final ShotChart chart = (ShotChart) detail.getSupportFragmentManager().findFragmentById(R.id.game_detail_content);
		assertTrue(detail.isShotChartVisible());
		// The seeded game has three shots: the made two, the missed three and the made three.
		assertEquals(3, chart.mChart.shots.length);
		assertNull(chart.mChart.teamGuid);
		assertEquals("All players", chart.mPlayers.get(0).get(ShotChart.KEY_NAME));
		// The first row is "All players", followed by six players per team.
		assertEquals(13, chart.mPlayers.size());
		assertEquals("Riverside Hawks", chart.mStats.get(0).get(ShotChart.KEY_NAME));
		// With no team filter, the stats start with the home team, which made its one shot.
		assertEquals("1/1", chart.mStats.get(0).get(ShotChart.KEY_FG));

		chart.mTeams.check(R.id.shot_chart_away);
		assertEquals(TestDb.AWAY_TEAM_SEASON, chart.mChart.teamGuid);
		assertEquals(7, chart.mPlayers.size());
		assertEquals("Lakeview Bears", chart.mStats.get(0).get(ShotChart.KEY_NAME));
		// The away team made one of two shots, and both were threes.
		assertEquals("1/2", chart.mStats.get(0).get(ShotChart.KEY_FG));
		assertEquals("1/2", chart.mStats.get(0).get(ShotChart.KEY_THREES));

		// Jerseys 1, 4, 11: Iris Young is the third player after "All players".
		final ListView players = chart.requireView().findViewById(R.id.shot_chart_players);
		players.performItemClick(null, 3, 3);
		ShadowLooper.idleMainLooper();
		assertEquals(TestDb.AWAY_PLAYERS[2], chart.mChart.playerGuid);
		assertEquals(1, chart.mStats.size());
		assertEquals("11", chart.mStats.get(0).get(ShotChart.KEY_JERSEY));
		assertEquals("1/1", chart.mStats.get(0).get(ShotChart.KEY_THREES));
		assertTrue(StartApp.visibleTexts(chart.requireView()).contains("#11"));

		// another team drops the player filter and its highlight; a recreated chart shows the filter it uses
		chart.mTeams.check(R.id.shot_chart_home);
		// Checking the other team also clears the checked player row.
		assertEquals(ListView.INVALID_POSITION, players.getCheckedItemPosition());
		controller.recreate();
		final ShotChart recreated = (ShotChart) controller.get().getSupportFragmentManager().findFragmentById(R.id.game_detail_content);
		// After recreate, the radio group shows both teams, and the chart has no team filter to
		// match it.
		assertEquals(R.id.shot_chart_both, recreated.mTeams.getCheckedRadioButtonId());
		assertNull(recreated.mChart.teamGuid);
	}

	@Test
	public void shownChartReloadsOnRefreshBroadcast() {
		detail.onOptionsItemSelected(new RoboMenuItem(GameDetail.MENU_SHOT_CHART));
		final ShotChart chart = (ShotChart) detail.getSupportFragmentManager().findFragmentById(R.id.game_detail_content);
		// A seventh event, a made home two at 540 s, is written without the chart knowing. Only
		// the broadcast makes the chart reload.
		shot(db, 7, TestDb.GAME_TODAY, 6, 540, TestDb.HOME_TEAM_SEASON, TestDb.HOME_PLAYERS[0], 2, 2, 0f, 10f);
		LocalBroadcastManager.getInstance(detail).sendBroadcast(new Intent(GameDetail.ACTION_REFRESH)
				.putExtra("com.belsanex.football.activities.GameDetail.key_fragment", EventEdit.URI));
		ShadowLooper.idleMainLooper();
		// There are now four shots, and home field goals go from 1/1 to 2/2.
		assertEquals(4, chart.mChart.shots.length);
		assertEquals("2/2", chart.mStats.get(0).get(ShotChart.KEY_FG));
	}

	@Test
	public void gamePrefsReloadPreferencesOnlyWhenChanged() {
		detail.onOptionsItemSelected(new RoboMenuItem(GameDetail.MENU_GAME_PREFS));
		final Intent prefs = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(GamePrefs.class.getName(), prefs.getComponent().getClassName());
		assertEquals(TestDb.GAME_TODAY.toString(), prefs.getStringExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID));

		// Changed behind the screen's back. The result code decides whether the screen reads the
		// change.
		db.execSQL("UPDATE game_preferences SET useHalves = 1 WHERE gameCreatorGuid = ?", new Object[]{TestDb.GAME_TODAY.toString()});
		shadowOf(detail).receiveResult(prefs, Activity.RESULT_CANCELED, null);
		// A cancelled result keeps the preferences already loaded.
		assertFalse(detail.getPreferences().useHalves);
		shadowOf(detail).receiveResult(prefs, Activity.RESULT_OK, null);
		assertTrue(detail.getPreferences().useHalves);
		// With halves on, the period label becomes H1, and time 30 still shows 07:30.
		assertEquals("H1 07:30", showPlays().mPlays.get(0).title);
	}
}
