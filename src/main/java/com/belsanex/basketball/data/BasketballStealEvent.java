/*
 * Models a steal, adding the id of the player the ball was stolen from to the shared basketball
 * event. The id is kept in the shared secondaryPlayerId column, both when reading from a cursor
 * and when writing a row. JSON output extends the base fragment, and server response data is
 * copied back through overwriteFromResponseSpecific. SendEventCommand passes an instance to
 * EventPusher.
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
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Locale;

import roboguice.RoboGuice;

/**
 * Represents a steal from a single player.
 *
 */
@Instrumented
public final class BasketballStealEvent extends BasketballEvent {

	
	public final static String TAG="ds.bb.StealEvent";
	
	/**
	 * The id of the player the steal was taken from. (May be null if unknown.)
	 */
	public Long stolenFromPlayerId;
	
	public BasketballStealEvent() { }
	
	@Override
	public String GetEventJSONString(@NonNull Gson gson) throws ServiceCallException
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append(super.GetEventJSONString(gson));
		
		// An unknown victim is sent as 0 rather than null, giving "StolenFromPlayerId": 0.
		Long playerid = (stolenFromPlayerId == null) ? 0L : stolenFromPlayerId;
		
		sb.append(",\"StolenFromPlayerId\": ");
		sb.append(GsonInstrumentation.toJson(gson, playerid));
		return sb.toString();
	}

	
	@Override
	public int fillFromCursor(Cursor cursor, int columnIndex)
	{
		columnIndex = super.fillFromCursor(cursor, columnIndex);

		// This reads the same secondaryPlayerId column that insertOrUpdate writes, so the two
		// names must change together.
		int colIndex = cursor.getColumnIndexOrThrow("secondaryPlayerId");
		this.stolenFromPlayerId = DB.getLongOrNull(cursor, colIndex);

		return columnIndex;
	}

	@Override
	public int fillFromCursorEvent(Cursor cursor, int columnIndex) {
		return fillFromCursor(cursor, columnIndex);
	}

	@Override
	public String getPlayDescription(GamePreference gp, Team contestTeam, Team opposingTeam, Player primaryPlayer, Player secondaryPlayer, boolean includeJersey, boolean longTeamName) {
		String name = getPlayDescriptionName(contestTeam, primaryPlayer, includeJersey, longTeamName);
		// Only the primary player's name appears in the text, for example "Steal by <name>";
		// neither stolenFromPlayerId nor secondaryPlayer is used.
		return String.format(Locale.US, "%s by %s", "Steal", name);
	}

	@Override
	public final void overwriteFromResponseSpecific(SQLiteDatabase dbc, BasketballEvent eventWithResponseData)
	{
		// Overwrite properties specific to this event.
		final BasketballStealEvent resEvent = (BasketballStealEvent)eventWithResponseData;
		// The cast above requires the response event to be a steal; any other subtype throws
		// ClassCastException.
		this.stolenFromPlayerId = resEvent.stolenFromPlayerId;
	}
	
	public final class SendEventCommand implements Command {

		@Override
		public IServiceResponse execute(Object data) throws ServiceCallException
		{
			return EventPusher.pushEvent((BasketballStealEvent)data);
		}
	}
	
	
	public BasketballStealEvent(Guid creatorGuid, Guid contestGuid, Double playNumberInGame, long gameTimeSeconds, Long stolenFromPlayerId)
	{
		super(creatorGuid, contestGuid, playNumberInGame, gameTimeSeconds);
		this.stolenFromPlayerId = stolenFromPlayerId;
		
	}
	

	@Override
	public Long insertOrUpdate(SQLiteDatabase dbc)
	{
		ensureEventFkSet(dbc);
		
		final ContentValues cv = new ContentValues();
		insertOrUpdate(cv);
		// The victim is stored in the generic secondary-player column rather than a steal-specific
		// one.
		cv.put("secondaryPlayerId", stolenFromPlayerId);
		
		IEventFactory eventFactory = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);

		return insertOrUpdate(dbc, eventFactory, cv);
	}
}
