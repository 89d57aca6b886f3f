/*
 * Stores lineups as rows of the lineups table, each tying a game and a team to up to five player
 * GUID slots and a starting flag. Every read goes through fillFromCursor, which expects the
 * columns in SELECT_COLUMN_LIST order, and every write goes through insertOrUpdate. createOrGet
 * finds the lineup with exactly the given players in slot order, or inserts one. getCurrentLineup
 * never reads this table: it rebuilds the players on court from the game's substitution events,
 * and getCurrentLineupPlayers filters the roster cursor by that result. Foul and lineup counts
 * come from direct COUNT queries.
 */
package com.belsanex.basketball.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.db.util.ArrayUtils;
import app.util.DebugFlags;

import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.SynchronizedObject;
import com.belsanex.shared.util.Guid;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Instrumented
public final class BasketballLineup
{
  public static final String TAG = "ds.bb.BasketballLineup";
  public static final String DATABASE_TABLE_NAME = "lineups";
  /**
   * The order must match fillFromCursor's reads: _id at index 0, the two owner GUIDs, the five
   * player slots, then isStarting at index 8.
   */
  public static final String SELECT_COLUMN_LIST = "_id, gameCreatorGuid, teamCreatorGuid, player1CreatorGuid, player2CreatorGuid, player3CreatorGuid, player4CreatorGuid, player5CreatorGuid, isStarting";

  /**
   * Null until insertOrUpdate inserts or matches a row, or fillFromCursor loads one.
   */
  public Long id;
  @NonNull
  public Guid mGameCreatorGuid;
  @NonNull
  public Guid mTeamCreatorGuid;
  /**
   * Slots are filled from player1 upward, and unused slots stay null; createOrGet matches those
   * empty slots with IS NULL.
   */
  @Nullable
  public Guid player1CreatorGuid;
  @Nullable
  public Guid player2CreatorGuid;
  @Nullable
  public Guid player3CreatorGuid;
  @Nullable
  public Guid player4CreatorGuid;
  @Nullable
  public Guid player5CreatorGuid;
  /**
   * Neither constructor sets this. createOrGet sets it for a new row, and getCurrentLineup sets it
   * to false.
   */
  public Boolean isStarting;

  /**
   * Both GUIDs start as Guid.EMPTY. getCurrentLineup returns them unchanged when no player is in.
   */
  public BasketballLineup() { this.mTeamCreatorGuid = (this.mGameCreatorGuid = Guid.EMPTY); }

  public BasketballLineup(@NonNull Guid gameCreatorGuid, @NonNull Guid teamCreatorGuid)
  {
    this.mGameCreatorGuid = gameCreatorGuid;
    this.mTeamCreatorGuid = teamCreatorGuid;
  }

  public boolean isPlayerInLineup(@NonNull Guid playerGuid)
  {
    // playerGuid.equals is called with each slot in turn, so empty slots are passed in as null.
    return (playerGuid.equals(this.player1CreatorGuid)) || (playerGuid.equals(this.player2CreatorGuid)) || (playerGuid.equals(this.player3CreatorGuid)) || (playerGuid.equals(this.player4CreatorGuid)) || (playerGuid.equals(this.player5CreatorGuid));
  }

  public static BasketballLineup createOrGet(@NonNull SQLiteDatabase db, @NonNull Guid gameCreatorGuid, @NonNull Guid teamCreatorGuid, boolean isStarting, @NonNull Guid... players)
  {
    // Null players are dropped and the rest move up. For example, (A, null, B) is looked up as
    // slots A, B, null, null, null.
    List playerList = new ArrayList(players.length);
    for (Guid player : players) {
      if (player != null) {
        playerList.add(player);
      }
    }
    StringBuilder query = new StringBuilder(200);
    // Game and team are bound as parameters. Player GUIDs are added to the SQL text as quoted
    // literals from their toString form.
    query.append("SELECT _id, gameCreatorGuid, teamCreatorGuid, player1CreatorGuid, player2CreatorGuid, player3CreatorGuid, player4CreatorGuid, player5CreatorGuid, isStarting FROM lineups WHERE gameCreatorGuid = ? and teamCreatorGuid = ? ");
    int numPlayers = playerList.size();
    // Each of the five slots gets a condition. With two players, slots 1 and 2 must equal them and
    // slots 3 to 5 must be NULL, so a lineup with three or more players never matches.
    for (int playerNum = 0; playerNum < 5; playerNum++) {
      if (numPlayers > playerNum)
        query.append(" and player").append(playerNum + 1).append("CreatorGuid = '").append(playerList.get(playerNum)).append("' ");
      else {
        query.append(" and player").append(playerNum + 1).append("CreatorGuid IS NULL ");
      }
    }
    String q = query.toString();
    String[] params = ArrayUtils.toStringArray(gameCreatorGuid, teamCreatorGuid);
    Cursor cursor = SQLiteInstrumentation.rawQuery(db, q, params);

    BasketballLineup lineupResult = null;
    try {
      // Only the first matching row is used, and it keeps its stored isStarting; the isStarting
      // argument affects only new rows.
      if (cursor.moveToFirst()) {
        lineupResult = new BasketballLineup();
        fillFromCursor(lineupResult, cursor, 0);
      } else {
        // The new lineup has no id, so insertOrUpdate adds a row beside this game and team's
        // other lineups.
        lineupResult = new BasketballLineup(gameCreatorGuid, teamCreatorGuid);
        lineupResult.isStarting = Boolean.valueOf(isStarting);
        // Assign the given players to player1CreatorGuid..player5CreatorGuid in order
        for (int i = 0; i < numPlayers; i++) {
          try {
            // The slot is found by building its field name. Renaming the player fields breaks this
            // only at runtime. A sixth player has no field, so it is logged here and skipped.
            Field fld = BasketballLineup.class.getDeclaredField("player" + (i + 1) + "CreatorGuid");
            fld.set(lineupResult, playerList.get(i));
          } catch (IllegalAccessException ex) {
            // Whether or not logging runs, the failed slot stays null and the loop goes on.
            if (DebugFlags.loggingDisabled)
              continue;
            Log.e(TAG, "IllegalAccess exception in the code using reflection", ex);
          } catch (NoSuchFieldException ex) {
            if (DebugFlags.loggingDisabled)
              continue;
            Log.e(TAG, "Bug in the code using reflection", ex);
          }
        }

        lineupResult.insertOrUpdate(db);
      }
    }
    finally {
      // The cursor is closed on both paths, including after an insert that throws.
      cursor.close();
    }

    return lineupResult;
  }

  /**
   * Reads nine consecutive columns starting at initialIndex and returns the index after the last
   * one read, so a caller can keep reading from a wider row. Starting at 0 returns 9.
   */
  public static int fillFromCursor(@NonNull BasketballLineup result, @NonNull Cursor c, int initialIndex)
  {
    // Only after-last and closed cursors are rejected. The caller must already have moved to a
    // row.
    if ((c.isAfterLast()) || (c.isClosed())) {
      throw new IllegalArgumentException("Database cursor not on active row or is not open.");
    }
    if (initialIndex < 0) {
      throw new IllegalArgumentException("columnIndex must be a positive integer, and no more than 6 less then the maximum number of fields in the row.");
    }
    result.id = c.getLong(initialIndex++);
    result.mGameCreatorGuid = DB.getGuidOrNull(c, initialIndex++);
    result.mTeamCreatorGuid = DB.getGuidOrNull(c, initialIndex++);
    result.player1CreatorGuid = DB.getGuidOrNull(c, initialIndex++);
    result.player2CreatorGuid = DB.getGuidOrNull(c, initialIndex++);
    result.player3CreatorGuid = DB.getGuidOrNull(c, initialIndex++);
    result.player4CreatorGuid = DB.getGuidOrNull(c, initialIndex++);
    result.player5CreatorGuid = DB.getGuidOrNull(c, initialIndex++);
    result.isStarting = DB.getBooleanOrNull(c, initialIndex++);
    return initialIndex;
  }

  /**
   * A null or non-positive id returns null without a query, and a missing row also gives null.
   */
  public static BasketballLineup get(@NonNull SQLiteDatabase db, @Nullable Long lineupId)
  {
    BasketballLineup result = null;
    if ((lineupId == null) || (lineupId.longValue() <= 0L)) {
      return null;
    }
    Cursor c = SynchronizedObject.getById(db, "lineups", "_id, gameCreatorGuid, teamCreatorGuid, player1CreatorGuid, player2CreatorGuid, player3CreatorGuid, player4CreatorGuid, player5CreatorGuid, isStarting", lineupId);
    try
    {
      if (c.moveToFirst())
      {
        result = new BasketballLineup();
        fillFromCursor(result, c, 0);
      }
    } finally {
      c.close();
    }

    return result;
  }

  /**
   * Same logic as get. insertOrUpdate relies on the null return for a null id to choose an insert.
   */
  public static BasketballLineup getById(@NonNull SQLiteDatabase db, Long id)
  {
    BasketballLineup result = null;
    if ((id == null) || (id.longValue() <= 0L)) {
      return null;
    }
    Cursor c = SynchronizedObject.getById(db, "lineups", "_id, gameCreatorGuid, teamCreatorGuid, player1CreatorGuid, player2CreatorGuid, player3CreatorGuid, player4CreatorGuid, player5CreatorGuid, isStarting", id);
    try
    {
      if (c.moveToFirst())
      {
        result = new BasketballLineup();
        fillFromCursor(result, c, 0);
      }
    } finally {
      c.close();
    }
    return result;
  }

  /**
   * Only the first row the cursor yields is used, even though createOrGet can store several
   * lineups for one game and team.
   */
  public static BasketballLineup getByGameTeamCreatorGuid(@NonNull SQLiteDatabase db, @NonNull Guid gameCreatorGuid, @NonNull Guid teamCreatorGuid)
  {
    BasketballLineup result = null;
    Cursor c = SynchronizedObject.getByGameTeamCreatorGuid(db, "lineups", "_id, gameCreatorGuid, teamCreatorGuid, player1CreatorGuid, player2CreatorGuid, player3CreatorGuid, player4CreatorGuid, player5CreatorGuid, isStarting", gameCreatorGuid, teamCreatorGuid);
    try
    {
      if (c.moveToFirst())
      {
        result = new BasketballLineup();
        fillFromCursor(result, c, 0);
      }
    } finally {
      c.close();
    }
    return result;
  }

  /**
   * Matches an existing row by id first, then, for a lineup with an id, by game and team, and takes
   * that row's id before updating; otherwise inserts. isStarting is stored as 1, 0 or NULL.
   * Returns the row id.
   */
  public Long insertOrUpdate(@NonNull SQLiteDatabase db)
  {
    ContentValues values = new ContentValues();
    // toString is called directly, so both owner GUIDs must be non-null here; the player slots
    // instead map null to a NULL column.
    values.put("gameCreatorGuid", this.mGameCreatorGuid.toString());
    values.put("teamCreatorGuid", this.mTeamCreatorGuid.toString());
    values.put("player1CreatorGuid", this.player1CreatorGuid == null ? null : this.player1CreatorGuid.toString());
    values.put("player2CreatorGuid", this.player2CreatorGuid == null ? null : this.player2CreatorGuid.toString());
    values.put("player3CreatorGuid", this.player3CreatorGuid == null ? null : this.player3CreatorGuid.toString());
    values.put("player4CreatorGuid", this.player4CreatorGuid == null ? null : this.player4CreatorGuid.toString());
    values.put("player5CreatorGuid", this.player5CreatorGuid == null ? null : this.player5CreatorGuid.toString());
    values.put("isStarting", this.isStarting == null ? null : Integer.valueOf(this.isStarting.booleanValue() ? 1 : 0));

    // An unsaved lineup (no id) is inserted; a saved one whose row is gone goes on to the game
    // and team lookup.
    BasketballLineup compareTo = getById(db, this.id);
    if (compareTo == null && this.id != null)
    {
      compareTo = getByGameTeamCreatorGuid(db, this.mGameCreatorGuid, this.mTeamCreatorGuid);
    }

    if (compareTo == null) {
      // insertOrThrow throws on failure instead of returning -1, so id never takes -1.
      this.id = SQLiteInstrumentation.insertOrThrow(db, "lineups", null, values);
    } else {
      // The matched row's id is adopted before updating. For example, if the row for id 7 was
      // deleted and a game and team row with id 3 exists, this.id becomes 3 and row 3 is
      // overwritten.
      this.id = compareTo.id;
      String[] whereArgs = ArrayUtils.toStringArray(this.id);
      SQLiteInstrumentation.update(db, "lineups", values, "_id = ?", whereArgs);
    }
    return this.id;
  }

  /**
   * The result is never saved here, so its id stays null.
   */
  public static BasketballLineup getCurrentLineup(@NonNull SQLiteDatabase db, @NonNull Guid gameCreatorGuid, @NonNull IEventFactory factory, @NonNull Guid teamCreatorGuid)
  {
    BasketballLineup result = new BasketballLineup();

    List<BasketballSubstitutionEvent> events = BasketballEvent.getSubstitutions(db, factory, gameCreatorGuid);

    List<BasketballSubstitutionEvent> teamPlays = new ArrayList<>();
    for (BasketballSubstitutionEvent ev : events) {
      // Events for the other team in the same game are dropped before sorting.
      if (ev.teamCreatorGuid.equals(teamCreatorGuid)) {
        teamPlays.add(ev);
      }
    }

    // Latest plays first
    Collections.sort(teamPlays, new Comparator<BasketballSubstitutionEvent>()
    {
      @Override
      public int compare(BasketballSubstitutionEvent p1, BasketballSubstitutionEvent p2)
      {
        // Sorts descending by PlayNumberInGame. Collections.sort is stable, so equal play numbers
        // keep the order getSubstitutions gave.
        if (p1.PlayNumberInGame > p2.PlayNumberInGame) {
          return -1;
        }
        if (p1.PlayNumberInGame < p2.PlayNumberInGame) {
          return 1;
        }
        return 0;
      }
    });
    List playersOut = new ArrayList();
    List playersIn = new ArrayList();
    // Only a player's newest event decides: if it is going in, the player is counted in, and every
    // older event for that player lands in the out list. playersIn is ordered by most recent
    // entry.
    for (BasketballSubstitutionEvent ev : teamPlays) {
      // Worked case: player B has play 12 going out and play 8 going in. Play 12 comes first and
      // puts B in playersOut, so play 8 also goes to out and B is not counted as in.
      if ((ev.IsGoingIn) && (!playersOut.contains(ev.playerCreatorGuid)) && (!playersIn.contains(ev.playerCreatorGuid)))
      {
        playersIn.add(ev.playerCreatorGuid);
      }
      else {
        playersOut.add(ev.playerCreatorGuid);
      }
    }
    int numPlayersIn = playersIn.size();
    if (numPlayersIn > 0) {
      result.mGameCreatorGuid = gameCreatorGuid;
      result.mTeamCreatorGuid = teamCreatorGuid;
      result.isStarting = Boolean.valueOf(false);
      // At most five slots are filled. If more players are in, only the five who entered most
      // recently are kept.
      for (int i = 0; (i < numPlayersIn) && (i < 5); i++) {
        try {
          Field fld = BasketballLineup.class.getDeclaredField("player" + (i + 1) + "CreatorGuid");
          fld.set(result, playersIn.get(i));
        } catch (NoSuchFieldException ex) {
          String err = "NoSuchFieldException while trying to read BasketballLineup.player" + (i + 1) + "CreatorGuid";
          if (!DebugFlags.loggingDisabled)
            Log.e(TAG, err, ex);
          // Unlike createOrGet, a reflection failure here stops the call with a RuntimeException.
          throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
          String err = "IllegalAccessException while trying to get from BasketballLineup.player" + (i + 1) + "CreatorGuid";
          if (!DebugFlags.loggingDisabled)
            Log.e(TAG, err, ex);
          throw new RuntimeException(ex);
        }

      }

    }

    return result;
  }

  /**
   * Players come back in the roster cursor's order, not in slot order. The roster must hold a row
   * for each lineup player, or that player is left out.
   */
  public static ArrayList<BasketballLineupPlayer> getCurrentLineupPlayers(@NonNull SQLiteDatabase db, @NonNull Guid gameCreatorGuid, @NonNull Guid teamCreatorGuid, @NonNull BasketballGamePreference gamePreference, @NonNull IEventFactory factory)
  {
    Cursor cursor = BasketballTeam.getRosterForGameWithFouls(db, teamCreatorGuid, gameCreatorGuid, gamePreference);
    BasketballLineup currentLineup = getCurrentLineup(db, gameCreatorGuid, factory, teamCreatorGuid);

    ArrayList playerList = new ArrayList();
    try
    {
      if (cursor.moveToFirst()) {
        // Column indexes are looked up once before the loop, except playerCreatorGuid, which is
        // looked up on every row.
        int playerIdIdx = cursor.getColumnIndex("playerId");
        int firstNameIdx = cursor.getColumnIndex("firstName");
        int lastNameIdx = cursor.getColumnIndex("lastName");
        int jerseyIdx = cursor.getColumnIndex("jersey");
        int foulsIdx = cursor.getColumnIndex("fouls");
        do {
          Guid playerCreatorGuid = DB.getGuid(cursor, cursor.getColumnIndex("playerCreatorGuid"));
          if (currentLineup.isPlayerInLineup(playerCreatorGuid)) {
            // Fouls come from the roster cursor's fouls column, not from getPlayerFouls. Both
            // boolean arguments are passed as true.
            BasketballLineupPlayer player = new BasketballLineupPlayer(teamCreatorGuid, playerCreatorGuid, DB.getLongOrNull(cursor, playerIdIdx), cursor.getString(firstNameIdx), cursor.getString(lastNameIdx), cursor.getString(jerseyIdx), true, true, DB.getInteger(cursor, foulsIdx));

            playerList.add(player);
          }
        }
        while (cursor.moveToNext());
      }
    }
    finally
    {
      cursor.close();
    }

    return playerList;
  }

  /**
   * Counts foul events for the game and team that have a null deletedOn. A null player counts only
   * fouls whose playerCreatorGuid is NULL.
   */
  public static int getPlayerFouls(@NonNull SQLiteDatabase db, @NonNull Guid gameCreatorGuid, @NonNull Guid teamCreatorGuid, @Nullable Guid playerCreatorGuid)
  {
    int result = 0;

    StringBuilder sql = new StringBuilder(200);
    sql.append(" SELECT COUNT(eventType) AS fouls FROM ").append("events");
    sql.append(" WHERE gameCreatorGuid = ? AND eventType = ? AND ");
    sql.append("deletedOn").append(" IS NULL AND teamCreatorGuid = ? AND playerCreatorGuid");
    // The SQL and the parameter list must agree: the IS NULL form has three placeholders and the
    // other form has four.
    if (playerCreatorGuid == null)
      sql.append(" IS NULL");
    else {
      sql.append(" = ?");
    }

    Cursor cursor;
    if (playerCreatorGuid == null) {
      String q = sql.toString();
      String[] params = ArrayUtils.toStringArray(gameCreatorGuid.toString(), BasketballEventType.Foul.getType(), teamCreatorGuid.toString());

      cursor = SQLiteInstrumentation.rawQuery(db, q, params);
    } else {
      String q = sql.toString();
      String[] params = ArrayUtils.toStringArray(gameCreatorGuid.toString(), BasketballEventType.Foul.getType(), teamCreatorGuid.toString(), playerCreatorGuid.toString());

      cursor = SQLiteInstrumentation.rawQuery(db, q, params);
    }
    try
    {
      if (cursor.moveToFirst()) {
        // COUNT returns a single row, so column 0 holds the total, and it is 0 when nothing
        // matches.
        int foulsIdx = 0;
        result = cursor.getInt(foulsIdx);
      }
    } finally {
      cursor.close();
    }

    return result;
  }

  public static int lineupCountForTeamAndContest(@NonNull SQLiteDatabase db, @NonNull Guid teamCreatorGuid, @NonNull Guid gameCreatorGuid)
  {
    int result = 0;

    // The method takes team before game, but the parameters are built game first to match the SQL
    // placeholders.
    String[] params = ArrayUtils.toStringArray(gameCreatorGuid, teamCreatorGuid);

    Cursor cursor =
      SQLiteInstrumentation.rawQuery(db, "SELECT COUNT(_id) FROM lineups WHERE gameCreatorGuid = ? AND teamCreatorGuid = ? ", params);
    try
    {
      // COUNT yields 0 rather than NULL when no rows match, so the result is 0 for a game and team
      // with no lineups.
      if ((cursor.moveToFirst()) && 
        (!cursor.isNull(0))) {
        result = cursor.getInt(0);
      }
    }
    finally
    {
      cursor.close();
    }

    String msg = "lineupCountForTeamAndContest() Count: " + Integer.toString(result);
    if (!DebugFlags.loggingDisabled)
      Log.i(TAG, msg);
    return result;
  }
}
