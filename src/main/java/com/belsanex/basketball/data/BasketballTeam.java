/*
 * Returns one team's roster for one game with a foul count per player, as a raw cursor the caller
 * must close. Players inner-join the game's contest-player rows, so only players entered in that
 * game appear. A left join to that game's non-deleted events for each player counts the rows whose
 * eventType matches the foul type, so a player with no events gets 0. Sorting is either by jersey
 * number or by last then first name, depending on the preference.
 */
package com.belsanex.basketball.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.db.util.ArrayUtils;

import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.Team;
import com.belsanex.shared.util.Guid;


public final class BasketballTeam
    extends Team
{
    public static final String TAG = "ds.bb.BasketballTeam";


    /**
     * Placeholders bind in text order: foul type, then game guid, then team guid. The args array
     * below must keep that order.
     */
    @NonNull
    public static Cursor getRosterForGameWithFouls(
        @NonNull SQLiteDatabase database,
        @NonNull Guid teamCreatorGuid,
        @NonNull Guid gameCreatorGuid,
        @NonNull GamePreference preferences)
    {
        StringBuilder sb = new StringBuilder(800);
        // A jersey set on the game's contest row overrides the player's default jersey number. The
        // same COALESCE appears in GROUP BY and ORDER BY, so grouping and sorting both use the
        // number that is displayed.
        sb
            .append(" SELECT p.creatorGuid AS playerCreatorGuid, COALESCE(cp.jersey, p.jerseyNumber) AS jersey, p.firstName AS firstName, p.lastName AS lastName, p.playerId AS playerId, cp._id AS contestPlayer_Id, SUM(CASE WHEN eventType = ? THEN 1 ELSE 0 END) AS fouls")
            .append(" FROM ")
            .append("players")
            .append(" p")
            .append(" INNER JOIN ")
            .append("contest_players")
            .append(" cp ON cp.playerCreatorGuid = p.creatorGuid")
            .append(" and cp.gameCreatorGuid = ?")
            .append(" LEFT OUTER JOIN ")
            .append("events")
            .append(" be on be.gameCreatorGuid = cp.gameCreatorGuid")
            .append(" AND be.playerCreatorGuid = cp.playerCreatorGuid")
            .append(" AND be.")
            .append("deletedOn")
            .append(" IS NULL")
            .append(" WHERE p.teamCreatorGuid = ?")
            .append(" AND p.")
            .append("deletedOn")
            .append(" IS NULL")
            .append(" GROUP BY p.creatorGuid, p.playerId, COALESCE(cp.jersey, p.jerseyNumber), p.firstName, p.lastName, cp._id");
        sb.append(" ORDER BY");
        if (preferences.sortByJersey)
        {
            // Casting to integer sorts jerseys numerically, so "9" comes before "10"; plain text
            // order would reverse them.
            sb.append(" CAST(COALESCE(cp.jersey, p.jerseyNumber) AS INTEGER) ");
        }
        else
        {
            sb.append(" p.lastName ASC, p.firstName ASC ");
        }


        String query = sb.toString();
        String eventType = BasketballEventType.Foul.getType();
        String gameCreatorGuidString = gameCreatorGuid.toString();
        String teamCreatorGuidString = teamCreatorGuid.toString();
        String[] args = ArrayUtils.toArgs(new String[] {
            eventType,
            gameCreatorGuidString,
            teamCreatorGuidString
            });
        // rawQuery hands back an open cursor, and the caller is responsible for closing it.
        Cursor cursor = database.rawQuery(query, args);
        return cursor;
    }
}
