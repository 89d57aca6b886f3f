/*
 * Adds basketball settings to the shared game preference: shot-location tracking, playing-time
 * tracking and a foul-out count. insertOrUpdateSpecifics writes them as columns, and
 * fillFromCursor reads them back by position right after the base fields. SELECT_COLUMN_LIST must
 * therefore keep these three columns last and in this order.
 */
package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.GamePreference;

public final class BasketballGamePreference extends GamePreference
{
    public final static String TAG = "gamecenter.basketball.Data.BasketballGamePreference";

    public final static String SELECT_COLUMN_LIST =
            "_id, " +
                    "gameId" + ", " +
                    "gameCreatorGuid" + ", " +
                    "teamSeasonId" + ", " +
                    "teamCreatorGuid" + ", " +
                    "periodLength" + ", " +
                    "overtimeLength" + ", " +
                    "sortByJersey" + ", " +
                    "showOpponentTotals" + ", " +
                    "useHalves" + ", " +
                    "trackShotLocation" + ", " +
                    "trackPlayingTime" + ", " +
                    "foulOut";



    public boolean trackShotLocation = true;
    public boolean trackPlayingTime = true;
    /**
     * The same 5 is passed as the default when fillFromCursor reads foulOut.
     */
    public int foulOut = 5;

    @Override
    public void getOrCreateSpecific()
    {
    }

    /**
     * Sets no tracking or foul-out values; those keep their field defaults.
     */
    @Override
    public void setSportDefaults()
    {
        this.useHalves = false;
        this.sortByJersey = true;

        this.periodLength = 8;
        this.overtimeLength = 4;
    }

    @Override
    public void insertOrUpdateSpecifics(ContentValues cv)
    {
        cv.put("trackShotLocation", this.trackShotLocation ? 1 : 0);
        cv.put("trackPlayingTime", this.trackPlayingTime ? 1 : 0);
        cv.put("foulOut", this.foulOut);
    }

    @Override
    public int fillFromCursor(Cursor c, int nextColumn)
    {
        nextColumn = super.fillFromCursorBase(c, nextColumn);

        // The stored tracking flags are read but ignored; both are always enabled.
        DB.getBoolean(c, nextColumn++);
        this.trackShotLocation = true;
        DB.getBoolean(c, nextColumn++);
        this.trackPlayingTime = true;

        this.foulOut = DB.getIntegerOrDefault(c, nextColumn, 5);
        // Advanced after the foulOut read so the returned index points past this class's three
        // columns.
        nextColumn++;

        return nextColumn;
    }
}
