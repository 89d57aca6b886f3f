package com.belsanex.shared.Data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.db.util.DateFormatter;
import app.util.AppUtils;

import com.belsanex.shared.App;
import com.belsanex.shared.enums.IEventType;
import com.belsanex.shared.service.ServiceCallException;
import com.belsanex.shared.sync.SyncUtilities;
import com.belsanex.shared.util.Guid;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * One event of a game, a row of the events table. The sport's subclasses add their columns;
 * fillFromCursor reads the 22 base columns _id ... deletedOn of the factory's column list by
 * position and then hands on to fillFromCursorSpecifics. A row is known by its creator guid.
 * Dates are stored as DB writes them (text of the epoch milliseconds as a double).
 */
public abstract class Event extends SynchronizedObject
{
	public static final String TABLE = "events";

	/** Row id, null until saved */
	public Long id;
	public IEventType eventType;
	public Long GameId;
	public Guid gameCreatorGuid;
	public Long TeamSeasonId;
	public Guid teamCreatorGuid;
	public Long OnBehalfOfTeamSeasonId;
	public Double PlayNumberInGame;
	public Integer EventNumberInPlay;
	public Integer Points;
	/** Elapsed game seconds */
	public long gameTime;
	public Integer QuarterNumber;
	public Integer QuarterSecondsRemaining;
	public String deviceId;
	public Date UpdatedOn;
	public Date CreatedOn;
	public Date SubmittedOn;
	public Date PostedOn;
	public Date ErroredOn;
	/** Null while the event is live */
	public Date DeletedOn;

	/**
	 * The game time the quarter values were read or computed for; null when the quarter values
	 * were given by the code that made the event.
	 */
	private Long quarterGameTime;

	protected Event()
	{
	}

	protected Event(Guid creatorGuid, Guid gameCreatorGuid, Double playNumberInGame, long gameTimeSeconds)
	{
		this.CreatorGuid = creatorGuid;
		this.gameCreatorGuid = gameCreatorGuid;
		this.PlayNumberInGame = playNumberInGame;
		this.gameTime = gameTimeSeconds;
		this.CreatedOn = new Date();
	}

	public abstract Long insertOrUpdate(SQLiteDatabase db);

	public abstract int fillFromCursorEvent(Cursor c, int columnIndex);

	public abstract String getPlayDescription(GamePreference preference, Team team1, Team team2,
			Player player1, Player player2, boolean includeJersey, boolean longTeamName);

	public abstract int fillFromCursorSpecifics(Cursor c, int idx);

	public abstract void insertOrUpdateSpecifics(ContentValues values);

	/**
	 * Fills missing quarter values from the game time (the sport knows its periods).
	 */
	public abstract void checkQuarterSecondsRemaining();

	/**
	 * ensureEventFkSet plus the sport's own ids.
	 *
	 * @return true when an id was filled
	 */
	public abstract boolean ensureSportEventFkSet(SQLiteDatabase db);

	public abstract void overwriteFromResponse(SQLiteDatabase db, Event responseObject);

	public abstract Long submitToApi(@NonNull SQLiteDatabase db, @Nullable SyncUtilities syncUtilities);

	/**
	 * Reads the base columns _id ... deletedOn from columnIndex on, then the sport's.
	 *
	 * @return the index of the next column
	 */
	public int fillFromCursor(Cursor c, int columnIndex)
	{
		int idx = columnIndex;
		id = DB.getLongOrNull(c, idx++);
		idx++; // eventGuid: the creator guid again
		final String type = DB.getString(c, idx++);
		if (eventType == null || !type.equals(eventType.getType()))
		{
			eventType = RoboGuice.getInjector(App.mContext).getInstance(IEventFactory.class).getByStringType(type);
		}
		GameId = DB.getLongOrNull(c, idx++);
		gameCreatorGuid = DB.getGuidOrNull(c, idx++);
		TeamSeasonId = DB.getLongOrNull(c, idx++);
		teamCreatorGuid = DB.getGuidOrNull(c, idx++);
		OnBehalfOfTeamSeasonId = DB.getLongOrNull(c, idx++);
		PlayNumberInGame = c.isNull(idx) ? null : c.getDouble(idx);
		idx++;
		EventNumberInPlay = DB.getIntegerOrNull(c, idx++);
		Points = DB.getIntegerOrNull(c, idx++);
		gameTime = c.isNull(idx) ? 0L : c.getLong(idx);
		idx++;
		QuarterNumber = DB.getIntegerOrNull(c, idx++);
		QuarterSecondsRemaining = DB.getIntegerOrNull(c, idx++);
		quarterGameTime = (QuarterNumber == null || QuarterSecondsRemaining == null) ? null : gameTime;
		deviceId = DB.getStringOrNull(c, idx++);
		CreatorGuid = DB.getGuidOrNull(c, idx++);
		UpdatedOn = DB.getDateOrNull(c, idx++);
		CreatedOn = DB.getDateOrNull(c, idx++);
		SubmittedOn = DB.getDateOrNull(c, idx++);
		PostedOn = DB.getDateOrNull(c, idx++);
		ErroredOn = DB.getDateOrNull(c, idx++);
		DeletedOn = DB.getDateOrNull(c, idx++);
		return fillFromCursorSpecifics(c, idx);
	}

	/**
	 * Puts the base columns and the sport's into values. A new event gets its CreatedOn here.
	 */
	public void insertOrUpdate(ContentValues values)
	{
		if (CreatedOn == null)
		{
			CreatedOn = new Date();
		}
		values.put("eventGuid", CreatorGuid.toString());
		values.put("eventType", eventType == null ? null : eventType.getType());
		values.put("gameId", GameId);
		values.put("gameCreatorGuid", gameCreatorGuid == null ? null : gameCreatorGuid.toString());
		values.put("teamSeasonId", TeamSeasonId);
		values.put("teamCreatorGuid", teamCreatorGuid == null ? null : teamCreatorGuid.toString());
		values.put("onBehalfOfTeamSeasonId", OnBehalfOfTeamSeasonId);
		values.put("playNumberInGame", PlayNumberInGame);
		values.put("eventNumberInPlay", EventNumberInPlay);
		values.put("points", Points);
		values.put("gameTime", gameTime);
		values.put("quarterNumber", QuarterNumber);
		values.put("quarterSecondsRemaining", QuarterSecondsRemaining);
		values.put("deviceId", deviceId);
		values.put("creatorGuid", CreatorGuid.toString());
		values.put("updatedOn", DB.dateText(UpdatedOn));
		values.put("createdOn", DB.dateText(CreatedOn));
		values.put("submittedOn", DB.dateText(SubmittedOn));
		values.put("postedOn", DB.dateText(PostedOn));
		values.put("erroredOn", DB.dateText(ErroredOn));
		values.put("deletedOn", DB.dateText(DeletedOn));
		insertOrUpdateSpecifics(values);
	}

	/**
	 * Writes values into the row of the creator guid, adding the row if there is none.
	 *
	 * @return the row id
	 */
	public Long insertOrUpdate(SQLiteDatabase db, IEventFactory factory, ContentValues values)
	{
		final Long rowId = findRowId(db, CreatorGuid);
		if (rowId == null)
		{
			id = db.insertOrThrow(TABLE, null, values);
		}
		else
		{
			db.update(TABLE, values, "_id = ?", new String[] {rowId.toString()});
			id = rowId;
		}
		return id;
	}

	/**
	 * Fills the API ids of the game, of the team season and of the team the game is recorded for
	 * from the guids, where they are missing.
	 *
	 * @return true when an id was filled
	 */
	public boolean ensureEventFkSet(SQLiteDatabase db)
	{
		boolean changed = false;
		if ((GameId == null || OnBehalfOfTeamSeasonId == null) && gameCreatorGuid != null)
		{
			final Contest contest = Contest.getByCreatorGuid(db, gameCreatorGuid);
			if (contest != null)
			{
				if (GameId == null && contest.gameId != null)
				{
					GameId = contest.gameId;
					changed = true;
				}
				if (OnBehalfOfTeamSeasonId == null && contest.onBehalfOfTeamSeasonId != null)
				{
					OnBehalfOfTeamSeasonId = contest.onBehalfOfTeamSeasonId;
					changed = true;
				}
			}
		}
		if (TeamSeasonId == null && teamCreatorGuid != null)
		{
			final TeamSeason teamSeason = TeamSeason.getByCreatorGuid(db, teamCreatorGuid);
			if (teamSeason != null && teamSeason.teamSeasonId != null)
			{
				TeamSeasonId = teamSeason.teamSeasonId;
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * The name an event description uses: the player's ("#12 Ann Lee" with the jersey), else the
	 * team's (full name when longTeamName, else the acronym; each falls back on the other).
	 */
	public String getPlayDescriptionName(Team team, Player player, boolean includeJersey, boolean longTeamName)
	{
		if (player != null && !player.getFullName().isEmpty())
		{
			if (includeJersey && player.JerseyNumber != null && !player.JerseyNumber.isEmpty())
			{
				return "#" + player.JerseyNumber + " " + player.getFullName();
			}
			return player.getFullName();
		}
		if (team == null)
		{
			return "Team";
		}
		final String first = longTeamName ? team.teamName : team.teamAcronym;
		final String second = longTeamName ? team.teamAcronym : team.teamName;
		if (first != null && !first.isEmpty())
		{
			return first;
		}
		return second != null && !second.isEmpty() ? second : "Team";
	}

	/**
	 * Marks the event deleted; submitToApi saves and sends it.
	 */
	public void delete()
	{
		DeletedOn = new Date();
		UpdatedOn = DeletedOn;
	}

	/**
	 * Saves the event and hands it to the sync for the API: stamps SubmittedOn (and UpdatedOn for
	 * a stored event), fills missing ids (the player's too), fills the quarter values from the
	 * game time when they are missing or the game time changed since they were set, saves.
	 *
	 * @param isEndQuarter passed on by the sports; the quarter values follow the sport's rule
	 *                     (checkQuarterSecondsRemaining), which puts a period's boundary at its end
	 * @return the row id
	 */
	public Long submitToApi(@NonNull SQLiteDatabase db, boolean isEndQuarter, @Nullable SyncUtilities syncUtilities)
	{
		final Date now = new Date();
		if (findRowId(db, CreatorGuid) != null && DeletedOn == null)
		{
			UpdatedOn = now;
		}
		SubmittedOn = now;
		ErroredOn = null;
		ensureSportEventFkSet(db);

		if (quarterGameTime != null && quarterGameTime != gameTime)
		{
			QuarterNumber = null;
			QuarterSecondsRemaining = null;
		}
		checkQuarterSecondsRemaining();
		if (QuarterNumber != null && QuarterSecondsRemaining != null)
		{
			quarterGameTime = gameTime;
		}

		final Long rowId = insertOrUpdate(db);
		if (syncUtilities != null)
		{
			syncUtilities.submit(this);
		}
		return rowId;
	}

	/**
	 * Takes over what the API answered for this event: the deletion, the device, and the team
	 * and game guids of changed ids.
	 */
	public void overwriteFromResponseBase(SQLiteDatabase db, Event response)
	{
		if (response.TeamSeasonId != null
				&& (!response.TeamSeasonId.equals(TeamSeasonId) || teamCreatorGuid == null))
		{
			final TeamSeason teamSeason = TeamSeason.getByTeamSeasonId(db, response.TeamSeasonId);
			if (teamSeason != null)
			{
				teamCreatorGuid = teamSeason.CreatorGuid;
			}
		}
		if (response.GameId != null && (!response.GameId.equals(GameId) || gameCreatorGuid == null))
		{
			final Contest contest = Contest.getByGameId(db, response.GameId);
			if (contest != null)
			{
				gameCreatorGuid = contest.CreatorGuid;
			}
		}
		if (response.deviceId != null)
		{
			deviceId = response.deviceId;
		}
		DeletedOn = response.DeletedOn;
	}

	/**
	 * The event's common fields for the API, as a run of JSON fields without the braces, so that
	 * a subclass can append ",\"X\": ...".
	 */
	public String GetEventJSONString(@NonNull Gson gson) throws ServiceCallException
	{
		if (CreatorGuid == null || eventType == null)
		{
			throw new ServiceCallException("Event without CreatorGuid or EventType: " + CreatorGuid);
		}
		final StringBuilder sb = new StringBuilder(512);
		sb.append("\"DeviceId\": ").append(gson.toJson(deviceId == null ? AppUtils.defaultDeviceId() : deviceId));
		if (DeletedOn != null)
		{
			sb.append(",\"DeletedOn\": ").append(gson.toJson(DateFormatter.toApiDate(DateFormatter.getFormatter().format(DeletedOn))));
		}
		sb.append(",\"Sport\": ").append(gson.toJson(App.mContext.getSport()));
		sb.append(",\"EventType\": ").append(gson.toJson(eventType.getType()));
		sb.append(",\"CreatorGuid\": ").append(gson.toJson(CreatorGuid.toString()));
		sb.append(",\"TeamSeasonId\": ").append(gson.toJson(TeamSeasonId));
		sb.append(",\"PlayNumberInGame\": ").append(gson.toJson(PlayNumberInGame));
		sb.append(",\"EventNumberInPlay\": ").append(gson.toJson(EventNumberInPlay));
		sb.append(",\"GameId\": ").append(gson.toJson(GameId));
		sb.append(",\"IsScoringPlay\": ").append(gson.toJson(false));
		sb.append(",\"Points\": ").append(gson.toJson(Points));
		sb.append(",\"OnBehalfOfTeamSeasonId\": ").append(gson.toJson(OnBehalfOfTeamSeasonId == null ? 0L : OnBehalfOfTeamSeasonId));
		sb.append(",\"QuarterNumber\": ").append(gson.toJson(QuarterNumber));
		sb.append(",\"QuarterSecondsRemaining\": ").append(gson.toJson(QuarterSecondsRemaining));
		return sb.toString();
	}

	/**
	 * @return the event of the creator guid (live or deleted), null if there is none
	 */
	public static Event getByCreatorGuid(SQLiteDatabase db, IEventFactory factory, Guid creatorGuid)
	{
		if (creatorGuid == null)
		{
			return null;
		}
		final Cursor c = db.rawQuery("SELECT " + factory.getColumnList() + " FROM " + TABLE + " WHERE creatorGuid = ?",
				new String[] {creatorGuid.toString()});
		try
		{
			return c.moveToFirst() ? factory.fillFromCursor(c) : null;
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Deletes the whole play of the given event: every live event of the game with its play
	 * number. Each is marked deleted and submitted (which saves it and sends it through the app's
	 * SyncUtilities).
	 */
	public static void deleteByPlayNumberInGame(SQLiteDatabase db, IEventFactory factory, Guid gameCreatorGuid,
			Guid eventCreatorGuid)
	{
		final Event first = getByCreatorGuid(db, factory, eventCreatorGuid);
		if (first == null)
		{
			return;
		}
		final List<Event> play = new ArrayList<>();
		if (first.PlayNumberInGame == null)
		{
			play.add(first);
		}
		else
		{
			final Cursor c = db.rawQuery("SELECT " + factory.getColumnList() + " FROM " + TABLE
							+ " WHERE gameCreatorGuid = ? AND playNumberInGame = ? AND deletedOn IS NULL",
					new String[] {gameCreatorGuid.toString(), first.PlayNumberInGame.toString()});
			try
			{
				while (c.moveToNext())
				{
					play.add(factory.fillFromCursor(c));
				}
			}
			finally
			{
				c.close();
			}
		}
		final SyncUtilities sync = RoboGuice.getInjector(App.mContext).getInstance(SyncUtilities.class);
		for (Event event : play)
		{
			event.delete();
			event.submitToApi(db, sync);
		}
	}

	/**
	 * After the game time of an event changed (in memory), gives the game's live plays their play
	 * numbers again in game-time order. The event's play takes the event's new time, every other
	 * play the time of its earliest event; the play numbers in use are handed out again in that
	 * order. The event's own PlayNumberInGame is set too.
	 */
	public static void reorderPlaySequenceBasedOnTime(SQLiteDatabase db, Event event)
	{
		if (event.PlayNumberInGame == null || event.gameCreatorGuid == null)
		{
			return;
		}
		final Map<Double, Long> playTimes = new HashMap<>();
		final Map<Long, Double> rowPlays = new HashMap<>();
		final Cursor c = db.rawQuery("SELECT _id, playNumberInGame, gameTime, creatorGuid FROM " + TABLE
						+ " WHERE gameCreatorGuid = ? AND deletedOn IS NULL AND playNumberInGame IS NOT NULL",
				new String[] {event.gameCreatorGuid.toString()});
		try
		{
			while (c.moveToNext())
			{
				if (event.CreatorGuid != null && event.CreatorGuid.equals(DB.getGuidOrNull(c, 3)))
				{
					continue;
				}
				final double play = c.getDouble(1);
				final long time = c.getLong(2);
				rowPlays.put(c.getLong(0), play);
				final Long known = playTimes.get(play);
				if (known == null || time < known)
				{
					playTimes.put(play, time);
				}
			}
		}
		finally
		{
			c.close();
		}
		final double eventPlay = event.PlayNumberInGame;
		playTimes.put(eventPlay, event.gameTime);

		final List<Double> numbers = new ArrayList<>(playTimes.keySet());
		Collections.sort(numbers);
		final List<Double> byTime = new ArrayList<>(numbers);
		Collections.sort(byTime, (a, b) -> {
			final int cmp = Long.compare(playTimes.get(a), playTimes.get(b));
			return cmp != 0 ? cmp : Double.compare(a, b);
		});
		final Map<Double, Double> renumber = new HashMap<>();
		for (int i = 0; i < byTime.size(); i++)
		{
			renumber.put(byTime.get(i), numbers.get(i));
		}

		final String now = DB.dateText(new Date());
		db.beginTransaction();
		try
		{
			for (Map.Entry<Long, Double> row : rowPlays.entrySet())
			{
				final Double newPlay = renumber.get(row.getValue());
				if (!newPlay.equals(row.getValue()))
				{
					final ContentValues values = new ContentValues();
					values.put("playNumberInGame", newPlay);
					values.put("updatedOn", now);
					db.update(TABLE, values, "_id = ?", new String[] {row.getKey().toString()});
				}
			}
			final Double newEventPlay = renumber.get(eventPlay);
			if (!newEventPlay.equals(eventPlay) && event.CreatorGuid != null)
			{
				final ContentValues values = new ContentValues();
				values.put("playNumberInGame", newEventPlay);
				db.update(TABLE, values, "creatorGuid = ?", new String[] {event.CreatorGuid.toString()});
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		event.PlayNumberInGame = renumber.get(eventPlay);
	}

	/**
	 * Marks the game's live events of the given creator guids deleted.
	 */
	public static void deleteByCreatorGuids(SQLiteDatabase db, Guid gameCreatorGuid, List<Guid> creatorGuids)
	{
		if (creatorGuids == null || creatorGuids.isEmpty())
		{
			return;
		}
		final String now = DB.dateText(new Date());
		final ContentValues values = new ContentValues();
		values.put("deletedOn", now);
		values.put("updatedOn", now);
		final String[] args = new String[creatorGuids.size() + 1];
		final StringBuilder in = new StringBuilder();
		args[0] = gameCreatorGuid.toString();
		for (int i = 0; i < creatorGuids.size(); i++)
		{
			in.append(i == 0 ? "?" : ", ?");
			args[i + 1] = creatorGuids.get(i).toString();
		}
		db.update(TABLE, values, "gameCreatorGuid = ? AND deletedOn IS NULL AND creatorGuid IN (" + in + ")", args);
	}

	/**
	 * Fills the API ids that live events lack (game, team seasons, player) now that the server
	 * may have given them, and submits each event that got one.
	 *
	 * @return true when an event changed
	 */
	public static boolean updateFkFromApiIds(SQLiteDatabase db, IEventFactory factory, SyncUtilities syncUtilities)
	{
		final List<Event> events = new ArrayList<>();
		final Cursor c = db.rawQuery("SELECT " + factory.getColumnList() + " FROM " + TABLE
				+ " WHERE deletedOn IS NULL AND (gameId IS NULL OR onBehalfOfTeamSeasonId IS NULL"
				+ " OR (teamSeasonId IS NULL AND teamCreatorGuid IS NOT NULL)"
				+ " OR (playerCreatorGuid IS NOT NULL AND (playerId IS NULL OR playerId = -1)))", null);
		try
		{
			while (c.moveToNext())
			{
				events.add(factory.fillFromCursor(c));
			}
		}
		finally
		{
			c.close();
		}
		boolean changed = false;
		for (Event event : events)
		{
			if (event.ensureSportEventFkSet(db))
			{
				event.submitToApi(db, syncUtilities);
				changed = true;
			}
		}
		return changed;
	}

	private static Long findRowId(SQLiteDatabase db, Guid creatorGuid)
	{
		if (creatorGuid == null)
		{
			return null;
		}
		final Cursor c = db.rawQuery("SELECT _id FROM " + TABLE + " WHERE creatorGuid = ?",
				new String[] {creatorGuid.toString()});
		try
		{
			return c.moveToFirst() ? c.getLong(0) : null;
		}
		finally
		{
			c.close();
		}
	}
}
