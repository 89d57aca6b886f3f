/*
 * Tests the shared data layer through the basketball event, lineup, substitution, contest,
 * preference and roster classes on the seeded database from TestDb. setUp refills the database and
 * takes the event and preference factories from the RoboGuice injector. Helper methods build
 * events with the factory and save them, mostly through submitToApi, so each test adds its own
 * events on top of the seeded rows. Expected clock texts count down 480-second quarters. Score,
 * stats and list queries are checked against the added events, including deleted ones that must be
 * left out.
 */
package com.belsanex.shared.Data;

import static com.belsanex.basketball.TestDb.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.games.GamesLoader;
import app.ui.list.EventListItem;

import com.belsanex.basketball.TestDb;
import com.belsanex.basketball.data.*;
import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.App;
import com.belsanex.shared.InvalidOrMissingGuidException;
import com.belsanex.shared.enums.ClockEventType;
import com.belsanex.shared.enums.EventType;
import com.belsanex.shared.enums.IEventType;
import com.belsanex.shared.service.IGameTimeService;
import com.belsanex.shared.util.Guid;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Injector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import roboguice.RoboGuice;

/**
 * The shared data layer, run through the app's basketball classes on the TestDb data
 * (game GAME_TODAY, home HOME_TEAM_SEASON, away AWAY_TEAM_SEASON, 8-minute quarters).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest
{
	private SQLiteDatabase db;
	private IEventFactory factory;
	private IGamePreferenceFactory prefFactory;
	/**
	 * Kept for tests that need the game time service or the database helper.
	 */
	private Injector injector;

	@Before
	public void setUp()
	{
		db = TestDb.fillAppDatabase();
		injector = RoboGuice.getInjector(App.mContext);
		factory = injector.getInstance(IEventFactory.class);
		prefFactory = injector.getInstance(IGamePreferenceFactory.class);
	}

	/**
	 * Today's preferences for the home team. Repeated calls return the same row, as the preference
	 * test checks by id and row count.
	 */
	private BasketballGamePreference pref()
	{
		return (BasketballGamePreference) GamePreference.getOrCreate(prefFactory, db, GAME_TODAY, HOME_TEAM_SEASON,
				GAME_TODAY_ID, HOME_TEAM_SEASON_ID);
	}

	/**
	 * Generic, so callers get the event subclass without a cast. Points comes from the type, and
	 * submitToApi saves the event and fills ids, player and quarter.
	 */
	private <T extends BasketballEvent> T add(IEventType type, Guid team, Guid player, double play, long time)
	{
		T e = factory.makeEvent(type);
		e.gameCreatorGuid = GAME_TODAY;
		e.teamCreatorGuid = team;
		e.playerCreatorGuid = player;
		e.PlayNumberInGame = play;
		e.EventNumberInPlay = 1;
		e.gameTime = time;
		e.Points = type.getPoints();
		e.submitToApi(db, null);
		return e;
	}

	private BasketballShotEvent shot(Guid team, Guid player, double play, long time, int attempted, boolean made,
			boolean located)
	{
		BasketballShotEvent e = factory.makeEvent(BasketballEventType.Shot);
		e.attemptedPoints = attempted;
		e.shotMade = made;
		// An unlocated shot has neither angle nor distance; getShots leaves such shots out.
		e.shotAngle = located ? 45f : null;
		e.shotDistance = located ? 20f : null;
		e.gameCreatorGuid = GAME_TODAY;
		e.teamCreatorGuid = team;
		e.playerCreatorGuid = player;
		e.PlayNumberInGame = play;
		e.gameTime = time;
		// A miss scores 0; a make scores its attempted points.
		e.Points = made ? attempted : 0;
		e.submitToApi(db, null);
		return e;
	}

	/**
	 * A null type is allowed and is used by the clock-change test.
	 */
	private ClockEvent clock(ClockEventType type, double play, long time)
	{
		ClockEvent e = factory.makeEvent(EventType.GameClock);
		e.gameClockEventType = type;
		e.gameCreatorGuid = GAME_TODAY;
		e.PlayNumberInGame = play;
		e.gameTime = time;
		e.submitToApi(db, true, null);
		return e;
	}

	private BasketballSubstitutionEvent sub(Guid player, double play, boolean in)
	{
		BasketballSubstitutionEvent e = factory.makeEvent(BasketballEventType.Substitution);
		e.IsGoingIn = in;
		e.gameCreatorGuid = GAME_TODAY;
		e.teamCreatorGuid = HOME_TEAM_SEASON;
		e.playerCreatorGuid = player;
		e.PlayNumberInGame = play;
		// Time is ten times the play number, so play 3 is at 30 s. The event is saved with
		// insertOrUpdate only, not submitted.
		e.gameTime = (long) play * 10;
		e.insertOrUpdate(db);
		return e;
	}

	private List<String> plays()
	{
		List<String> result = new ArrayList<>();
		for (EventListItem item : BasketballEvent.getPlays(db, factory, GAME_TODAY, pref()))
		{
			// Each entry reads as quarter, clock time and description.
			result.add(item.quarter + " " + item.title + " " + item.subtitle);
		}
		return result;
	}

	@Test
	public void playsListLivePlaysInGameOrderWithTimesAndDescriptions()
	{
		// Added out of play order (5, 3, 1, 2, 4); the list must come back sorted.
		clock(ClockEventType.EndGame, 5, 1920);
		add(BasketballEventType.Turnover, HOME_TEAM_SEASON, null, 3, 500);
		shot(HOME_TEAM_SEASON, HOME_PLAYERS[0], 1, 30, 2, true, true);
		add(BasketballEventType.Foul, AWAY_TEAM_SEASON, AWAY_PLAYERS[1], 2, 100);
		BasketballEvent deleted = shot(HOME_TEAM_SEASON, HOME_PLAYERS[1], 4, 600, 3, true, true);
		// Deleted and then submitted, so the row remains with a deletion mark and must not appear
		// in the list.
		deleted.delete();
		deleted.submitToApi(db, null);

		// 30 s shows Q1 07:30, and 100 s shows 06:20. 500 s is 20 s into Q2, so it shows 07:40.
		// 1920 = 4 × 480 ends Q4 at 00:00. A turnover with no player is credited to the home team
		// by name.
		assertEquals(Arrays.asList("1 07:30 2 pt shot made by #3 Ann Lee", "1 06:20 Personal foul on #4 Hope Adams",
				"2 07:40 Turnover for Riverside Hawks", "4 00:00 End of game"), plays());
	}

	@Test
	public void shotsAndShotStatsCountEachOutcome()
	{
		shot(HOME_TEAM_SEASON, HOME_PLAYERS[0], 1, 10, 2, true, true);
		shot(HOME_TEAM_SEASON, HOME_PLAYERS[0], 2, 20, 3, false, true);
		shot(HOME_TEAM_SEASON, HOME_PLAYERS[1], 3, 30, 1, true, true);
		shot(HOME_TEAM_SEASON, HOME_PLAYERS[1], 4, 40, 1, false, true);
		shot(AWAY_TEAM_SEASON, AWAY_PLAYERS[2], 5, 50, 3, true, true);
		// The away two is the unlocated shot, so getShots returns 5 of the 6.
		shot(AWAY_TEAM_SEASON, AWAY_PLAYERS[2], 6, 60, 2, false, false);

		assertEquals(5, BasketballEvent.getShots(db, factory, GAME_TODAY).size());
		// The expected arrays fit six counts: two-point made and missed, three-point made and
		// missed, one-point made and missed. Home took a made two, a missed three, and one made
		// and one missed one-pointer; player 0 took only the first two.
		assertArrayEquals(new int[] {1, 0, 0, 1, 1, 1},
				BasketballEvent.getShotStats(db, factory, GAME_TODAY, HOME_TEAM_SEASON, null));
		assertArrayEquals(new int[] {1, 0, 0, 1, 0, 0},
				BasketballEvent.getShotStats(db, factory, GAME_TODAY, HOME_TEAM_SEASON, HOME_PLAYERS[0]));
	}

	@Test
	public void lastPlayDescriptionSkipsAdjustClockAndSubstitution()
	{
		// Returns an empty string, not null, when the game has no events.
		assertEquals("", BasketballEvent.getLastPlayDescription(pref(), db, factory, GAME_TODAY, true));
		add(BasketballEventType.Foul, AWAY_TEAM_SEASON, AWAY_PLAYERS[1], 1, 100);
		BasketballAdjustEvent adjust = factory.makeEvent(BasketballEventType.Adjust);
		adjust.gameCreatorGuid = GAME_TODAY;
		adjust.teamCreatorGuid = HOME_TEAM_SEASON;
		adjust.Points = 2;
		adjust.gameTime = 200;
		adjust.submitToApi(db, null);
		sub(HOME_PLAYERS[0], 30, true);
		// An adjustment, a substitution and an end-of-game clock event follow the foul. None of
		// them becomes the description.
		clock(ClockEventType.EndGame, 4, 400);

		assertEquals("Personal foul on #4 Hope Adams",
				BasketballEvent.getLastPlayDescription(pref(), db, factory, GAME_TODAY, true));
	}

	@Test
	public void substitutionsMakeTheCurrentLineup()
	{
		// Five players going in at play 1 make up the starting lineup.
		for (int i = 0; i < 5; i++)
		{
			sub(HOME_PLAYERS[i], 1, true);
		}
		add(BasketballEventType.Foul, HOME_TEAM_SEASON, HOME_PLAYERS[1], 2, 20);
		sub(HOME_PLAYERS[0], 3, false);
		sub(HOME_PLAYERS[5], 3, true);

		// Seven substitutions: five in, one out and one in. The foul between them is not counted.
		assertEquals(7, BasketballEvent.getSubstitutions(db, factory, GAME_TODAY).size());
		BasketballLineup lineup = BasketballLineup.getCurrentLineup(db, GAME_TODAY, factory, HOME_TEAM_SEASON);
		assertFalse(lineup.isPlayerInLineup(HOME_PLAYERS[0]));
		for (int i = 1; i < 6; i++)
		{
			assertTrue(lineup.isPlayerInLineup(HOME_PLAYERS[i]));
		}
		List<String> onCourt = new ArrayList<>();
		for (BasketballLineupPlayer p : BasketballLineup.getCurrentLineupPlayers(db, GAME_TODAY, HOME_TEAM_SEASON, pref(), factory))
		{
			onCourt.add(p.jersey + "/" + p.fouls);
		}
		// The five on court are sorted by jersey, each with its foul count. Jersey 5 is
		// HOME_PLAYERS[1], who committed the foul.
		assertEquals(Arrays.asList("5/1", "10/0", "12/0", "21/0", "33/0"), onCourt);
		assertEquals(1, BasketballLineup.getPlayerFouls(db, GAME_TODAY, HOME_TEAM_SEASON, HOME_PLAYERS[1]));
		assertEquals(0, BasketballLineup.getPlayerFouls(db, GAME_TODAY, HOME_TEAM_SEASON, HOME_PLAYERS[2]));

		Guid[] five = Arrays.copyOf(HOME_PLAYERS, 5);
		Long id = BasketballLineup.createOrGet(db, GAME_TODAY, HOME_TEAM_SEASON, true, five).id;
		assertNotNull(id);
		// The same five give back the lineup already stored, so only one row exists.
		assertEquals(id, BasketballLineup.createOrGet(db, GAME_TODAY, HOME_TEAM_SEASON, true, five).id);
		assertEquals(1, BasketballLineup.lineupCountForTeamAndContest(db, HOME_TEAM_SEASON, GAME_TODAY));
		Guid[] next = Arrays.copyOfRange(HOME_PLAYERS, 1, 6);
		// A different five makes a second lineup.
		assertNotEquals(id, BasketballLineup.createOrGet(db, GAME_TODAY, HOME_TEAM_SEASON, false, next).id);
		assertEquals(2, BasketballLineup.lineupCountForTeamAndContest(db, HOME_TEAM_SEASON, GAME_TODAY));
		assertEquals(HOME_PLAYERS[0], BasketballLineup.get(db, id).player1CreatorGuid);
	}

	@Test
	public void subInAndSubOutOpenAndCloseOneStint()
	{
		long cp = DatabaseUtils.longForQuery(db, "SELECT _id FROM contest_players WHERE gameCreatorGuid = ? AND playerCreatorGuid = ?",
				new String[] {GAME_TODAY.toString(), HOME_PLAYERS[0].toString()});
		// A second sub-in while a stint is open changes nothing: the stint keeps 90000, and there
		// is still one row.
		BasketballSubstitution.subIn(db, cp, new Date(90000));
		BasketballSubstitution.subIn(db, cp, new Date(95000));
		assertEquals(90000, BasketballSubstitution.getOpenSubByContestPlayerID(db, cp).secondEnteredOn.getTime());
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "substitutions"));

		BasketballSubstitution.subOut(db, cp, new Date(150000));
		assertNull(BasketballSubstitution.getOpenSubByContestPlayerID(db, cp));
		// The table started empty, so its only stint has id 1.
		assertEquals(150000, BasketballSubstitution.getById(db, 1L).secondExitedOn.getTime());
	}

	@Test
	public void contestScoreAndGameStatsSumLivePoints()
	{
		BasketballShotEvent two = shot(HOME_TEAM_SEASON, HOME_PLAYERS[0], 1, 30, 2, true, true);
		BasketballShotEvent three = shot(HOME_TEAM_SEASON, HOME_PLAYERS[1], 2, 500, 3, true, true);
		BasketballShotEvent away = shot(AWAY_TEAM_SEASON, AWAY_PLAYERS[0], 3, 2000, 1, true, true);
		BasketballShotEvent gone = shot(AWAY_TEAM_SEASON, AWAY_PLAYERS[0], 4, 2010, 3, true, true);
		gone.delete();
		gone.submitToApi(db, null);

		Contest game = Contest.getByCreatorGuid(db, GAME_TODAY);
		// A wrong stored score shows that calculateTeamScores overwrites it.
		game.homeScore = -1;
		game.insertOrUpdate(db);
		game = Contest.getByCreatorGuid(db, GAME_TODAY);
		assertTrue(new BasketballContestScore().calculateTeamScores(App.mContext, db, game));
		Contest stored = Contest.getByCreatorGuid(db, GAME_TODAY);
		// Home 2 + 3 = 5. Away has only 1, since the deleted three is not counted.
		assertEquals(5, stored.homeScore);
		assertEquals(1, stored.awayScore);
		// The random guid matches no game, and today's home score flips to -5.
		GamesLoader.negateScores(db, new LinkedHashSet<>(Arrays.asList(Guid.randomGuid(), GAME_TODAY)));
		assertEquals(-5, Contest.getByCreatorGuid(db, GAME_TODAY).homeScore);

		GameStats stats = new GameStats(db, pref(), stored, TeamSeason.getByCreatorGuid(db, HOME_TEAM_SEASON),
				TeamSeason.getByCreatorGuid(db, AWAY_TEAM_SEASON));
		stats.calculateScore();
		// One entry per period. Home has 2 at 30 s in Q1 and 3 at 500 s in Q2. Away's 1 at 2000 s
		// comes after 4 × 480 = 1920, so it falls in the fifth period.
		assertEquals(Arrays.asList(2, 3, 0, 0, 0), stats.homeScores);
		assertEquals(Arrays.asList(0, 0, 0, 0, 1), stats.visitorScores);
		assertEquals(5, stats.homeScore);
		assertEquals(1, stats.visitorScore);

		// every scoring play deleted: the stored 5–1 goes back to 0–0
		stored.insertOrUpdate(db);
		// The 5–1 is written back over the negated score first. Then each scoring play is deleted
		// and submitted.
		for (BasketballShotEvent e : Arrays.asList(two, three, away))
		{
			e.delete();
			e.submitToApi(db, null);
		}
		// Each submitted deletion recalculates the stored score, down to 0–0.
		assertEquals(0, Contest.getByCreatorGuid(db, GAME_TODAY).homeScore);
		assertEquals(0, Contest.getByCreatorGuid(db, GAME_TODAY).awayScore);
	}

	@Test
	public void gamePreferenceIsCreatedWithDefaultsAndSavedChangesReadBack()
	{
		BasketballGamePreference gp = pref();
		assertEquals(8, gp.periodLength);
		assertEquals(4, gp.overtimeLength);
		assertTrue(gp.sortByJersey);
		assertFalse(gp.useHalves);
		// Every field is changed from its default, and foulOut is set too, to check that they all
		// round-trip.
		gp.periodLength = 10;
		gp.overtimeLength = 5;
		gp.useHalves = true;
		gp.sortByJersey = false;
		gp.foulOut = 6;
		gp.insertOrUpdate(prefFactory, db);

		BasketballGamePreference back = pref();
		assertEquals(gp.id, back.id);
		assertEquals(Arrays.asList(10, 5, 6, Long.valueOf(GAME_TODAY_ID), HOME_TEAM_SEASON),
				Arrays.asList(back.periodLength, back.overtimeLength, back.foulOut, back.gameId, back.teamCreatorGuid));
		assertTrue(back.useHalves);
		assertFalse(back.sortByJersey);
		// Saving updated the row that pref() created, with no second row.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "game_preferences"));
	}

	@Test
	public void deleteByPlayNumberInGameRemovesTheWholePlay() throws Exception
	{
		BasketballShotEvent made = shot(HOME_TEAM_SEASON, HOME_PLAYERS[0], 1, 30, 2, true, true);
		BasketballEvent assist = add(BasketballEventType.Assist, HOME_TEAM_SEASON, HOME_PLAYERS[1], 1, 30);
		add(BasketballEventType.Foul, AWAY_TEAM_SEASON, AWAY_PLAYERS[1], 2, 100);
		assertEquals(3, plays().size());

		// Given the assist's guid, the call deletes every event of that play, including the made
		// shot.
		Event.deleteByPlayNumberInGame(db, factory, GAME_TODAY, assist.CreatorGuid);

		assertEquals(Arrays.asList("1 06:20 Personal foul on #4 Hope Adams"), plays());
		assertNotNull(Event.getByCreatorGuid(db, factory, made.CreatorGuid).DeletedOn);
		// both went to the SyncUtilities; wait for its pushes (no server here) to end
		for (int i = 0; i < 100 && DatabaseUtils.queryNumEntries(db, "events", "erroredOn IS NOT NULL OR postedOn IS NOT NULL") < 2; i++)
		{
			// Up to 100 polls of 50 ms, about 5 s.
			Thread.sleep(50);
		}
		// Both deleted events must have been submitted as well as marked deleted.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "events", "deletedOn IS NOT NULL AND submittedOn IS NOT NULL"));
	}

	@Test
	public void clockChangeDeletesClockEventsInRangeButRefusesOverStatEvents()
	{
		IGameTimeService service = injector.getInstance(IGameTimeService.class);
		ClockEvent inRange = clock(null, 1, 150);
		ClockEvent outside = clock(null, 2, 300);
		// The range 100 to 200 holds no stat event, so the change is accepted. The clock event at
		// 150 inside the range is deleted; the one at 300 stays.
		assertTrue(service.isValidComparedToCurrentGameTime(100, 200, GAME_TODAY));
		assertNotNull(Event.getByCreatorGuid(db, factory, inRange.CreatorGuid).DeletedOn);
		assertNull(Event.getByCreatorGuid(db, factory, outside.CreatorGuid).DeletedOn);

		add(BasketballEventType.Turnover, HOME_TEAM_SEASON, null, 3, 280);
		// The turnover at 280 lies between 250 and 350, so the change is refused and nothing is
		// deleted.
		assertFalse(service.isValidComparedToCurrentGameTime(250, 350, GAME_TODAY));
		assertNull(Event.getByCreatorGuid(db, factory, outside.CreatorGuid).DeletedOn);
		// With the larger time first, the same pair is accepted.
		assertTrue(service.isValidComparedToCurrentGameTime(350, 250, GAME_TODAY));
	}

	@Test
	public void everyEventTypeIsReadBackEqualThroughTheFactory() throws Exception
	{
		// Every basketball type with a data class, plus the game clock type.
		List<IEventType> types = new ArrayList<>();
		for (BasketballEventType t : BasketballEventType.values())
		{
			if (t.getDataType() != null)
			{
				types.add(t);
			}
		}
		types.add(EventType.GameClock);
		for (IEventType type : types)
		{
			Event e = factory.makeEvent(type);
			// n counts fields so that each gets its own value. For example, a third field of type
			// int gets 13, and a third field of type Long gets 103.
			int n = 0;
			for (Field f : fields(e.getClass()))
			{
				n++;
				Class<?> c = f.getType();
				// A field type missing from this chain gives null and fails the next assertion,
				// named by the field. A new field type therefore needs a branch here.
				Object v = c == Long.class ? (Object) (100L + n) : c == Integer.class || c == int.class ? (Object) (10 + n)
						: c == Double.class ? (Object) (n + 0.5) : c == Float.class ? (Object) (n + 0.25f)
						: c == Boolean.class || c == boolean.class ? (Object) true : c == String.class ? "s" + n
						: c == Guid.class ? Guid.randomGuid() : c == Date.class ? new Date(1700000000000L + n)
						: c == long.class ? (Object) (1000L + n) : c == ClockEventType.class ? ClockEventType.EndGame : null;
				assertNotNull(f.toString(), v);
				f.set(e, v);
			}
			// Saved, then read back by creator guid. The factory must give back the same class and
			// type, and every listed field must compare equal.
			e.insertOrUpdate(db);
			Event back = Event.getByCreatorGuid(db, factory, e.CreatorGuid);
			assertSame(e.getClass(), back.getClass());
			assertSame(type, back.eventType);
			for (Field f : fields(e.getClass()))
			{
				assertEquals(type + " " + f.getName(), f.get(e), f.get(back));
			}
		}
	}

	/**
	 * Collects public, non-static, non-final fields from the class and each superclass up to
	 * Object. id is left out because the insert assigns it, and the IEventType field is checked on
	 * its own through assertSame.
	 */
	private static List<Field> fields(Class<?> c)
	{
		List<Field> result = new ArrayList<>();
		for (; c != Object.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				int m = f.getModifiers();
				if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isFinal(m)
						&& !f.getName().equals("id") && f.getType() != IEventType.class)
				{
					result.add(f);
				}
			}
		}
		return result;
	}

	@Test
	public void apiJsonOfAnEventIsOneObjectOnceBraced() throws Exception
	{
		BasketballShotEvent e = shot(HOME_TEAM_SEASON, HOME_PLAYERS[0], 1, 30, 3, true, true);
		e.delete();
		// The JSON string is a run of members without outer braces, so braces are added before
		// parsing.
		JsonObject o = JsonParser.parseString("{" + e.GetEventJSONString(new Gson()) + "}").getAsJsonObject();
		assertEquals("Shot", o.get("EventType").getAsString());
		assertEquals(e.CreatorGuid.toString(), o.get("CreatorGuid").getAsString());
		assertEquals(HOME_PLAYER_IDS[0], o.get("PlayerId").getAsLong());
		// Points 3 for the made three. gameTime 30 gives quarter 1 with 480 - 30 = 450 seconds
		// left.
		assertEquals(Arrays.asList(3, 1, 450, (int) GAME_TODAY_ID), Arrays.asList(o.get("Points").getAsInt(),
				o.get("QuarterNumber").getAsInt(), o.get("QuarterSecondsRemaining").getAsInt(), o.get("GameId").getAsInt()));
		assertEquals("Basketball", o.get("Sport").getAsString());
		// Present because of the delete() above, even though it was not submitted.
		assertTrue(o.has("DeletedOn"));
	}

	@Test
	public void guidParsesCanonicalTextOnly()
	{
		// Null and empty text give null instead of throwing.
		assertNull(Guid.fromString(null));
		assertNull(Guid.fromString(""));
		assertEquals(HOME_TEAM, Guid.fromString(HOME_TEAM.toString().toUpperCase()));
		// Upper-case input is accepted and printed in lower case.
		assertEquals("a0000000-0000-4000-8000-000000000001", Guid.fromString("A0000000-0000-4000-8000-000000000001").toString());
		// Too few digits per group, plain text, and a last group of 11 digits must each throw.
		for (String bad : new String[] {"1-1-1-1-1", "not a guid", "a0000000-0000-4000-8000-00000000000"})
		{
			try
			{
				Guid.fromString(bad);
				fail(bad);
			}
			catch (InvalidOrMissingGuidException expected)
			{
			}
		}
	}

	@Test
	public void submitFillsIdsPlayerAndQuarterAndFollowsAnEditedTime()
	{
		BasketballEvent e = add(BasketballEventType.Turnover, HOME_TEAM_SEASON, HOME_PLAYERS[2], 1, 30);
		BasketballEvent back = (BasketballEvent) Event.getByCreatorGuid(db, factory, e.CreatorGuid);
		// The ids come from the seeded rows, and the event is on behalf of the home team. Time 30
		// gives quarter 1 with 450 seconds left.
		assertEquals(Arrays.asList(HOME_PLAYER_IDS[2], GAME_TODAY_ID, HOME_TEAM_SEASON_ID, HOME_TEAM_SEASON_ID, 1, 450),
				Arrays.asList(back.playerId, back.GameId, back.TeamSeasonId, back.OnBehalfOfTeamSeasonId,
						back.QuarterNumber, back.QuarterSecondsRemaining));
		assertNotNull(back.SubmittedOn);
		// A first submit sets SubmittedOn only.
		assertNull(back.UpdatedOn);

		back.gameTime = 1000;
		back.submitToApi(db, null);
		back = (BasketballEvent) Event.getByCreatorGuid(db, factory, e.CreatorGuid);
		// Time 1000 gives 1 + 1000/480 = 3, and 1000 - 960 = 40 s into Q3 leaves 440. Resubmitting
		// sets UpdatedOn.
		assertEquals(Arrays.asList(3, 440), Arrays.asList(back.QuarterNumber, back.QuarterSecondsRemaining));
		assertNotNull(back.UpdatedOn);
	}

	@Test
	public void reorderGivesPlayNumbersInTimeOrder()
	{
		BasketballEvent first = add(BasketballEventType.Turnover, HOME_TEAM_SEASON, HOME_PLAYERS[0], 1, 10);
		add(BasketballEventType.Foul, AWAY_TEAM_SEASON, AWAY_PLAYERS[0], 2, 20);
		add(BasketballEventType.Steal, AWAY_TEAM_SEASON, AWAY_PLAYERS[1], 3, 30);

		first.gameTime = 25;
		// Moved from time 10 to 25, between the foul at 20 and the steal at 30, the turnover gets
		// play number 2.
		Event.reorderPlaySequenceBasedOnTime(db, first);
		assertEquals(Double.valueOf(2), first.PlayNumberInGame);
		first.submitToApi(db, null);

		Cursor c = db.rawQuery("SELECT eventType FROM events ORDER BY playNumberInGame", null);
		List<String> order = new ArrayList<>();
		while (c.moveToNext())
		{
			order.add(c.getString(0));
		}
		c.close();
		// The foul must now sort before the turnover's 2, so the reorder renumbers stored events
		// as well.
		assertEquals(Arrays.asList("Foul", "Turnover", "Steal"), order);
	}

	@Test
	public void onBehalfOfTeamIsAwayWhenItsSeasonIdMatchesElseHome()
	{
		TeamSeason home = TeamSeason.getByCreatorGuid(db, HOME_TEAM_SEASON);
		TeamSeason away = TeamSeason.getByCreatorGuid(db, AWAY_TEAM_SEASON);
		assertEquals(HOME_TEAM_SEASON, Contest.getByCreatorGuid(db, GAME_TODAY).getOnBehalfOfTeamCreatorGuid(home, away));
		Contest future = Contest.getByCreatorGuid(db, GAME_FUTURE);
		// The arguments are passed swapped here, and the result is still the home team season.
		assertEquals(HOME_TEAM_SEASON, future.getOnBehalfOfTeamCreatorGuid(away, home));
		// no on-behalf-of team: the home team, as the game screens read it
		future.onBehalfOfTeamSeasonId = null;
		// With the id cleared, the first argument comes back, here the away team season.
		assertEquals(AWAY_TEAM_SEASON, future.getOnBehalfOfTeamCreatorGuid(away, home));
		// Looks the game up by its API id instead of its guid.
		assertEquals(Long.valueOf(GAME_PAST_ID), Contest.getByGameId(db, GAME_PAST_ID).gameId);
	}

	@Test
	public void rosterIsOrderedByJerseyNumberOrByName()
	{
		BasketballGamePreference gp = pref();
		// Sorted by jersey, column 0 follows the seeded jersey order.
		assertEquals(Arrays.asList(HOME_JERSEYS), roster(gp, 0));
		gp.sortByJersey = false;
		// Sorted by name, column 2 gives the last names in alphabetical order.
		assertEquals(Arrays.asList("Bell", "Diaz", "Fox", "Lee", "Moss", "Ortiz"), roster(gp, 2));
	}

	@Test
	public void rosterWithFoulsKeepsAPlayerWhoseOnlyEventIsDeletedAndItsPlayersCompareBothWays()
	{
		BasketballEvent foul = add(BasketballEventType.Foul, AWAY_TEAM_SEASON, AWAY_PLAYERS[1], 1, 100);
		foul.delete();
		foul.submitToApi(db, null);
		List<String> jerseyFouls = new ArrayList<>();
		Cursor c = BasketballTeam.getRosterForGameWithFouls(db, AWAY_TEAM_SEASON, GAME_TODAY, pref());
		while (c.moveToNext())
		{
			jerseyFouls.add(c.getString(c.getColumnIndex("jersey")) + "/" + c.getInt(c.getColumnIndex("fouls")));
		}
		c.close();
		// All six away players are listed, including the one whose only foul was deleted, now with
		// 0 fouls.
		assertEquals(Arrays.asList("1/0", "4/0", "11/0", "14/0", "22/0", "40/0"), jerseyFouls);

		BasketballLineupPlayer listed = new BasketballLineupPlayer(AWAY_TEAM_SEASON, AWAY_PLAYERS[1], null, "Hope", "Adams", "4", false, false, 0);
		BasketballLineupPlayer typed = new BasketballLineupPlayer(AWAY_TEAM_SEASON, null, null, "Hope", "Adams", "4", false, false, 0);
		// A player with a guid and the same player typed in without one are unequal in both
		// directions.
		assertFalse(typed.equals(listed));
		assertFalse(listed.equals(typed));
		BasketballLineupPlayer unnamed = new BasketballLineupPlayer(AWAY_TEAM_SEASON, null, null, null, null, "9", false, false, 0);
		BasketballLineupPlayer alsoUnnamed = new BasketballLineupPlayer(AWAY_TEAM_SEASON, null, null, null, null, "8", false, false, 0);
		// Two players without names compare equal whatever their jerseys, and both sort before a
		// named player.
		assertEquals(0, unnamed.compareTo(alsoUnnamed));
		assertTrue(unnamed.compareTo(listed) < 0);
		assertTrue(listed.compareTo(unnamed) > 0);
	}

	private List<String> roster(GamePreference gp, int column)
	{
		// column is an index into this cursor's columns. The cursor is closed after reading.
		Cursor c = TeamSeason.getTeamGameRosterInfoCursor(db, HOME_TEAM_SEASON, GAME_TODAY, gp);
		List<String> result = new ArrayList<>();
		while (c.moveToNext())
		{
			result.add(c.getString(column));
		}
		c.close();
		return result;
	}

	@Test
	public void apiIdsGivenLaterReachTheEvents()
	{
		BasketballEvent e = factory.makeEvent(BasketballEventType.Turnover);
		e.gameCreatorGuid = GAME_FUTURE;
		e.teamCreatorGuid = HOME_TEAM_SEASON;
		e.insertOrUpdate(db);
		// The future game has no API id yet, so GameId stays null and there is nothing to update.
		assertNull(e.GameId);
		assertFalse(Event.updateFkFromApiIds(db, factory, null));

		db.execSQL("UPDATE games SET gameId = 3003 WHERE creatorGuid = ?", new Object[] {GAME_FUTURE.toString()});
		// Once the game has id 3003, the update fills it in and returns true. A second run finds
		// nothing left to do.
		assertTrue(Event.updateFkFromApiIds(db, factory, null));
		assertEquals(Long.valueOf(3003), Event.getByCreatorGuid(db, factory, e.CreatorGuid).GameId);
		assertFalse(Event.updateFkFromApiIds(db, factory, null));
	}

	@Test
	public void deleteByCreatorGuidsKeepsOtherGames()
	{
		BasketballEvent e = add(BasketballEventType.Turnover, HOME_TEAM_SEASON, null, 1, 10);
		// The event belongs to today's game, so the call for the past game leaves it alone.
		Event.deleteByCreatorGuids(db, GAME_PAST, Arrays.asList(e.CreatorGuid));
		assertNull(Event.getByCreatorGuid(db, factory, e.CreatorGuid).DeletedOn);
		Event.deleteByCreatorGuids(db, GAME_TODAY, Arrays.asList(e.CreatorGuid));
		assertNotNull(Event.getByCreatorGuid(db, factory, e.CreatorGuid).DeletedOn);
	}

	@Test
	public void helperCreatesEveryTableAndDeleteDatabaseEmptiesThem()
	{
		add(BasketballEventType.Turnover, HOME_TEAM_SEASON, null, 1, 10);
		// Gives game_preferences a row too, so the emptiness check below covers it.
		pref();
		String[] tables = {"games", "team_seasons", "teams", "players", "contest_players", "events", "lineups",
				"substitutions", "game_preferences"};
		for (String table : tables)
		{
			assertEquals(table, 1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[] {table}));
		}
		assertEquals(BasketballDB.DB_VERSION, db.getVersion());
		// The tables are emptied rather than dropped: each still answers a row count, now 0.
		assertTrue(injector.getInstance(BasketballDB.class).deleteDatabase());
		for (String table : tables)
		{
			assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
		}
	}
}
