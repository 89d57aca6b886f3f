package com.belsanex.basketball;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.belsanex.shared.App;
import com.belsanex.shared.activities.Preferences;
import com.belsanex.shared.util.Guid;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

import roboguice.RoboGuice;

/**
 * Test fixture: fills the app's database with two teams (team seasons and six players each,
 * every player listed for every game) and three games between them: yesterday, today (noon) and
 * tomorrow. No events. The same teams, players and games as example/demo.sql (which adds events), with
 * the game days relative to now.
 */
public final class TestDb
{
	public static final Guid HOME_TEAM = Guid.fromString("a0000000-0000-4000-8000-000000000001");
	public static final Guid AWAY_TEAM = Guid.fromString("a0000000-0000-4000-8000-000000000002");
	public static final Guid HOME_TEAM_SEASON = Guid.fromString("b0000000-0000-4000-8000-000000000001");
	public static final Guid AWAY_TEAM_SEASON = Guid.fromString("b0000000-0000-4000-8000-000000000002");
	/** Yesterday, home vs away */
	public static final Guid GAME_PAST = Guid.fromString("c0000000-0000-4000-8000-000000000001");
	/** Today at noon, home vs away */
	public static final Guid GAME_TODAY = Guid.fromString("c0000000-0000-4000-8000-000000000002");
	/** Tomorrow, away team at home; no API id yet */
	public static final Guid GAME_FUTURE = Guid.fromString("c0000000-0000-4000-8000-000000000003");

	public static final long HOME_TEAM_ID = 501L;
	public static final long AWAY_TEAM_ID = 502L;
	public static final long HOME_TEAM_SEASON_ID = 1001L;
	public static final long AWAY_TEAM_SEASON_ID = 1002L;
	public static final long GAME_PAST_ID = 3001L;
	public static final long GAME_TODAY_ID = 3002L;

	public static final String HOME_NAME = "Riverside Hawks";
	public static final String HOME_ACRONYM = "RIV";
	public static final String AWAY_NAME = "Lakeview Bears";
	public static final String AWAY_ACRONYM = "LAK";

	/**
	 * guids appends a two-digit, 1-based index to the prefix, so element 0 ends in "01". These
	 * arrays are index-aligned with the id, jersey and name arrays below, and fill relies on that
	 * alignment.
	 */
	public static final Guid[] HOME_PLAYERS = guids("d0000000-0000-4000-8000-0000000001", 6);
	public static final Guid[] AWAY_PLAYERS = guids("d0000000-0000-4000-8000-0000000002", 6);
	/** API ids, same order as the guids */
	public static final long[] HOME_PLAYER_IDS = {2001L, 2002L, 2003L, 2004L, 2005L, 2006L};
	public static final long[] AWAY_PLAYER_IDS = {2101L, 2102L, 2103L, 2104L, 2105L, 2106L};
	/**
	 * Jerseys are strings and are stored as given in jerseyNumber, so leading text or zeros would
	 * be kept.
	 */
	public static final String[] HOME_JERSEYS = {"3", "5", "10", "12", "21", "33"};
	public static final String[] AWAY_JERSEYS = {"1", "4", "11", "14", "22", "40"};
	public static final String[][] HOME_NAMES = {
			{"Ann", "Lee"}, {"Bea", "Moss"}, {"Cara", "Diaz"}, {"Dana", "Fox"}, {"Eve", "Ortiz"}, {"Fay", "Bell"}};
	public static final String[][] AWAY_NAMES = {
			{"Gail", "Park"}, {"Hope", "Adams"}, {"Iris", "Young"}, {"June", "Kent"}, {"Kim", "Nash"}, {"Lia", "Cole"}};

	/**
	 * Only static members are used; the class is never instantiated.
	 */
	private TestDb()
	{
	}

	/**
	 * Starts stubs/api/api_server.py on a free loopback port, waits until it answers and sets it as
	 * the app's API address. The caller destroys the process.
	 */
	public static Process startApiStandIn() throws Exception
	{
		final int port;
		// Binding port 0 makes the OS choose a free port. The socket is closed when the try block
		// ends, so the child process can bind that port number itself.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// The script path is resolved against the working directory. Output and error are merged
		// into a single log under target, so the child never blocks on a full pipe.
		final Process api = new ProcessBuilder("python3", new File("stubs/api/api_server.py").getAbsolutePath(), Integer.toString(port))
				.redirectErrorStream(true).redirectOutput(new File("target/api-stand-in.log")).start();
		// This polls at most 100 times, 50 ms apart, for about 5 seconds. If the server never
		// accepts a connection, the loop simply ends and the preference is still written.
		for (int i = 0; i < 100; i++)
		{
			try (Socket ignored = new Socket("127.0.0.1", port))
			{
				break;
			}
			catch (java.io.IOException notYet)
			{
				Thread.sleep(50);
			}
		}
		PreferenceManager.getDefaultSharedPreferences(App.mContext).edit()
				.putString(Preferences.KEY_API_URL, "http://127.0.0.1:" + port + "/api/").commit();
		return api;
	}

	/**
	 * Fills the database of the running app (the RoboGuice-provided SQLiteDatabase).
	 */
	public static SQLiteDatabase fillAppDatabase()
	{
		// This is the same SQLiteDatabase instance the app's code is injected with, so screens
		// under test read the rows written here.
		final SQLiteDatabase db = RoboGuice.getInjector(App.mContext).getInstance(SQLiteDatabase.class);
		fill(db);
		return db;
	}

	public static void fill(SQLiteDatabase db)
	{
		team(db, HOME_TEAM, HOME_TEAM_ID, HOME_NAME, HOME_ACRONYM);
		team(db, AWAY_TEAM, AWAY_TEAM_ID, AWAY_NAME, AWAY_ACRONYM);
		teamSeason(db, HOME_TEAM_SEASON, HOME_TEAM_SEASON_ID, HOME_TEAM_ID, HOME_TEAM, HOME_NAME, HOME_ACRONYM);
		teamSeason(db, AWAY_TEAM_SEASON, AWAY_TEAM_SEASON_ID, AWAY_TEAM_ID, AWAY_TEAM, AWAY_NAME, AWAY_ACRONYM);
		// Both rosters have exactly six entries, so one index walks the player guids, ids, names
		// and jerseys of both teams together.
		for (int i = 0; i < 6; i++)
		{
			player(db, HOME_PLAYERS[i], HOME_PLAYER_IDS[i], HOME_TEAM_SEASON, HOME_NAMES[i], HOME_JERSEYS[i]);
			player(db, AWAY_PLAYERS[i], AWAY_PLAYER_IDS[i], AWAY_TEAM_SEASON, AWAY_NAMES[i], AWAY_JERSEYS[i]);
		}
		game(db, GAME_PAST, GAME_PAST_ID, dayAtNoon(-1), HOME_TEAM_SEASON, AWAY_TEAM_SEASON);
		game(db, GAME_TODAY, GAME_TODAY_ID, dayAtNoon(0), HOME_TEAM_SEASON, AWAY_TEAM_SEASON);
		// The future game swaps home and away. Its gameId is passed as a null Long, which
		// ContentValues stores as SQL NULL.
		game(db, GAME_FUTURE, null, dayAtNoon(1), AWAY_TEAM_SEASON, HOME_TEAM_SEASON);
	}

	/**
	 * @return epoch milliseconds of noon, today plus the given days
	 */
	public static long dayAtNoon(int days)
	{
		// Calendar.getInstance uses the default time zone. add on DAY_OF_YEAR carries across month
		// and year ends, so days = -1 on January 1 gives noon of December 31 of the year before.
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, days);
		return cal.getTimeInMillis();
	}

	private static void team(SQLiteDatabase db, Guid guid, long teamId, String name, String acronym)
	{
		final ContentValues v = new ContentValues();
		v.put("creatorGuid", guid.toString());
		v.put("teamId", teamId);
		v.put("teamName", name);
		v.put("teamAcronym", acronym);
		// insertOrThrow raises an exception for a rejected row instead of returning -1, so a
		// broken fixture fails at once.
		db.insertOrThrow("teams", null, v);
	}

	private static void teamSeason(SQLiteDatabase db, Guid guid, long teamSeasonId, long teamId, Guid team,
			String name, String acronym)
	{
		final ContentValues v = new ContentValues();
		v.put("creatorGuid", guid.toString());
		v.put("teamSeasonId", teamSeasonId);
		v.put("teamId", teamId);
		v.put("teamCreatorGuid", team.toString());
		v.put("teamName", name);
		v.put("teamAcronym", acronym);
		db.insertOrThrow("team_seasons", null, v);
	}

	private static void player(SQLiteDatabase db, Guid guid, long playerId, Guid teamSeason, String[] name,
			String jersey)
	{
		final ContentValues v = new ContentValues();
		v.put("creatorGuid", guid.toString());
		v.put("playerId", playerId);
		// The player's teamCreatorGuid holds the team season's guid, not the team's guid.
		v.put("teamCreatorGuid", teamSeason.toString());
		v.put("firstName", name[0]);
		v.put("lastName", name[1]);
		v.put("jerseyNumber", jersey);
		db.insertOrThrow("players", null, v);
	}

	private static void game(SQLiteDatabase db, Guid guid, Long gameId, long start, Guid home, Guid away)
	{
		final ContentValues v = new ContentValues();
		v.put("creatorGuid", guid.toString());
		v.put("gameId", gameId);
		// The start time is stored as the text of a double. For example, 1700000000000 ms becomes
		// "1.7E12".
		v.put("startDateTime", Double.toString(start));
		v.put("timeZone", "America/Chicago");
		v.put("homeTeamCreatorGuid", home.toString());
		v.put("awayTeamCreatorGuid", away.toString());
		// Every game records the home team season's id here, including the future game, where that
		// team plays away.
		v.put("onBehalfOfTeamSeasonId", HOME_TEAM_SEASON_ID);
		db.insertOrThrow("games", null, v);
		// Both rosters are linked to every game, so 12 contest_players rows are written per game.
		for (Guid[] players : new Guid[][] {HOME_PLAYERS, AWAY_PLAYERS})
		{
			for (Guid player : players)
			{
				final ContentValues cp = new ContentValues();
				cp.put("gameCreatorGuid", guid.toString());
				cp.put("playerCreatorGuid", player.toString());
				db.insertOrThrow("contest_players", null, cp);
			}
		}
	}

	private static Guid[] guids(String prefix, int count)
	{
		final Guid[] result = new Guid[count];
		for (int i = 0; i < count; i++)
		{
			// %02d pads 1 to "01". A count above 99 would produce three digits.
			result[i] = Guid.fromString(prefix + String.format("%02d", i + 1));
		}
		return result;
	}
}
