// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker, which cannot be had here
// (play-services-analytics-impl is not served). It has only what the app calls and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> params) {
		// nothing is sent
	}
}
