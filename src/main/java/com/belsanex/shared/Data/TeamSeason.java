package com.belsanex.shared.Data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.util.Guid;

/**
 * A team in one season; events, players and games name it by its creator guid.
 */
public class TeamSeason extends SynchronizedObject
{
	private static final String COLUMNS = "creatorGuid, teamSeasonId, teamId, teamName, teamAcronym";

	public Long teamSeasonId;
	public Long teamId;
	public String teamName;
	public String teamAcronym;

	/**
	 * @return the team season of the API id, null for a null id or no row
	 */
	public static TeamSeason getByTeamSeasonId(SQLiteDatabase db, Long teamSeasonId)
	{
		if (teamSeasonId == null)
		{
			return null;
		}
		return readOne(db.rawQuery("SELECT " + COLUMNS + " FROM team_seasons WHERE teamSeasonId = ?",
				new String[] {teamSeasonId.toString()}));
	}

	/**
	 * @return the team season, null for a null guid or no row
	 */
	public static TeamSeason getByCreatorGuid(SQLiteDatabase db, Guid creatorGuid)
	{
		if (creatorGuid == null)
		{
			return null;
		}
		return readOne(db.rawQuery("SELECT " + COLUMNS + " FROM team_seasons WHERE creatorGuid = ?",
				new String[] {creatorGuid.toString()}));
	}

	/**
	 * The team's live players listed for the game, with columns jersey (the game's jersey, else
	 * the player's), firstName, lastName, _id and creatorGuid; ordered by jersey number when the
	 * preference sorts by jersey, else by name.
	 */
	public static Cursor getTeamGameRosterInfoCursor(SQLiteDatabase db, Guid teamCreatorGuid,
			Guid gameCreatorGuid, GamePreference preference)
	{
		final String order = preference != null && preference.sortByJersey
				? "CAST(COALESCE(cp.jersey, p.jerseyNumber) AS INTEGER), p.lastName, p.firstName"
				: "p.lastName, p.firstName";
		return db.rawQuery("SELECT COALESCE(cp.jersey, p.jerseyNumber) AS jersey, p.firstName AS firstName, "
						+ "p.lastName AS lastName, p.playerId AS _id, p.creatorGuid AS creatorGuid "
						+ "FROM players p INNER JOIN contest_players cp ON cp.playerCreatorGuid = p.creatorGuid "
						+ "AND cp.gameCreatorGuid = ? "
						+ "WHERE p.teamCreatorGuid = ? AND p.deletedOn IS NULL ORDER BY " + order,
				new String[] {gameCreatorGuid.toString(), teamCreatorGuid.toString()});
	}

	private static TeamSeason readOne(Cursor c)
	{
		try
		{
			if (!c.moveToFirst())
			{
				return null;
			}
			final TeamSeason ts = new TeamSeason();
			ts.CreatorGuid = DB.getGuidOrNull(c, 0);
			ts.teamSeasonId = DB.getLongOrNull(c, 1);
			ts.teamId = DB.getLongOrNull(c, 2);
			ts.teamName = DB.getStringOrNull(c, 3);
			ts.teamAcronym = DB.getStringOrNull(c, 4);
			return ts;
		}
		finally
		{
			c.close();
		}
	}
}
