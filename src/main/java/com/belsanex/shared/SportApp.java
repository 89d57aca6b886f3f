package com.belsanex.shared;

import android.app.Application;

/**
 * The application as the screens see it: which sport it scores.
 */
public abstract class SportApp extends Application {
	public abstract String getSport();
}
