/*
 * A basketball event that credits an assist and links it to a shot through shotId. Each override
 * runs the base event's version first and then handles shotId: JSON output, reading from a cursor
 * by column name, the database write and copying from a server event. getPlayDescription names the
 * player, and the nested command pushes the event through EventPusher.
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

import roboguice.RoboGuice;

@Instrumented
public final class BasketballAssistEvent extends BasketballEvent {
    public static final String TAG = "ds.bb.AssistEvent";
    public Long shotId;

    public BasketballAssistEvent() {
        super();
    }

    public BasketballAssistEvent(Guid creatorGuid,
                                 Guid gameCreatorGuid,
                                 Double playNumberInGame,
                                 long gameTimeSeconds,
                                 Long shotId) {
        super(creatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);

        this.shotId = shotId;
    }

    @Override
    public String GetEventJSONString(@NonNull Gson gson) throws ServiceCallException {
        String baseDTO = super.GetEventJSONString(gson);

        StringBuilder sb = new StringBuilder(512);
        sb.append(baseDTO);
        sb.append(",\"ShotId\": ");
        // The JSON always carries a number. A missing shot is sent as 0, while the database write
        // below stores null.
        Long shotId = this.shotId == null ? 0 : this.shotId;
        sb.append(gson.toJson(shotId));

        return sb.toString();
    }

    @Override
    public int fillFromCursor(Cursor cursor, int colOffset) {

        // shotId is read by column name, so the next index reported to the caller comes only from
        // the base columns.
        int nextColIndex = super.fillFromCursor(cursor, colOffset);

        /* Grab columns */
        this.shotId = DB.getLongOrNull(cursor, cursor.getColumnIndexOrThrow("shotId"));

        return nextColIndex;
    }

    @Override
    public int fillFromCursorEvent(Cursor cursor, int colOffset) {
        return fillFromCursor(cursor, colOffset);
    }

    @Override
    public Long insertOrUpdate(SQLiteDatabase db)
    {
        // The foreign key must be set before the shared and shotId columns are gathered and
        // written through the injected event factory.
        ensureEventFkSet(db);

        ContentValues values = new ContentValues();

        insertOrUpdate(values);

        values.put("shotId", this.shotId);

        IEventFactory eventFactory = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);

        return insertOrUpdate(db, eventFactory, values);
    }

    @Override
    public String getPlayDescription(GamePreference preference, Team team1, Team team2, Player player1, Player player2, boolean includeJersey, boolean longTeamName) {

        // With no Locale given, String.format uses the device default, though only a %s is
        // formatted here.
        return String.format("Assist by %s",this.getPlayDescriptionName(team1,player1,includeJersey,longTeamName));

    }

    @Override
    public void overwriteFromResponseSpecific(SQLiteDatabase db, BasketballEvent serverEvent) {
        // The server copy must be an assist event, or the cast throws. Only shotId is taken from
        // it here.
        BasketballAssistEvent basketballServerAssistEvent = (BasketballAssistEvent)serverEvent;

        this.shotId = basketballServerAssistEvent.shotId;
    }

    /**
     * An inner command class: constructing it needs an event instance, and execute casts its input
     * to an assist event before pushing it.
     */
    public final class SendEventCommand implements Command {

        public SendEventCommand() { }

        @Override
        public IServiceResponse execute(Object input) throws ServiceCallException {
            return EventPusher.pushEvent((BasketballAssistEvent) input);
        }
    }
}
