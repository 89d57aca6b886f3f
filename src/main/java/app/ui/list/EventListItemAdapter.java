/*
 * Binds event list items to rows of the events layout, reusing recycled rows through a view holder
 * kept in each row's tag. The adapter reads items from the same list that it hands to the base
 * adapter. A null item is only logged.
 */
package app.ui.list;

import com.belsanex.basketball.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belsanex.shared.util.Guid;

import java.util.List;
import java.util.Locale;

public class EventListItemAdapter extends ArrayAdapter<EventListItem>
{
    public final Context context;
    public final List<EventListItem> items;

    public EventListItemAdapter(Context context, int resource, List<EventListItem> items) {
        super(context, resource, items);

        this.context = context;
        this.items = items;
    }


    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View v = convertView;
        EventListItemViewHolder viewHolder;
        // Only a freshly inflated row gets a new holder; a recycled row already carries one in its
        // tag, so its text views are not looked up again.
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so the layout parameters of its root are not
            // applied; that is why the inflate-params lint warning is suppressed.
            v = vi.inflate(R.layout.list_item_events, null);
            viewHolder = new EventListItemViewHolder();
            viewHolder.titleView = v.findViewById(android.R.id.text1);
            viewHolder.subtitleView = v.findViewById(android.R.id.text2);
            v.setTag(viewHolder);
        }
        else {
            viewHolder = (EventListItemViewHolder) v.getTag();
        }
        final EventListItem item = this.items.get(position);

        // With a null item the row keeps the text and id it last showed, which for a recycled row
        // belong to another item.
        if (item == null)
        {
            final String message = String.format(Locale.US,
                    "Could not load the requested list item at index %d out of a list of %d item%s.",
                    position, this.items.size(), (this.items.size() != 1) ? "s" : "");
            Log.w("ds.EventListItemAdapter", message);
        }
        else {
            // The event id is kept on the holder, so the row's tag also yields which event the row
            // shows.
            viewHolder.guid = item.guid;
            viewHolder.titleView.setText(item.title);
            viewHolder.subtitleView.setText(item.subtitle);
        }

        return v;
    }

    public static class EventListItemViewHolder {

        public Guid guid;
        public TextView titleView;
        public TextView subtitleView;
    }
}
