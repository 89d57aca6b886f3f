/*
 * Shows a dialog with three number pickers for period, minutes and seconds, seeded from the
 * arguments that setArguments(int, ...) stores. OK reports the three picked values, and Cancel
 * reports onCanceled. In both cases the listener is looked up at click time, target fragment
 * before activity. When neither host implements the interface, the dialog just closes.
 */
package com.belsanex.shared.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belsanex.shared.R;
import com.belsanex.shared.util.Guid;

/**
 * Picks a period and the minutes and seconds left in it. The choice goes to the target fragment
 * if one is set and listens, else to the hosting activity.
 */
public class TimePickerDialogFragment extends DialogFragment {
	public static final String ARG_QUARTER = "quarter";
	public static final String ARG_MINUTES = "minutes";
	public static final String ARG_SECONDS = "seconds";
	/** four quarters and overtimes */
	public static final int MAX_PERIOD = 9;

	public NumberPicker mPeriodPicker;
	public NumberPicker mMinutesPicker;
	public NumberPicker mSecondsPicker;

	public interface OnTimeSelectedListener {
		void onTimeSelected(long quarter, long minutes, long seconds);

		void onCanceled();
	}

	public void setArguments(int quarter, int minutes, int seconds, Guid gameCreatorGuid, boolean showPeriod) {
		final Bundle args = new Bundle();
		args.putInt(ARG_QUARTER, quarter);
		args.putInt(ARG_MINUTES, minutes);
		args.putInt(ARG_SECONDS, seconds);
		setArguments(args);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = requireArguments();
		// A missing quarter argument defaults to 1, and missing minutes or seconds default to 0.
		final int quarter = args.getInt(ARG_QUARTER, 1);
		final int minutes = args.getInt(ARG_MINUTES);
		final Context context = requireContext();

		// Math.max widens the upper bound to hold the given value, because NumberPicker clamps
		// setValue to its range. A quarter of 11 gives 1..11 instead of being cut to 9, and 75
		// minutes gives 0..75. Seconds stay fixed at 0..59.
		mPeriodPicker = newPicker(context, 1, Math.max(quarter, MAX_PERIOD), quarter);
		mMinutesPicker = newPicker(context, 0, Math.max(minutes, 59), minutes);
		mSecondsPicker = newPicker(context, 0, 59, args.getInt(ARG_SECONDS));

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(mPeriodPicker);
		layout.addView(mMinutesPicker);
		layout.addView(mSecondsPicker);

		return new AlertDialog.Builder(context)
				.setTitle(R.string.time_picker_title)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					final OnTimeSelectedListener listener = getListener();
					if (listener != null) {
						// typed digits are committed when the pickers lose focus
						layout.clearFocus();
						listener.onTimeSelected(mPeriodPicker.getValue(), mMinutesPicker.getValue(),
								mSecondsPicker.getValue());
					}
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
					final OnTimeSelectedListener listener = getListener();
					if (listener != null) {
						listener.onCanceled();
					}
				})
				.create();
	}

	private static NumberPicker newPicker(Context context, int min, int max, int value) {
		final NumberPicker picker = new NumberPicker(context);
		// The bounds are set before the value, so setValue is clamped to the final range and not
		// to the default one.
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		return picker;
	}

	@SuppressWarnings("deprecation")
	private OnTimeSelectedListener getListener() {
		final Fragment target = getTargetFragment();
		if (target instanceof OnTimeSelectedListener) {
			return (OnTimeSelectedListener) target;
		}
		if (getActivity() instanceof OnTimeSelectedListener) {
			return (OnTimeSelectedListener) getActivity();
		}
		return null;
	}
}
