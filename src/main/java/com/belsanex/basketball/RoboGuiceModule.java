/*
 * Sets up the injector that Entry and the dialogs draw on. configure binds each shared interface
 * to its basketball class, one Gson instance, a singleton SyncUtilities and the events-listener
 * type literal. The @Provides methods build the listener that type literal resolves to, the
 * writable database and a single analytics tracker.
 */
package com.belsanex.basketball;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import app.court.EventsListenerTypeLiteral;

import com.belsanex.basketball.data.BasketballContestScore;
import com.belsanex.basketball.data.BasketballDB;
import com.belsanex.basketball.data.BasketballEventFactory;
import com.belsanex.basketball.data.BasketballGamePreferenceFactory;
import com.belsanex.basketball.service.BasketballGameTimeService;
import com.belsanex.shared.Data.IContestScore;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.IGamePreferenceFactory;
import com.belsanex.shared.Data.Idb;
import com.belsanex.shared.service.IGameTimeService;
import com.belsanex.shared.service.ParseEventListener;
import com.belsanex.shared.sync.SyncUtilities;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

/**
 * Binds what the app injects or asks the injector for.
 */
public class RoboGuiceModule extends AbstractModule {
	/**
	 * The application is not kept, and none of the bindings uses it.
	 */
	public RoboGuiceModule(Application application) {
	}

	@Override
	protected void configure() {
		bind(IEventFactory.class).to(BasketballEventFactory.class);
		bind(IGamePreferenceFactory.class).to(BasketballGamePreferenceFactory.class);
		bind(IContestScore.class).to(BasketballContestScore.class);
		bind(IGameTimeService.class).to(BasketballGameTimeService.class);
		bind(Idb.class).to(BasketballDB.class);
		// One SyncUtilities for the whole injector, so every screen that asks for it shares it.
		bind(SyncUtilities.class).in(Singleton.class);
		// The same Gson instance goes to every injection, provideParseEventListener included.
		bind(Gson.class).toInstance(new Gson());
		bind(new EventsListenerTypeLiteral(this)).to(ParseEventListener.class);
	}

	/**
	 * The database of the BasketballDB singleton.
	 */
	@Provides
	public SQLiteDatabase provideDatabase(BasketballDB db) {
		// Runs on every injection of SQLiteDatabase and returns the writable database of the
		// object that getInstance gives.
		return db.getInstance().getWritableDatabase();
	}

	/**
	 * The target of the EventsListenerTypeLiteral binding.
	 */
	@Provides
	public ParseEventListener provideParseEventListener(IEventFactory eventFactory, Gson gson) {
		return new ParseEventListener(eventFactory, gson);
	}

	@Provides
	@Singleton
	public Tracker provideTracker() {
		// @Singleton makes the injector build the tracker once and hand the same one to every
		// caller, such as BaseDialogFragment.
		return new Tracker();
	}
}
