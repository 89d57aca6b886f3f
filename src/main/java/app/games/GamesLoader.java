/*
 * Background loader that reads one team's games from SQLite and splits them into today's, upcoming
 * and past sections. It returns a map from each non-empty section's localized title to an adapter.
 * onStartLoading registers a sync receiver for all-games updates and forces a load, and onReset
 * unregisters it and cancels. Any game whose loaded score is negative is rescored through the
 * injected IContestScore before it is bucketed. negateScores is the static helper that stores
 * negative scores.
 */
package app.games;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import app.text.StringHelper;

import app.game.shared.adapter.GameAdapter;
import app.db.util.ArrayUtils;
import app.util.DebugFlags;
import app.game.shared.model.Game;

import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.IContestScore;
import com.belsanex.shared.Data.IGamePreferenceFactory;
import com.belsanex.shared.R;
import com.belsanex.shared.enums.ClockEventType;
import com.belsanex.shared.sync.SyncUtilities;
import com.belsanex.shared.util.Guid;
import com.google.inject.Injector;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.RoboGuice;

/**
 * The result is a HashMap keyed by section title, so the iteration order of the sections is not
 * fixed.
 */
public class GamesLoader extends AsyncTaskLoader<Map<String, Adapter>> {
    /**
     * Built around this loader, registered in onStartLoading and unregistered in onReset.
     */
    public final BroadcastReceiver syncReceiver;
    @NonNull
    public final IContestScore contestScore;
    @NonNull
    public final SyncUtilities syncUtilities;
    public final Guid playerGuid;
    public final IGamePreferenceFactory preferenceFactory;
    public final Guid teamGuid;
    public final Activity activity;
    public final SQLiteDatabase database;

    public GamesLoader(@NonNull Activity activity, @NonNull SQLiteDatabase database, Guid teamGuid, Guid playerGuid, IGamePreferenceFactory preferenceFactory) {
        super(activity);
        this.activity = activity;
        this.database = database;
        this.teamGuid = teamGuid;
        this.playerGuid = playerGuid;
        this.preferenceFactory = preferenceFactory;
        syncReceiver = new SyncReceiver(this);
        // Both collaborators come from the activity's RoboGuice injector.
        Injector injector = RoboGuice.getInjector(activity);
        contestScore = injector.getInstance(IContestScore.class);
        syncUtilities = injector.getInstance(SyncUtilities.class);
    }

    /**
     * Returns at once on a null or empty set. Each guid is looked up as a game creator guid; a
     * missing game is logged and skipped. Otherwise both scores become minus their absolute value
     * and are written back, e.g. home 3, away 0 becomes -3, 0.
     */
    public static void negateScores(@NonNull SQLiteDatabase database, @Nullable Set<Guid> updatedGameGuids) {
        if (updatedGameGuids == null || updatedGameGuids.isEmpty()) {
            return;
        }

        for (final Guid guid : updatedGameGuids) {
            final Contest game = Contest.getByCreatorGuid(database, guid);
            if (game == null) {
                if (!DebugFlags.loggingDisabled) {
                    Log.e("ds.GamesLoader", StringHelper.concatAny("Could not load gameCreatorGuid: ", guid));
                }
                continue;
            }

            //Skip games whose scores are already negated
            final int negatedHomeScore = -Math.abs(game.homeScore);
            final int negatedAwayScore = -Math.abs(game.awayScore);
            // Both comparisons hold only when neither score is positive, e.g. 0 and -2, and then
            // nothing is written.
            if (negatedHomeScore == game.homeScore && negatedAwayScore == game.awayScore) {
                continue;
            }
            game.homeScore = negatedHomeScore;
            game.awayScore = negatedAwayScore;
            game.insertOrUpdate(database);
        }
    }

    @Override
    public Map<String, Adapter> loadInBackground() {
        // Missing inputs or a cancelled load give null, not an empty map.
        if (database == null || teamGuid == null || playerGuid == null || preferenceFactory == null || isLoadInBackgroundCanceled()) {
            return null;
        }

        final List<Game> games = loadGames(database, teamGuid, playerGuid, preferenceFactory);

        //separate games into upcoming, past, and todays
        List<Game> todaysEvents = new ArrayList<Game>();
        List<Game> upcomingEvents = new ArrayList<Game>();
        List<Game> pastEvents = new ArrayList<Game>();
        Date now = new Date();
        Calendar gameCal = Calendar.getInstance();
        Calendar todaysCal = Calendar.getInstance();
        todaysCal.setTime(now);

        for (final Game game : games) {
            if (game.homeScore < 0 || game.awayScore < 0) {
                // Reloads the stored game, recalculates its team scores, and copies the
                // recalculated scores onto the listed game.
                final Contest gameCopy = Contest.getByCreatorGuid(database, game.creatorGuid);
                contestScore.calculateTeamScores(activity, database, gameCopy);
                game.homeScore = gameCopy.homeScore;
                game.awayScore = gameCopy.awayScore;
            }

            gameCal.setTime(game.startDate);
            // Same year and day of year means today whatever the hour, so a game that ended this
            // morning still lands in today.
            if (todaysCal.get(Calendar.YEAR) == gameCal.get(Calendar.YEAR)
                    && todaysCal.get(Calendar.DAY_OF_YEAR) == gameCal.get(Calendar.DAY_OF_YEAR)) {
                todaysEvents.add(game);
            } else if (todaysCal.after(gameCal)) {
                pastEvents.add(0, game);
            } else {
                upcomingEvents.add(game);
            }
        }
        // Section keys come from string resources, so the titles are localized.
        final Resources resources = getContext().getResources();

        final Map<String, Adapter> gameLists = new HashMap<String, Adapter>();

        if (!todaysEvents.isEmpty()) {
            // Today's and upcoming games run from earliest to latest; past games are sorted
            // descending so the most recent comes first.
            Adapter todaysEventAdapter = buildAdapter(todaysEvents, SortOrder.Ascending);
            gameLists.put(resources.getString(R.string.gameslist_section_today), todaysEventAdapter);
        }

        if (!upcomingEvents.isEmpty()) {
            Adapter upcomingEventAdapter = buildAdapter(upcomingEvents, SortOrder.Ascending);
            gameLists.put(resources.getString(R.string.gameslist_section_future), upcomingEventAdapter);
        }

        if (!pastEvents.isEmpty()) {
            Adapter pastEventAdapter = buildAdapter(pastEvents, SortOrder.Descending);
            gameLists.put(resources.getString(R.string.gameslist_section_past), pastEventAdapter);
        }

        return gameLists;
    }

    @Override
    public void onReset() {
        // Unregisters before cancelling so no sync broadcast starts a new load after reset.
        syncUtilities.unregisterSyncUpdateReceiver(syncReceiver);
        cancelLoad();
    }

    @Override
    public void onStartLoading() {
        // Each start reloads from the database; no earlier result is kept for redelivery.
        syncUtilities.registerSyncUpdateReceiver(syncReceiver, SyncUtilities.CATEGORY_ALL_GAMES);
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        // Only cancels; the sync receiver stays registered until onReset.
        cancelLoad();
    }

    /**
     * GROUP BY g.creatorGuid gives one row per game. The aggregates tell whether the game has any
     * events, the highest quarter number, and whether any event was submitted, posted or errored.
     * The end subquery flags games with a non-deleted EndGame clock event. The inner joins to
     * team_seasons and teams leave out any game whose season or team row is absent.
     */
    @NonNull
    private List<Game> loadGames(@NonNull SQLiteDatabase database, @NonNull Guid teamGuid, @NonNull Guid playerGuid, @NonNull IGamePreferenceFactory preferenceFactory) {
        final String commandText = StringHelper.appendObjectAndString(StringHelper.newBuilderWith("SELECT g.creatorGuid, g.gameId, g.startDateTime, g.timeZone, a.teamName, h.teamName, g.awayScore, g.homeScore, g.status, at.logo, ht.logo, " +
                "COUNT(e.creatorGuid) > 0, end.ended, MAX(e.quarterNumber), COUNT(e.submittedOn) > 0, COUNT(e.postedOn) > 0, COUNT(e.erroredOn) > 0 " +
                "FROM games AS g " +
                "LEFT OUTER JOIN events AS e ON g.creatorGuid = e.gameCreatorGuid " +
                "LEFT OUTER JOIN (SELECT gameCreatorGuid, COUNT(creatorGuid) > 0 AS ended FROM events WHERE clockEventType = \""), ClockEventType.EndGame, "\" AND deletedOn IS NULL GROUP BY gameCreatorGuid) AS end ON end.gameCreatorGuid = g.creatorGuid " +
                "JOIN team_seasons AS a ON g.awayTeamCreatorGuid = a.creatorGuid " +
                "JOIN team_seasons AS h ON g.homeTeamCreatorGuid = h.creatorGuid " +
                "JOIN teams AS ht ON h.teamCreatorGuid = ht.creatorGuid " +
                "JOIN teams AS at ON a.teamCreatorGuid = at.creatorGuid " +
                "WHERE (g.homeTeamCreatorGuid = ? OR g.awayTeamCreatorGuid = ?) " +
                "AND g.deletedOn IS NULL " +
                "GROUP BY g.creatorGuid;");
        // The same team guid fills both placeholders, matching games where the team is home or
        // away.
        final String[] whereArgs = ArrayUtils.asArray(teamGuid.toString(), teamGuid.toString());
        final List<Game> gameList = new ArrayList<Game>();
        Cursor query = SQLiteInstrumentation.rawQuery(database, commandText, whereArgs);
        try {
            // An empty result makes moveToFirst false and yields an empty list; finally closes the
            // cursor even if Game.fromCursor throws.
            if (query.moveToFirst()) {
                do {
                    Game game = Game.fromCursor(database, query, playerGuid, Game.DEFAULT_COLUMNS, preferenceFactory);
                    gameList.add(game);
                } while (query.moveToNext());
            }
        } finally {
            query.close();
        }
        return gameList;
    }

    //Sorts by start date; the checks guard against missing dates.
    @NonNull
    public final Adapter buildAdapter(List<Game> events, final SortOrder order) {
        // Sorts the caller's list in place. For two dates, descending negates compareTo, so a game
        // on the 5th comes before one on the 3rd.
        Collections.sort(events, (o1, o2) -> {
            if (o1.startDate == null || o2.startDate == null) {
                return order == SortOrder.Ascending ? -1 : 1;
            }
            return order == SortOrder.Ascending ? o1.startDate.compareTo(o2.startDate) : -o1.startDate.compareTo(o2.startDate);
        });

        final GameAdapter gameListAdapter = new GameAdapter(activity);
        // The adapter's items are filled and then notifyDataSetChanged is called, so the adapter
        // reflects the sorted games in order.
        gameListAdapter.items.addAll(events);
        gameListAdapter.notifyDataSetChanged();
        return gameListAdapter;
    }

    private enum SortOrder {
        Ascending,
        Descending
    }
}
