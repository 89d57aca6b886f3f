/*
 * Handles a click in the rebound dialog by sending a cancelled result with no data to the dialog's
 * target fragment, under its request code, and then dismissing the dialog.
 */
package app.ui.dialogs;

import android.app.Activity;
import android.view.View;

import com.belsanex.basketball.dialogs.ReboundDialogFragment;

/**
 * Click handler for {@link com.belsanex.basketball.dialogs.ReboundDialogFragment}
 */
public class ReboundDialogClickListener implements View.OnClickListener
{
    public final ReboundDialogFragment fragment;

    public ReboundDialogClickListener(ReboundDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        // Dismissing while allowing state loss lets the dialog close even after the host's state
        // has been saved.
        fragment.dismissAllowingStateLoss();
    }
}
