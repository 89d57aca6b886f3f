/*
 * Basketball settings screen that reuses the shared Preferences behavior and reports a screen view
 * under TAG on each creation.
 */
package com.belsanex.basketball.activities;

import android.os.Bundle;

import androidx.annotation.Keep;

import com.belsanex.shared.activities.Preferences;

@Keep
public class BasketballPreferences extends Preferences {
	public static final String TAG = "ds.bb.BasketballPreferences";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendScreenViewToMetrics(TAG);
	}
}
