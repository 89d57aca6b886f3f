package com.belsanex.shared.Data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.util.Guid;

/**
 * The settings of one game for one team (period lengths, halves or quarters, roster order), a row
 * of the game_preferences table.
 */
public abstract class GamePreference
{
	public Long id;
	public Long gameId;
	public Guid gameCreatorGuid;
	public Long teamSeasonId;
	public Guid teamCreatorGuid;
	/** Minutes */
	public int periodLength;
	/** Minutes */
	public int overtimeLength;
	public boolean sortByJersey;
	public boolean useHalves;

	public abstract void getOrCreateSpecific();

	public abstract void setSportDefaults();

	public abstract void insertOrUpdateSpecifics(ContentValues cv);

	public abstract int fillFromCursor(Cursor c, int nextColumn);

	/**
	 * Loads the preferences of the game and team, or makes them with the sport's defaults and
	 * saves them.
	 */
	public static GamePreference getOrCreate(IGamePreferenceFactory factory, SQLiteDatabase db,
			Guid gameCreatorGuid, Guid teamCreatorGuid, Long gameId, Long teamSeasonId)
	{
		GamePreference preference = load(factory, db, gameCreatorGuid, teamCreatorGuid);
		if (preference != null)
		{
			return preference;
		}

		preference = factory.makeGamePreference();
		preference.gameCreatorGuid = gameCreatorGuid;
		preference.teamCreatorGuid = teamCreatorGuid;
		preference.gameId = gameId;
		preference.teamSeasonId = teamSeasonId;
		preference.setSportDefaults();
		preference.getOrCreateSpecific();
		preference.insertOrUpdate(factory, db);
		return preference;
	}

	/**
	 * Writes the whole row: the row of the id, else the row of the game and team, else a new one.
	 *
	 * @return the row id
	 */
	public Long insertOrUpdate(IGamePreferenceFactory factory, SQLiteDatabase db)
	{
		final ContentValues cv = new ContentValues();
		cv.put("gameId", gameId);
		cv.put("gameCreatorGuid", gameCreatorGuid == null ? null : gameCreatorGuid.toString());
		cv.put("teamSeasonId", teamSeasonId);
		cv.put("teamCreatorGuid", teamCreatorGuid == null ? null : teamCreatorGuid.toString());
		cv.put("periodLength", periodLength);
		cv.put("overtimeLength", overtimeLength);
		cv.put("sortByJersey", sortByJersey ? 1 : 0);
		cv.put("useHalves", useHalves ? 1 : 0);
		insertOrUpdateSpecifics(cv);

		if (id == null)
		{
			final GamePreference stored = load(factory, db, gameCreatorGuid, teamCreatorGuid);
			if (stored != null)
			{
				id = stored.id;
			}
		}
		if (id != null && db.update(OpenDBHelper.GAME_PREFERENCES_TABLE, cv, "_id = ?",
				new String[] {id.toString()}) > 0)
		{
			return id;
		}
		id = db.insertOrThrow(OpenDBHelper.GAME_PREFERENCES_TABLE, null, cv);
		return id;
	}

	/**
	 * Reads the columns _id through useHalves of the factory's column list.
	 *
	 * @return the index of the next column
	 */
	public int fillFromCursorBase(Cursor c, int nextColumn)
	{
		id = DB.getLongOrNull(c, nextColumn++);
		gameId = DB.getLongOrNull(c, nextColumn++);
		gameCreatorGuid = DB.getGuidOrNull(c, nextColumn++);
		teamSeasonId = DB.getLongOrNull(c, nextColumn++);
		teamCreatorGuid = DB.getGuidOrNull(c, nextColumn++);
		periodLength = DB.getInteger(c, nextColumn++);
		overtimeLength = DB.getInteger(c, nextColumn++);
		sortByJersey = DB.getBoolean(c, nextColumn++);
		nextColumn++; // showOpponentTotals, not used
		useHalves = DB.getBoolean(c, nextColumn++);
		return nextColumn;
	}

	private static GamePreference load(IGamePreferenceFactory factory, SQLiteDatabase db,
			Guid gameCreatorGuid, Guid teamCreatorGuid)
	{
		final String sql = "SELECT " + factory.getColumnList() + " FROM " + OpenDBHelper.GAME_PREFERENCES_TABLE
				+ " WHERE gameCreatorGuid = ? AND teamCreatorGuid "
				+ (teamCreatorGuid == null ? "IS NULL" : "= ?") + " ORDER BY _id LIMIT 1";
		final String[] args = teamCreatorGuid == null
				? new String[] {String.valueOf(gameCreatorGuid)}
				: new String[] {String.valueOf(gameCreatorGuid), teamCreatorGuid.toString()};
		final Cursor c = db.rawQuery(sql, args);
		try
		{
			if (!c.moveToFirst())
			{
				return null;
			}
			final GamePreference preference = factory.makeGamePreference();
			preference.fillFromCursor(c, 0);
			return preference;
		}
		finally
		{
			c.close();
		}
	}
}
