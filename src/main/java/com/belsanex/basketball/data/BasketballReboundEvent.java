/*
 * Models a rebound as a basketball event that adds an offensive/defensive flag and an optional
 * shot id to the shared event fields. Each member extends the base class's work rather than
 * replacing it. The JSON fragment is appended after the base fragment. Cursor columns are read
 * after the base fill. Extra columns are added to the base ContentValues before the shared
 * insertOrUpdate writes the row. Server response data is copied back through
 * overwriteFromResponseSpecific, and SendEventCommand hands an instance to EventPusher.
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

@Instrumented
public final class BasketballReboundEvent extends BasketballEvent {

	public final static String TAG = "ds.bb.ReboundEvent";
	
	public Boolean isOffensive;
	public Long shotId;
	
	
	public BasketballReboundEvent() { }
	
	@Override
	public String GetEventJSONString(@NonNull Gson gson) throws ServiceCallException
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append(super.GetEventJSONString(gson));
		sb.append(",\"IsOffensive\": ");
		// The flag is serialized as it stands, so a null flag is written as the JSON literal null.
		sb.append(GsonInstrumentation.toJson(gson, isOffensive));
		
		// A missing shot id is sent as 0 rather than null, so a rebound not linked to a shot
		// yields "ShotId": 0; this local shadows the field.
		Long shotId = (this.shotId == null) ? 0L : this.shotId;
		sb.append(",\"ShotId\": ");
		sb.append(GsonInstrumentation.toJson(gson, shotId));
		
		return sb.toString();
	}

	@Override
	public int fillFromCursor(Cursor cursor, int columnIndex)
	{
		columnIndex = super.fillFromCursor(cursor, columnIndex);
		
		// Both columns are found by name, not by the running columnIndex, so the returned index
		// reflects only what the base fill consumed.
		this.isOffensive = DB.getBooleanOrNull(cursor, cursor.getColumnIndexOrThrow("isOffensive"));
		this.shotId = DB.getLongOrNull(cursor, cursor.getColumnIndexOrThrow("shotId"));

		return columnIndex;
	}

	@Override
	public int fillFromCursorEvent(Cursor cursor, int columnIndex) {
		return fillFromCursor(cursor, columnIndex);
	}

	@Override
	public String getPlayDescription(GamePreference gp, Team contestTeam, Team opposingTeam, Player primaryPlayer, Player secondaryPlayer, boolean includeJersey, boolean longTeamName) {
		String name = getPlayDescriptionName(contestTeam, primaryPlayer, includeJersey, longTeamName);
		// isOffensive must be non-null here, because unboxing a null flag throws
		// NullPointerException.
		String offensive = isOffensive ? "Offensive" : "Defensive";
		return String.format(Locale.US, "%s rebound by %s", offensive, name);
	}

	@Override
	public final void overwriteFromResponseSpecific(SQLiteDatabase dbc, BasketballEvent eventWithResponseData)
	{
		// Overwrite properties specific to this event.
		final BasketballReboundEvent resEvent = (BasketballReboundEvent)eventWithResponseData;
		// The cast above requires the response event to be a rebound; any other subtype throws
		// ClassCastException.
		this.isOffensive = resEvent.isOffensive;
		this.shotId = resEvent.shotId;
		
	}
	
	
	public final class SendEventCommand implements Command {

		@Override
		public IServiceResponse execute(Object data) throws ServiceCallException
		{
			return EventPusher.pushEvent((BasketballReboundEvent)data);
		}
	}
	
	
	public BasketballReboundEvent(Guid creatorGuid, Guid contestGuid, Double playNumberInGame, long gameTimeSeconds, Boolean isOffensive, Long shotId)
	{
		super(creatorGuid, contestGuid, playNumberInGame, gameTimeSeconds);
		this.isOffensive = isOffensive;
		this.shotId = shotId;
		
	}
	

	@Override
	public Long insertOrUpdate(SQLiteDatabase dbc)
	{
		
		ensureEventFkSet(dbc);
		
		final ContentValues cv = new ContentValues();
		insertOrUpdate(cv);

		// Stored as 1, 0 or SQL NULL, so an unknown flag stays distinct from false.
		cv.put("isOffensive", (isOffensive == null) ? null : ((Boolean.TRUE.equals(isOffensive)) ? 1 : 0));
		cv.put("shotId", shotId);
		
		// The event factory is fetched from the RoboGuice injector on every call and passed to the
		// base insert.
		IEventFactory eventFactory = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);

		return insertOrUpdate(dbc, eventFactory, cv);
	}
}
