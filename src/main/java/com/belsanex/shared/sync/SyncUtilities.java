package com.belsanex.shared.sync;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.push.EventPusher;

import com.belsanex.shared.App;
import com.belsanex.shared.BusinessRuleViolationException;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.EventsResponse;
import com.belsanex.shared.service.ServiceCallException;
import com.google.inject.Singleton;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import roboguice.RoboGuice;

/**
 * Pushes saved events to the web API one at a time, off the main thread, and tells registered
 * receivers when an event's sync state changed.
 */
@Singleton
public class SyncUtilities
{
	public static final String TAG = "ds.SyncUtilities";
	public static final String ACTION_SYNC_UPDATE = "com.belsanex.shared.sync.UPDATE";
	public static final String CATEGORY_ALL_GAMES = "com.belsanex.service.update_category_all_games";

	final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "SyncUtilities");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Queues the event for EventPusher.pushEvent. On success the event takes the API's answer
	 * and its row gets postedOn; on failure (including a refusal before sending) erroredOn. An
	 * event of a type the API does not take is left as it is.
	 */
	public void submit(final Event event)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				push(event);
			}
		});
	}

	void push(Event event)
	{
		final SQLiteDatabase db = RoboGuice.getInjector(App.mContext).getInstance(SQLiteDatabase.class);
		try
		{
			final EventsResponse<Event> response = EventPusher.pushEvent(event);
			if (response == null || response.events.isEmpty())
				throw new ServiceCallException("The API answered with no event for " + event.CreatorGuid);
			event.overwriteFromResponse(db, response.events.get(0));
			event.PostedOn = new Date();
			event.ErroredOn = null;
			event.insertOrUpdate(db);
		}
		catch (BusinessRuleViolationException e)
		{
			// A type EventPusher does not push (a substitution, say) is not an error of the sync.
			Log.i(TAG, "Not pushed: " + e.getMessage());
		}
		catch (ServiceCallException | RuntimeException e)
		{
			Log.e(TAG, "Could not push event " + event.CreatorGuid, e);
			event.ErroredOn = new Date();
			final ContentValues errored = new ContentValues();
			errored.put("erroredOn", Double.toString(event.ErroredOn.getTime()));
			db.update(Event.TABLE, errored, "creatorGuid = ?", new String[] { event.CreatorGuid.toString() });
		}

		final Intent update = new Intent(ACTION_SYNC_UPDATE);
		update.addCategory(CATEGORY_ALL_GAMES);
		LocalBroadcastManager.getInstance(App.mContext).sendBroadcast(update);
	}

	public void registerSyncUpdateReceiver(BroadcastReceiver receiver, String category)
	{
		final IntentFilter filter = new IntentFilter(ACTION_SYNC_UPDATE);
		filter.addCategory(category);
		LocalBroadcastManager.getInstance(App.mContext).registerReceiver(receiver, filter);
	}

	public void unregisterSyncUpdateReceiver(BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(App.mContext).unregisterReceiver(receiver);
	}
}
