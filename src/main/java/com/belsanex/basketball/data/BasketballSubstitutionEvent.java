/*
 * Models a substitution play: a player entering or leaving the game, with flags for starter status
 * and for a foul-out exit. The three flags ride on top of the base event through each path. JSON
 * output appends them after the base fragment, cursor loading reads them by column name after the
 * base columns, a remote copy overwrites them during sync, and insertOrUpdate adds them to the
 * base ContentValues before the shared write.
 */
package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.belsanex.shared.App;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.Player;
import com.belsanex.shared.Data.Team;
import com.belsanex.shared.service.ServiceCallException;
import com.belsanex.shared.util.Guid;
import com.google.gson.Gson;

import java.util.Locale;

import roboguice.RoboGuice;

public final class BasketballSubstitutionEvent
    extends BasketballEvent
{
    public static final String TAG = "ds.bb.SubstitutionEvent";


    public boolean IsStarter;
    public boolean IsGoingIn;
    public boolean IsFouledOut;


    /**
     * Builds a fragment rather than a whole object: the base string is extended with comma-led
     * key/value pairs. The surrounding braces must come from the caller. Gson renders each boolean
     * as true or false.
     */
    @Override
    public String GetEventJSONString(@NonNull final Gson gson)
        throws ServiceCallException
    {
        StringBuilder sb = new StringBuilder(512);
        sb.append(super.GetEventJSONString(gson))
          .append(",\"IsStarter\": ")
          .append(gson.toJson(this.IsStarter))
          .append(",\"IsGoingIn\": ")
          .append(gson.toJson(this.IsGoingIn))
          .append(",\"IsFouledOut\": ")
          .append(gson.toJson(this.IsFouledOut));
        return sb.toString();
    }


    @Override
    public int fillFromCursor(Cursor cursor, int columnIndex)
    {
        // Base columns are read first, and the index they return is passed back unchanged because
        // these three columns are looked up by name, not position. getColumnIndexOrThrow throws
        // IllegalArgumentException if a column is absent from the cursor.
        columnIndex = super.fillFromCursor(cursor, columnIndex);
        int idxIsStarter = cursor.getColumnIndexOrThrow("isStarter");
        int idxIsGoingIn = cursor.getColumnIndexOrThrow("isGoingIn");
        int idxIsFouledOut = cursor.getColumnIndexOrThrow("isFouledOut");


        this.IsStarter = DB.getBoolean(cursor, idxIsStarter);
        this.IsGoingIn = DB.getBoolean(cursor, idxIsGoingIn);
        this.IsFouledOut = DB.getBoolean(cursor, idxIsFouledOut);
        return columnIndex;
    }


    @Override
    public int fillFromCursorEvent(Cursor cursor, int columnStartIndex)
    {
        // Event-style loading reads exactly the same columns as plain loading for this type.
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
        // IsGoingIn is checked first, so a row with both flags true reads "enters". The foul-out
        // wording only appears when leaving: IsGoingIn false with IsFouledOut true gives "<name>
        // fouls out of the game".
        String action = this.IsGoingIn ? "enters" : (this.IsFouledOut ? "fouls out of" : "leaves");
        return String.format(Locale.US, "%s %s the game", playerName, action);
    }


    @Override
    public void overwriteFromResponseSpecific(SQLiteDatabase database, BasketballEvent remoteEvent)
    {
        // The cast throws ClassCastException if the remote event is a different subtype, so
        // callers must pair events of the same type.
        BasketballSubstitutionEvent incomingChild = (BasketballSubstitutionEvent)remoteEvent;
        this.IsStarter = incomingChild.IsStarter;
        this.IsGoingIn = incomingChild.IsGoingIn;
        this.IsFouledOut = incomingChild.IsFouledOut;
    }


    public BasketballSubstitutionEvent()
    {
    }


    public BasketballSubstitutionEvent(
        Guid CreatorGuid,
        Guid gameCreatorGuid,
        Double playNumberInGame,
        long gameTimeSeconds,
        boolean IsStarter,
        boolean IsGoingIn,
        boolean IsFouledOut
        )
    {
        super(CreatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);
        this.IsStarter = IsStarter;
        this.IsGoingIn = IsGoingIn;
        this.IsFouledOut = IsFouledOut;
    }


    @Override
    public Long insertOrUpdate(SQLiteDatabase database)
    {
        // Order matters here. The event foreign key step runs first, then the base fields fill the
        // values, then the subtype columns are added. The final overload writes everything using
        // the injected event factory.
        this.ensureEventFkSet(database);
        ContentValues values = new ContentValues();
        this.insertOrUpdate(values);


        values.put("isStarter", this.IsStarter);
        values.put("isGoingIn", this.IsGoingIn);
        values.put("isFouledOut", this.IsFouledOut);
        // The factory is fetched from the application-wide injector on every call rather than held
        // in a field.
        IEventFactory ef = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);
        return this.insertOrUpdate(database, ef, values);
    }
}
