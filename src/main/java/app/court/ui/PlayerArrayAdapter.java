/*
 * Spinner adapter over players that shows each player's jersey number and full name in a two-text
 * custom row. A single view builder serves both the closed spinner and its drop-down.
 */
package app.court.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsanex.basketball.R;
import com.belsanex.basketball.activities.EventEdit;
import com.belsanex.shared.Data.Player;

import java.util.List;

public class PlayerArrayAdapter extends ArrayAdapter<Player> {
    public final EventEdit eventEdit;

    public PlayerArrayAdapter(final EventEdit eventEdit, final Context context, final int resource, final int textViewResourceId, final List<Player> objects) {
        super(context, resource, textViewResourceId, objects);
        this.eventEdit = eventEdit;
    }

    /**
     * Inflates a new row or reuses a recycled one, caching both text views in a holder stored as
     * the tag so later binds skip the lookups. A null item keeps the row's old text.
     */
    public final View getCustomSingleView(@NonNull final LayoutInflater layoutInflater, final int position, @NonNull View convertView, @Nullable final ViewGroup parent, final int resource) {
        EventEdit.PairHolder pairHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(resource, parent, false);
            pairHolder = new EventEdit.PairHolder();
            // The jersey number goes into text1 and the full name into text2, so the spinner_row
            // layout has to declare both ids.
            pairHolder.secondText = convertView.findViewById(android.R.id.text1);
            pairHolder.firstText = convertView.findViewById(android.R.id.text2);
            convertView.setTag(pairHolder);
        } else {
            pairHolder = (EventEdit.PairHolder) convertView.getTag();
        }

        final Player player = getItem(position);
        if (player != null) {
            pairHolder.secondText.setText(player.JerseyNumber);
            pairHolder.firstText.setText(player.getFullName());
        }

        return convertView;
    }

    @Override
    public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        // Both overrides inflate the same spinner_row layout, so the closed spinner and its list
        // rows look alike.
        return this.getCustomSingleView(this.eventEdit.getLayoutInflater(), position, convertView, parent, R.layout.spinner_row);
    }

    @Override
    public @NonNull
    View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        return this.getCustomSingleView(this.eventEdit.getLayoutInflater(), position, convertView, parent, R.layout.spinner_row);
    }
}
