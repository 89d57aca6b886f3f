package com.belsanex.shared.Data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.util.Guid;

/**
 * A row that is kept in step with the server, known by the guid of its creator.
 */
public class SynchronizedObject
{
	public Guid CreatorGuid;

	/**
	 * @return the columns of the row with the given _id
	 */
	public static Cursor getById(SQLiteDatabase db, String table, String columns, Long id)
	{
		return db.rawQuery("SELECT " + columns + " FROM " + table + " WHERE _id = ?",
				new String[] {String.valueOf(id)});
	}

	/**
	 * @return the columns of the rows of the game and team
	 */
	public static Cursor getByGameTeamCreatorGuid(SQLiteDatabase db, String table, String columns,
			Guid gameCreatorGuid, Guid teamCreatorGuid)
	{
		return db.rawQuery("SELECT " + columns + " FROM " + table
						+ " WHERE gameCreatorGuid = ? AND teamCreatorGuid = ? ORDER BY _id",
				new String[] {String.valueOf(gameCreatorGuid), String.valueOf(teamCreatorGuid)});
	}
}
