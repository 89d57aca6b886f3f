/*
 * Models a turnover play, which carries no fields beyond the base event. Cursor loading uses the
 * base reader, overwrite from a remote copy has nothing extra to copy, and the write builds only
 * the base ContentValues before passing them to the shared insert-or-update with the injected
 * event factory.
 */
package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.App;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.Player;
import com.belsanex.shared.Data.Team;
import com.belsanex.shared.util.Guid;

import java.util.Locale;

import roboguice.RoboGuice;

public final class BasketballTurnoverEvent
    extends BasketballEvent
{
    public static final String TAG = "ds.bb.TurnoverEvent";


    public BasketballTurnoverEvent()
    {
    }


    public BasketballTurnoverEvent(
        Guid CreatorGuid,
        Guid gameCreatorGuid,
        Double playNumberInGame,
        long gameTimeSeconds)
    {
        super(CreatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);
    }


    @Override
    public int fillFromCursorEvent(Cursor cursor, int columnStartIndex)
    {
        // Only base columns are read; the index after them is returned.
        return this.fillFromCursor(cursor, columnStartIndex);
    }


    @Override
    public String getPlayDescription(
        GamePreference gamePreferences,
        Team myTeam,
        Team otherTeam,
        Player myPlayer,
        Player otherPlayer,
        boolean includeJersey,
        boolean longTeamName)
    {
        String playerName = this.getPlayDescriptionName(myTeam, myPlayer, includeJersey, longTeamName);
        // Produces text like "Turnover for <name>". The name comes from the base helper, with
        // optional jersey and long team name.
        return String.format(Locale.US, "Turnover for %s", playerName);
    }


    /**
     * Intentionally empty: this type has no subtype fields to copy from the remote event.
     */
    @Override
    public void overwriteFromResponseSpecific(SQLiteDatabase database, BasketballEvent remoteEvent)
    {
    }


    @Override
    public Long insertOrUpdate(SQLiteDatabase database)
    {
        // Same order as the other event types: foreign key first, then base values, then the
        // write.
        ensureEventFkSet(database);
        ContentValues values = new ContentValues();
        insertOrUpdate(values);
        IEventFactory ef = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);
        return insertOrUpdate(database, ef, values);
    }
}
