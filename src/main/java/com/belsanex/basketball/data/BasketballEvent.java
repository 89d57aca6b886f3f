package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AndroidRuntimeException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.db.util.ArrayUtils;
import app.ui.list.EventListItem;

import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.basketball.service.BasketballGameTimeService;
import com.belsanex.shared.App;
import com.belsanex.shared.BusinessRuleViolationException;
import com.belsanex.shared.Data.ClockEvent;
import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IContestScore;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.IGamePreferenceFactory;
import com.belsanex.shared.Data.Player;
import com.belsanex.shared.Data.QuarterTimeRemaining;
import com.belsanex.shared.Data.SynchronizedObject;
import com.belsanex.shared.Data.Team;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.enums.ClockEventType;
import com.belsanex.shared.enums.EventType;
import com.belsanex.shared.enums.IEventType;
import com.belsanex.shared.service.ServiceCallException;
import com.belsanex.shared.sync.SyncUtilities;
import com.belsanex.shared.util.Guid;
import com.google.gson.Gson;
import com.google.inject.Injector;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import roboguice.RoboGuice;

/**
 * Basketball event base class
 */
@Instrumented
public abstract class BasketballEvent extends Event {
    public static final String TAG = "ds.bb.BasketballEvent";

    /**
     * fillFromCursorSpecifics reads playerId through shotLocationY as six consecutive positions,
     * so that run of columns must keep this order here.
     */
    public static final String SELECT_COLUMN_LIST = "_id, eventGuid, eventType, gameId, gameCreatorGuid, "
            + "teamSeasonId, teamCreatorGuid, onBehalfOfTeamSeasonId, playNumberInGame, eventNumberInPlay, points, "
            + "gameTime, quarterNumber, quarterSecondsRemaining, deviceId, creatorGuid, updatedOn, createdOn, "
            + "submittedOn, postedOn, erroredOn, deletedOn, playerId, playerCreatorGuid, "
            + "lineup_id, opponentlineup_id, shotLocationX, shotLocationY, reason, shotId, previousShotId, secondaryPlayerId, "
            + "clockEventType, isTechnical, isOffensive, attemptedPoints, shotAngle, shotDistance, wasSuccessful, wasMade, "
            + "isStarter, isGoingIn, isFouledOut, customName ";

    /**
     * Id of Player associated with event
     */
    public Long playerId;

    /**
     * GUID of the player associated with the event
     */
    public Guid playerCreatorGuid;

    public Long lineup_Id;

    public Long opponentLineup_Id;

    public Integer ShotLocationX;

    public Integer ShotLocationY;

    public BasketballEvent() {
    }

    public BasketballEvent(Guid creatorGuid, Guid gameCreatorGuid, Double playNumberInGame,
                           long gameTimeSeconds) {
        super(creatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);
        // Events built without a player have a null id, which GetEventJSONString sends as 0 when
        // there is also no GUID.
        this.playerId = null;
    }

    public BasketballEvent(Guid creatorGuid, Guid gameCreatorGuid, Double playNumberInGame,
                           long gameTimeSeconds, Long playerId) {
        super(creatorGuid, gameCreatorGuid, playNumberInGame, gameTimeSeconds);
        this.playerId = playerId;
    }

    /**
     * Calculate both team scores
     *
     * @param db           The {@link SQLiteDatabase} to use
     * @param contestGuid  The creator_guid of the contest (game)
     */
    private void calculateTeamScores(@NonNull SQLiteDatabase db,
                                     Guid contestGuid)
    {
        final Contest game = Contest.getByCreatorGuid(db, contestGuid);
        final IContestScore contestScore = RoboGuice.getInjector(App.mContext)
                .getInstance(IContestScore.class);
        // The contest row is written back only when the recalculation reports a change.
        final boolean scoreWasChanged = contestScore.calculateTeamScores(App.mContext, db, game);
        if(scoreWasChanged) {
            game.insertOrUpdate(db);
        }
    }

    /**
     * Replaces a playerId of -1 that has no player GUID on an updated event with 0
     */
    private void fixForNegativePlayerId() {
        boolean dateIsChanged = false;
        // If we have changed the player, make sure to change the submitted date to now
        if ((playerId != null) && (playerId == -1) && (playerCreatorGuid == null) && (UpdatedOn != null)) {
            playerId = 0L;
            dateIsChanged = true;
        }

        if (UpdatedOn != null && dateIsChanged) {
            // SubmittedOn moves to the current time only when the id was actually rewritten above.
            SubmittedOn = new Date();
        }
    }

    /**
     * Returns the last play for the game, ignoring certain event types specified in the query
     *
     * @param db              The {@link SQLiteDatabase} to use
     * @param factory         The {@link IEventFactory} to use to create the {@link Event}
     * @param gameCreatorGuid The GUID to use to look up the last play for the game
     * @param includeAll      A flag indicating whether or not to include all play types, or only "regular"
     *
     * @return The last {@link Event} for the game or {@code null}
     */
    @Nullable
    public static Event getLastPlay(@NonNull SQLiteDatabase db,
                                                      @NonNull IEventFactory factory,
                                                      @NonNull Guid gameCreatorGuid,
                                                      boolean includeAll)
    {
        final StringBuilder sbQuery = new StringBuilder(512);
        sbQuery.append("SELECT ").append(factory.getColumnList()).append(" FROM ")
                .append("events").append(" WHERE ")
                .append("gameCreatorGuid").append(" = ? AND ")
                .append("deletedOn").append(" IS NULL");
        // Without includeAll, adjustments, game clock events and substitutions are excluded, so
        // the result is the last scoring or stat play.
        if(includeAll) {
            // Include all event types
            sbQuery.append("");
        } else {
            // Ignore game clock, adjustments, and substitutions
            sbQuery.append(" AND ").append("eventType").append(" <> '")
                    .append(BasketballEventType.Adjust.getType())
                    .append("' AND ").append("eventType").append(" <> '")
                    .append(EventType.GameClock.getType())
                    .append("' AND ").append("eventType").append(" <> '")
                    .append(BasketballEventType.Substitution.getType()).append("'");
        }
        // Order by in reverse, and limit to 1 so we get the most recent play
        sbQuery.append(" ORDER BY ").append("gameTime").append(" DESC, ")
                .append("playNumberInGame").append(" DESC, ")
                .append("eventNumberInPlay").append(" DESC LIMIT 1");

        final String query = sbQuery.toString();
        final String[] args = ArrayUtils.toStringArray(gameCreatorGuid);
        final Cursor c = SQLiteInstrumentation.rawQuery(db, query, args);
        Event m = null;

        try {
            if (c.moveToFirst()) {
                m = factory.makeEvent(c);
                // Reading starts at column 0, so the factory's column list must start with the
                // columns the event expects.
                m.fillFromCursor(c, 0);
            }
        } finally {
            c.close();
        }

        return m;
    }

    /**
     * Get the description for the last regular play of a game
     * @param preference The game preference used to build the description
     * @param db The {@link SQLiteDatabase} to use
     * @param factory The {@link IEventFactory} to create the {@link Event}
     * @param gameCreatorGuid The GUID of the game
     * @return A play description string, empty if there is no play
     */
    public static String getLastPlayDescription(GamePreference preference, SQLiteDatabase db, IEventFactory factory, Guid gameCreatorGuid, boolean showDescription) {
        return getLastPlayDescription(preference, db, getLastPlay(db, factory, gameCreatorGuid, false), showDescription);
    }

    /**
     * Build a play description string for the specified {@link Event}
     * @param preference The game preference to provide prefixes and suffixes to make a nicer string
     * @param db The {@link SQLiteDatabase} to query for objects related to the play so
     *           that it is a more complete string
     * @param play The play to use as a source for the string
     * @param includeJersey A flag passed on to the play description
     * @return A play description string
     */
    public static String getLastPlayDescription(GamePreference preference, SQLiteDatabase db, Event play, boolean includeJersey) {
        // A game with no play gives an empty string instead of a description.
        if (play == null) {
            return "";
        }

        final TeamSeason team = TeamSeason.getByTeamSeasonId(db, play.TeamSeasonId);
        Team t = Team.getByTeamId(db, team.teamId);
        if (t == null) {
            t = new Team();
            t.teamName = team.teamName;
            t.teamAcronym = team.teamAcronym;
        }
        // Only basketball events carry a player GUID. Other events are described without a player.
        if (play instanceof BasketballEvent) {
            BasketballEvent bbPlay = (BasketballEvent) play;
            final Player player = Player.getByCreatorGuid(db, bbPlay.playerCreatorGuid, team.CreatorGuid);
            return play.getPlayDescription(preference, t, null, player, null, includeJersey, true);
        }

        return play.getPlayDescription(preference, t, null, null, null, includeJersey, true);
    }

    /**
     * Return all plays for game
     * @param db The {@link SQLiteDatabase} to use
     * @param factory The {@link IEventFactory} to create the {@link Event}
     * @param gameCreatorGuid The GUID of the game
     * @param pref The game preference used for descriptions and times
     * @return All event list item
     */
    public static List<EventListItem> getPlays(SQLiteDatabase db, IEventFactory factory, Guid gameCreatorGuid, BasketballGamePreference pref) {

        final StringBuilder sb = new StringBuilder(512);
        // Prefixes every column of the factory list with the events alias and keeps its bare name,
        // so that columns also present in the joined tables, such as creatorGuid, don't clash. For
        // example, "_id, eventGuid, eventType" becomes "e._id AS _id, e.eventGuid AS eventGuid,
        // e.eventType AS eventType". This relies on the list starting with _id and on each comma
        // being followed by exactly one space.
        sb.append("SELECT ")
                .append(factory.getColumnList().replaceFirst("_id", "e._id AS _id").replaceAll(", (\\w+)", ", e.$1 AS $1"))
                .append(", p.").append("firstName").append(" as firstName, ")
                .append("p.").append("lastName").append(" AS lastName, ")
                .append("COALESCE(")
                .append("cp.jersey, p.").append("jerseyNumber").append(") AS jersey, ")
                .append("t.").append("teamName").append(" AS teamName, ")
                .append("t.").append("teamAcronym").append(" AS teamAcronym")
                .append(" FROM ").append("events").append(" e LEFT JOIN ")
                .append("players").append(" p ON p.").append("creatorGuid")
                .append(" = e.").append("playerCreatorGuid").append(" LEFT JOIN ")
                .append("team_seasons").append(" t ON t.").append("creatorGuid")
                .append(" = e.").append("teamCreatorGuid")
                .append(" LEFT OUTER JOIN ").append("contest_players")
                .append(" cp ON cp.").append("playerCreatorGuid")
                .append(" = p.").append("creatorGuid").append(" AND cp.")
                .append("gameCreatorGuid").append(" = e.")
                .append("gameCreatorGuid")
                .append(" WHERE e.").append("gameCreatorGuid")
                .append(" = ? AND e.").append("deletedOn").append(" IS NULL")
                .append(" ORDER BY e.").append("quarterNumber")
                .append(" ASC, e.").append("gameTime")
                .append(" ASC, e.").append("playNumberInGame")
                .append(" ASC, e.").append("eventNumberInPlay")
                .append(" ASC");

        final String query = sb.toString();
        final String[] args = ArrayUtils.toStringArray(gameCreatorGuid.toString());
        final Cursor c = SQLiteInstrumentation.rawQuery(db, query, args);
        List<EventListItem> plays = new ArrayList<>();

        try {
            if (c.moveToFirst()) {
                int colIdx = c.getColumnIndex("eventType");
                int firstName = c.getColumnIndex("firstName");
                int lastName = c.getColumnIndex("lastName");
                int jersey = c.getColumnIndex("jersey");
                int teamName = c.getColumnIndex("teamName");
                int teamAcronym = c.getColumnIndex("teamAcronym");

                // The column is looked up once, and a missing eventType column fails the whole
                // listing rather than a single row.
                if(colIdx < 0) {
                    String msg = "Missing event.eventType column";
                    throw new BusinessRuleViolationException(msg);
                }

                do {
                    String type = DB.getString(c, colIdx);
                    IEventType et = factory.getByStringType(type);
                    Event bm = factory.fillFromCursor(et, c);

                    // Of the game clock events only the end of the game is listed
                    if (EventType.GameClock.equals(et)) {
                        ClockEvent clockEvent = (ClockEvent) bm;
                        if (!ClockEventType.EndGame.equals(clockEvent.gameClockEventType)) {
                            continue;
                        }
                    }

                    // These objects are filled only from the joined columns and carry just names
                    // and the jersey, for building the description.
                    Player p = new Player();
                    p.FirstName = DB.getStringOrNull(c, firstName);
                    p.LastName = DB.getStringOrNull(c, lastName);
                    p.JerseyNumber = DB.getStringOrNull(c, jersey);

                    Team m = new Team();
                    m.teamAcronym = DB.getStringOrNull(c, teamAcronym);
                    m.teamName = DB.getStringOrNull(c, teamName);

                    String playDesc = bm.getPlayDescription(pref, m, null, p, null, true, true);
                    QuarterTimeRemaining quarterTimeRemaining = BasketballGameTimeService.getQuarterTimeRemaining(bm.gameTime, pref);
                    // Remaining seconds are shown as mm:ss, so 125 becomes "02:05". Locale.US
                    // keeps the digits ASCII.
                    plays.add(new EventListItem(bm.CreatorGuid, bm.QuarterNumber,
                            String.format(Locale.US, "%02d:%02d",
                                    quarterTimeRemaining.getTimeRemaining()/60,
                                    quarterTimeRemaining.getTimeRemaining()%60),
                            playDesc));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return plays;
    }

    /**
     * Get shot counts for a team in a game, optionally for a single player
     * @param db The {@link SQLiteDatabase} to use as a data source
     * @param factory The {@link IEventFactory} to create the {@link Event}
     * @param gameCreatorGuid The GUID of the game to look at
     * @param teamCreatorGuid The GUID of the team to look at
     * @param playerCreatorGuid The GUID of a specific player or {@code null} to include all players
     * @return The shot counts, one entry per shot type
     */
    public static int[] getShotStats(@NonNull SQLiteDatabase db,
                                     @NonNull IEventFactory factory,
                                     @NonNull Guid gameCreatorGuid,
                                     @NonNull Guid teamCreatorGuid,
                                     @Nullable Guid playerCreatorGuid)
    {
        // Each slot counts one outcome, not attempts, so attempts of a kind are its made slot plus
        // its missed slot.
        int twoMadeIndex = 0;
        int twoMissedIndex = 1;
        int threeMadeIndex = 2;
        int threeMissedIndex = 3;
        int freeThrowMadeIndex = 4;
        int freeThrowMissedIndex = 5;

        final StringBuilder sb = new StringBuilder(512);
        sb.append("SELECT ").append(factory.getColumnList()).append(" FROM ")
                .append("events").append(" WHERE ").append("gameCreatorGuid")
                .append(" = ?")
                .append(" AND ").append("eventType").append(" = ? AND ")
                .append("deletedOn").append(" IS NULL");
        sb.append(" AND ").append("teamCreatorGuid").append(" = ? ");
        if (playerCreatorGuid != null) {
            sb.append(" AND ").append("playerCreatorGuid").append(" = '")
                    .append(playerCreatorGuid).append("' ");
        }

        int[] shotStats = new int[6];
        Arrays.fill(shotStats, 0);

        String query = sb.toString();
        String[] args = ArrayUtils.toStringArray(gameCreatorGuid.toString(),
                BasketballEventType.Shot.getType(),
                teamCreatorGuid.toString());
        Cursor c = SQLiteInstrumentation.rawQuery(db, query, args);

        try {
            if (c.moveToFirst()) {
                do {
                    String eventType = c.getString(c.getColumnIndexOrThrow("eventType"));
                    // The cast assumes the factory builds a BasketballShotEvent for the Shot type.
                    BasketballShotEvent m = (BasketballShotEvent) factory.makeEvent(factory.getByStringType(eventType));
                    m.fillFromCursor(c, 0);
                    BasketballEventType shotType = BasketballEvent.getShotType(m);
                    switch (shotType) {
                        case TWO_PT_MADE:
                            shotStats[twoMadeIndex]++;
                            break;
                        case TWO_PT_MISSED:
                            shotStats[twoMissedIndex]++;
                            break;
                        case THREE_PT_MADE:
                            shotStats[threeMadeIndex]++;
                            break;
                        case THREE_PT_MISSED:
                            shotStats[threeMissedIndex]++;
                            break;
                        case FT_MADE:
                            shotStats[freeThrowMadeIndex]++;
                            break;
                        case FT_MISSED:
                            shotStats[freeThrowMissedIndex]++;
                            break;
                        // getShotType returns None for point values other than 1, 2 or 3, and that
                        // lands here. A single such shot aborts the whole count with an exception.
                        default:
                            String msg = "Unexpected Shot event type: " + shotType.getType();
                            throw new BusinessRuleViolationException(msg);
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return shotStats;
    }

    /**
     * Provides the shot type of a shot event
     * @param p The {@link BasketballShotEvent} to use as a source
     * @return The {@link BasketballEventType} for the {@link BasketballShotEvent}
     */
    public static BasketballEventType getShotType(BasketballShotEvent p) {
        if (p == null) {
            throw new IllegalArgumentException("event required");
        }

        // Both values are required even though a made shot is classified by Points alone and a
        // missed shot by attemptedPoints alone.
        if (p.Points == null || p.attemptedPoints == null) {
            String msg = "Event points/attempted points were null for a Shot event. " +
                    "Event.CreatorGuid: " + p.CreatorGuid;
            throw new BusinessRuleViolationException(msg);
        }

        // A positive Points value means made. A null shotMade flag is accepted, and only an
        // explicit FALSE is rejected. Values such as 4 or 2.5 fall through to None.
        if (p.Points > 0) {
            if (Boolean.FALSE.equals(p.shotMade)) {
                String msg = "Shot had points, but was marked as not made. Shot: " + p;
                Log.e(TAG, "getShotType(): " + msg);
                throw new BusinessRuleViolationException(msg);
            }

            // For made field goals we save the points scored
            if (p.Points == 3) {
                return BasketballEventType.THREE_PT_MADE;
            } else if (p.Points == 2) {
                return BasketballEventType.TWO_PT_MADE;
            } else if (p.Points == 1) {
                return BasketballEventType.FT_MADE;
            }
        } else if (p.Points == 0) {
            // If the shot had no points recorded, it may be a miss
            if (Boolean.TRUE.equals(p.shotMade)) {
                String msg = "Shot did not have points, but was marked as made. Shot: " + p;
                Log.e(TAG, "getShotType(): " + msg);
                throw new BusinessRuleViolationException(msg);
            }

            // For missed shots we save the points attempted
            if (p.attemptedPoints == 3) {
                return BasketballEventType.THREE_PT_MISSED;
            } else if (p.attemptedPoints == 2) {
                return BasketballEventType.TWO_PT_MISSED;
            } else if (p.attemptedPoints == 1) {
                return BasketballEventType.FT_MISSED;
            }
        }

        // If we didn't get a valid event type, just return none
        return BasketballEventType.None;
    }

    /**
     * Get shots for a game
     * @param db The {@link SQLiteDatabase} to use as a data source
     * @param factory The {@link IEventFactory} to create the {@link Event}
     * @param gameCreatorGuid The GUID of the game to look at
     *
     * @return A list of the shots of the game that have an angle and a distance
     */
    public static List<Shot> getShots(@NonNull SQLiteDatabase db,
                                      @NonNull IEventFactory factory,
                                      @NonNull Guid gameCreatorGuid)
    {
        final StringBuilder sb = new StringBuilder(512);
        sb.append("SELECT ").append(factory.getColumnList()).append(" FROM ")
                .append("events").append(" WHERE ")
                .append("gameCreatorGuid").append(" = ?")
                .append(" AND ").append("eventType").append(" = ? AND ")
                .append("deletedOn").append(" IS NULL");

        String query = sb.toString();
        String[] args = ArrayUtils.toStringArray(gameCreatorGuid.toString(), BasketballEventType.Shot.getType());
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, query, args);

        List<Shot> shots = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    // Every row is built as a Shot event, since the query matches only that type.
                    BasketballShotEvent shotEvent = (BasketballShotEvent) factory.makeEvent(BasketballEventType.Shot);
                    shotEvent.fillFromCursor(cursor, 0);
                    final Float shotAngle = shotEvent.shotAngle;
                    final Float shotDistance = shotEvent.shotDistance;
                    // Shots without an angle or a distance are logged and left out of the list
                    // instead of failing the call. A shot with invalid points still throws from
                    // getShotType.
                    if(shotAngle != null && shotDistance != null) {
                        shots.add(new Shot(shotAngle, shotDistance, getShotType(shotEvent),
                                shotEvent.playerCreatorGuid, shotEvent.teamCreatorGuid));
                    } else {
                        Log.e(TAG, "Shot angle and/ordistance null for gameCreatorGuid: " + gameCreatorGuid);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return shots;
    }

    /**
     * Get substitutions for a game
     * @param db The {@link SQLiteDatabase} to use as a data source
     * @param factory The {@link IEventFactory} to create the {@link Event}
     * @param gameCreatorGuid The GUID of the game to look at
     *
     * @return A list of the substitution events of the game
     */
    public static List<BasketballSubstitutionEvent> getSubstitutions(@NonNull SQLiteDatabase db,
                                                                     @NonNull IEventFactory factory,
                                                                     @NonNull Guid gameCreatorGuid)
    {
        final String cols = factory.getColumnList();
        final String query = String.format(Locale.US, "SELECT %s FROM %s WHERE gameCreatorGuid = ? AND eventType = ? " +
                        "AND %s IS NULL", cols, "events", "deletedOn");

        String[] args = ArrayUtils.toStringArray(gameCreatorGuid.toString(),
                BasketballEventType.Substitution.getType());
        Cursor cursor = SQLiteInstrumentation.rawQuery(db, query, args);

        List<BasketballSubstitutionEvent> subMs = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    BasketballSubstitutionEvent subM = (BasketballSubstitutionEvent) factory.makeEvent(BasketballEventType.Substitution);
                    subM.fillFromCursor(cursor, 0);
                    subMs.add(subM);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return subMs;
    }

    @Override
    public String GetEventJSONString(@NonNull Gson gson)
            throws ServiceCallException
    {
        final String baseJson = super.GetEventJSONString(gson);

        StringBuilder sb = new StringBuilder(512);
        sb.append(baseJson);
        sb.append(",\"PlayerId\": ");

        // Adjust events always send 0, and so do events with neither a player id nor a player
        // GUID. A GUID without a resolved id throws; ensureSportEventFkSet is the method that
        // fills playerId from the GUID.
        if (BasketballEventType.Adjust.equals(eventType) || (playerId == null && playerCreatorGuid == null)) {
            sb.append(GsonInstrumentation.toJson(gson, 0));
        } else if (playerId == null && playerCreatorGuid != null) {
            throw new ServiceCallException("PlayerId can not be null for PlayerCreatorGuid: " + playerCreatorGuid);
        } else {
            sb.append(GsonInstrumentation.toJson(gson, playerId));
        }

        return sb.toString();
    }

    @Override
    public void checkQuarterSecondsRemaining() {
        // Values are derived from gameTime only when one of them is missing, and they are stored
        // immediately. When no team season matches OnBehalfOfTeamSeasonId, the event's own team
        // GUID and id are used for the preference lookup.
        if(QuarterNumber == null || QuarterSecondsRemaining == null) {
            final Injector injector = RoboGuice.getInjector(App.mContext);
            final SQLiteDatabase db = injector.getInstance(SQLiteDatabase.class);
            final TeamSeason t = TeamSeason.getByTeamSeasonId(db, OnBehalfOfTeamSeasonId);
            final IGamePreferenceFactory gpfactory = injector.getInstance(IGamePreferenceFactory.class);
            BasketballGamePreference gp = (BasketballGamePreference) GamePreference.getOrCreate(
                    gpfactory, db, gameCreatorGuid, (t == null ? teamCreatorGuid : t.CreatorGuid),
                    GameId, (t == null ? TeamSeasonId : t.teamSeasonId)
            );
            QuarterTimeRemaining qt = BasketballGameTimeService.getQuarterTimeRemaining(gameTime, gp);
            QuarterNumber = qt.getQuarter();
            QuarterSecondsRemaining = qt.getTimeRemaining();
            insertOrUpdate(db);
        }
    }

    @Override
    public boolean ensureSportEventFkSet(SQLiteDatabase db) {
        boolean dbWasUpdated = false;
        // The base result is kept, so the method reports true if either the base keys or the
        // player id changed.
        dbWasUpdated = super.ensureEventFkSet(db);

        SynchronizedObject g = TeamSeason.getByCreatorGuid(db, this.teamCreatorGuid);
        if(g != null) {
            // Resolve a missing player id from the player GUID within the team
            if(this.playerId == null || this.playerId.equals(-1L)) {
                if(this.playerCreatorGuid != null && this.teamCreatorGuid != null) {
                    Player p = Player.getByCreatorGuid(db, this.playerCreatorGuid,
                            g.CreatorGuid);
                    if (p != null && p.PlayerId != null) {
                        this.playerId = p.PlayerId;
                        dbWasUpdated = true;
                    }
                }
            }
        }

        return dbWasUpdated;
    }

    @Override
    public int fillFromCursorSpecifics(Cursor c, int idx) {
        playerId = DB.getLongOrNull(c, idx++);
        playerCreatorGuid = DB.getGuidOrNull(c, idx++);

        // Applied right after the player columns are read, so an event loaded with -1 and no GUID
        // holds 0 in memory. Nothing is written back to the database here.
        fixForNegativePlayerId();
        lineup_Id = DB.getLongOrNull(c, idx++);
        opponentLineup_Id = DB.getLongOrNull(c, idx++);

        ShotLocationX = DB.getIntegerOrNull(c, idx++);
        ShotLocationY = DB.getIntegerOrNull(c, idx++);

        return idx;
    }

    @Override
    public void insertOrUpdateSpecifics(ContentValues values) {
        values.put("playerId", playerId);
        values.put("playerCreatorGuid", playerCreatorGuid == null ? null : playerCreatorGuid
                .toString());
        values.put("lineup_id", lineup_Id);
        values.put("opponentlineup_id", opponentLineup_Id);
        values.put("shotLocationX", ShotLocationX);
        values.put("shotLocationY", ShotLocationY);
    }

    /**
     * Overwrite from response base properties
     *
     * @param db             The {@link SQLiteDatabase} to use
     * @param responseObject The response value
     */
    @Override
    public void overwriteFromResponse(SQLiteDatabase db, Event responseObject) {
        super.overwriteFromResponseBase(db, responseObject);
        BasketballEvent response = (BasketballEvent) responseObject;

        this.eventType = response.eventType;

        if (this.GameId != null && !this.GameId.equals(response.GameId)) {
            final Contest g = Contest.getByGameId(db, response.GameId);
            this.gameCreatorGuid = g == null ? null : g.CreatorGuid;
        }
        this.GameId = response.GameId;

        this.ShotLocationX = response.ShotLocationX;
        this.ShotLocationY = response.ShotLocationY;

        // This check must stay ahead of the game time arithmetic below, because QuarterNumber and
        // QuarterSecondsRemaining are unboxed there and a null would throw a NullPointerException
        // instead of this exception.
        if(response.QuarterNumber == null || response.QuarterSecondsRemaining == null) {
            throw new BusinessRuleViolationException("Missing game time values from EventCreatorGuid: " + response.CreatorGuid);
        }

        this.QuarterNumber = response.QuarterNumber;
        this.QuarterSecondsRemaining = response.QuarterSecondsRemaining;

        final Contest g = Contest.getByGameId(db, response.GameId);
        if(g == null) {
            throw new AndroidRuntimeException("Missing game for GameId: " + response.GameId);
        }

        final TeamSeason t;
        // A team season id of -1 stands for the game's home team. The Long is unboxed for this
        // comparison, so a null id throws here.
        if(response.OnBehalfOfTeamSeasonId == -1L) {
            t = TeamSeason.getByCreatorGuid(db, g.homeTeamCreatorGuid);
        } else {
            t = TeamSeason.getByTeamSeasonId(db, response.OnBehalfOfTeamSeasonId);
        }

        if(t == null) {
            throw new AndroidRuntimeException("Missing team for onBehalfOfTeamSeasonId: " + response.OnBehalfOfTeamSeasonId);
        }

        final IGamePreferenceFactory gpfactory = RoboGuice.getInjector(App.mContext).getInstance(IGamePreferenceFactory.class);
        final BasketballGamePreference gp = (BasketballGamePreference) GamePreference.getOrCreate(gpfactory, db, g.CreatorGuid, t.CreatorGuid, response.GameId,
                t.teamSeasonId);
        // Convert the quarter and its remaining seconds into elapsed game time
        long periodLengthSeconds = gp.periodLength * 60;
        long overtimeLength = gp.overtimeLength * 60;
        long totalGameLength;
        int numQuarters = gp.useHalves ? 2 : 4;
        if (this.QuarterNumber > numQuarters) {
            int overtimeQuarters = this.QuarterNumber - numQuarters;
            totalGameLength = (numQuarters * periodLengthSeconds) + (overtimeQuarters * overtimeLength);
        } else {
            totalGameLength = this.QuarterNumber * periodLengthSeconds;
        }
        this.gameTime = totalGameLength - this.QuarterSecondsRemaining;

        this.Points = response.Points;
        // Look up the player GUID when the player changed or the GUID is missing
        if((response.playerId != null) && (!response.playerId.equals(this.playerId) || this.playerCreatorGuid == null)) {
            this.playerCreatorGuid = Player.getCreatorGuid(db, response.playerId);
        }
        this.playerId = response.playerId;
        // Runs after the response id is copied in, so a -1 id that could not be matched to a GUID
        // becomes 0 and SubmittedOn is reset.
        fixForNegativePlayerId();

        this.EventNumberInPlay = response.EventNumberInPlay;
        this.PlayNumberInGame = response.PlayNumberInGame;

        this.OnBehalfOfTeamSeasonId = response.OnBehalfOfTeamSeasonId;
        this.TeamSeasonId = response.TeamSeasonId;

        overwriteFromResponseSpecific(db, response);
    }

    public abstract void overwriteFromResponseSpecific(SQLiteDatabase db, BasketballEvent response);

    @Override
    public Long submitToApi(@NonNull SQLiteDatabase db, @Nullable SyncUtilities syncUtilities) {
        // Delegates with isEndQuarter set to true. The score recalculation runs after the submit
        // returns, so it works on the state the submit left.
        final Long webId = submitToApi(db, true, syncUtilities);
        calculateTeamScores(db, gameCreatorGuid);
        return webId;
    }

    @Override
    public Long submitToApi(@NonNull SQLiteDatabase db,
                            boolean isEndQuarter,
                            @Nullable SyncUtilities syncUtilities)
    {
        final Long webId = super.submitToApi(db, isEndQuarter, syncUtilities);
        calculateTeamScores(db, gameCreatorGuid);
        return webId;
    }
}
