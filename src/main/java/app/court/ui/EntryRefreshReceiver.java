/*
 * Receives local broadcasts and reloads the entry screen's data when a refresh comes from another
 * fragment.
 */
package app.court.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsanex.basketball.activities.Entry;

public class EntryRefreshReceiver extends BroadcastReceiver {

    public final Entry entry;

    public EntryRefreshReceiver(final Entry entry) {
        super();
        this.entry = entry;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }

        // A refresh tagged with the entry screen's own key is ignored, as is one with no extras.
        // An untagged refresh compares unequal and so triggers a reload.
        if (!Entry.URI.equals(intent.getExtras().getString(Entry.KEY_FRAGMENT))) {
            this.entry.loadEventEntryDataTask(true);
        }
    }
}
