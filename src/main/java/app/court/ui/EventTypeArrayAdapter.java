/*
 * Spinner adapter over basketball event types that shows each type's name in a one-line row. A
 * single view builder serves both the closed spinner and its drop-down list.
 */
package app.court.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsanex.basketball.activities.EventEdit;
import com.belsanex.basketball.enums.BasketballEventType;

public class EventTypeArrayAdapter extends ArrayAdapter<BasketballEventType> {
    public final EventEdit eventEdit;

    public EventTypeArrayAdapter(final EventEdit eventEdit, final Context context, final int resource, final int textViewResourceId, final BasketballEventType[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.eventEdit = eventEdit;
    }

    /**
     * Builds a new row or reuses a recycled one. A new row is inflated from the given layout, and
     * its text view is cached in a holder stored as the view tag, so a recycled row skips the
     * lookup. A null item leaves the row's earlier text in place.
     */
    public final View getCustomSingleView(@NonNull final LayoutInflater layoutInflater, final int position, @NonNull View convertView, @Nullable final ViewGroup parent, final int resource) {
        EventEdit.TextHolder textHolder;

        // A recycled view has to come from this adapter, because its tag is cast to the text
        // holder type.
        if (convertView == null) {
            convertView = layoutInflater.inflate(resource, parent, false);
            textHolder = new EventEdit.TextHolder();
            textHolder.textView = convertView.findViewById(android.R.id.text1);
            convertView.setTag(textHolder);
        } else {
            textHolder = (EventEdit.TextHolder) convertView.getTag();
        }

        final BasketballEventType eventType = this.getItem(position);
        if (eventType != null) {
            textHolder.textView.setText(eventType.getName());
        }

        return convertView;
    }

    @Override
    public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        // Both overrides use the platform one-line list layout, whose text view carries the text1
        // id looked up above.
        return this.getCustomSingleView(this.eventEdit.getLayoutInflater(), position, convertView, parent, android.R.layout.simple_list_item_1);
    }

    @Override
    public @NonNull
    View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        return this.getCustomSingleView(this.eventEdit.getLayoutInflater(), position, convertView, parent, android.R.layout.simple_list_item_1);
    }
}
