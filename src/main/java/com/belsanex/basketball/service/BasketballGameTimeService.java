/*
 * Converts between total elapsed game seconds and a period number with the seconds left in it,
 * using a GamePreference's halves-or-quarters choice and its regulation and overtime lengths in
 * minutes. It also builds labels such as Q3, H2 or OT1 from that. getQuarterTimeRemaining and
 * getElapsedGameSeconds are static inverse mappings that hold no state.
 * isValidComparedToCurrentGameTime is the one instance method and needs the injected database: it
 * checks the events lying between the current game time and a later one, and deletes them only
 * when every one is a clock or empty event.
 */
package com.belsanex.basketball.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;

import app.text.StringHelper;
import app.util.DebugFlags;
import app.db.util.ArrayUtils;

import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IGamePreferenceFactory;
import com.belsanex.shared.Data.QuarterTimeRemaining;
import com.belsanex.shared.enums.EventType;
import com.belsanex.shared.service.IGameTimeService;
import com.belsanex.shared.util.Guid;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Locale;

public final class BasketballGameTimeService implements IGameTimeService
{
    private static final String TAG = "bb.service.GameTimeSvc";

    /**
     * Injected; it must be set before isValidComparedToCurrentGameTime runs, because that method
     * reads and deletes through it.
     */
    @Inject
    public SQLiteDatabase gDatabase;

    @Inject
    public IGamePreferenceFactory gPrefFactory;

    /**
     * Calculates what quarter and quarter time remaining within that quarter from the elapsed total game seconds,
     * using the period settings of the given preferences.
     *
     * @param totalGameSeconds The game time elapsed in total seconds.
     * @return Returned QuarterTimeRemaining object
     */
    public static QuarterTimeRemaining getQuarterTimeRemaining(long totalGameSeconds, GamePreference contestPreferenceInterface)
    {
        int quartersInPeriod = contestPreferenceInterface.useHalves ? 2 : 4;
        int regulationSecondsPerQuarter = contestPreferenceInterface.periodLength * 60;
        int otSecondsPerQuarter = contestPreferenceInterface.overtimeLength * 60;
        long numberOfQuarters, quarterSecondsRemaining;

        final long elapsedRegulationSeconds = regulationSecondsPerQuarter * quartersInPeriod;
        if(totalGameSeconds < elapsedRegulationSeconds)
        {
            // With 8-minute quarters (480 s each, 1920 s of regulation), 500 s gives quarter 1 +
            // 500/480 = 2 with 480 - 20 = 460 left, and 480 s gives quarter 2 with the full 480
            // left.
            numberOfQuarters = 1 + (totalGameSeconds / regulationSecondsPerQuarter);
            quarterSecondsRemaining = regulationSecondsPerQuarter - (totalGameSeconds % regulationSecondsPerQuarter);
        }
        else
        {
            // Overtime is counted from the end of regulation; an overtimeLength of zero makes the
            // division below throw ArithmeticException.
            final long elapsedOtSeconds = totalGameSeconds - elapsedRegulationSeconds;
            final long otQuarterNumber = elapsedOtSeconds / otSecondsPerQuarter;
            numberOfQuarters = quartersInPeriod + otQuarterNumber + 1;
            quarterSecondsRemaining = otSecondsPerQuarter - (elapsedOtSeconds % otSecondsPerQuarter);
        }

        // a full clock at the start of a period counts as the end of the previous one
        if((numberOfQuarters - 1 == quartersInPeriod && quarterSecondsRemaining == regulationSecondsPerQuarter) ||
           (numberOfQuarters > quartersInPeriod && quarterSecondsRemaining == otSecondsPerQuarter))
        {
            // Both tests need numberOfQuarters above quartersInPeriod, so only overtime-range
            // results are pulled back. Example with 4-minute overtime: 1920 s first gives quarter
            // 5 with 240 left and becomes quarter 4 with 0 left; 2160 s gives 6 and 240, which
            // becomes 5 and 0.
            quarterSecondsRemaining = 0;
            numberOfQuarters -= 1;
        }

        return new QuarterTimeRemaining((int) numberOfQuarters, (int) quarterSecondsRemaining);
    }

    public static String getQuarterLabel(long gameTimeInSeconds, GamePreference contestPreferenceInterface)
    {
        int quartersPerPeriod = (contestPreferenceInterface.useHalves ? 2 : 4);
        QuarterTimeRemaining quarterTimeRemaining = getQuarterTimeRemaining(gameTimeInSeconds, contestPreferenceInterface);

        if(quarterTimeRemaining.getQuarter() > quartersPerPeriod)
        {
            // Period numbers past the regulation count become overtime numbers, so quarter 5 in
            // quarter mode reads OT1; otherwise the prefix is H or Q, as in Q3.
            return StringHelper.newBuilderWith("OT").append(quarterTimeRemaining.getQuarter() - quartersPerPeriod).toString();
        }
        else
        {
            return (contestPreferenceInterface.useHalves ? "H" : "Q") + quarterTimeRemaining.getQuarter();
        }
    }

    @Override
    public boolean isValidComparedToCurrentGameTime(final long currentGameTime, final long newGameTime, @NonNull final Guid contestCreatorGuid)
    {
        // Moving the clock back is accepted without looking at events.
        if(currentGameTime > newGameTime)
            return true;

        // Reads only undeleted events of this game with gameTime in (currentGameTime,
        // newGameTime], the span the clock would jump over.
        final Cursor events = gDatabase.rawQuery("SELECT creatorGuid, eventType FROM events WHERE gameCreatorGuid = ? AND deletedOn IS NULL AND gameTime > ? AND gameTime <= ?", ArrayUtils.toStringArray
                (contestCreatorGuid, currentGameTime, newGameTime));

        ArrayList<Guid> guidsToDelete = new ArrayList<>();

        try
        {
            // With no rows the loop is skipped, an empty list goes to the delete call, and the
            // method returns true.
            if(events.moveToFirst())
            {
                do
                {
                    Guid eventCreatorGuid = DB.getGuid(events, 0);
                    String eventTypeStr = DB.getString(events, 1);

                    try
                    {
                        // valueOf matches the constant identifier, not the type key that
                        // getByStringType uses. A string that names no constant throws here and
                        // falls through to the EventType check.
                        BasketballEventType foundBasketballEventType = BasketballEventType.valueOf(eventTypeStr);

                        //TODO should we bother with this?
                        switch(foundBasketballEventType)
                        {
                            default:
                                // Whichever constant matches, both this switch and the line after
                                // it return false, so any row naming a BasketballEventType
                                // constant rejects the new time.
                                return false;

                            case Substitution:
                            case None:
                                break;
                        }

                        return false;
                    }
                    catch(IllegalArgumentException ignored){}

                    try
                    {
                        EventType foundEventType = EventType.valueOf(eventTypeStr);

                        // only clock and empty events may be deleted
                        switch (foundEventType)
                        {
                            case GameClock:
                            case None:
                                break;

                            default:
                                return false;
                        }

                        // Deletions are only collected here. An early return from a later row
                        // leaves them unapplied, so deletion is all or nothing.
                        guidsToDelete.add(eventCreatorGuid);
                    }catch(IllegalArgumentException ex)
                    {
                        // Type strings found in neither enum are logged and skipped; they neither
                        // block the change nor get deleted.
                        if(!DebugFlags.loggingDisabled)
                            Log.e(TAG, String.format(Locale.US, "Event type %s could not be found", eventTypeStr));
                    }

                } while(events.moveToNext());
            }
        }
        finally
        {
            // The finally also closes the cursor on the early returns.
            events.close();
        }

        // Reached only when every row was a clock or empty event, or when there were no rows.
        Event.deleteByCreatorGuids(gDatabase, contestCreatorGuid, guidsToDelete);
        return true;
    }

    /**
     * Example with 8-minute quarters and 4-minute overtime: quarter 2 with 460 left gives 480 + 20
     * = 500, the inverse of the getQuarterTimeRemaining example. Quarter 5 with 100 left gives
     * 1920 + 0 + 240 - 100 = 2060.
     */
    public static long getElapsedGameSeconds(long quarterNumber, long quarterTimeRemaining, GamePreference contestPrefs)
    {
        final boolean useHalves = contestPrefs.useHalves;
        int periodLengthInMinutes = contestPrefs.periodLength;
        int otPeriodLengthInMinutes = contestPrefs.overtimeLength;

        if(quarterNumber < 1)
            throw new IllegalArgumentException("Periods (quarters) start at 1.");

        int quartersInPeriod = useHalves ? 2 : 4;
        long elapsedQuarterSeconds;
        long elapsedPeriodSeconds;
        long periodLengthInSeconds = periodLengthInMinutes * 60;

        if(quarterNumber <= quartersInPeriod)
        {
            elapsedQuarterSeconds = (quarterNumber - 1) * periodLengthInSeconds;
            elapsedPeriodSeconds = periodLengthInSeconds - quarterTimeRemaining;
        }
        else
        {
            long otPeriodLengthInSeconds = otPeriodLengthInMinutes * 60;
            elapsedQuarterSeconds = (quarterNumber - (quartersInPeriod + 1)) * otPeriodLengthInSeconds + otPeriodLengthInSeconds - quarterTimeRemaining;
            // In this branch elapsedPeriodSeconds holds all of regulation and
            // elapsedQuarterSeconds holds the overtime part; only their sum is returned.
            elapsedPeriodSeconds = quartersInPeriod * periodLengthInSeconds;
        }

        return elapsedPeriodSeconds + elapsedQuarterSeconds;
    }
}
