/*
 * Receives local broadcasts and refreshes the event list when a refresh arrives from another
 * screen.
 */
package app.court.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsanex.basketball.activities.EventList;
import com.belsanex.basketball.activities.Entry;

public class EventListRefreshReceiver extends BroadcastReceiver {
    public final EventList eventList;

    public EventListRefreshReceiver(final EventList eventList) {
        super();
        this.eventList = eventList;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }

        // This literal is the same tag that DeleteEventListener sends, so the list's own delete
        // broadcast does not refresh it a second time. A broadcast that has extras but no tag
        // still refreshes.
        if (!"gamecenter.basketball.Activities.EventList".equals(intent.getExtras().getString(Entry.KEY_FRAGMENT))) {
            this.eventList.refreshEventList();
        }
    }
}
