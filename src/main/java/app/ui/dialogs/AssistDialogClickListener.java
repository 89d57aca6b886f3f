/*
 * Handles a click in the assist dialog by sending a cancelled result with no data to the dialog's
 * target fragment, under its request code, and then dismissing the dialog.
 */
package app.ui.dialogs;

import android.app.Activity;
import android.view.View;

import com.belsanex.basketball.dialogs.AssistDialogFragment;

/**
 * Click handler for {@link com.belsanex.basketball.dialogs.AssistDialogFragment}
 */
public class AssistDialogClickListener implements View.OnClickListener
{
    public final AssistDialogFragment fragment;

    public AssistDialogClickListener(AssistDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        // Dismissing while allowing state loss lets the dialog close even after the host's state
        // has been saved.
        fragment.dismissAllowingStateLoss();
    }
}
