// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders, which cannot be had
// here (play-services-analytics-impl is not served). Only the screen view builder the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			return new HashMap<>();
		}
	}
}
