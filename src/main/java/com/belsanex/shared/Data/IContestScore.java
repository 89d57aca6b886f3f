package com.belsanex.shared.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Recalculates a game's scores from its events.
 */
public interface IContestScore
{
	/**
	 * @return true when the contest row was written
	 */
	boolean calculateTeamScores(Context applicationContext, SQLiteDatabase db, Contest contest);
}
