/*
 * Spinner adapter over plain strings that writes each item into a one-line platform row. A single
 * view builder serves both the closed spinner and its drop-down.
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

public class StringArrayAdapter extends ArrayAdapter<String> {
    public final EventEdit eventEdit;

    public StringArrayAdapter(final EventEdit eventEdit, final Context context, final int resource, final int textViewResourceId, final String[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.eventEdit = eventEdit;
    }

    /**
     * Builds a new row with its text view cached in a holder tag, or reuses a recycled row's
     * holder. The cast assumes that recycled rows were made by this adapter.
     */
    public final View getCustomSingleView(@NonNull final LayoutInflater layoutInflater, final int position, @NonNull View convertView, @Nullable final ViewGroup parent, final int resource) {
        EventEdit.HeaderHolder headerHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(resource, parent, false);
            headerHolder = new EventEdit.HeaderHolder();
            headerHolder.textView = convertView.findViewById(android.R.id.text1);
            convertView.setTag(headerHolder);
        } else {
            headerHolder = (EventEdit.HeaderHolder) convertView.getTag();
        }

        final String value = this.getItem(position);
        // There is no null check here, so a null item clears the text instead of keeping the old
        // value.
        headerHolder.textView.setText(value);

        return convertView;
    }

    @Override
    public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        // simple_list_item_1 supplies the text1 id that the holder looks up.
        return this.getCustomSingleView(this.eventEdit.getLayoutInflater(), position, convertView, parent, android.R.layout.simple_list_item_1);
    }

    @Override
    public @NonNull
    View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        return this.getCustomSingleView(this.eventEdit.getLayoutInflater(), position, convertView, parent, android.R.layout.simple_list_item_1);
    }
}
