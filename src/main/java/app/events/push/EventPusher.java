/*
 * Serializes one game event into a JSON object by hand and posts it to the "events/new" endpoint,
 * returning the parsed response. The one static method first runs ownership checks on the team
 * season, the game and, for some basketball events, the player. It then appends the shared fields
 * to one string builder, filling in quarter data from the game clock and saving it to the local
 * database when that data is missing. Last, it adds the fields for the event's type, wraps the
 * text in braces under the "Events" parameter and sends the request.
 */
package app.events.push;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.core.db.service.AuthService;
import app.util.AppUtils;
import app.core.db.util.DateFormatter;
import app.text.StringHelper;

import com.belsanex.basketball.data.BasketballAdjustEvent;
import com.belsanex.basketball.data.BasketballAssistEvent;
import com.belsanex.basketball.data.BasketballBlockEvent;
import com.belsanex.basketball.data.BasketballCustomEvent;
import com.belsanex.basketball.data.BasketballEvent;
import com.belsanex.basketball.data.BasketballFoulEvent;
import com.belsanex.basketball.data.BasketballGamePreference;
import com.belsanex.basketball.data.BasketballReboundEvent;
import com.belsanex.basketball.data.BasketballShotEvent;
import com.belsanex.basketball.data.BasketballStealEvent;
import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.basketball.service.BasketballGameTimeService;
import com.belsanex.shared.App;
import com.belsanex.shared.BusinessRuleViolationException;
import com.belsanex.shared.Data.ClockEvent;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.EventsResponse;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IGamePreferenceFactory;
import com.belsanex.shared.Data.QuarterTimeRemaining;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.enums.EventType;
import com.belsanex.shared.service.ParseEventListener;
import com.belsanex.shared.service.ServiceCallException;
import com.google.gson.Gson;
import com.google.inject.Injector;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;

@Instrumented
public final class EventPusher
    extends AuthService
{
    /**
     * Log tag checked before the request body is logged, so the JSON text is only written out when
     * debug logging is enabled for this tag.
     */
    static final String TAG = "ds.bb.BbRestMethods";

	/**
	 * Sends one event to the API and returns the parsed EventsResponse. It throws
	 * ServiceCallException for a player creator guid with no player id. It throws
	 * BusinessRuleViolationException for a None type or any event type this method has no case for.
	 * As a side effect it may fill in and persist the event's quarter data.
	 */
	public static EventsResponse<Event> pushEvent(Event evt)
		throws ServiceCallException
	{
		// The injector supplies both the Gson instance used for every value and the SQLiteDatabase
		// used for the quarter lookup and save.
		Injector injector = RoboGuice.getInjector(App.mContext);
		
		// The ownership checks run before any JSON is built or any row is written.
		AuthService.ensureOwnership("TeamSeasonId", "Team", evt.TeamSeasonId, evt.CreatorGuid, true);
		AuthService.ensureOwnership("GameId", "Game", evt.GameId, evt.CreatorGuid, true);
		
		// Null for events that are not basketball events; such events get no PlayerId field and
		// skip the player ownership check.
		final BasketballEvent bkev = evt instanceof BasketballEvent ? (BasketballEvent) evt : null;
		// The player check runs only when a player creator guid is set, so an event with only a
		// playerId is not checked here.
		if (bkev != null && (bkev.playerCreatorGuid != null))
			AuthService.ensureOwnership("PlayerId", "Player", bkev.playerId, bkev.CreatorGuid, true);
		
		Object gsonValue;
		Gson gson = injector.getInstance(Gson.class);
		// Holds the inside of the JSON object without braces. DeviceId is appended first with no
		// leading comma, so every later field starts with one. The braces are added only when the
		// text is put into params.
		StringBuilder jsonBld = new StringBuilder(512);
		
		jsonBld.append("\"DeviceId\": ");
		// Falls back to the app's default device id when the event has none, so DeviceId is always
		// present.
		gsonValue = (null == evt.deviceId) ? AppUtils.defaultDeviceId() : evt.deviceId.toString();
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		if (null != evt.DeletedOn)
		{
			// DeletedOn is written only for deleted events: the date is formatted first, then
			// turned into the API form.
			jsonBld.append(",\"DeletedOn\": ");
			gsonValue = DateFormatter
				.toApiDate(
					DateFormatter
						.getFormatter()
						.format(evt.DeletedOn));
			jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		}
		
		jsonBld.append(",\"Sport\": ");
		gsonValue = App.mContext.getSport();
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		jsonBld.append(",\"EventType\": ");
		gsonValue = evt.eventType.getType();
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		jsonBld.append(",\"CreatorGuid\": ");
		gsonValue = evt.CreatorGuid.toString();
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		jsonBld.append(",\"TeamSeasonId\": ");
		gsonValue = evt.TeamSeasonId;
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		jsonBld.append(",\"PlayNumberInGame\": ");
		gsonValue = evt.PlayNumberInGame;
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		jsonBld.append(",\"EventNumberInPlay\": ");
		gsonValue = evt.EventNumberInPlay;
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		jsonBld.append(",\"GameId\": ");
		gsonValue = evt.GameId;
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		jsonBld.append(",\"IsScoringPlay\": ");
		// IsScoringPlay is always sent as false, whatever the event's Points are.
		gsonValue = false;
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		

		if (null != bkev)
		{
			jsonBld.append(",\"PlayerId\": ");
			// Adjust events and events with neither a player id nor a player creator guid send
			// PlayerId 0. For example, an Adjust event with playerId 42 still sends "PlayerId": 0.
			if ((BasketballEventType.Adjust.equals(bkev.eventType)) 
				|| (bkev.playerId == null && bkev.playerCreatorGuid == null))
			{
				gsonValue = 0;
				jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
			}
			else if (bkev.playerId == null && bkev.playerCreatorGuid != null)
			{
				// A player creator guid with no player id fails here, before the quarter data is
				// derived or saved.
				throw new ServiceCallException(StringHelper.newBuilderWith("PlayerId can not be null for PlayerCreatorGuid: ")
					.append(bkev.playerCreatorGuid).toString());
			}
			else
			{
				gsonValue = bkev.playerId;
				jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
			}
		}
		
		jsonBld.append(",\"Points\": ");
		gsonValue = evt.Points;
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		jsonBld.append(",\"OnBehalfOfTeamSeasonId\": ");
		// A missing on-behalf team season is sent as 0 rather than as JSON null.
		gsonValue = (evt.OnBehalfOfTeamSeasonId == null) ? 0L : evt.OnBehalfOfTeamSeasonId;
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		final SQLiteDatabase db = injector.getInstance(SQLiteDatabase.class);
		
		// Quarter data missing: derive it from the game time and persist it before sending
		if ((evt.QuarterNumber == null) || (evt.QuarterSecondsRemaining == null))
		{
			// The preference lookup uses the team season from OnBehalfOfTeamSeasonId when it
			// exists locally. Otherwise it falls back to the event's own team creator guid and
			// TeamSeasonId.
			TeamSeason ts = TeamSeason.getByTeamSeasonId(db, evt.OnBehalfOfTeamSeasonId);
			BasketballGamePreference gp = (BasketballGamePreference) GamePreference.getOrCreate(injector.getInstance(IGamePreferenceFactory.class),
				db,
				evt.gameCreatorGuid,
				(ts == null ? evt.teamCreatorGuid : ts.CreatorGuid),
				evt.GameId,
				(ts == null ? evt.TeamSeasonId : ts.teamSeasonId));
			// Converts the event's game time into a quarter number and seconds left, using the
			// game preference.
			QuarterTimeRemaining qtr = BasketballGameTimeService.getQuarterTimeRemaining(evt.gameTime, gp);
			evt.QuarterNumber = qtr.getQuarter();
			evt.QuarterSecondsRemaining = qtr.getTimeRemaining();
			// The derived quarter values are saved before the event type is checked and before the
			// request is sent, so they stay stored even if a later step throws.
			evt.insertOrUpdate(db);
		}
		
		jsonBld.append(",\"QuarterNumber\": ");
		gsonValue = evt.QuarterNumber;
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		jsonBld.append(",\"QuarterSecondsRemaining\": ");
		gsonValue = evt.QuarterSecondsRemaining;
		jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
		
		// Gets at most one entry, "Events", set by whichever type case completes.
		Map<String, String> params = new HashMap<String, String>();
		
		if (evt.eventType instanceof EventType)
		{
			final EventType evtType = (EventType) evt.eventType;
			// Only GameClock is accepted among the shared event types; any other value throws.
			switch (evtType)
			{
				case GameClock:
					final ClockEvent clock = (ClockEvent)evt;
					jsonBld.append(",\"GameClockEventType\": ");
					gsonValue = clock.gameClockEventType.toString();
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					// Wraps the built text as one object, e.g. {"DeviceId": "...", ...,
					// "GameClockEventType": "..."}.
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				// None is treated as an invalid event type rather than an unsupported one.
				case None:
					throw new BusinessRuleViolationException(String.format("Invalid event type %s for eventCreatorGuid %s",
						evt.eventType,
						evt.CreatorGuid));
				default:
					throw new BusinessRuleViolationException(String.format("Unsupported event type %s for pushing to API. EventCreatorGuid: %s",
						evt.eventType,
						evt.CreatorGuid));
			}
		}
		else if (evt.eventType instanceof BasketballEventType)
		{
			final BasketballEventType evtType = (BasketballEventType) evt.eventType;
			switch (evtType)
			{
				case Adjust:
					// The cast relies on an Adjust-typed event being a BasketballAdjustEvent; a
					// mismatched object would throw ClassCastException here. The other cases cast
					// the same way.
					final BasketballAdjustEvent adjust = (BasketballAdjustEvent)evt;
					jsonBld.append(",\"Reason\": ");
					gsonValue = adjust.reason;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				case Assist:
					final BasketballAssistEvent assist = (BasketballAssistEvent)evt;
					jsonBld.append(",\"ShotId\": ");
					// A missing shot id is sent as 0 instead of null; Block, Rebound and Steal
					// treat their optional ids the same way.
					gsonValue = (assist.shotId == null) ? 0L : assist.shotId;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				case Block:
					final BasketballBlockEvent block = (BasketballBlockEvent)evt;
					// Block sends both the blocked player and the blocked shot, each defaulting to
					// 0.
					jsonBld.append(",\"BlockedPlayerId\": ");
					gsonValue = (block.blockedPlayerId == null) ? 0L : block.blockedPlayerId;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					jsonBld.append(",\"ShotId\": ");
					gsonValue = (block.shotId == null) ? 0L : block.shotId;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				case Custom:
					final BasketballCustomEvent custom = (BasketballCustomEvent)evt;
					jsonBld.append(",\"Name\": ");
					gsonValue = custom.name;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				case Turnover: // no type-specific fields
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				case Foul:
					final BasketballFoulEvent foul = (BasketballFoulEvent)evt;
					jsonBld.append(",\"IsTechnical\": ");
					gsonValue = foul.isTechnical;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				case Rebound:
					final BasketballReboundEvent rebound = (BasketballReboundEvent)evt;
					// Rebound sends whether it was offensive plus the shot it came from.
					jsonBld.append(",\"IsOffensive\": ");
					gsonValue = rebound.isOffensive;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					jsonBld.append(",\"ShotId\": ");
					gsonValue = (rebound.shotId == null) ? 0L : rebound.shotId;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				case Shot:
					final BasketballShotEvent shot = (BasketballShotEvent)evt;
					// Shot events send the attempted points, angle, distance and made flag.
					jsonBld.append(",\"AttemptedPoints\": ");
					gsonValue = shot.attemptedPoints;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					
					jsonBld.append(",\"ShotAngle\": ");
					gsonValue = shot.shotAngle;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					
					jsonBld.append(",\"ShotDistance\": ");
					gsonValue = shot.shotDistance;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					
					jsonBld.append(",\"ShotMade\": ");
					gsonValue = shot.shotMade;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					
					jsonBld.append(",\"WasSuccessful\": ");
					// WasSuccessful repeats shotMade, so both fields always match for shots.
					gsonValue = shot.shotMade;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				case Steal:
					final BasketballStealEvent steal = (BasketballStealEvent)evt;
					jsonBld.append(",\"StolenFromPlayerId\": ");
					gsonValue = (steal.stolenFromPlayerId == null) ? 0L : steal.stolenFromPlayerId;
					jsonBld.append(GsonInstrumentation.toJson(gson, gsonValue));
					params.put("Events", String.format("{%s}", jsonBld.toString()));
					break;
				case None:
					throw new BusinessRuleViolationException(String.format("Invalid event type %s for eventCreatorGuid %s",
						evt.eventType,
						evt.CreatorGuid));
				default:
					throw new BusinessRuleViolationException(String.format("Unsupported event type %s for pushing to API. EventCreatorGuid: %s",
						evt.eventType,
						evt.CreatorGuid));
			}
		}
		

		// Checked first so the builder is not turned into a string when debug logging is off.
		if (( Log.isLoggable(TAG, Log.DEBUG)))
		{
			Log.d(TAG, "Sending event: " + jsonBld);
		}
		
		// The listener is handed to sendRequest together with the response class, so the reply is
		// parsed into an EventsResponse.
		ParseEventListener listener = ParseEventListener.getInstanceParseEventListener(App.mContext);
		String url = AuthService.buildUrl("events/new");
		
		// The request is a POST; the raw EventsResponse result is cast to the typed form
		// unchecked.
		return (EventsResponse<Event>) AuthService.sendRequest(url, "POST", params, true, true, false, EventsResponse.class, listener, null);
	}
}
