package com.belsanex.basketball.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.IContestScore;
import com.belsanex.shared.util.Guid;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class BasketballContestScore implements IContestScore
{

    @Override
    public boolean calculateTeamScores(@NonNull Context applicationContext, @NonNull SQLiteDatabase db, @NonNull Contest contest)
    {
        // Either score at -1 forces a save, even when the totals come out 0-0. This check has to
        // run before the scores are reset below.
        boolean shouldSaveContest = contest.homeScore == -1 || contest.awayScore == -1 ? true : false;
        final int previousHomeScore = contest.homeScore, previousAwayScore = contest.awayScore;
        //set default as no rows found
        contest.homeScore = 0;
        contest.awayScore = 0;

        //Create the parameterized query to the DB for a list of event's counts by team for just this one game
        String sql = new StringBuilder()
                .append("SELECT ")
                .append("gameCreatorGuid")
                .append(", ").append("teamCreatorGuid")
                .append(", SUM(").append("points").append(")")
                .append(" FROM ").append("events")
                .append(" WHERE ").append("gameCreatorGuid").append(" = ?")
                .append(" AND ").append("deletedOn")
                .append(" IS NULL")
                .append(" GROUP BY ")
                .append("gameCreatorGuid")
                .append(", ").append("teamCreatorGuid")
                .toString();

        String[] selectionArgs = new String[]
                {
                    contest.CreatorGuid.toString()
                };
        // One row comes back per team for this game. Events with deletedOn set are not counted.
        final Cursor cursor = db.rawQuery(sql, selectionArgs);

        if (cursor.moveToFirst())
        {
            try
            {
                do
                {
                    //Check what team has these counts and add them to the game who the home and away team are
                    Guid teamCreatorGuid = DB.getGuid(cursor, 1);
                    int sum = DB.getInteger(cursor, 2);
                    // Rows for a team that is neither the home nor the away team are skipped.
                    if (teamCreatorGuid.equals(contest.homeTeamCreatorGuid))
                    {
                        if(!shouldSaveContest && contest.homeScore != sum)
                        {
                            shouldSaveContest = true;
                        }

                        contest.homeScore = sum;
                    }
                    else if (teamCreatorGuid.equals(contest.awayTeamCreatorGuid))
                    {
                        if(!shouldSaveContest && contest.awayScore != sum)
                        {
                            shouldSaveContest = true;
                        }

                        contest.awayScore = sum;
                    }

                }
                while (cursor.moveToNext());
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            cursor.close();
        }

        // A team without rows scores 0, which is a change when it had points before.
        shouldSaveContest = shouldSaveContest || contest.homeScore != previousHomeScore || contest.awayScore != previousAwayScore;
        //Save the game to the DB as this is where the score was calculated
        if(shouldSaveContest)
        {
            // The recalculated scores are written only when a save was flagged.
            contest.insertOrUpdate(db);
        }

        // Tells the caller whether the contest row was written.
        return shouldSaveContest;
    }
}
