/*
 * Handles a dialog button click by cancelling the dialog it came from; the list passed to the
 * constructor is not kept.
 */
package app.court.ui;

import android.content.DialogInterface;

import com.belsanex.basketball.activities.EventList;

public class DialogCancelListener implements DialogInterface.OnClickListener {

    public DialogCancelListener(final EventList eventList) {
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }
}
