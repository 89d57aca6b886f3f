/*
 * Records a player's time on court as rows in the substitutions table. A row opens with an entry
 * time when the player is subbed in and closes when an exit time is set. subIn looks for an open
 * row through getOpenSubByContestPlayerID and inserts only when none exists. subOut closes open
 * rows with a direct update rather than through insertOrUpdate. Times are written as string forms
 * of their millisecond values and read back through the DB date helpers. fillFromCursor reads
 * columns by position in SELECT_COLUMN_LIST order.
 */
package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.db.util.ArrayUtils;
import app.util.DebugFlags;

import com.belsanex.shared.BusinessRuleViolationException;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.SynchronizedObject;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Date;

@Instrumented
public final class BasketballSubstitution {
	
	public final static String TAG = "ds.bb.Substitution";
	/**
	 * The column order must match the positional reads in fillFromCursor.
	 */
	public final static String SELECT_COLUMN_LIST = "_id, contestPlayer_id, secondEnteredOn, secondExitedOn, fouledOut";
	public final static String DATABASE_TABLE_NAME = "substitutions";
	
	/**
	 * The ID of the substitution entry.
	 */
	public Long id;
	
	/**
	 * The id of the (contestPlayer) player affected by this substitution.
	 */
	public Long contestPlayer_id;
	
	/**
	 * The game clock second that the player entered the contest.
	 */
	public Date secondEnteredOn;
	
	/**
	 * The game clock second that the player exited the contest.
	 */
	public Date secondExitedOn;
	
	/**
	 * Whether the player fouled-out.
	 */
	public Boolean fouledOut;
	
	
	/**
	 * Returns the last satisfied column index + 1
	 */
	public static int fillFromCursor(@NonNull BasketballSubstitution substitution, @NonNull Cursor cursor, int columnIndex) {
		// A closed or exhausted cursor is rejected with IllegalArgumentException before any column
		// is read.
		if(cursor.isAfterLast() || cursor.isClosed()) throw(new IllegalArgumentException("Database cursor not on active row or is not open."));
		if(columnIndex < 0) throw(new IllegalArgumentException("columnIndex must be a positive integer, and no more than 6 less then the maximum number of fields in the row."));
		
		// Five consecutive columns are read starting at columnIndex, so a start of 0 returns 5.
		substitution.id = cursor.getLong(columnIndex++);
		substitution.contestPlayer_id = DB.getLongOrNull(cursor, columnIndex++);
		substitution.secondEnteredOn = DB.getDate(cursor, columnIndex++);
		substitution.secondExitedOn = DB.getDateOrNull(cursor, columnIndex++);
		substitution.fouledOut = DB.getBooleanOrNull(cursor, columnIndex++);
		
		return columnIndex;
	}
	
	@Nullable 
	public static BasketballSubstitution getById(@NonNull SQLiteDatabase dbc, @Nullable Long sub_id)
	{
		BasketballSubstitution substitution = null;
		
		// Null, zero or negative ids return null without querying; insertOrUpdate relies on this
		// to treat an object with no id as new.
		if(sub_id == null || sub_id <= 0) return substitution;
		
		final Cursor cursor = SynchronizedObject.getById(dbc, DATABASE_TABLE_NAME, SELECT_COLUMN_LIST, sub_id);
		if(cursor != null) {
			// Only the first row is used.
			if(cursor.moveToFirst()) {
				substitution = new BasketballSubstitution();
				fillFromCursor(substitution, cursor, 0);
			}
			cursor.close();
		}
		
		return substitution;
	}
	
	@Nullable 
	public static BasketballSubstitution getOpenSubByContestPlayerID(@NonNull SQLiteDatabase dbc, @NonNull Long contestPlayerId)
	{
		BasketballSubstitution substitution = null;
		
		final String sql = new StringBuilder()
									.append("SELECT ")
									.append(SELECT_COLUMN_LIST)
									.append(" FROM ")
									.append(DATABASE_TABLE_NAME)
									.append(" WHERE contestPlayer_id = ? and secondExitedOn IS NULL")
									.toString();
		
		// The player id is bound as a string selection argument.
		final String[] selectionArgs = ArrayUtils.toStringArray(contestPlayerId);
		
		// If more than one open row exists for the player, only the first returned by the query is
		// used.
		Cursor cursor = SQLiteInstrumentation.rawQuery(dbc, sql, selectionArgs);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				substitution = new BasketballSubstitution();
				fillFromCursor(substitution, cursor, 0);
			}
			cursor.close();
		}
		
		return substitution;
	}
	
	/**
	 * Adds a new substitution entry for and existing player entering the contest.
	 * @param dbc A writable database connection.
	 * @param contestPlayer_id The id of the (contestPlayer) player affected by this substitution.
	 * @param secondEnteredOn The game clock second that the player entered the contest.
	 */
	public static void subIn(@NonNull SQLiteDatabase dbc, @NonNull Long contestPlayer_id, Date secondEnteredOn)
	{
		if(secondEnteredOn == null) {
			throw(new BusinessRuleViolationException("Subbing in requires a start time stamp."));
		}
		
		// When the player already has an open row, the code only logs an error (unless logging is
		// disabled), leaves that row untouched and throws nothing.
		BasketballSubstitution sub = getOpenSubByContestPlayerID(dbc, contestPlayer_id);		
		if(sub != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Player already on court. Unexpected condition. contestPlayer_id: ").append(Long.toString(contestPlayer_id));
			if(!DebugFlags.loggingDisabled) {
				Log.e(BasketballSubstitution.TAG, sb.toString());
			}
		}else {
			sub = new BasketballSubstitution();
			sub.contestPlayer_id = contestPlayer_id;
			sub.secondEnteredOn = secondEnteredOn;
			
			sub.insertOrUpdate(dbc);
		}
	}
	
	public static void subOut(@NonNull SQLiteDatabase dbc, @NonNull Long contestPlayerId, @NonNull Date secondExitedOn) {
		final ContentValues cv = new ContentValues();
		
		// The millisecond value is widened to double before conversion, so 90000 is stored as
		// "90000.0".
		cv.put("secondExitedOn", Double.toString(secondExitedOn.getTime()));
		
		//Close the open substitution row for the player in question.
		final String[] whereArgs = ArrayUtils.toStringArray(contestPlayerId);
		
		// Every open row for the player is closed; if none is open, the update changes nothing and
		// reports no error.
		SQLiteInstrumentation.update(dbc, DATABASE_TABLE_NAME, cv, "contestPlayer_id = ? AND secondExitedOn IS NULL", whereArgs);
	}
	
	
	@NonNull 
	public Long insertOrUpdate(@NonNull SQLiteDatabase dbc) {
		
		final ContentValues cv = new ContentValues();
		
		cv.put("contestPlayer_id", contestPlayer_id);
		// secondEnteredOn must be non-null, or getTime throws NullPointerException; subIn checks
		// this before inserting.
		cv.put("secondEnteredOn", Double.toString(secondEnteredOn.getTime()));
		cv.put("secondExitedOn", (secondExitedOn == null) ? null : Double.toString(secondExitedOn.getTime()));
		cv.put("fouledOut", (fouledOut == null) ? null : (fouledOut ? 1 : 0));
		
		// Existence is decided by looking up id, so an id whose row no longer exists leads to an
		// insert and id is replaced by the new row's id.
		BasketballSubstitution oldSub = BasketballSubstitution.getById(dbc, id);
		
		if(oldSub == null) {
			//It's new, just insert.
			id = SQLiteInstrumentation.insertOrThrow(dbc, DATABASE_TABLE_NAME, null, cv);
		}else {
			//Must already exist. Just update.
			id = oldSub.id;
			final String whereClause = "_id = ?";
			final String[] whereArgs = ArrayUtils.toStringArray(id); 
			// The update writes all four columns, so null fields clear the stored values.
			SQLiteInstrumentation.update(dbc, DATABASE_TABLE_NAME, cv, whereClause, whereArgs);
		}
		
		return id;
	}
}
