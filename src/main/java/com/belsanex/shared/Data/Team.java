package com.belsanex.shared.Data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A team (across seasons).
 */
public class Team extends SynchronizedObject
{
	public String teamName;
	public String teamAcronym;

	/**
	 * @return the team of the API id, null for a null id or no row
	 */
	public static Team getByTeamId(SQLiteDatabase db, Long teamId)
	{
		if (teamId == null)
		{
			return null;
		}
		final Cursor c = db.rawQuery("SELECT creatorGuid, teamName, teamAcronym FROM teams WHERE teamId = ?",
				new String[] {teamId.toString()});
		try
		{
			if (!c.moveToFirst())
			{
				return null;
			}
			final Team team = new Team();
			team.CreatorGuid = DB.getGuidOrNull(c, 0);
			team.teamName = DB.getStringOrNull(c, 1);
			team.teamAcronym = DB.getStringOrNull(c, 2);
			return team;
		}
		finally
		{
			c.close();
		}
	}
}
