/*
 * Models a shot attempt with attempted points, a polar shot position (angle and distance), a shot
 * id and a made flag, layered on the shared basketball event. JSON building, cursor reading and
 * row writing each extend the base class's result with these fields. When a server response is
 * applied, the polar position is also projected onto the court. The projected point is stored in
 * the inherited ShotLocationX and ShotLocationY. Play descriptions compare the inherited Points
 * value with attemptedPoints to word the shot as made or missed.
 */
package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.geometry.PolarVector;
import app.events.push.EventPusher;
import app.game.shared.util.CourtPoint;

import com.belsanex.basketball.controls.Court;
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
public final class BasketballShotEvent extends BasketballEvent {

	public final static String TAG = "ds.bb.ShotEvent";
	
	public Integer attemptedPoints;
	public Float shotAngle;
	public Float shotDistance;
	public Long shotId;
	public Boolean shotMade;

	
	public BasketballShotEvent() { }
	
	@Override
	public String GetEventJSONString(@NonNull Gson gson) throws ServiceCallException
	{
		StringBuilder sb = new StringBuilder(512);
		sb.append(super.GetEventJSONString(gson));
		sb.append(",\"AttemptedPoints\": ");
		// attemptedPoints and shotDistance are serialized as they stand, so null becomes JSON
		// null, while shotAngle alone is defaulted to 0.
		sb.append(GsonInstrumentation.toJson(gson, attemptedPoints));
		
		Float shotAngle = (this.shotAngle == null) ? 0f : this.shotAngle;
		sb.append(",\"ShotAngle\": ");
		sb.append(GsonInstrumentation.toJson(gson, shotAngle));
		
		sb.append(",\"ShotDistance\": ");
		sb.append(GsonInstrumentation.toJson(gson, shotDistance));
		
		sb.append(",\"ShotMade\": ");
		// shotMade is written under both ShotMade and WasSuccessful, so the two keys always carry
		// the same value.
		sb.append(GsonInstrumentation.toJson(gson, shotMade));
		
		sb.append(",\"WasSuccessful\": ");
		sb.append(GsonInstrumentation.toJson(gson, shotMade));
		
		return sb.toString();
	}
	
	@Override
	public int fillFromCursor(Cursor cursor, int columnIndex)
	{
		columnIndex = super.fillFromCursor(cursor, columnIndex);

		// Columns are looked up by name, and the made flag is read from the wasMade column;
		// wasSuccessful is written in insertOrUpdate but not read back.
		int colIndex = cursor.getColumnIndexOrThrow("attemptedPoints");		this.attemptedPoints = DB.getIntegerOrNull(cursor, colIndex);
		colIndex = cursor.getColumnIndexOrThrow("shotAngle");				this.shotAngle = DB.getFloatOrNull(cursor, colIndex);
		colIndex = cursor.getColumnIndexOrThrow("shotDistance");			this.shotDistance = DB.getFloatOrNull(cursor, colIndex);
		colIndex = cursor.getColumnIndexOrThrow("shotId");					this.shotId = DB.getLongOrNull(cursor, colIndex);
		colIndex = cursor.getColumnIndexOrThrow("wasMade");					this.shotMade = DB.getBooleanOrNull(cursor, colIndex);

		return columnIndex;
	}

	@Override
	public int fillFromCursorEvent(Cursor cursor, int columnIndex) {
		
		return fillFromCursor(cursor, columnIndex);
	}

	@Override
	public String getPlayDescription(GamePreference gp, Team contestTeam, Team opposingTeam, Player primaryPlayer, Player secondaryPlayer, boolean includeJersey, boolean longTeamName) {
		String name = getPlayDescriptionName(contestTeam, primaryPlayer, includeJersey, longTeamName);
		String points = "Shot";
		String made = "";

		// Without both Points and attemptedPoints the text falls back to a generic "Shot by
		// <name>".
		if(Points == null || attemptedPoints == null) {
			return String.format(Locale.US, "%s by %s", points, name);
		}

		// 1 gives "Free throw", 2 gives "2 pt shot", and any other value, including 0 or 4, gives
		// "3 pt shot".
		if(attemptedPoints == 1) {
			points = "Free throw";
		}
		else {
			points = (attemptedPoints == 2) ? "2 pt shot" : "3 pt shot";
		}

		// intValue compares the numbers rather than the Integer objects; for example Points 3 with
		// attemptedPoints 3 yields "3 pt shot made by <name>", and Points 0 yields "missed".
		made = (Points.intValue() == attemptedPoints.intValue()) ? "made" : "missed";

		return String.format(Locale.US, "%s %s by %s", points, made, name);
	}

	@Override
	public final void overwriteFromResponseSpecific(SQLiteDatabase dbc, BasketballEvent eventWithResponseData)
	{
		// Overwrite properties specific to this event.
		final BasketballShotEvent resEvent = (BasketballShotEvent)eventWithResponseData;
		this.attemptedPoints = resEvent.attemptedPoints;
		this.shotAngle = resEvent.shotAngle;
		this.shotDistance = resEvent.shotDistance;
		this.shotId = resEvent.shotId;
		this.shotMade = resEvent.shotMade;

		// Convert the polar shot position (distance in feet) to court coordinates.
		final PolarVector polarVector= new PolarVector(resEvent.shotAngle, resEvent.shotDistance*12);
		final CourtPoint courtPoint = polarVector.project(Court.defaultPoint, null);
		
		// The location is recomputed from the response's polar values, replacing whatever
		// coordinates the event held before.
		ShotLocationX=courtPoint.x;
		ShotLocationY=courtPoint.y;

	}
	
	
	public final class SendEventCommand implements Command {

		@Override
		public IServiceResponse execute(Object data) throws ServiceCallException
		{
			return EventPusher.pushEvent((BasketballShotEvent)data);
		}
	}
	
	
	public BasketballShotEvent(Guid creatorGuid, Guid contestGuid, Double playNumberInGame, long gameTimeSeconds, Integer attemptedPoints, Float shotAngle, Float shotDistance, Long shotId, Boolean shotMade)
	{
		super(creatorGuid, contestGuid, playNumberInGame, gameTimeSeconds);
		this.attemptedPoints = attemptedPoints;
		this.shotAngle = shotAngle;
		this.shotDistance = shotDistance;
		this.shotId = shotId;
		this.shotMade = shotMade;
		
	}
	

	@Override
	public Long insertOrUpdate(SQLiteDatabase dbc)
	{
		
		ensureEventFkSet(dbc);
		
		final ContentValues cv = new ContentValues();
		insertOrUpdate(cv);
		
		cv.put("attemptedPoints", attemptedPoints);
		cv.put("shotAngle", shotAngle);
		cv.put("shotDistance", shotDistance);
		cv.put("shotId", shotId);
		// Both columns receive the same 1, 0 or SQL NULL value derived from shotMade.
		cv.put("wasMade", (shotMade == null) ? null : ((Boolean.TRUE.equals(shotMade)) ? 1 : 0));
		cv.put("wasSuccessful", (shotMade == null) ? null : ((Boolean.TRUE.equals(shotMade)) ? 1 : 0));
		
		
		IEventFactory eventFactory = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class);

		return insertOrUpdate(dbc, eventFactory, cv);
	}
}
