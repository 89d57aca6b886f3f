package com.belsanex.shared.Data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.util.Guid;

/**
 * A game (row of the games table). A negative score means "recalculate from the events".
 */
public class Contest extends SynchronizedObject
{
	private static final String COLUMNS = "creatorGuid, gameId, homeTeamCreatorGuid, awayTeamCreatorGuid, "
			+ "onBehalfOfTeamSeasonId, homeScore, awayScore";

	/** API id, null until the server knows the game */
	public Long gameId;
	public Guid homeTeamCreatorGuid;
	public Guid awayTeamCreatorGuid;
	/** The team season whose statistician records the game */
	public Long onBehalfOfTeamSeasonId;
	public int homeScore = -1;
	public int awayScore = -1;

	public static Contest getByCreatorGuid(SQLiteDatabase db, Guid creatorGuid)
	{
		if (creatorGuid == null)
		{
			return null;
		}
		return readOne(db.rawQuery("SELECT " + COLUMNS + " FROM games WHERE creatorGuid = ?",
				new String[] {creatorGuid.toString()}));
	}

	public static Contest getByGameId(SQLiteDatabase db, Long gameId)
	{
		if (gameId == null)
		{
			return null;
		}
		return readOne(db.rawQuery("SELECT " + COLUMNS + " FROM games WHERE gameId = ?",
				new String[] {gameId.toString()}));
	}

	/**
	 * Writes the fields into the row of the creator guid, adding the row if there is none. Other
	 * columns of an existing row are kept.
	 *
	 * @return the row id
	 */
	public Long insertOrUpdate(SQLiteDatabase db)
	{
		final ContentValues values = new ContentValues();
		values.put("creatorGuid", CreatorGuid.toString());
		values.put("gameId", gameId);
		values.put("homeTeamCreatorGuid", homeTeamCreatorGuid == null ? null : homeTeamCreatorGuid.toString());
		values.put("awayTeamCreatorGuid", awayTeamCreatorGuid == null ? null : awayTeamCreatorGuid.toString());
		values.put("onBehalfOfTeamSeasonId", onBehalfOfTeamSeasonId);
		values.put("homeScore", homeScore);
		values.put("awayScore", awayScore);

		final String[] args = {CreatorGuid.toString()};
		final Cursor c = db.rawQuery("SELECT _id FROM games WHERE creatorGuid = ?", args);
		try
		{
			if (c.moveToFirst())
			{
				db.update("games", values, "creatorGuid = ?", args);
				return c.getLong(0);
			}
		}
		finally
		{
			c.close();
		}
		return db.insertOrThrow("games", null, values);
	}

	/**
	 * @return the guid of the team on whose behalf the game is recorded: the away team when its
	 * team-season id is the contest's on-behalf-of id, else the home team
	 */
	public Guid getOnBehalfOfTeamCreatorGuid(TeamSeason home, TeamSeason away)
	{
		if (away != null && away.teamSeasonId != null && away.teamSeasonId.equals(onBehalfOfTeamSeasonId))
		{
			return away.CreatorGuid;
		}
		return home == null ? null : home.CreatorGuid;
	}

	private static Contest readOne(Cursor c)
	{
		try
		{
			if (!c.moveToFirst())
			{
				return null;
			}
			final Contest contest = new Contest();
			contest.CreatorGuid = DB.getGuidOrNull(c, 0);
			contest.gameId = DB.getLongOrNull(c, 1);
			contest.homeTeamCreatorGuid = DB.getGuidOrNull(c, 2);
			contest.awayTeamCreatorGuid = DB.getGuidOrNull(c, 3);
			contest.onBehalfOfTeamSeasonId = DB.getLongOrNull(c, 4);
			contest.homeScore = DB.getIntegerOrDefault(c, 5, -1);
			contest.awayScore = DB.getIntegerOrDefault(c, 6, -1);
			return contest;
		}
		finally
		{
			c.close();
		}
	}
}
