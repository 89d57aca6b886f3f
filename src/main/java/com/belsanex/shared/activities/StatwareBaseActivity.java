/*
 * Base activity that wires RoboGuice into the AppCompat lifecycle. onCreate injects the database
 * and analytics tracker, each setContentView overload injects view fields once the layout exists,
 * and onDestroy tears the injector down. The activity is also the RoboContext whose scoped-object
 * map the injector uses. It offers screen-view reporting and a typed view of the application.
 */
package com.belsanex.shared.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.belsanex.shared.SportApp;
import com.belsanex.shared.analytics.GoogleAnalyticsProvider;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

/**
 * Base of the app's activities: fills @Inject fields on create and @InjectView fields once the
 * content view is set.
 */
public class StatwareBaseActivity extends AppCompatActivity implements RoboContext {
	public final HashMap<Key<?>, Object> scopedObjects = new HashMap<>();
	public RoboInjector injector;

	@Inject public SQLiteDatabase database;
	@Inject public Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		injector = RoboGuice.getInjector(this);
		// Injection runs before super.onCreate because that call can restore fragments, such as
		// SettingsFragment, that read database from this activity.
		injector.injectMembersWithoutViews(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// View fields can only be found after the layout is attached, so each overload injects
		// after calling super.
		injector.injectViewMembers(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		injector.injectViewMembers(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		injector.injectViewMembers(this);
	}

	@Override
	public Map<Key<?>, Object> getScopedObjectMap() {
		return scopedObjects;
	}

	public void sendScreenViewToMetrics(String screenName) {
		GoogleAnalyticsProvider.sendScreenViewToMetrics(tracker, screenName);
	}

	public SportApp getApp() {
		// Throws ClassCastException if the application class does not extend SportApp.
		return (SportApp) getApplication();
	}

	@Override
	protected void onDestroy() {
		// The finally block lets super.onDestroy run even if destroying the injector throws, which
		// the Activity lifecycle requires.
		try {
			RoboGuice.destroyInjector(this);
		} finally {
			super.onDestroy();
		}
	}
}
