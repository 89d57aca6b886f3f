/*
 * Exercises EventEdit, the screen that edits one stored event, under Robolectric against the
 * TestDb fixture. Each test writes an event row with event and save, then opens the activity on it
 * with open. open replaces the sync with a recorder that collects into submitted and waits until
 * the event is loaded. The test then drives the views and reads the row back with reload to check
 * what was saved. Game times are seconds from the start of the game; with 8-minute quarters, 100 s
 * is shown as Q1 6:20 left.
 */
package com.belsanex.basketball.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.game.shared.util.CourtPoint;

import com.belsanex.basketball.R;
import com.belsanex.basketball.TestDb;
import com.belsanex.basketball.data.BasketballCustomEvent;
import com.belsanex.basketball.data.BasketballEvent;
import com.belsanex.basketball.data.BasketballFoulEvent;
import com.belsanex.basketball.data.BasketballReboundEvent;
import com.belsanex.basketball.data.BasketballShotEvent;
import com.belsanex.basketball.data.BasketballSubstitutionEvent;
import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.Player;
import com.belsanex.shared.activities.GameBaseActivity;
import com.belsanex.shared.sync.SyncUtilities;
import com.belsanex.shared.util.Guid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * EventEdit on TestDb's game of today (default preferences: quarters of 8 minutes).
 */
@RunWith(RobolectricTestRunner.class)
public class EventEditTest {
	private SQLiteDatabase db;
	private ActivityController<EventEdit> controller;
	private EventEdit activity;
	/** what the screen handed to the sync */
	private final List<Event> submitted = new ArrayList<>();

	@Before
	public void setUp() {
		// Only the fixture is written here, because each test stores its own event before opening
		// the screen.
		db = TestDb.fillAppDatabase();
	}

	/**
	 * Sets defaults for the home team season and its first player, with play number play, event 1
	 * in that play and 0 points; callers override fields afterwards. A random guid keeps several
	 * events in one game distinct.
	 */
	private static <T extends BasketballEvent> T event(T e, BasketballEventType type, double play, long gameTime) {
		e.CreatorGuid = Guid.randomGuid();
		e.eventType = type;
		e.gameCreatorGuid = TestDb.GAME_TODAY;
		e.teamCreatorGuid = TestDb.HOME_TEAM_SEASON;
		e.playerCreatorGuid = TestDb.HOME_PLAYERS[0];
		e.playerId = TestDb.HOME_PLAYER_IDS[0];
		e.PlayNumberInGame = play;
		e.EventNumberInPlay = 1;
		e.gameTime = gameTime;
		e.Points = 0;
		return e;
	}

	private <T extends BasketballEvent> T save(T e) {
		e.insertOrUpdate(db);
		return e;
	}

	/** a made two from (302, 150), at 100 s */
	private BasketballShotEvent twoPointer() {
		// 100 s into the game is 480 − 100 = 380 s left in the first quarter, shown as 6:20.
		final BasketballShotEvent shot = event(new BasketballShotEvent(), BasketballEventType.Shot, 1, 100);
		shot.Points = 2;
		shot.attemptedPoints = 2;
		shot.shotMade = true;
		shot.ShotLocationX = 302;
		shot.ShotLocationY = 150;
		return save(shot);
	}

	private void open(Event e) {
		controller = Robolectric.buildActivity(EventEdit.class, new Intent(RuntimeEnvironment.getApplication(), EventEdit.class)
				.putExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID, TestDb.GAME_TODAY.toString())
				.putExtra(GameBaseActivity.EXTRA_EVENT_CREATOR_GUID, e.CreatorGuid.toString())).setup();
		activity = controller.get();
		// The sync is swapped right after setup, before any test clicks save, so saves land in
		// submitted.
		activity.gSyncUtilities = new SyncUtilities() {
			@Override
			public void submit(Event event) {
				submitted.add(event);
			}
		};
		// Waits at most 500 rounds of 10 ms. It stops early if the activity finishes, so the
		// assertion below reports an event that never loaded.
		for (int i = 0; i < 500 && activity.mEvent == null && !activity.isFinishing(); i++) {
			idle();
			sleep();
		}
		assertNotNull("event not loaded", activity.mEvent);
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}

	private void click(View v) {
		assertTrue(v.performClick());
		idle();
	}

	private Event reload(Event e) {
		// Reads the row afresh through the activity's event factory, which returns the matching
		// Basketball subclass for the casts below.
		return Event.getByCreatorGuid(db, activity.gEventFactory, e.CreatorGuid);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void shotShowsTypeTeamPlayerPeriodAndTime() {
		open(twoPointer());

		assertEquals("2 Point FG Made", text(R.id.g_events));
		assertEquals(TestDb.HOME_NAME, text(R.id.g_team_name));
		assertEquals(TestDb.HOME_PLAYERS[0], ((Player) activity.gPlayer.getSelectedItem()).CreatorGuid);
		assertEquals("Q1", activity.gPeriod.getText().toString());
		assertEquals("6:20", activity.gTime.getText().toString());
		// a stored location shows the court and the shot groups of that spot (a two, not in the key)
		assertEquals(View.VISIBLE, activity.gCourt.getVisibility());
		// At (302, 150) only the two-point group shows; the three-point and free-throw groups stay
		// hidden.
		assertEquals(View.VISIBLE, activity.g2PtEvents.getVisibility());
		assertEquals(View.GONE, activity.g3PtEvents.getVisibility());
		assertEquals(View.GONE, activity.gFtEvents.getVisibility());
	}

	@Test
	public void visitorFoulTechnicalAndSubstitutionShowTheirNames() {
		final BasketballFoulEvent foul = event(new BasketballFoulEvent(), BasketballEventType.Foul, 1, 30);
		foul.isTechnical = true;
		foul.teamCreatorGuid = TestDb.AWAY_TEAM_SEASON;
		foul.playerCreatorGuid = TestDb.AWAY_PLAYERS[2];
		open(save(foul));
		assertEquals(activity.getString(R.string.g_technical), text(R.id.g_events));
		assertEquals(TestDb.AWAY_NAME, text(R.id.g_team_name));
		assertEquals(TestDb.AWAY_PLAYERS[2], ((Player) activity.gPlayer.getSelectedItem()).CreatorGuid);
		assertEquals(View.GONE, activity.gCustomType.getVisibility());
		// The first screen is closed before the controller field is overwritten by the second
		// open.
		controller.pause().stop().destroy();

		final BasketballSubstitutionEvent sub = event(new BasketballSubstitutionEvent(), BasketballEventType.Substitution, 2, 1000);
		sub.IsGoingIn = true;
		open(save(sub));
		assertEquals(activity.getString(R.string.g_is_going_in), text(R.id.g_events));
		// 1000 s is 40 s into the third quarter of 8 minutes
		assertEquals("Q3", activity.gPeriod.getText().toString());
		assertEquals("7:20", activity.gTime.getText().toString());
	}

	@Test
	public void changedPlayerIsSavedWithItsIdAndTheTeamWithZero() {
		final BasketballShotEvent shot = twoPointer();
		open(shot);
		// row 0 is the team; the home roster is sorted by jersey: 3, 5, 10, ...
		activity.gPlayer.setSelection(3);
		final Player chosen = (Player) activity.gPlayer.getSelectedItem();
		assertEquals(TestDb.HOME_PLAYERS[2], chosen.CreatorGuid);
		// a shot with a stored location needs its type picked again before saving
		click(activity.mTwoPtMadeButton);
		click(activity.gSave);

		assertTrue(activity.isFinishing());
		// A successful save finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final BasketballEvent saved = (BasketballEvent) reload(shot);
		assertEquals(TestDb.HOME_PLAYERS[2], saved.playerCreatorGuid);
		// The saved playerId is taken from the chosen roster entry, not kept from the old player.
		assertEquals(Long.valueOf(TestDb.HOME_PLAYER_IDS[2]), saved.playerId);
		assertEquals(1, submitted.size());
		controller.pause().stop().destroy();

		final BasketballFoulEvent foul = event(new BasketballFoulEvent(), BasketballEventType.Foul, 2, 200);
		foul.isTechnical = false;
		open(save(foul));
		// Row 0, the team itself, saves playerId 0 and a null player guid.
		activity.gPlayer.setSelection(0);
		click(activity.gSave);
		assertEquals(Long.valueOf(0), ((BasketballEvent) reload(foul)).playerId);
		assertNull(((BasketballEvent) reload(foul)).playerCreatorGuid);
	}

	@Test
	public void eventWithoutATeamOpensWithNoPlayersAndSaves() {
		final BasketballCustomEvent custom = event(new BasketballCustomEvent(), BasketballEventType.Custom, 1, 60);
		custom.name = "Charge Taken";
		custom.teamCreatorGuid = null;
		custom.playerCreatorGuid = null;
		open(save(custom));
		// An event with no team has no roster to list, yet the screen still opens and saves.
		assertEquals(0, activity.gPlayer.getCount());

		// Custom-type position 2 stores the name "Hustle Play".
		activity.gCustomType.setSelection(2);
		click(activity.gSave);
		assertTrue(activity.isFinishing());
		assertEquals("Hustle Play", ((BasketballCustomEvent) reload(custom)).name);
	}

	@Test
	public void courtTapShowsTheGroupsOfThatSpot() {
		open(twoPointer());

		// A spot in the key offers both the two-point and the free-throw groups.
		activity.onCourtTapped(new CourtPoint(302, 240)); // in the key
		assertEquals(View.VISIBLE, activity.gShotEvents.getVisibility());
		assertEquals(View.VISIBLE, activity.g2PtEvents.getVisibility());
		assertEquals(View.VISIBLE, activity.gFtEvents.getVisibility());
		assertEquals(View.GONE, activity.g3PtEvents.getVisibility());

		activity.onCourtTapped(new CourtPoint(302, 300)); // between the former and the new three-point lines
		assertEquals(View.VISIBLE, activity.g2PtEvents.getVisibility());
		assertEquals(View.VISIBLE, activity.g3PtEvents.getVisibility());
		assertEquals(View.GONE, activity.gFtEvents.getVisibility());

		activity.onCourtTapped(new CourtPoint(20, 40)); // corner, beyond both lines
		assertEquals(View.GONE, activity.g2PtEvents.getVisibility());
		assertEquals(View.VISIBLE, activity.g3PtEvents.getVisibility());
	}

	@Test
	public void madeThreeSavesPointsAngleDistanceAndLocation() {
		final BasketballShotEvent shot = twoPointer();
		open(shot);

		activity.onCourtTapped(new CourtPoint(302, 400));
		// et_11 is wired through the layout's onClick attribute, so performClick reaches the
		// activity's handler.
		click(activity.findViewById(R.id.et_11)); // 3ptfgmade, reached through android:onClick
		assertEquals("3 Point FG Made", text(R.id.g_events));
		// The shot panel hides once a type is picked.
		assertEquals(View.INVISIBLE, activity.gShotEvents.getVisibility());
		click(activity.gSave);

		final BasketballShotEvent saved = (BasketballShotEvent) reload(shot);
		assertEquals(Integer.valueOf(3), saved.Points);
		assertEquals(Integer.valueOf(3), saved.attemptedPoints);
		assertEquals(Boolean.TRUE, saved.shotMade);
		assertEquals(Integer.valueOf(302), saved.ShotLocationX);
		assertEquals(Integer.valueOf(400), saved.ShotLocationY);
		// measured from Court.defaultPoint (300, 46): 354 units, stored / 12
		assertEquals(Math.hypot(2, 354) / 12, saved.shotDistance, 0.01);
		assertNotNull(saved.shotAngle);
		assertEquals(Math.toDegrees(Math.atan2(354, 2)), saved.shotAngle, 1.0);
	}

	@Test
	public void locationWithoutShotTypeIsRefused() {
		final BasketballShotEvent shot = twoPointer();
		open(shot);

		activity.onCourtTapped(new CourtPoint(302, 400));
		// A new court spot without a newly picked shot type is refused: a toast appears, the
		// screen stays open and nothing is submitted.
		click(activity.gSave);
		assertEquals(activity.getString(R.string.tap_court_to_determine_shot_location), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(submitted.isEmpty());

		// the clear button puts the location back and the panel away; the type is still unpicked
		click(activity.findViewById(R.id.et_cancel));
		// Clearing restores the stored location (302, 150) on screen, and the row in the database
		// is unchanged.
		assertEquals(302, activity.mSelectedCourtLocation.x);
		assertEquals(150, activity.mSelectedCourtLocation.y);
		assertEquals(Integer.valueOf(150), ((BasketballShotEvent) reload(shot)).ShotLocationY);
	}

	@Test
	public void reboundSideIsSaved() {
		final BasketballReboundEvent rebound = event(new BasketballReboundEvent(), BasketballEventType.Rebound, 1, 60);
		rebound.isOffensive = true;
		open(save(rebound));
		assertEquals(activity.getString(R.string.g_offensive), text(R.id.g_events));
		// For a rebound, gCustomType shows the side; position 1 saves isOffensive as false.
		assertEquals(View.VISIBLE, activity.gCustomType.getVisibility());
		assertEquals("Offensive", activity.gCustomType.getSelectedItem());

		activity.gCustomType.setSelection(1);
		click(activity.gSave);
		assertFalse(((BasketballReboundEvent) reload(rebound)).isOffensive);
	}

	@Test
	public void customNameIsSaved() {
		final BasketballCustomEvent custom = event(new BasketballCustomEvent(), BasketballEventType.Custom, 1, 60);
		custom.name = "Charge Taken";
		open(save(custom));
		assertEquals("Charge Taken", text(R.id.g_events));
		assertEquals(BasketballEventType.CUSTOM_CHARGE_TAKEN, activity.gCustomType.getSelectedItem());

		activity.gCustomType.setSelection(2);
		click(activity.gSave);
		assertEquals("Hustle Play", ((BasketballCustomEvent) reload(custom)).name);
	}

	@Test
	public void timePickerMovesTheEventAndThePlayOrderFollows() {
		final BasketballShotEvent first = twoPointer();
		final BasketballFoulEvent second = save(event(new BasketballFoulEvent(), BasketballEventType.Foul, 2, 200));
		open(first);

		click(activity.gTime);
		// The picker opens preset to the event's time, Q1 6:20.
		final AlertDialog dialog = (AlertDialog) activity.mTimePickerDialogFragment.getDialog();
		assertNotNull(dialog);
		assertEquals(1, activity.mTimePickerDialogFragment.mPeriodPicker.getValue());
		assertEquals(6, activity.mTimePickerDialogFragment.mMinutesPicker.getValue());
		assertEquals(20, activity.mTimePickerDialogFragment.mSecondsPicker.getValue());
		// second quarter, 5:00 left = 480 + 180 s
		activity.mTimePickerDialogFragment.mPeriodPicker.setValue(2);
		activity.mTimePickerDialogFragment.mMinutesPicker.setValue(5);
		activity.mTimePickerDialogFragment.mSecondsPicker.setValue(0);
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

		assertEquals("Q2", activity.gPeriod.getText().toString());
		assertEquals("5:00", activity.gTime.getText().toString());
		// Confirming the time already renumbers the other event to play 1 before save; the shot
		// becomes play 2 when it is saved.
		assertEquals(1.0, reload(second).PlayNumberInGame, 0);
		click(activity.mTwoPtMadeButton);
		click(activity.gSave);
		final Event saved = reload(first);
		assertEquals(660, saved.gameTime);
		assertEquals(2.0, saved.PlayNumberInGame, 0);
	}

	@Test
	public void deleteAsksThenDeletes() {
		final BasketballShotEvent shot = twoPointer();
		open(shot);

		// The delete confirmation's negative button leaves DeletedOn null and keeps the screen
		// open.
		click(activity.gDelete);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertNull(reload(shot).DeletedOn);
		assertFalse(activity.isFinishing());

		click(activity.gDelete);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming delete stamps DeletedOn on the row and finishes the screen.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertNotNull(reload(shot).DeletedOn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelLeavesTheEventAsItWas() {
		final BasketballShotEvent shot = twoPointer();
		open(shot);

		activity.gPlayer.setSelection(4);
		activity.onCourtTapped(new CourtPoint(302, 400));
		click(activity.findViewById(R.id.et_11));
		// Cancelling after changing the player, spot and type finishes with RESULT_CANCELED. The
		// row keeps its values, UpdatedOn stays null and nothing is submitted.
		click(activity.gCancel);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		final BasketballShotEvent saved = (BasketballShotEvent) reload(shot);
		assertEquals(Integer.valueOf(2), saved.Points);
		assertEquals(TestDb.HOME_PLAYERS[0], saved.playerCreatorGuid);
		assertEquals(Integer.valueOf(150), saved.ShotLocationY);
		assertNull(saved.UpdatedOn);
		assertTrue(submitted.isEmpty());
	}

	/**
	 * A shorthand so the tests can call shadowOf on an Activity directly.
	 */
	private static ShadowActivity shadowOf(Activity a) {
		return Shadows.shadowOf(a);
	}
}
