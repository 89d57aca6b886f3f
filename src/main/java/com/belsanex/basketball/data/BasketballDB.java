/*
 * Opens the basketball schema by passing version 14 to the inherited getInstance. Clears data by
 * emptying the events, lineups and substitutions tables, then calling the inherited deleteDatabase
 * on the injected database.
 */
package com.belsanex.basketball.data;

import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.App;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.Idb;
import com.belsanex.shared.Data.OpenDBHelper;
import com.google.inject.Singleton;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import roboguice.RoboGuice;

/**
 * Basketball-specific database: opens the helper for this sport's schema
 * version and clears the basketball tables on delete.
 */
@Singleton
@Instrumented
public final class BasketballDB extends DB implements Idb
{
    public static final int DB_VERSION = 14;

    @Override
    public OpenDBHelper getInstance()
    {
        return getInstance(DB_VERSION);
    }

    @Override
    public boolean deleteDatabase()
    {
        boolean result = false;

        SQLiteDatabase db = RoboGuice.getInjector(App.mContext).getInstance(SQLiteDatabase.class);

        // Only an open injected database is cleared; otherwise nothing is deleted and false is
        // returned.
        if(db != null && db.isOpen())
        {
            // The 1=1 clause matches every row, so the tables remain but become empty.
            SQLiteInstrumentation.delete(db, "events", "1=1", null);
            SQLiteInstrumentation.delete(db, "lineups", "1=1", null);
            SQLiteInstrumentation.delete(db, "substitutions", "1=1", null);

            super.deleteDatabase(db);

            result = true;
        }

        return result;
    }
}
