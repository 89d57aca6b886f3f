/*
 * A basketball event that records a block, with the blocked player's id and the blocked shot's id.
 * It follows the same steps as the other event types: base JSON plus two fields, base cursor read
 * plus two named columns, base column values plus two columns before the shared insert-or-update,
 * and a copy of both fields from a server event. The blocked player is kept in the shared
 * secondaryPlayerId column, not in a column of its own name.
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
public final class BasketballBlockEvent  extends BasketballEvent {
    public static final String TAG = "ds.bb.BlockEvent";

    public Long blockedPlayerId;
    public Long shotId;

    public BasketballBlockEvent() {
        super();
    }

    public BasketballBlockEvent(Guid creatorGuid,
                                Guid gameCreatorGuid,
                                Double playNumberInGame,
                                long gameTimeSeconds,
                                Long blockedPlayerId,
                                Long shotId) {
        super(creatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);

        this.blockedPlayerId = blockedPlayerId;
        this.shotId = shotId;
    }

    @Override
    public String GetEventJSONString(@NonNull Gson gson) throws ServiceCallException {
        String baseDTO = super.GetEventJSONString(gson);

        StringBuilder sb = new StringBuilder(512);
        sb.append(baseDTO);
        sb.append(",\"BlockedPlayerId\": ");
        // Both ids fall back to 0 in the JSON when null, so the output always has two numeric
        // members after the base text.
        Long blockedPlayerId = this.blockedPlayerId == null ? 0 : this.blockedPlayerId;
        sb.append(gson.toJson(blockedPlayerId));
        sb.append(",\"ShotId\": ");
        Long shotId = this.shotId == null ? 0 : this.shotId;
        sb.append(gson.toJson(shotId));

        return sb.toString();
    }

    @Override
    public int fillFromCursor(Cursor cursor, int colOffset) {

        int nextColIndex = super.fillFromCursor(cursor, colOffset);

        /* Grab columns */
        int blockedPlayerIdColumnIndex = cursor.getColumnIndexOrThrow("secondaryPlayerId");
        int shotIdColumnIndex = cursor.getColumnIndexOrThrow("shotId");

        /* Store cursor values into entity */
        this.blockedPlayerId = DB.getLongOrNull(cursor, blockedPlayerIdColumnIndex);
        this.shotId = DB.getLongOrNull(cursor, shotIdColumnIndex);

        // The two extra columns are found by name, so the index returned is still the base's next
        // index.
        return nextColIndex;
    }

    @Override
    public int fillFromCursorEvent(Cursor cursor, int colOffset) {
        return fillFromCursor(cursor, colOffset);
    }

    @Override
    public Long insertOrUpdate(SQLiteDatabase db)
    {
        // Sets the event foreign key before any values are collected. The blocked player and shot
        // columns may be stored as null.
        ensureEventFkSet(db);

        ContentValues values = new ContentValues();

        insertOrUpdate(values);

        values.put("secondaryPlayerId", this.blockedPlayerId);
        values.put("shotId", this.shotId);

        IEventFactory eventFactory = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);

        return insertOrUpdate(db, eventFactory, values);
    }

    @Override
    public String getPlayDescription(GamePreference preference, Team team1, Team team2, Player player1, Player player2, boolean includeJersey, boolean longTeamName) {

        // Built by concatenation, so a null name from getPlayDescriptionName would appear as the
        // text null.
        return "Block by " + this.getPlayDescriptionName(team1,player1,includeJersey,longTeamName);

    }

    @Override
    public void overwriteFromResponseSpecific(SQLiteDatabase db, BasketballEvent serverEvent) {
        StringBuilder message = new StringBuilder("Overwriting block basketball event from an API response. EventCreatorGuid: ");
        message.append(serverEvent.CreatorGuid);
        message.toString();

        // Throws ClassCastException if the server event is not a block event. Both ids are
        // replaced, including with nulls.
        BasketballBlockEvent basketballServerBlockEvent = (BasketballBlockEvent)serverEvent;

        this.blockedPlayerId = basketballServerBlockEvent.blockedPlayerId;
        this.shotId = basketballServerBlockEvent.shotId;
    }

    /**
     * Being non-static, it can only be created through an enclosing block event, and execute
     * expects its input to be one.
     */
    public final class SendEventCommand implements Command {

        public SendEventCommand() { }

        @Override
        public IServiceResponse execute(Object input) throws ServiceCallException {
            return EventPusher.pushEvent((BasketballBlockEvent) input);
        }
    }
}
