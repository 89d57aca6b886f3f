/*
 * Tests how SyncUtilities pushes basketball shot events to a local Python API server. setUp fills
 * the test database, takes SyncUtilities from the RoboGuice injector and finds a free loopback
 * port. It then starts api_server.py on that port, waits for its "listening" line and stores the
 * API URL in preferences; tearDown kills the process. Each test writes a shot row and submits it,
 * either through EventEdit or submitToApi, then calls awaitPushes. It then checks the events the
 * server holds and the row's shotId, postedOn and erroredOn columns.
 */
package com.belsanex.shared.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import app.core.db.service.AuthService;
import app.game.shared.util.CourtPoint;

import com.belsanex.basketball.TestDb;
import com.belsanex.basketball.activities.EventEdit;
import com.belsanex.basketball.data.BasketballShotEvent;
import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.App;
import com.belsanex.shared.Data.Player;
import com.belsanex.shared.activities.GameBaseActivity;
import com.belsanex.shared.activities.Preferences;
import com.belsanex.shared.service.ServiceCallException;
import com.belsanex.shared.util.Guid;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;

import roboguice.RoboGuice;

/**
 * Events pushed through SyncUtilities to the API stand-in (stubs/api/api_server.py),
 * started for each test on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
	private SQLiteDatabase db;
	private SyncUtilities sync;
	private Process api;
	private String apiUrl;

	@Before
	public void setUp() throws Exception
	{
		db = TestDb.fillAppDatabase();
		// This is the same instance that EventEdit gets, as asserted later, so awaitPushes waits
		// on the executor the activity's pushes use.
		sync = RoboGuice.getInjector(App.mContext).getInstance(SyncUtilities.class);
		int port;
		// Port 0 makes the OS pick a free port; the socket is closed again so the Python server
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = s.getLocalPort();
		}
		ProcessBuilder pb = new ProcessBuilder("python3", new File("stubs/api/api_server.py").getAbsolutePath(), Integer.toString(port))
				.redirectError(ProcessBuilder.Redirect.DISCARD);
		pb.environment().put("API_STUB_QUIET", "1");
		api = pb.start();
		// readLine blocks until the server prints a line, and returns null if the process exits
		// first, which fails the assertion below.
		String first = new BufferedReader(new InputStreamReader(api.getInputStream())).readLine();
		assertTrue("stand-in did not start: " + first, first != null && first.contains("listening"));
		apiUrl = "http://127.0.0.1:" + port + "/api/";
		// The trailing slash lets paths such as "events" and "events/new" be appended directly.
		prefs().edit().putString(Preferences.KEY_API_URL, apiUrl).commit();
	}

	@After
	public void tearDown() throws Exception
	{
		api.destroy();
		// Waiting for the process to exit means the next test's server starts only after this one
		// has stopped.
		api.waitFor();
	}

	private static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** waits for the queued pushes and delivers their broadcasts */
	private void awaitPushes() throws Exception
	{
		// get() returns once the empty task has run, after the pushes queued before it.
		// idleMainLooper then delivers the broadcasts those pushes posted.
		sync.executor.submit(new Runnable() { @Override public void run() { } }).get();
		ShadowLooper.idleMainLooper();
	}

	private JsonArray storedEvents() throws Exception
	{
		try (InputStreamReader in = new InputStreamReader(new URL(apiUrl + "events").openStream(), "UTF-8"))
		{
			// The server's GET events answer is a JSON object whose "Events" array holds every
			// event stored so far.
			return new Gson().fromJson(in, JsonObject.class).getAsJsonArray("Events");
		}
	}

	/** a made two of the home team's first player at 100 s */
	private BasketballShotEvent shot(Guid game)
	{
		BasketballShotEvent e = new BasketballShotEvent();
		e.CreatorGuid = Guid.randomGuid();
		e.eventType = BasketballEventType.Shot;
		e.gameCreatorGuid = game;
		e.teamCreatorGuid = TestDb.HOME_TEAM_SEASON;
		e.playerCreatorGuid = TestDb.HOME_PLAYERS[0];
		e.playerId = TestDb.HOME_PLAYER_IDS[0];
		e.PlayNumberInGame = 1.0;
		e.EventNumberInPlay = 1;
		e.gameTime = 100;
		e.Points = 2;
		e.attemptedPoints = 2;
		e.shotMade = true;
		e.shotAngle = 90f;
		e.shotDistance = 10f;
		e.ShotLocationX = 302;
		e.ShotLocationY = 150;
		// The row is written before any submit, because the push and the row() checks read it back
		// by CreatorGuid.
		e.insertOrUpdate(db);
		return e;
	}

	/** shotId, postedOn, erroredOn, deletedOn, points, attemptedPoints, wasMade of the row */
	private Cursor row(Guid event)
	{
		// Column indexes 0 to 6 follow this SELECT order, and the tests read them by number. The
		// caller closes the cursor, which is left on the first row.
		Cursor c = db.rawQuery("SELECT shotId, postedOn, erroredOn, deletedOn, points, attemptedPoints, wasMade FROM events WHERE creatorGuid = ?",
				new String[] { event.toString() });
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void savedEditedShotIsStoredByTheApiAndTheRowGetsItsIdAndPostedDate() throws Exception
	{
		BasketballShotEvent shot = shot(TestDb.GAME_TODAY);
		EventEdit edit = Robolectric.buildActivity(EventEdit.class, new Intent(RuntimeEnvironment.getApplication(), EventEdit.class)
				.putExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID, TestDb.GAME_TODAY.toString())
				.putExtra(GameBaseActivity.EXTRA_EVENT_CREATOR_GUID, shot.CreatorGuid.toString())).setup().get();
		// The event loads asynchronously, so this polls up to 500 times, 10 ms apart, or about 5
		// s.
		for (int i = 0; i < 500 && edit.mEvent == null; i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertNotNull("event not loaded", edit.mEvent);
		assertTrue(edit.gSyncUtilities == sync);
		// the user taps the same spot and makes it a missed two
		edit.onCourtTapped(new CourtPoint(302, 150));
		assertTrue(edit.findViewById(com.belsanex.basketball.R.id.et_10).performClick());
		assertTrue(edit.gSave.performClick());
		awaitPushes();

		JsonArray stored = storedEvents();
		assertEquals(1, stored.size());
		JsonObject api = stored.get(0).getAsJsonObject();
		assertEquals("Shot", api.get("EventType").getAsString());
		assertEquals(shot.CreatorGuid.toString(), api.get("CreatorGuid").getAsString());
		assertEquals(TestDb.GAME_TODAY_ID, api.get("GameId").getAsLong());
		assertEquals(TestDb.HOME_TEAM_SEASON_ID, api.get("TeamSeasonId").getAsLong());
		assertEquals(((Player) edit.gPlayer.getSelectedItem()).id.longValue(), api.get("PlayerId").getAsLong());
		assertEquals("Basketball", api.get("Sport").getAsString());
		assertEquals(1, api.get("QuarterNumber").getAsInt());
		assertFalse(api.get("ShotAngle").isJsonNull());
		assertEquals(2, api.get("AttemptedPoints").getAsInt());

		try (Cursor c = row(shot.CreatorGuid))
		{
			// The server's EventId is written back into the row's shotId, and postedOn is set
			// while erroredOn stays null.
			assertEquals(api.get("EventId").getAsLong(), c.getLong(0));
			assertFalse(c.isNull(1));
			assertTrue(c.isNull(2));
			// After the edit the shot has 0 points but still 2 attempted points, and wasMade is 0
			// both in the row and in the API.
			assertEquals(0, api.get("Points").getAsInt());
			assertEquals(c.getInt(4), api.get("Points").getAsInt());
			assertEquals(c.getInt(5), api.get("AttemptedPoints").getAsInt());
			assertFalse(api.get("ShotMade").getAsBoolean());
			assertEquals(0, c.getInt(6));
		}
	}

	@Test
	public void stoppedApiGivesAnErroredDateAndBroadcasts() throws Exception
	{
		final int[] updates = { 0 };
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				updates[0]++;
			}
		};
		sync.registerSyncUpdateReceiver(receiver, "com.belsanex.service.update_category_all_games");
		// The server is stopped before the submit, so the push fails: postedOn stays null,
		// erroredOn is set, and one update broadcast arrives.
		api.destroy();
		api.waitFor();

		BasketballShotEvent shot = shot(TestDb.GAME_TODAY);
		shot.submitToApi(db, sync);
		awaitPushes();
		try (Cursor c = row(shot.CreatorGuid))
		{
			assertTrue(c.isNull(1));
			assertFalse(c.isNull(2));
		}
		assertEquals(1, updates[0]);

		sync.unregisterSyncUpdateReceiver(receiver);
		// After unregistering, a second failed push must not reach the receiver, so the count
		// stays at 1.
		shot.submitToApi(db, sync);
		awaitPushes();
		assertEquals(1, updates[0]);
	}

	@Test
	public void eventOfAGameWithoutApiIdIsRefusedBeforeSending() throws Exception
	{
		BasketballShotEvent shot = shot(TestDb.GAME_FUTURE);
		// An event of this game is refused before any request is sent, so the row is marked
		// errored and the server stores nothing.
		shot.submitToApi(db, sync);
		awaitPushes();
		try (Cursor c = row(shot.CreatorGuid))
		{
			assertTrue(c.isNull(1));
			assertFalse(c.isNull(2));
		}
		assertEquals(0, storedEvents().size());
	}

	@Test
	public void staleTokenIsRenewedAndThePushRepeated() throws Exception
	{
		// A token the server does not know must be replaced by a new sign-in, and the push then
		// repeated once; the event is stored and the row posted.
		prefs().edit().putString(AuthService.PREF_AUTH_TOKEN, "from-an-earlier-run").commit();
		BasketballShotEvent shot = shot(TestDb.GAME_TODAY);
		shot.submitToApi(db, sync);
		awaitPushes();
		assertEquals(1, storedEvents().size());
		assertNotEquals("from-an-earlier-run", prefs().getString(AuthService.PREF_AUTH_TOKEN, null));
		try (Cursor c = row(shot.CreatorGuid))
		{
			assertFalse(c.isNull(1));
		}
	}

	@Test
	public void deletedEventKeepsItsDeletionDateThroughTheApi() throws Exception
	{
		BasketballShotEvent shot = shot(TestDb.GAME_TODAY);
		// delete() sets DeletedOn, and the pushed row must keep that value.
		shot.delete();
		long deletedAt = shot.DeletedOn.getTime();
		shot.submitToApi(db, sync);
		awaitPushes();

		String sent = storedEvents().get(0).getAsJsonObject().get("DeletedOn").getAsString();
		// The API returns DeletedOn with a "+00:00" offset.
		assertTrue(sent, sent.endsWith("+00:00"));
		try (Cursor c = row(shot.CreatorGuid))
		{
			assertFalse(c.isNull(1));
			// The row stores deletedOn as numeric text, so it is parsed as a double and cut to a
			// long to compare with the millisecond value.
			assertEquals(deletedAt, (long) Double.parseDouble(c.getString(3)));
		}
	}

	@Test
	public void apiRefusalOfAnIncompleteEventIsAServiceCallException() throws Exception
	{
		try
		{
			// The request is sent directly with an event that has only EventType. The server
			// answers 400, which must become a ServiceCallException whose message holds the status
			// and "Missing fields".
			AuthService.sendRequest(AuthService.buildUrl("events/new"), "POST",
					Collections.singletonMap("Events", "{\"EventType\": \"Shot\"}"), true, true, false, Object.class, null, null);
			// The test reaches fail() only if sendRequest returned without throwing.
			fail();
		}
		catch (ServiceCallException expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().contains("400") && expected.getMessage().contains("Missing fields"));
		}
	}
}
