/*
 * Feeds a ListView with Game rows. The owner fills items, and each getView either reuses a
 * recycled row or inflates a new one. It then writes the teams, the score, the start date (marked
 * final once the game has ended) and a state label derived from the error, posted and submitted
 * flags.
 */
package app.game.shared.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.game.shared.model.Game;

import com.belsanex.basketball.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one games-list section: teams, score, start date, whether the game has ended and whether the game's events are posted.
 */
public class GameAdapter extends BaseAdapter {
    public final Activity activity;
    /**
     * The owner fills this list directly, and the adapter reads it on every call, so a change
     * shows only after notifyDataSetChanged.
     */
    public final List<Game> items = new ArrayList<>();

    public GameAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Game getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row keeps its old texts until overwritten, so every view, the state label
        // included, is set on each call.
        if (v == null) {
            v = activity.getLayoutInflater().inflate(R.layout.list_item_game, parent, false);
        }
        final Game game = items.get(position);
        ((TextView) v.findViewById(R.id.game_teams)).setText(activity.getString(R.string.screens_game_teams, game.awayTeamName, game.homeTeamName));
        ((TextView) v.findViewById(R.id.game_score)).setText(activity.getString(R.string.screens_game_score, game.awayScore, game.homeScore));
        // A game without a start date shows an empty date; otherwise the date follows the device
        // locale, with a medium date and a short time.
        final String date = game.startDate == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(game.startDate);
        ((TextView) v.findViewById(R.id.game_date)).setText(game.ended ? activity.getString(R.string.screens_game_final, date) : date);

        // An error outweighs a post; events submitted but not yet posted are pending.
        int state = 0;
        if (game.hasErrored) {
            state = R.string.screens_game_errored;
        } else if (game.hasPosted) {
            state = R.string.screens_game_posted;
        } else if (game.hasSubmitted) {
            state = R.string.screens_game_pending;
        }
        final TextView stateView = v.findViewById(R.id.game_state);
        // With none of the three flags set, the label is hidden with GONE, so it takes no space in
        // the row.
        stateView.setText(state == 0 ? "" : activity.getString(state));
        stateView.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
        return v;
    }
}
