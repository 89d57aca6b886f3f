/*
 * Fills rows of a caller-chosen layout with a lineup player's jersey, full name and foul count,
 * plus a ball icon whose colour is fixed when the adapter is built. Rows are recycled, but each
 * bound row's tag holds the player's id instead of a view holder, so the four views are looked up
 * again on every bind.
 */
package app.ui.list;

import com.belsanex.basketball.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.belsanex.basketball.data.BasketballLineupPlayer;

import java.util.List;

public class PlayerListAdapter extends ArrayAdapter<BasketballLineupPlayer>
{
    public final List<BasketballLineupPlayer> players;
    public final LayoutInflater inflater;
    public final boolean useAltIcons;

    @LayoutRes
    public final int layoutResId;

    public PlayerListAdapter(Context context, @LayoutRes int resource, List<BasketballLineupPlayer> players, boolean useAltIcons) {
        super(context, resource, players);

        this.layoutResId = resource;
        this.inflater = LayoutInflater.from(context);
        this.useAltIcons = useAltIcons;
        this.players = players;
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View v = convertView;
        if (v == null)
        {
            // The row is inflated against the parent without being attached, so the root layout
            // parameters apply while the list view still adds the row itself.
            v = inflater.inflate(this.layoutResId, parent, false);
        }
        final BasketballLineupPlayer player = players.get(position);
        // A null player leaves a recycled row showing whatever it held before.
        if (player != null)
        {
            final TextView jersey = v.findViewById(android.R.id.text1);
            final TextView playerName = v.findViewById(android.R.id.text2);
            final TextView foulCount = v.findViewById(R.id.text_view_foul_count);
            final ImageView image = v.findViewById(R.id.button_image);

            jersey.setText(player.jersey);
            playerName.setText(String.format("%s %s", player.firstName, player.lastName));
            // The player id in the tag may be null, since the player's id field is not checked
            // here.
            v.setTag(player.playerCreatorGuid);

            // The foul count is shown in parentheses, e.g. 2 fouls reads "(2)".
            foulCount.setText(String.format("(%s)", player.fouls));
            // The alternate icons use the black ball, the default ones the white ball.
            image.setImageResource(useAltIcons ? R.drawable.basketball_black : R.drawable.basketball_white);
        }

        return v;
    }
}
