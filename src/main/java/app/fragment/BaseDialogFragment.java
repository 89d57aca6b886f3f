package app.fragment;

import androidx.fragment.app.DialogFragment;

import com.belsanex.shared.analytics.GoogleAnalyticsProvider;
import com.google.android.gms.analytics.Tracker;

import roboguice.RoboGuice;

/**
 * Common base of the app's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Needs an attached activity, whose injector gives the tracker.
     */
    public void sendScreenViewToMetrics(String screenName) {
        final Tracker tracker = RoboGuice.getInjector(requireActivity()).getInstance(Tracker.class);
        GoogleAnalyticsProvider.sendScreenViewToMetrics(tracker, screenName);
    }
}
