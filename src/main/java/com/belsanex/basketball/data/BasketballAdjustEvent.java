/*
 * A basketball event that records a manual change to a player's points, together with a free-text
 * reason. It extends the base event's JSON, cursor reading and database write with that one field,
 * and each override calls the base version first. It also builds a play description from the sign
 * of the points, and copies the reason from a server copy of the event. The nested command sends
 * the event through EventPusher.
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
public final class BasketballAdjustEvent extends BasketballEvent {
    public static final String TAG = "ds.bb.AdjustEvent";

    public String reason;

    public BasketballAdjustEvent() {
        super();
    }

    public BasketballAdjustEvent(Guid creatorGuid,
                                 Guid gameCreatorGuid,
                                 Double playNumberInGame,
                                 long gameTimeSeconds,
                                 String reason) {
        super(creatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);

        this.reason = reason;
    }

    @Override
    public String GetEventJSONString(@NonNull Gson gson) throws ServiceCallException {
        String baseDTO = super.GetEventJSONString(gson);

        StringBuilder sb = new StringBuilder(512);
        sb.append(baseDTO);
        sb.append(",\"Reason\": ");
        sb.append(gson.toJson(this.reason));

        return sb.toString();
    }

    @Override
    public int fillFromCursor(Cursor cursor, int colOffset) {

        // The reason column is looked up by name, not by offset. The index returned therefore
        // comes from the base alone and does not count this column.
        int nextColIndex = super.fillFromCursor(cursor, colOffset);

        this.reason = DB.getStringOrNull(cursor, cursor.getColumnIndexOrThrow("reason"));

        return nextColIndex;
    }

    @Override
    public int fillFromCursorEvent(Cursor cursor, int colOffset) {
        return fillFromCursor(cursor, colOffset);
    }

    @Override
    public Long insertOrUpdate(SQLiteDatabase db)
    {
        ensureEventFkSet(db);

        ContentValues values = new ContentValues();

        insertOrUpdate(values);

        values.put("reason", this.reason);

        IEventFactory eventFactory = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);

        return insertOrUpdate(db, eventFactory, values);
    }

    @Override
    public String getPlayDescription(GamePreference preference, Team team1, Team team2, Player player1, Player player2, boolean includeJersey, boolean longTeamName) {

        String playerName = this.getPlayDescriptionName(team1,player1,includeJersey,longTeamName);
        // A negative Points value gives, for example, "Manually took -3 from" followed by the
        // name, because the number is printed with its sign. Zero reads as "added 0 to". Locale.US
        // keeps the digits in ASCII form.
        return String.format(Locale.US,"Manually %s %d %s %s",
                (Points.intValue() < 0 ? "took" : "added"),
                Points,
                (Points.intValue() < 0 ? "from" : "to"),
                playerName);
    }

    @Override
    public void overwriteFromResponseSpecific(SQLiteDatabase db, BasketballEvent serverEvent) {
        // The server event must be an adjust event, or this cast throws ClassCastException.
        BasketballAdjustEvent basketballServerAdjustEvent = (BasketballAdjustEvent)serverEvent;

        this.reason = basketballServerAdjustEvent.reason;
    }

    /**
     * This is an inner class, so creating it needs an enclosing event instance. execute still
     * pushes whatever event it is given, not the enclosing one.
     */
    public final class SendEventCommand implements Command {

        public SendEventCommand() { }

        @Override
        public IServiceResponse execute(Object input) throws ServiceCallException {
            return EventPusher.pushEvent((BasketballAdjustEvent) input);
        }
    }
}
