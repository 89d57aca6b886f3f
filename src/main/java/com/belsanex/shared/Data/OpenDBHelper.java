/*
 * Holds the app's SQLite schema as CREATE statements and hands it to SQLiteOpenHelper, which calls
 * onCreate on a database file with no schema yet and onUpgrade when the stored version is below
 * the one given to the constructor. onUpgrade drops each name in TABLES and then reruns onCreate,
 * so every local row is lost on any upgrade. CREATE_TABLES and TABLES must name the same tables;
 * GamePreference and the other data classes query these tables and columns by name.
 */
package com.belsanex.shared.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's database "basketball.db". An upgrade from an older schema version drops every
 * table and creates them anew.
 */
public class OpenDBHelper extends SQLiteOpenHelper
{
	/**
	 * File name given to SQLiteOpenHelper; changing it opens a new, empty database file rather
	 * than carrying the old rows over.
	 */
	public static final String DATABASE_NAME = "basketball.db";

	/**
	 * Shared by the CREATE statement, TABLES and GamePreference's queries, so the table name is
	 * set in one place.
	 */
	public static final String GAME_PREFERENCES_TABLE = "game_preferences";

	/**
	 * Every table of the app, created in this order.
	 */
	static final String[] CREATE_TABLES = {
			"CREATE TABLE games ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "creatorGuid TEXT NOT NULL UNIQUE, "
					+ "gameId INTEGER, "
					+ "startDateTime TEXT, "
					+ "timeZone TEXT, "
					+ "homeTeamCreatorGuid TEXT, "
					+ "awayTeamCreatorGuid TEXT, "
					+ "onBehalfOfTeamSeasonId INTEGER, "
					+ "homeScore INTEGER NOT NULL DEFAULT -1, "
					+ "awayScore INTEGER NOT NULL DEFAULT -1, "
					+ "status TEXT, "
					+ "deletedOn TEXT)",
			"CREATE TABLE team_seasons ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "creatorGuid TEXT NOT NULL UNIQUE, "
					+ "teamSeasonId INTEGER, "
					+ "teamId INTEGER, "
					+ "teamCreatorGuid TEXT, "
					+ "teamName TEXT, "
					+ "teamAcronym TEXT, "
					+ "deletedOn TEXT)",
			"CREATE TABLE teams ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "creatorGuid TEXT NOT NULL UNIQUE, "
					+ "teamId INTEGER, "
					+ "teamName TEXT, "
					+ "teamAcronym TEXT, "
					+ "logo TEXT, "
					+ "deletedOn TEXT)",
			"CREATE TABLE players ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "creatorGuid TEXT NOT NULL, "
					+ "playerId INTEGER, "
					+ "teamCreatorGuid TEXT NOT NULL, "
					+ "firstName TEXT, "
					+ "lastName TEXT, "
					+ "jerseyNumber TEXT, "
					+ "deletedOn TEXT)",
			"CREATE TABLE contest_players ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "gameCreatorGuid TEXT NOT NULL, "
					+ "playerCreatorGuid TEXT NOT NULL, "
					+ "jersey TEXT)",
			"CREATE TABLE events ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "eventGuid TEXT, "
					+ "eventType TEXT NOT NULL, "
					+ "gameId INTEGER, "
					+ "gameCreatorGuid TEXT NOT NULL, "
					+ "teamSeasonId INTEGER, "
					+ "teamCreatorGuid TEXT, "
					+ "onBehalfOfTeamSeasonId INTEGER, "
					+ "playNumberInGame REAL, "
					+ "eventNumberInPlay INTEGER, "
					+ "points INTEGER, "
					+ "gameTime INTEGER NOT NULL DEFAULT 0, "
					+ "quarterNumber INTEGER, "
					+ "quarterSecondsRemaining INTEGER, "
					+ "deviceId TEXT, "
					+ "creatorGuid TEXT NOT NULL UNIQUE, "
					+ "updatedOn TEXT, "
					+ "createdOn TEXT, "
					+ "submittedOn TEXT, "
					+ "postedOn TEXT, "
					+ "erroredOn TEXT, "
					+ "deletedOn TEXT, "
					+ "playerId INTEGER, "
					+ "playerCreatorGuid TEXT, "
					+ "lineup_id INTEGER, "
					+ "opponentlineup_id INTEGER, "
					+ "shotLocationX INTEGER, "
					+ "shotLocationY INTEGER, "
					+ "reason TEXT, "
					+ "shotId INTEGER, "
					+ "previousShotId INTEGER, "
					+ "secondaryPlayerId INTEGER, "
					+ "clockEventType TEXT, "
					+ "isTechnical INTEGER, "
					+ "isOffensive INTEGER, "
					+ "attemptedPoints INTEGER, "
					+ "shotAngle REAL, "
					+ "shotDistance REAL, "
					+ "wasSuccessful INTEGER, "
					+ "wasMade INTEGER, "
					+ "isStarter INTEGER, "
					+ "isGoingIn INTEGER, "
					+ "isFouledOut INTEGER, "
					+ "customName TEXT)",
			"CREATE INDEX events_game ON events (gameCreatorGuid, deletedOn)",
			"CREATE TABLE lineups ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "gameCreatorGuid TEXT NOT NULL, "
					+ "teamCreatorGuid TEXT NOT NULL, "
					+ "player1CreatorGuid TEXT, "
					+ "player2CreatorGuid TEXT, "
					+ "player3CreatorGuid TEXT, "
					+ "player4CreatorGuid TEXT, "
					+ "player5CreatorGuid TEXT, "
					+ "isStarting INTEGER)",
			"CREATE TABLE substitutions ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "contestPlayer_id INTEGER NOT NULL, "
					+ "secondEnteredOn TEXT NOT NULL, "
					+ "secondExitedOn TEXT, "
					+ "fouledOut INTEGER)",
			"CREATE TABLE " + GAME_PREFERENCES_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "gameId INTEGER, "
					+ "gameCreatorGuid TEXT NOT NULL, "
					+ "teamSeasonId INTEGER, "
					+ "teamCreatorGuid TEXT, "
					+ "periodLength INTEGER, "
					+ "overtimeLength INTEGER, "
					+ "sortByJersey INTEGER, "
					+ "showOpponentTotals INTEGER, "
					+ "useHalves INTEGER, "
					+ "trackShotLocation INTEGER, "
					+ "trackPlayingTime INTEGER, "
					+ "foulOut INTEGER)"
	};

	/**
	 * Names dropped on upgrade; a table created in CREATE_TABLES but missing here would survive
	 * the drop, and the rerun of onCreate would then fail with "table already exists". The
	 * events_game index needs no entry because SQLite drops it along with the events table.
	 */
	static final String[] TABLES = {
			"games", "team_seasons", "teams", "players", "contest_players", "events", "lineups",
			"substitutions", GAME_PREFERENCES_TABLE
	};

	/**
	 * The version is compared with the one stored in the file: higher triggers onUpgrade, and
	 * lower triggers onDowngrade, which by default throws.
	 */
	public OpenDBHelper(Context context, int version)
	{
		super(context, DATABASE_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Statements run in array order, so the events_game index must come after the events table
		// it indexes.
		for (String sql : CREATE_TABLES)
		{
			// A failing statement throws, and because SQLiteOpenHelper runs onCreate inside a
			// transaction, no partial schema is kept.
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The same drop-and-recreate runs whatever the old and new versions are; there is no
		// step-by-step migration.
		for (String table : TABLES)
		{
			// IF EXISTS lets the drop succeed when an older schema never had one of these tables.
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// Leaves the same empty schema that a fresh install gets.
		onCreate(db);
	}
}
