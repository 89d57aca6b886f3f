/*
 * Shows the plays of one game as a list, opens a play for editing on tap and deletes it after a
 * confirmation on long press. onCreateView binds an adapter to mPlays. onResume loads the database
 * and event factory, registers for the game's refresh broadcast and fills the list, and onPause
 * unregisters. refreshEventList rebuilds mPlays from BasketballEvent.getPlays, putting the label
 * from periodLabel in front of each title.
 */
package com.belsanex.basketball.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.court.ui.DeleteEventListener;
import app.court.ui.DialogCancelListener;
import app.court.ui.EventListRefreshReceiver;
import app.ui.list.EventListItem;
import app.ui.list.EventListItemAdapter;

import com.belsanex.basketball.R;
import com.belsanex.basketball.data.BasketballEvent;
import com.belsanex.basketball.data.BasketballGamePreference;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.activities.GameBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The play-by-play of the game: a tap edits the play's event, a long press deletes the play.
 */
public class EventList extends BasketballGameBaseFragment<GameDetail>
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Passed to the metrics call in onResume as the screen name.
	 */
	public static final String TAG = "ds.bb.EventList";

	/**
	 * Both are set on every resume and are null before the first one, which makes refreshEventList
	 * return early.
	 */
	public SQLiteDatabase gDatabase;
	public IEventFactory gEventFactory;
	/** The event of the play the delete dialog asks about. */
	public Event mFirstEventInPlayForDeleteDlg;

	/**
	 * This list is final and handed to the adapter once, so a refresh clears and refills this same
	 * list and then notifies the adapter instead of replacing it.
	 */
	public final List<EventListItem> mPlays = new ArrayList<>();
	public EventListItemAdapter mAdapter;
	public final EventListRefreshReceiver mRefreshReceiver = new EventListRefreshReceiver(this);

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.event_list, container, false);
		final ListView list = view.findViewById(android.R.id.list);
		list.setEmptyView(view.findViewById(android.R.id.empty));
		// The adapter is made here, before onResume runs, so the first refresh finds it non-null.
		mAdapter = new EventListItemAdapter(requireActivity(), R.layout.list_item_events, mPlays);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		sendScreenViewToMetrics(TAG);
		gDatabase = getDatabase();
		gEventFactory = getInjector().getInstance(IEventFactory.class);
		// The receiver is registered only while resumed and is paired with the unregister in
		// onPause; the refresh right after covers any broadcast missed while paused.
		LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(mRefreshReceiver, new IntentFilter(GameDetail.ACTION_REFRESH));
		refreshEventList();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mRefreshReceiver);
		super.onPause();
	}

	public void refreshEventList() {
		final BasketballGamePreference preference = getPreferences();
		// If any input is missing, the old rows stay as they are.
		if (gDatabase == null || getGameCreatorGuid() == null || preference == null || mAdapter == null) {
			return;
		}
		mPlays.clear();
		// The period goes in front of the time left in it, e.g. "Q2 05:12".
		for (EventListItem play : BasketballEvent.getPlays(gDatabase, gEventFactory, getGameCreatorGuid(), preference)) {
			mPlays.add(new EventListItem(play.guid, play.quarter,
					periodLabel(play.quarter, preference) + " " + play.title, play.subtitle));
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * "Q3" or "H2" in regulation, "OT1" after it; empty for no period.
	 */
	public static String periodLabel(Integer period, BasketballGamePreference preference) {
		if (period == null) {
			return "";
		}
		// Periods past regulation count as overtime: with quarters, period 5 gives "OT1"; with
		// halves, period 3 gives "OT1" and period 2 gives "H2".
		final int regulation = preference.useHalves ? 2 : 4;
		return period > regulation ? "OT" + (period - regulation) : (preference.useHalves ? "H" : "Q") + period;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mPlays directly, since the list view gets no header rows here.
		final EventListItem play = mPlays.get(position);
		startActivity(new Intent(requireActivity(), EventEdit.class)
				.putExtra(GameBaseActivity.EXTRA_GAME_CREATOR_GUID, getGameCreatorGuid().toString())
				.putExtra(GameBaseActivity.EXTRA_EVENT_CREATOR_GUID, play.guid.toString()));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final EventListItem play = mPlays.get(position);
		// The event is kept in a field because the dialog's listeners are given this fragment, not
		// the event.
		mFirstEventInPlayForDeleteDlg = Event.getByCreatorGuid(gDatabase, gEventFactory, play.guid);
		if (mFirstEventInPlayForDeleteDlg == null) {
			// No matching event means no dialog, and the long press is reported as unhandled.
			return false;
		}
		new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.screens_delete_play_title)
				.setMessage(getString(R.string.screens_delete_play_message, play.subtitle))
				.setPositiveButton(R.string.yes, new DeleteEventListener(this, (GameDetail) requireActivity()))
				.setNegativeButton(android.R.string.no, new DialogCancelListener(this))
				.show();
		// Consuming the long press keeps the list from also treating it as a tap.
		return true;
	}
}
