/*
 * Checks the games list screen against the seeded database. The team and player stored in the
 * default shared preferences decide whether games are listed or a prompt is shown. Each test
 * stores its choice with choose(), opens the screen through open(), and reads the section views
 * once the loaders are done. Sync-update broadcasts make the list reload and change the posting
 * label on the game rows.
 */
package com.belsanex.basketball.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.belsanex.basketball.StartApp;
import com.belsanex.basketball.TestDb;
import com.belsanex.shared.activities.GameBaseActivity;
import com.belsanex.shared.activities.Preferences;
import com.belsanex.shared.sync.SyncUtilities;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamesListTest {
	SQLiteDatabase db;
	ActivityController<GamesList> controller;

	@Before
	public void setUp() {
		db = TestDb.fillAppDatabase();
		// Gives today's game away 3, home 2, the score the first test expects in its row.
		GameDetailTest.plays(db, TestDb.GAME_TODAY);
	}

	@After
	public void tearDown() {
		// Not every test opens the screen, so the controller can still be null here.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * commit() writes synchronously, so the screen sees the choice as soon as it opens or resumes.
	 * Passing null clears that key.
	 */
	private static void choose(Guid team, Guid player) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Preferences.KEY_TEAM_CREATOR_GUID, team == null ? null : team.toString())
				.putString(Preferences.KEY_PLAYER_CREATOR_GUID, player == null ? null : player.toString())
				.commit();
	}

	private GamesList open() throws InterruptedException {
		controller = Robolectric.buildActivity(GamesList.class).setup();
		// Games are loaded by loaders, and sections read before they finish would be empty.
		StartApp.waitForLoaders(controller.get());
		return controller.get();
	}

	@Test
	public void listsTheChosenTeamsGamesInSectionsAndATapOpensTheGame() throws Exception {
		choose(TestDb.HOME_TEAM_SEASON, TestDb.HOME_PLAYERS[0]);
		final GamesList list = open();
		final List<String> texts = StartApp.visibleTexts(list.mSections);
		// Kickoff times depend on the day the test runs, so any text with an h:mm time is dropped
		// before comparing. What is left is three headings, each followed by one game and its
		// away–home score.
		assertEquals(List.of("Today", "Lakeview Bears @ Riverside Hawks", "3–2", "Upcoming", "Riverside Hawks @ Lakeview Bears",
				"0–0", "Past", "Lakeview Bears @ Riverside Hawks", "0–0"), texts.stream().filter(t -> !t.matches(".*\\d:\\d\\d.*")).toList());

		// Child 1 is the game row just below the Today heading.
		list.mSections.getChildAt(1).performClick();
		final Intent game = shadowOf(list).getNextStartedActivity();
		assertEquals(GameDetail.class.getName(), game.getComponent().getClassName());
		assertEquals(TestDb.GAME_TODAY.toString(), game.getStringExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID));
	}

	@Test
	public void withoutTeamOrPlayerItSaysSoAndListsOnceChosen() throws Exception {
		final GamesList list = open();
		assertEquals(List.of("No team chosen yet. Choose your team and player in Settings."), StartApp.visibleTexts(list.findViewById(android.R.id.content)));

		choose(TestDb.AWAY_TEAM_SEASON, null);
		// The test relies on a pause and resume to make the screen read the choice again. A team
		// alone still gets a prompt.
		controller.pause().resume();
		assertEquals("No player chosen yet. Choose your player in Settings.", list.mMessage.getText().toString());

		choose(TestDb.AWAY_TEAM_SEASON, TestDb.AWAY_PLAYERS[0]);
		controller.pause().resume();
		StartApp.waitForLoaders(list);
		// Three headings and three game rows.
		assertEquals(6, list.mSections.getChildCount());
		assertEquals(List.of(), StartApp.visibleTexts(list.mMessage));
	}

	@Test
	public void settingsMenuOpensThePreferences() throws Exception {
		final GamesList list = open();
		list.onOptionsItemSelected(new RoboMenuItem(GamesList.MENU_SETTINGS));
		assertEquals(BasketballPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncUpdateReloadsAndRowsShowPostedOrErrored() throws Exception {
		choose(TestDb.HOME_TEAM_SEASON, TestDb.HOME_PLAYERS[0]);
		final GamesList list = open();
		// Marks every event as submitted and posted.
		db.execSQL("UPDATE events SET submittedOn = '1.0E12', postedOn = '1.0E12'");
		final Intent update = new Intent(SyncUtilities.ACTION_SYNC_UPDATE).addCategory(SyncUtilities.CATEGORY_ALL_GAMES);
		LocalBroadcastManager.getInstance(list).sendBroadcast(update);
		// The reload does not land at once, so the test idles until the label appears.
		StartApp.idleUntil(() -> StartApp.visibleTexts(list.mSections).contains("Posted"));
		assertTrue(StartApp.visibleTexts(list.mSections).contains("Posted"));

		// One errored event is enough for the game row to show the error label instead of Posted.
		db.execSQL("UPDATE events SET erroredOn = '1.0E12' WHERE creatorGuid = ?", new Object[]{GameDetailTest.eventGuid(1).toString()});
		LocalBroadcastManager.getInstance(list).sendBroadcast(update);
		StartApp.idleUntil(() -> StartApp.visibleTexts(list.mSections).contains("Not posted: error"));
		final List<String> texts = StartApp.visibleTexts(list.mSections);
		assertTrue(texts.contains("Not posted: error"));
		assertFalse(texts.contains("Posted"));
	}
}
