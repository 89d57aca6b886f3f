/*
 * Reports a screen view by first setting the tracker's screen name, which the otherwise empty hit
 * then carries.
 */
package com.belsanex.shared.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class GoogleAnalyticsProvider {
	private GoogleAnalyticsProvider() {
	}

	public static void sendScreenViewToMetrics(Tracker tracker, String screenName) {
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
