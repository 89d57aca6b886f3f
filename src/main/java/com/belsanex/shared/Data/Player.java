package com.belsanex.shared.Data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.util.Guid;

/**
 * A player of a team season.
 */
public class Player extends SynchronizedObject
{
	/** Row id */
	public Long id;
	/** API id */
	public Long PlayerId;
	public String FirstName;
	public String LastName;
	public String JerseyNumber;

	/**
	 * @return "First Last", leaving out a missing part
	 */
	public String getFullName()
	{
		final StringBuilder sb = new StringBuilder();
		if (FirstName != null && !FirstName.isEmpty())
		{
			sb.append(FirstName);
		}
		if (LastName != null && !LastName.isEmpty())
		{
			if (sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(LastName);
		}
		return sb.toString();
	}

	/**
	 * @return the player of the team season, null when either guid is null or there is no row
	 */
	public static Player getByCreatorGuid(SQLiteDatabase db, Guid playerCreatorGuid, Guid teamCreatorGuid)
	{
		if (playerCreatorGuid == null || teamCreatorGuid == null)
		{
			return null;
		}
		final Cursor c = db.rawQuery("SELECT _id, creatorGuid, playerId, firstName, lastName, jerseyNumber "
						+ "FROM players WHERE creatorGuid = ? AND teamCreatorGuid = ?",
				new String[] {playerCreatorGuid.toString(), teamCreatorGuid.toString()});
		try
		{
			if (!c.moveToFirst())
			{
				return null;
			}
			final Player p = new Player();
			p.id = DB.getLongOrNull(c, 0);
			p.CreatorGuid = DB.getGuidOrNull(c, 1);
			p.PlayerId = DB.getLongOrNull(c, 2);
			p.FirstName = DB.getStringOrNull(c, 3);
			p.LastName = DB.getStringOrNull(c, 4);
			p.JerseyNumber = DB.getStringOrNull(c, 5);
			return p;
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * @return the creator guid of the player with the API id, null when unknown
	 */
	public static Guid getCreatorGuid(SQLiteDatabase db, Long playerId)
	{
		if (playerId == null)
		{
			return null;
		}
		final Cursor c = db.rawQuery("SELECT creatorGuid FROM players WHERE playerId = ?",
				new String[] {playerId.toString()});
		try
		{
			return c.moveToFirst() ? DB.getGuidOrNull(c, 0) : null;
		}
		finally
		{
			c.close();
		}
	}
}
