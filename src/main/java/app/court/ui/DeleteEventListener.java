/*
 * Handles the delete dialog's click: it removes a play from the local store, refreshes the event
 * list it holds, then sends a local refresh broadcast tagged with the event-list key so that other
 * screens reload.
 */
package app.court.ui;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belsanex.basketball.activities.EventList;
import com.belsanex.basketball.activities.GameDetail;
import com.belsanex.shared.Data.Event;
import com.belsanex.basketball.activities.Entry;

public class DeleteEventListener implements DialogInterface.OnClickListener {
    public final EventList eventList;
    public final GameDetail gameDetail;

    public DeleteEventListener(final EventList eventList, final GameDetail gameDetail) {
        this.eventList = eventList;
        this.gameDetail = gameDetail;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Deletes by the creator GUID of the event that the list stored for the open delete
        // dialog, limited to this game's creator GUID, so that event must be set before the dialog
        // can be confirmed.
        Event.deleteByPlayNumberInGame(this.eventList.gDatabase, this.eventList.gEventFactory, this.gameDetail.gameCreatorGuid, this.eventList.mFirstEventInPlayForDeleteDlg.CreatorGuid);
        this.eventList.refreshEventList();
        final Intent refreshIntent = new Intent(GameDetail.ACTION_REFRESH);
        refreshIntent.putExtra(Entry.KEY_FRAGMENT, "gamecenter.basketball.Activities.EventList");
        LocalBroadcastManager.getInstance(this.eventList.getActivity()).sendBroadcast(refreshIntent);
    }
}
