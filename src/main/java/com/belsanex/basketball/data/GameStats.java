/*
 * Totals each team's points by period for one game from the events table. The constructor only
 * captures the database, preferences, game and both teams. calculateScore must be called before
 * homeScores, visitorScores, homeScore or visitorScore are read; until then the lists are null and
 * the totals are 0. It sums non-deleted events grouped by team and by gameTime divided by period
 * seconds, matches each group to home or visitor by team guid (falling back to teamSeasonId), and
 * fills five buckets per team.
 */
package com.belsanex.basketball.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.db.util.ArrayUtils;

import com.belsanex.shared.BusinessRuleViolationException;
import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.util.Guid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GameStats
{
    public static final String TAG = "ds.bb.GameStats";


    public final BasketballGamePreference mPrefs;
    public final SQLiteDatabase database;
    public final Contest game;
    public final TeamSeason homeTeam;
    public final TeamSeason visitorTeam;
    /**
     * Holds five entries after calculateScore, one per bucket. Each call replaces it with a new
     * list.
     */
    public List<Integer> homeScores;
    public List<Integer> visitorScores;
    public int homeScore;
    public int visitorScore;


    public GameStats(
        final SQLiteDatabase database,
        final BasketballGamePreference gamePreference,
        final Contest game,
        final TeamSeason homeTeam,
        final TeamSeason visitorTeam
        )
    {
        this.database = database;
        this.mPrefs = gamePreference;
        this.game = game;
        this.homeTeam = homeTeam;
        this.visitorTeam = visitorTeam;
    }


    public void calculateScore()
    {
        homeScores = new ArrayList<>();
        visitorScores = new ArrayList<>();
        // Five buckets: indices 0 to 3 hold the periods, and index 4 collects every period index
        // of 4 or more.
        int[] homePoints = new int[5];
        int[] visitorPoints = new int[5];
        Arrays.fill(homePoints, 0);
        Arrays.fill(visitorPoints, 0);
        // A period length of 0 or less falls back to one minute, so the divisor is never zero. For
        // example, periodLength 8 gives 480 seconds.
        int periodMinutes = mPrefs.periodLength <= 0 ? 1 : mPrefs.periodLength;
        final int secsInQtr = periodMinutes * 60;


        // Integer division turns gameTime into a period index: 500 / 480 = 1, the second bucket.
        // Points are summed per team and index.
        String query = "SELECT SUM(points) AS pts, teamCreatorGuid, teamSeasonId, gameTime / ? AS qtr " +
            "FROM events " +
            "WHERE gameCreatorGuid = ? AND deletedOn IS NULL " +
            "GROUP BY teamCreatorGuid, gameTime / ? ";


        String secsInQtrArg = Integer.toString(secsInQtr);
        String gameCreatorGuid = this.game.CreatorGuid.toString();
        // The period length is bound twice, for the SELECT and the GROUP BY, with the game guid
        // between them to match placeholder order.
        String[] args = ArrayUtils.toArgs(new String[] {secsInQtrArg, gameCreatorGuid, secsInQtrArg});

        Cursor cursor = database.rawQuery(query, args);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // These positional indices follow the column order of the SELECT.
                    int idxPoints = 0;
                    int idxCreatorGuid = 1;
                    int idxTeamSeasonId = 2;
                    int idxQuarter = 3;


                    int points = DB.getInteger(cursor, idxPoints);
                    Guid teamCreatorGuid = DB.getGuid(cursor, idxCreatorGuid);
                    Long teamSeasonId = DB.getLongOrNull(cursor, idxTeamSeasonId);
                    int quarter = cursor.getInt(idxQuarter);
                    if (quarter < 0)
                        quarter = 0; // throw everything up in 1st quarter bucket.
                    if (quarter > 4)
                        quarter = 4; // throw everything in last quarter bucket.


                    // Groups totalling 0 or less are skipped before team matching, so they neither
                    // add points nor raise the mismatch exception.
                    if (points > 0)
                    {
                        if (teamCreatorGuid.equals(homeTeam.CreatorGuid))
                            homePoints[quarter] += points;
                        else if (teamCreatorGuid.equals(visitorTeam.CreatorGuid))
                            visitorPoints[quarter] += points;
                        else
                        {
                            String err = String.format(
                                "Unexpected teamCreatorGuid %s for gameCreatorGuid %s",
                                teamCreatorGuid.toString(),
                                game.CreatorGuid.toString());
                            Log.w(TAG, err);


                            // add points if home or visitor teamSeasonId matches.
                            // These events can not be assigned unless teamSeasonId matches one of the involved teams.


                            if (teamSeasonId != null && teamSeasonId.equals(homeTeam.teamSeasonId))
                                homePoints[quarter] += points;
                            else if (teamSeasonId != null && teamSeasonId.equals(visitorTeam.teamSeasonId))
                                visitorPoints[quarter] += points;
                            else
                            {
                                // Thrown from inside the try, so the finally still closes the
                                // cursor. The lists are then left empty, and homeScore and
                                // visitorScore keep their previous values.
                                throw new BusinessRuleViolationException(err);
                            }
                        }
                    }
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }


        // Totals are reset and rebuilt from the buckets, so repeated calls do not accumulate. For
        // example, buckets 10, 12, 8, 15, 0 give 45.
        this.homeScore = 0;
        this.visitorScore = 0;
        for(int i = 0; i < 5; i++)
        {
            this.homeScores.add(homePoints[i]);
            this.visitorScores.add(visitorPoints[i]);
            this.homeScore += this.homeScores.get(i);
            this.visitorScore += this.visitorScores.get(i);
        }
    }
}
