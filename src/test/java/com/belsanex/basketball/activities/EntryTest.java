/*
 * Drives the Entry fragment inside GameDetail under Robolectric against the TestDb fixture. Plays
 * are recorded by clicking buttons, bench lists and dialogs. Results are checked in the views, the
 * action bar title, the play list and shot chart fragments, and SQL counts on the shared database.
 * setUp fills the database, opens GameDetail on today's game and waits in settle until Entry's
 * loaders finish. Most interaction helpers end with settle so that the next assertion sees the
 * reloaded state. Tests that need players on court call putInFive first.
 */
package com.belsanex.basketball.activities;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.preference.PreferenceManager;

import app.core.db.service.AuthService;
import app.game.shared.util.CourtPoint;
import app.geometry.PolarVector;
import app.ui.list.EventListItem;

import com.belsanex.basketball.R;
import com.belsanex.basketball.StartApp;
import com.belsanex.basketball.TestDb;
import com.belsanex.basketball.controls.Court;
import com.belsanex.basketball.controls.PlayerButton;
import com.belsanex.basketball.data.BasketballLineupPlayer;
import com.belsanex.basketball.data.Shot;
import com.belsanex.basketball.dialogs.AssistDialogFragment;
import com.belsanex.basketball.dialogs.ReboundDialogFragment;
import com.belsanex.shared.activities.GameBaseActivity;
import com.belsanex.shared.activities.Preferences;
import com.belsanex.shared.dialogs.TimePickerDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Recording a game in Entry, shown in GameDetail, on TestDb's game of today.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
	/**
	 * This is the same instance the app uses, so count sees the rows the screens write.
	 */
	private SQLiteDatabase db;
	private ActivityController<GameDetail> controller;
	private GameDetail activity;
	private Entry entry;

	@Before
	public void setUp() {
		db = TestDb.fillAppDatabase();
		// setup() takes the activity through create, start and resume, so Entry's views exist when
		// it returns.
		controller = Robolectric.buildActivity(GameDetail.class, new Intent(RuntimeEnvironment.getApplication(), GameDetail.class)
				.putExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID, TestDb.GAME_TODAY.toString())).setup();
		activity = controller.get();
		// Entry is looked up by its container id. recreate repeats this lookup because a recreated
		// activity holds a new fragment instance.
		entry = (Entry) activity.getSupportFragmentManager().findFragmentById(R.id.game_detail_content);
		settle();
	}

	/** unregisters the screens' receivers, which the static LocalBroadcastManager would keep */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** waits for Entry's background load and runs what it posts */
	private void settle() {
		// Runs at most 500 rounds, 10 ms apart, for about 5 seconds. Each round first runs the
		// tasks posted to the main looper, so loader results delivered there are applied before
		// the running check.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (!LoaderManager.getInstance(entry).hasRunningLoaders()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("Entry did not load");
	}

	private void recreate() {
		// recreate destroys and rebuilds the activity, so the cached activity and entry references
		// would otherwise point to the dead instances.
		controller.recreate();
		activity = controller.get();
		entry = (Entry) activity.getSupportFragmentManager().findFragmentById(R.id.game_detail_content);
		settle();
	}

	private void click(View v) {
		// performClick returns false when the view has no click listener, so this assertion
		// catches a tag that finds an unwired view.
		assertTrue(v.performClick());
		settle();
	}

	private void tapped(String tag) {
		// Event buttons are found by their tag inside the entry_events container.
		click(entry.getView().findViewById(R.id.entry_events).findViewWithTag(tag));
	}

	private void putInFive() {
		for (int i = 0; i < 5; i++) {
			// Each round takes bench position 0 on each side. Five rounds move the first five
			// players, in bench order, onto the court and leave the sixth on the bench.
			entry.mHomeBenchList.performItemClick(null, 0, 0);
			entry.mAwayBenchList.performItemClick(null, 0, 0);
		}
		settle();
	}

	private List<String> onCourt(PlayerButton[] buttons) {
		final List<String> names = new ArrayList<>();
		for (PlayerButton b : buttons) {
			// Hidden buttons stand for empty court slots, so only visible labels are collected.
			if (b.getVisibility() == View.VISIBLE) {
				names.add(b.text);
			}
		}
		return names;
	}

	private List<String> bench(ListView list) {
		final List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Bench rows are compared by last name only.
			names.add(((BasketballLineupPlayer) list.getAdapter().getItem(i)).lastName);
		}
		return names;
	}

	private void shoot(int x, int y, String type) {
		// Calls the court's first tap listener directly, bypassing touch handling, then picks the
		// shot type by its tag.
		entry.mCourt.tapListeners.get(0).onCourtTapped(new CourtPoint(x, y));
		click(entry.mShotEvents.findViewWithTag(type));
	}

	private <T> T dialog(String tag) {
		// The cast is unchecked, so a fragment of another type fails with ClassCastException where
		// the caller uses it.
		@SuppressWarnings("unchecked") final T f = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f;
	}

	private int count(String sql, Object... args) {
		final String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			// Arguments are bound as their toString form, so a Guid matches the guid text stored
			// in the tables.
			a[i] = args[i].toString();
		}
		try (Cursor c = db.rawQuery(sql, a)) {
			// Meant only for single-row aggregate queries; the result of moveToFirst is not
			// checked.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void recordsPlaysThatReachPlayByPlayTitleAndShotChart() {
		putInFive();
		assertEquals(List.of("3 Lee", "5 Moss", "10 Diaz", "12 Fox", "21 Ortiz"), onCourt(entry.mHomeButtons));
		assertEquals(5, onCourt(entry.mAwayButtons).size());
		assertEquals(List.of("Bell"), bench(entry.mHomeBenchList));
		assertEquals(List.of("Cole"), bench(entry.mAwayBenchList));
		// 10 open substitution rows mean all five players on each side entered and none has
		// exited.
		assertEquals(10, count("SELECT COUNT(*) FROM substitutions WHERE secondExitedOn IS NULL AND contestPlayer_id IN "
				+ "(SELECT _id FROM contest_players WHERE gameCreatorGuid = ?)", TestDb.GAME_TODAY));

		// a made two by Lee, then Moss's assist picked in the dialog
		click(entry.mHomeButtons[0]);
		// the picked player alone is dark, under its white text
		assertEquals(0xFF1A237E, ((ColorDrawable) entry.mHomeButtons[0].getBackground().getCurrent()).getColor());
		// A colour of 0 is fully transparent, which marks an unpicked button.
		assertEquals(0, ((ColorDrawable) entry.mHomeButtons[1].getBackground().getCurrent()).getColor());
		shoot(302, 150, "2ptfgmade");
		final LinearLayout assists = ((AssistDialogFragment) dialog(AssistDialogFragment.TAG)).getView().findViewById(R.id.linearLayoutAssist);
		click(assists.getChildAt(0));
		// the spot decides which shot types are offered
		entry.onCourtTapped(new CourtPoint(302, 400));
		// The spot at (302, 400) lies farther from the basket than (302, 150), and only the
		// three-point group is offered there.
		assertEquals(View.GONE, entry.m2PtEvents.getVisibility());
		assertEquals(View.VISIBLE, entry.m3PtEvents.getVisibility());
		// a missed three, then a defensive rebound by the visitors' first player
		click(entry.mShotEvents.findViewWithTag("3ptfgmissed"));
		final LinearLayout away = ((ReboundDialogFragment) dialog(ReboundDialogFragment.TAG)).getView().findViewById(R.id.linearLayoutReboundAway);
		click(away.getChildAt(1));
		tapped("Foul");
		tapped("Turnover");
		tapped("Steal");

		// The single Foul tap is credited to the picked player, who is still the first home
		// button.
		assertEquals(1, entry.mHomeButtons[0].numberOfFouls);
		// The pick survives the foul and the turnover, so the steal goes to the same player.
		assertEquals("Steal by #3 Ann Lee", entry.mLastPlay.getText().toString());
		final String title = activity.getSupportActionBar().getTitle().toString();
		// visitors first: "<away> 0 @ <home> 2"
		assertTrue(title, title.contains(" 0 @ ") && title.endsWith(" 2"));

		// The menu item swaps the content fragment; idling runs that transaction before EventList
		// is looked up.
		activity.onOptionsItemSelected(new RoboMenuItem(GameDetail.MENU_PLAYS));
		ShadowLooper.idleMainLooper();
		final EventList plays = (EventList) activity.getSupportFragmentManager().findFragmentById(R.id.game_detail_content);
		final StringBuilder all = new StringBuilder();
		for (EventListItem play : plays.mPlays) {
			all.append(play.subtitle).append('\n');
		}
		for (String expected : new String[]{"2 pt shot made by", "Assist by", "3 pt shot missed by", "Defensive rebound by",
				"Personal foul on", "Turnover for", "Steal by"}) {
			assertTrue(expected + " in\n" + all, all.indexOf(expected) >= 0);
		}

		activity.onOptionsItemSelected(new RoboMenuItem(GameDetail.MENU_SHOT_CHART));
		ShadowLooper.idleMainLooper();
		final ShotChart chart = (ShotChart) activity.getSupportFragmentManager().findFragmentById(R.id.game_detail_content);
		final List<CourtPoint> spots = new ArrayList<>();
		for (Shot shot : chart.getShots()) {
			// Shots are stored as an angle and a distance in units divided by 12. Multiplying by
			// 12 and projecting from Court.defaultPoint recovers the tapped spot, so the checks
			// below accept either order of the two shots.
			spots.add(new PolarVector(shot.angle, shot.distance * 12).project(Court.defaultPoint, null));
		}
		// The two shots are the made two and the missed three; the rebound, foul, turnover and
		// steal are not shots.
		assertEquals(2, spots.size());
		assertTrue(spots.get(0).x == 302 && spots.get(0).y == 150 || spots.get(1).x == 302 && spots.get(1).y == 150);
		assertTrue(spots.get(0).y == 400 || spots.get(1).y == 400);
	}

	@Test
	public void substitutionAndFoulOutMovePlayersBetweenBenchAndCourt() {
		putInFive();
		// Lee out for Bell
		click(entry.mHomeButtons[0]);
		// With a player picked, tapping the only bench entry swaps that player with the picked
		// one.
		entry.mHomeBenchList.performItemClick(null, 0, 0);
		settle();
		assertEquals(List.of("Lee"), bench(entry.mHomeBenchList));
		assertTrue(onCourt(entry.mHomeButtons).contains("33 Bell"));

		// Moss's fifth foul takes her out as fouled out
		click(entry.mHomeButtons[0]);
		assertEquals("5 Moss", entry.mPicked.getShortPlayerName(4));
		// Five fouls on one player trigger the foul-out: the player goes to the bench, a court
		// slot empties and the pick is cleared.
		for (int i = 0; i < 5; i++) {
			tapped("Foul");
		}
		assertTrue(bench(entry.mHomeBenchList).contains("Moss"));
		assertEquals(4, onCourt(entry.mHomeButtons).size());
		assertNull(entry.mPicked);
		// A foul-out is recorded both as a Substitution event flagged isFouledOut and as a
		// substitutions row with fouledOut set.
		assertEquals(1, count("SELECT COUNT(*) FROM events WHERE eventType = 'Substitution' AND isFouledOut = 1 AND playerCreatorGuid = ?",
				TestDb.HOME_PLAYERS[1]));
		assertEquals(1, count("SELECT COUNT(*) FROM substitutions WHERE fouledOut = 1"));
	}

	private void pickTime(int quarter, int minutes, int seconds) {
		click(entry.mClock);
		// The picker is found by the tag Entry.TAG + ".time"; the positive button applies the
		// chosen values.
		final TimePickerDialogFragment picker = dialog(Entry.TAG + ".time");
		picker.mPeriodPicker.setValue(quarter);
		picker.mMinutesPicker.setValue(minutes);
		picker.mSecondsPicker.setValue(seconds);
		click(((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void playerButtonsAndTheCourtRedrawForANewLabelOrSize() {
		putInFive();
		final PlayerButton lee = entry.mHomeButtons[0];
		// The flag is cleared first, so wasInvalidated reflects only the label change.
		Shadows.shadowOf(lee).clearWasInvalidated();
		lee.setText("3 Lee-Hart");
		settle();
		assertTrue(Shadows.shadowOf(lee).wasInvalidated());
		// one made in code has no text colour from attributes
		final PlayerButton plain = new PlayerButton(activity);
		plain.layout(0, 0, 200, 48);
		plain.draw(new Canvas(Bitmap.createBitmap(200, 48, Bitmap.Config.ARGB_8888)));

		// a court bitmap as large as the surface is kept for a smaller one
		final Court court = entry.mCourt;
		// Presets a 600 by 320 bitmap. A surface of the same size gives a scale of 1.0, and half
		// the size, 300 by 160, gives 2.0 while the bitmap is kept.
		court.courtBitmap = Bitmap.createBitmap(600, 320, Bitmap.Config.ARGB_8888);
		court.ballLocation = new CourtPoint(300, 300);
		court.surfaceChanged(court.getHolder(), 0, 600, 320);
		assertEquals(1.0, court.courtScale, 0);
		court.surfaceChanged(court.getHolder(), 0, 300, 160);
		assertEquals(2.0, court.courtScale, 0);
	}

	@Test
	public void clockMovesBackAndForthButNotPastARecordedStat() {
		putInFive();
		// With the default 8-minute quarters the clock starts at Q1 8:00, which is 0 s of game
		// time.
		assertEquals("Q1 8:00", entry.mClock.getText().toString());
		pickTime(1, 7, 0);
		click(entry.mAwayButtons[0]);
		tapped("Steal");
		// 7:30 left is 30 s into the game, before the steal at 60 s, so it is accepted. Moving to
		// 7:15 gives 45 s.
		pickTime(1, 7, 30);
		assertEquals("Q1 7:30", entry.mClock.getText().toString());
		pickTime(1, 7, 15);
		assertEquals(45, activity.mGameTime);
		assertEquals(1, count("SELECT COUNT(*) FROM events WHERE eventType = 'Steal' AND gameTime = 60"));

		// 6:00 would pass the steal at 7:00
		pickTime(1, 6, 0);
		assertEquals("Q1 7:15", entry.mClock.getText().toString());
		assertEquals(activity.getString(R.string.entry_time_refused), ShadowToast.getTextOfLatestToast());

		// a recreated screen keeps the clock, though no event is at that time
		recreate();
		// After recreation the clock comes from the screen's saved state, not from the events.
		assertEquals("Q1 7:15", entry.mClock.getText().toString());
	}

	@Test
	public void anAssistPickedAfterARecreationFollowsTheShot() {
		putInFive();
		click(entry.mHomeButtons[0]);
		shoot(302, 150, "2ptfgmade");
		// The assist dialog shown before recreation is restored by the fragment manager, and its
		// click still links the assist to the shot.
		recreate();
		click(((LinearLayout) ((AssistDialogFragment) dialog(AssistDialogFragment.TAG)).getView().findViewById(R.id.linearLayoutAssist)).getChildAt(0));
		assertEquals(1, count("SELECT COUNT(*) FROM events WHERE eventType = 'Assist'"));
	}

	@Test
	public void endingTheGameRecordsTheEndClockEventAndTheListShowsItEnded() throws Exception {
		// No lineup is needed: ending the game only writes the EndGame clock event.
		click(entry.getView().findViewById(R.id.entry_end_game));
		assertEquals(1, count("SELECT COUNT(*) FROM events WHERE gameCreatorGuid = ? AND clockEventType = 'EndGame' AND deletedOn IS NULL",
				TestDb.GAME_TODAY));

		// These preferences select the home team season and its first player, so GamesList shows
		// this team's games.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString(Preferences.KEY_TEAM_CREATOR_GUID, TestDb.HOME_TEAM_SEASON.toString())
				.putString(Preferences.KEY_PLAYER_CREATOR_GUID, TestDb.HOME_PLAYERS[0].toString()).commit();
		final ActivityController<GamesList> games = Robolectric.buildActivity(GamesList.class).setup();
		try {
			StartApp.waitForLoaders(games.get());
			final List<String> rows = StartApp.visibleTexts(games.get().mSections);
			// today's game is the second row, after its section header; its date line says it ended
			assertTrue(rows.get(3), rows.get(3).endsWith("· Final"));
		} finally {
			// The extra activity is torn down in finally so its receivers do not leak into later
			// tests.
			games.pause().stop().destroy();
		}
	}

	@Test
	public void recordedEventsReachTheApiStandIn() throws Exception {
		final Process api = TestDb.startApiStandIn();
		try {
			putInFive();
			click(entry.mHomeButtons[0]);
			shoot(302, 150, "2ptfgmissed");
			click(((ReboundDialogFragment) dialog(ReboundDialogFragment.TAG)).getView()
					.findViewById(R.id.linearLayoutReboundHome).findViewWithTag(entry.mPicked));
			// a free throw has no court spot
			tapped("ftmade");
			entry.mAdjustPoints.setText("1");
			entry.mAdjustReason.setText("scorer's table");
			// Adds one point to the visitors with a reason text, which is posted as an Adjust
			// event.
			click(entry.getView().findViewById(R.id.entry_adjust_away));
			click(entry.getView().findViewById(R.id.entry_end_game));

			// Waits at most 300 × 50 ms, about 15 seconds, until at least five events are marked
			// posted; the database count is re-run each round.
			for (int i = 0; i < 300 && count("SELECT COUNT(*) FROM events WHERE postedOn IS NOT NULL") < 5; i++) {
				Thread.sleep(50);
			}
			final String stored;
			try (InputStream in = new URL(AuthService.buildUrl("events")).openStream()) {
				stored = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			for (String type : new String[]{"Shot", "Rebound", "Adjust", "GameClock"}) {
				assertTrue(type + " in " + stored, stored.contains("\"EventType\": \"" + type + "\""));
			}
			assertTrue(stored, stored.contains("\"Reason\": \"scorer's table\""));
			// the substitutions, which the API does not take, are no errors of the sync
			assertEquals(0, count("SELECT COUNT(*) FROM events WHERE erroredOn IS NOT NULL"));
			// The missed two and the free throw make up the two posted Shot events.
			assertEquals(2, count("SELECT COUNT(*) FROM events WHERE eventType = 'Shot' AND postedOn IS NOT NULL"));
			// the posted shot keeps its court spot
			assertEquals(1, count("SELECT COUNT(*) FROM events WHERE shotLocationX = 302 AND shotLocationY = 150"));
		} finally {
			// The child process is destroyed in finally, so a failed assertion does not leave the
			// server running.
			api.destroy();
		}
	}
}
