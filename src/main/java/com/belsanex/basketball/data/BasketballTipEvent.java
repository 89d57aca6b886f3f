/*
 * Models a tip-in attempt with a nullable made/missed outcome and an optional link to the shot
 * before it. The two extra fields follow the base event through cursor loading by column name, the
 * play description, overwrite from a remote copy, and the database write, where they are appended
 * to the base ContentValues.
 */
package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.App;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.Player;
import com.belsanex.shared.Data.Team;
import com.belsanex.shared.util.Guid;

import java.util.Locale;

import roboguice.RoboGuice;

public final class BasketballTipEvent
    extends BasketballEvent
{
    public static final String TAG = "ds.bb.TipEvent";


    /**
     * Null means no outcome was recorded, and the description then says "attempt".
     */
    public Boolean wasMade;
    /**
     * Nullable, and stored as-is, so an absent link stays NULL in the row.
     */
    public Long previousShotId;


    @Override
    public int fillFromCursor(Cursor cursor, int columnIndex)
    {
        // Base columns are read first; their returned index passes through unchanged because these
        // two columns are found by name.
        columnIndex = super.fillFromCursor(cursor, columnIndex);
        int idxPreviousShotId    = cursor.getColumnIndexOrThrow("previousShotId");
        int idxWasMade           = cursor.getColumnIndexOrThrow("wasMade");


        // The OrNull readers keep SQL NULL as Java null instead of turning it into 0 or false.
        this.previousShotId  = DB.getLongOrNull(cursor,    idxPreviousShotId);
        this.wasMade         = DB.getBooleanOrNull(cursor, idxWasMade);
        return columnIndex;
    }


    @Override
    public int fillFromCursorEvent(Cursor cursor, int columnStartIndex)
    {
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
        // Three cases: null gives "attempt", true gives "made", false gives "missed". For example,
        // the output is "Tip missed by <name>".
        String tipSuccess = wasMade == null ? "attempt" : wasMade ? "made" : "missed";
        return String.format(Locale.US, "Tip %s by %s", tipSuccess, playerName);
    }


    @Override
    public void overwriteFromResponseSpecific(SQLiteDatabase database, BasketballEvent remoteEvent)
    {
        // The cast throws ClassCastException unless the remote event is also a tip event.
        BasketballTipEvent incomingChild = (BasketballTipEvent)remoteEvent;
        this.wasMade = incomingChild.wasMade;
        this.previousShotId = incomingChild.previousShotId;
    }


    public BasketballTipEvent()
    {
    }


    public BasketballTipEvent(
        Guid CreatorGuid,
        Guid gameCreatorGuid,
        Double playNumberInGame,
        long gameTimeSeconds,
        Boolean wasMade,
        Long previousShotId
        )
    {
        super(CreatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);
        this.wasMade = wasMade;
        this.previousShotId = previousShotId;
    }


    @Override
    public Long insertOrUpdate(SQLiteDatabase database)
    {
        this.ensureEventFkSet(database);
        ContentValues values = new ContentValues();
        this.insertOrUpdate(values);


        // The outcome is stored as integer 1 or 0, with null kept as NULL. This lets all three
        // states survive a round trip through getBooleanOrNull.
        values.put("wasMade",         wasMade == null ? null : (Boolean.TRUE.equals(wasMade) ? 1 : 0));
        values.put("previousShotId",  this.previousShotId);


        // The factory is fetched from the application-wide injector on each write.
        IEventFactory ef = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);
        return this.insertOrUpdate(database, ef, values);
    }
}
