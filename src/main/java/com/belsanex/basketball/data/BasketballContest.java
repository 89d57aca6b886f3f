/*
 * Adds a database query to the shared Contest type that returns the latest game time recorded in
 * the events table for one game creator GUID. The cursor is always closed, and a negative or
 * missing time comes back as 0.
 */
package com.belsanex.basketball.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.db.util.ArrayUtils;

import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.util.Guid;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public final class BasketballContest extends Contest {
    public static int maxGameTime(@NonNull SQLiteDatabase db, @NonNull Guid contestGUID) {
        String[] selectionArgs = ArrayUtils.toStringArray(contestGUID);
        // Sorting by gameTime in descending order with LIMIT 1 returns the largest time. The GUID
        // is bound as a parameter rather than spliced into the SQL.
        Cursor gameTimeCursor = SQLiteInstrumentation.rawQuery(db, "SELECT gameTime FROM events WHERE gameCreatorGuid = ? ORDER BY gameTime DESC LIMIT 1",selectionArgs);

        try {
            if (gameTimeCursor.moveToFirst()) {
                // A stored time of -5 returns 0. An empty result skips this line and falls through
                // to the final return 0.
                return Math.max(gameTimeCursor.getInt(0),0);
            }
        } finally {
            gameTimeCursor.close();
        }

        return 0;
    }
}
