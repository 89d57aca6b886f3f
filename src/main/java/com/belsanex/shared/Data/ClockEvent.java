/*
 * A game clock event stored in the events table, with the one extra column clockEventType holding
 * the enum's name. Saving builds the values through the base insertOrUpdate(values), which adds
 * the base columns and then this class's column, and writes them into the row of the creator guid.
 * Reading goes from fillFromCursorEvent to the base fillFromCursor, which reads the base columns
 * by position and then calls fillFromCursorSpecifics. Submission uses the base submitToApi, which
 * calls checkQuarterSecondsRemaining to fill the quarter values from the game time.
 */
package com.belsanex.shared.Data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsanex.basketball.service.BasketballGameTimeService;
import com.belsanex.shared.App;
import com.belsanex.shared.enums.ClockEventType;
import com.belsanex.shared.enums.EventType;
import com.belsanex.shared.sync.SyncUtilities;
import com.google.inject.Injector;

import roboguice.RoboGuice;

/**
 * A game clock event (EventType.GameClock), such as the end of the game. Its own column is
 * clockEventType, read by name.
 */
public class ClockEvent extends Event
{
	public ClockEventType gameClockEventType;

	public ClockEvent()
	{
		// Set here so that fillFromCursor looks the type up again only when the stored type text
		// differs.
		eventType = EventType.GameClock;
	}

	@Override
	public Long insertOrUpdate(SQLiteDatabase db)
	{
		// Fills the missing API ids first so that they are written into the row.
		ensureEventFkSet(db);
		final ContentValues values = new ContentValues();
		insertOrUpdate(values);
		return insertOrUpdate(db, null, values);
	}

	@Override
	public int fillFromCursorEvent(Cursor c, int columnIndex)
	{
		return fillFromCursor(c, columnIndex);
	}

	@Override
	public int fillFromCursorSpecifics(Cursor c, int idx)
	{
		// Found by name, not by idx, and idx is returned unchanged, so no positional column is
		// used. An unknown stored name makes valueOf throw IllegalArgumentException.
		final int column = c.getColumnIndex("clockEventType");
		final String value = column < 0 ? null : DB.getStringOrNull(c, column);
		gameClockEventType = value == null ? null : ClockEventType.valueOf(value);
		return idx;
	}

	@Override
	public void insertOrUpdateSpecifics(ContentValues values)
	{
		values.put("clockEventType", gameClockEventType == null ? null : gameClockEventType.toString());
	}

	@Override
	public String getPlayDescription(GamePreference preference, Team team1, Team team2, Player player1,
			Player player2, boolean includeJersey, boolean longTeamName)
	{
		// Only EndGame gets its own text; every other argument is ignored.
		return ClockEventType.EndGame.equals(gameClockEventType) ? "End of game" : "Game clock";
	}

	/**
	 * Fills missing quarter values from the game time with the game's preferences, as
	 * BasketballGameTimeService.getQuarterTimeRemaining counts them, and saves the event.
	 */
	@Override
	public void checkQuarterSecondsRemaining()
	{
		if (QuarterNumber != null && QuarterSecondsRemaining != null)
		{
			return;
		}
		final Injector injector = RoboGuice.getInjector(App.mContext);
		final SQLiteDatabase db = injector.getInstance(SQLiteDatabase.class);
		// When the on-behalf-of team season is not found, the event's own team guid and
		// team-season id are used instead.
		final TeamSeason t = TeamSeason.getByTeamSeasonId(db, OnBehalfOfTeamSeasonId);
		final GamePreference gp = GamePreference.getOrCreate(injector.getInstance(IGamePreferenceFactory.class), db,
				gameCreatorGuid, t == null ? teamCreatorGuid : t.CreatorGuid, GameId,
				t == null ? TeamSeasonId : t.teamSeasonId);
		final QuarterTimeRemaining qt = BasketballGameTimeService.getQuarterTimeRemaining(gameTime, gp);
		QuarterNumber = qt.getQuarter();
		QuarterSecondsRemaining = qt.getTimeRemaining();
		// Saves at once; submitToApi, which calls this method, saves the event again afterwards.
		insertOrUpdate(db);
	}

	@Override
	public boolean ensureSportEventFkSet(SQLiteDatabase db)
	{
		// Clock events carry no ids beyond the base ones.
		return ensureEventFkSet(db);
	}

	@Override
	public void overwriteFromResponse(SQLiteDatabase db, Event responseObject)
	{
		overwriteFromResponseBase(db, responseObject);
		// Throws ClassCastException unless the response is a ClockEvent.
		final ClockEvent response = (ClockEvent) responseObject;
		gameClockEventType = response.gameClockEventType;
		// overwriteFromResponseBase maps the response's ids to guids; here the ids themselves are
		// copied.
		GameId = response.GameId;
		TeamSeasonId = response.TeamSeasonId;
		OnBehalfOfTeamSeasonId = response.OnBehalfOfTeamSeasonId;
		PlayNumberInGame = response.PlayNumberInGame;
		EventNumberInPlay = response.EventNumberInPlay;
		QuarterNumber = response.QuarterNumber;
		QuarterSecondsRemaining = response.QuarterSecondsRemaining;
	}

	@Override
	public Long submitToApi(@NonNull SQLiteDatabase db, @Nullable SyncUtilities syncUtilities)
	{
		// Always passes true for isEndQuarter.
		return submitToApi(db, true, syncUtilities);
	}
}
