/*
 * Represents a personal or technical basketball foul: the shared event data plus a nullable
 * isTechnical flag. The flag appears in three places: an IsTechnical member appended to the base
 * JSON, an isTechnical column stored as 1, 0 or NULL, and the word Technical or Personal in the
 * play description. fillFromCursorEvent is the reader the factory calls, and SendEventCommand
 * pushes an instance given as its params.
 */
package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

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
public final class BasketballFoulEvent extends BasketballEvent
{
    public static final String TAG = "ds.bb.FoulEvent";

    public final class SendEventCommand implements Command
    {
        public IServiceResponse execute(Object params) throws ServiceCallException
        {
            return EventPusher.pushEvent((BasketballFoulEvent) params);
        }
    }

    /**
     * Null means unknown; it is stored as NULL, serialized as null and described as a personal
     * foul.
     */
    public Boolean isTechnical;

    public BasketballFoulEvent(Guid eventCreatorGuid, Guid gameCreatorGuid, Double playNumberInGame, long gameTimeSeconds, Boolean isTechnical)
    {
        super(eventCreatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);

        this.isTechnical = isTechnical;
    }

    public BasketballFoulEvent()
    {
    }


    @Override
    public String GetEventJSONString(@NonNull Gson gson) throws ServiceCallException
    {
        String baseJson = super.GetEventJSONString(gson);

        StringBuilder sb = new StringBuilder(512);

        sb.append(baseJson);
        // Appended after a comma to the base JSON text; gson.toJson gives true, false or null, so
        // a technical foul adds ,"IsTechnical": true.
        sb.append(",\"IsTechnical\": ");
        sb.append(gson.toJson(this.isTechnical));

        return sb.toString();
    }

    @Override
    public int fillFromCursor(Cursor c, int nextColumn)
    {
        nextColumn = super.fillFromCursor(c, nextColumn);

        // Read by column name rather than by position, so nextColumn comes back exactly as the
        // base reader returned it.
        this.isTechnical = DB.getBooleanOrNull(c, c.getColumnIndexOrThrow("isTechnical"));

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
        // Only Boolean.TRUE gives Technical; false and null both give Personal, as in Personal
        // foul on followed by the player text.
        String foulType = Boolean.TRUE.equals(this.isTechnical) ? "Technical" : "Personal";

        return String.format(Locale.US, "%s foul on %s", foulType, playerDescription);
    }

    @Override
    public void overwriteFromResponseSpecific(SQLiteDatabase db, BasketballEvent event)
    {
        // The argument must be a BasketballFoulEvent, or the cast throws ClassCastException.
        this.isTechnical = ((BasketballFoulEvent)event).isTechnical;
    }

    @Override
    public Long insertOrUpdate(SQLiteDatabase db)
    {
        ensureEventFkSet(db);

        ContentValues cv = new ContentValues();
        super.insertOrUpdate(cv);

        if(this.isTechnical == null)
        {
            // The cast selects the put(String, Integer) overload; a bare null would match several
            // put overloads and would not compile.
            cv.put("isTechnical", (Integer) null);
        }
        else
        {
            cv.put("isTechnical", this.isTechnical ? 1 : 0);
        }

        IEventFactory eventFactory = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);
        return insertOrUpdate(db, eventFactory, cv);
    }
}
