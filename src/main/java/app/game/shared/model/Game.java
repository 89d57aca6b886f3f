/*
 * Holds the fields of one games-list row that the list shows, and builds them from a query's
 * cursor. fromCursor walks the given column names in order and stores only the names it knows,
 * reading each from the cursor position that matches its index in the array. Every other column is
 * passed over.
 */
package app.game.shared.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.IGamePreferenceFactory;
import com.belsanex.shared.util.Guid;

import java.util.Date;

/**
 * One row of the games list.
 */
public class Game {
    /**
     * The columns of GamesLoader's query, in its order; fromCursor reads column i as columns[i].
     */
    public static final String[] DEFAULT_COLUMNS = {"creatorGuid", "gameId", "startDateTime", "timeZone",
            "awayTeamName", "homeTeamName", "awayScore", "homeScore", "status", "awayLogo", "homeLogo",
            "hasEvents", "ended", "maxQuarter", "hasSubmitted", "hasPosted", "hasErrored"};

    public Guid creatorGuid;
    public Date startDate;
    public String awayTeamName;
    public String homeTeamName;
    public int awayScore;
    public int homeScore;
    public boolean ended;
    public boolean hasSubmitted;
    public boolean hasPosted;
    public boolean hasErrored;

    /**
     * Reads the current row; columns not kept by this class are skipped.
     */
    public static Game fromCursor(SQLiteDatabase database, Cursor cursor, Guid playerGuid, String[] columns, IGamePreferenceFactory preferenceFactory) {
        final Game game = new Game();
        // Index i of columns must be index i of the cursor's columns; a name listed out of place
        // reads another column's value.
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case "creatorGuid":
                    game.creatorGuid = DB.getGuid(cursor, i);
                    break;
                case "startDateTime":
                    game.startDate = DB.getDateOrNull(cursor, i);
                    break;
                case "awayTeamName":
                    game.awayTeamName = cursor.getString(i);
                    break;
                case "homeTeamName":
                    game.homeTeamName = cursor.getString(i);
                    break;
                case "awayScore":
                    game.awayScore = cursor.getInt(i);
                    break;
                case "homeScore":
                    game.homeScore = cursor.getInt(i);
                    break;
                case "ended":
                    // Flags are stored as integers: any non-zero value reads as true, and 0 reads
                    // as false.
                    game.ended = cursor.getInt(i) != 0;
                    break;
                case "hasSubmitted":
                    game.hasSubmitted = cursor.getInt(i) != 0;
                    break;
                case "hasPosted":
                    game.hasPosted = cursor.getInt(i) != 0;
                    break;
                case "hasErrored":
                    game.hasErrored = cursor.getInt(i) != 0;
                    break;
                // Names such as gameId, timeZone or the logos land here and are dropped. Fields
                // whose column is absent keep their defaults of null, 0 or false.
                default:
                    break;
            }
        }
        return game;
    }
}
