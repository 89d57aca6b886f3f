/*
 * Represents a user-named basketball play, such as a hustle play, deflection or charge taken,
 * stored with the shared event columns plus a customName column. The factory loads rows through
 * fillFromCursorEvent, which runs the base reader and then reads the name. Saving builds
 * ContentValues through the base class, adds the name, and hands them with the injected event
 * factory to the inherited insert-or-update. The nested SendEventCommand pushes an instance passed
 * to it as its params object.
 */
package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.db.util.ArrayUtils;
import app.events.push.EventPusher;

import com.belsanex.shared.App;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.IServiceResponse;
import com.belsanex.shared.Data.Player;
import com.belsanex.shared.Data.Team;
import com.belsanex.shared.service.ServiceCallException;
import com.belsanex.shared.util.Command;
import com.belsanex.shared.util.Guid;
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Locale;

import roboguice.RoboGuice;

@Instrumented
public final class BasketballCustomEvent extends BasketballEvent
{
    public static final String TAG = "ds.bb.CustomEvent";

    public static final String DB_FIELD_NAME_CUSTOM_NAME = "customName";

    /**
     * Preset display names; name is free text, so other values can be stored as well.
     */
    public static final String CUSTOM_NAME_HUSTLE_PLAY = "Hustle Play";
    public static final String CUSTOM_NAME_DEFLECTION = "Deflection";
    public static final String CUSTOM_NAME_CHARGE_TAKEN = "Charge Taken";

    public String name = "";

    public final class SendEventCommand implements Command
    {
        public IServiceResponse execute(Object params) throws ServiceCallException
        {
            // params must be a BasketballCustomEvent, otherwise the cast throws
            // ClassCastException.
            return EventPusher.pushEvent((BasketballCustomEvent) params);
        }
    }

    /**
     * Creates a custom event with the given display name.
     *
     * @param eventCreatorGuid GUID assigned to the event.
     * @param gameCreatorGuid GUID of the game this event occurred in.
     * @param name Display name of the custom event.
     */
    public BasketballCustomEvent(Guid eventCreatorGuid, Guid gameCreatorGuid, Double playNumberInGame, long gameTimeSeconds, String name)
    {
        super(eventCreatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);

        this.name = name;
    }

    public BasketballCustomEvent()
    {
    }

    /**
     * Appends a Name member to the base JSON text; gson.toJson quotes and escapes the string, so a
     * name of Deflection adds ,"Name": "Deflection".
     */
    @Override
    public String GetEventJSONString(@NonNull Gson gson) throws ServiceCallException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.GetEventJSONString(gson));
        sb.append(",\"Name\": ");
        sb.append(gson.toJson(this.name));

        return sb.toString();
    }

    @Override
    public int fillFromCursor(Cursor c, int nextColumn)
    {
        nextColumn = super.fillFromCursor(c, nextColumn);
        // Looked up by column name, so getColumnIndexOrThrow throws IllegalArgumentException when
        // the query left out customName; nextColumn is returned as the base reader left it.
        this.name = DB.getStringOrDefault(c, c.getColumnIndexOrThrow(DB_FIELD_NAME_CUSTOM_NAME), "");
        return nextColumn;
    }

	@Override
	public int fillFromCursorEvent(Cursor c, int nextColumn)
	{
        return this.fillFromCursor(c, nextColumn);
	}

    @Override
    public String getPlayDescription(GamePreference gamePreference, Team ourTeamBySeason, Team opponentTeamBySeason, Player ourPlayer, Player opponentPlayer, boolean includeJersey, boolean longTeamName)
    {
        String playerDescription = getPlayDescriptionName(ourTeamBySeason, ourPlayer, includeJersey, longTeamName);

        // With no player, or when ArrayUtils reports the player text empty, only the name is
        // shown; otherwise the result reads like Charge Taken by followed by the player text.
        if(ourPlayer == null || ArrayUtils.isEmpty(playerDescription))
        {
            return name;
        }

        return String.format(Locale.US, "%s by %s", name, playerDescription);
    }

    @Override
    public void overwriteFromResponseSpecific(SQLiteDatabase db, BasketballEvent event)
    {
        this.name = ((BasketballCustomEvent)event).name;
    }

    @Override
    public Long insertOrUpdate(SQLiteDatabase db)
    {
        ensureEventFkSet(db);

        ContentValues cv = new ContentValues();
        super.insertOrUpdate(cv);
        cv.put(DB_FIELD_NAME_CUSTOM_NAME, this.name);

        IEventFactory eventFactory = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);
        return insertOrUpdate(db, eventFactory, cv);
    }
}
