package com.belsanex.shared.Data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.App;
import com.belsanex.shared.util.Guid;

import java.util.Date;

/**
 * The app's database: its open helper, the clearing of the shared tables and the cursor readers
 * every table class uses. Dates are stored as the text of their epoch milliseconds as a double
 * ("1.7E12").
 */
public abstract class DB implements Idb
{
	/**
	 * The tables every sport has, emptied by deleteDatabase(SQLiteDatabase).
	 */
	static final String[] SHARED_TABLES = {
			"games", "team_seasons", "teams", "players", "contest_players", OpenDBHelper.GAME_PREFERENCES_TABLE
	};

	private static OpenDBHelper sHelper;
	private static Context sHelperContext;

	@Override
	public abstract OpenDBHelper getInstance();

	@Override
	public abstract boolean deleteDatabase();

	/**
	 * @return the one helper of the app's database (one per application context), made at the
	 * given schema version
	 */
	public OpenDBHelper getInstance(int version)
	{
		synchronized (DB.class)
		{
			if (sHelper == null || sHelperContext != App.mContext)
			{
				if (sHelper != null)
				{
					sHelper.close();
				}
				sHelper = new OpenDBHelper(App.mContext, version);
				sHelperContext = App.mContext;
			}
			return sHelper;
		}
	}

	/**
	 * Empties the shared tables.
	 */
	public void deleteDatabase(SQLiteDatabase db)
	{
		for (String table : SHARED_TABLES)
		{
			db.delete(table, "1=1", null);
		}
	}

	public static Long getLongOrNull(Cursor c, int columnIndex)
	{
		return c.isNull(columnIndex) ? null : c.getLong(columnIndex);
	}

	/**
	 * @return the guid of the column, {@link Guid#EMPTY} for NULL
	 */
	public static Guid getGuid(Cursor c, int columnIndex)
	{
		final Guid guid = Guid.fromString(c.getString(columnIndex));
		return guid == null ? Guid.EMPTY : guid;
	}

	public static Guid getGuidOrNull(Cursor c, int columnIndex)
	{
		return c.isNull(columnIndex) ? null : Guid.fromString(c.getString(columnIndex));
	}

	/**
	 * @return the text of the column, "" for NULL
	 */
	public static String getString(Cursor c, int columnIndex)
	{
		return c.isNull(columnIndex) ? "" : c.getString(columnIndex);
	}

	public static String getStringOrNull(Cursor c, int columnIndex)
	{
		return c.isNull(columnIndex) ? null : c.getString(columnIndex);
	}

	public static String getStringOrDefault(Cursor c, int columnIndex, String defaultValue)
	{
		return c.isNull(columnIndex) ? defaultValue : c.getString(columnIndex);
	}

	/**
	 * @return false for NULL or 0
	 */
	public static boolean getBoolean(Cursor c, int columnIndex)
	{
		return !c.isNull(columnIndex) && c.getInt(columnIndex) != 0;
	}

	public static Boolean getBooleanOrNull(Cursor c, int columnIndex)
	{
		return c.isNull(columnIndex) ? null : c.getInt(columnIndex) != 0;
	}

	/**
	 * @return 0 for NULL
	 */
	public static int getInteger(Cursor c, int columnIndex)
	{
		return c.isNull(columnIndex) ? 0 : c.getInt(columnIndex);
	}

	public static Integer getIntegerOrNull(Cursor c, int columnIndex)
	{
		return c.isNull(columnIndex) ? null : c.getInt(columnIndex);
	}

	public static int getIntegerOrDefault(Cursor c, int columnIndex, int defaultValue)
	{
		return c.isNull(columnIndex) ? defaultValue : c.getInt(columnIndex);
	}

	public static Float getFloatOrNull(Cursor c, int columnIndex)
	{
		return c.isNull(columnIndex) ? null : c.getFloat(columnIndex);
	}

	/**
	 * @throws IllegalStateException for NULL
	 */
	public static Date getDate(Cursor c, int columnIndex)
	{
		final Date date = getDateOrNull(c, columnIndex);
		if (date == null)
		{
			throw new IllegalStateException("Missing date in column " + c.getColumnName(columnIndex));
		}
		return date;
	}

	public static Date getDateOrNull(Cursor c, int columnIndex)
	{
		if (c.isNull(columnIndex))
		{
			return null;
		}
		return new Date((long) Double.parseDouble(c.getString(columnIndex)));
	}

	/**
	 * @return the stored text of a date: its epoch milliseconds as a double, null for null
	 */
	static String dateText(Date date)
	{
		return date == null ? null : Double.toString(date.getTime());
	}
}
