/*
 * Keeps both teams' on-court players and benches in memory lists. EntryLoader fills them in the
 * background, and substitute changes them in place between loads. The user picks an on-court
 * player, then taps a button whose tag names an event type; onClick routes it to recordForPicked,
 * which builds the event through makeEvent and fill and submits it. A court tap chooses which shot
 * types are offered. A recorded shot waits in mLastShot until the assist or rebound dialog returns
 * through onActivityResult. Each record ends in afterRecord, which broadcasts a refresh to the
 * game screens and reloads the lists.
 */
package com.belsanex.basketball.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.court.CourtGeometry;
import app.court.ui.EntryRefreshReceiver;
import app.game.shared.util.CourtPoint;
import app.geometry.PolarVector;
import app.ui.list.PlayerListAdapter;

import com.belsanex.basketball.R;
import com.belsanex.basketball.controls.Court;
import com.belsanex.basketball.controls.ICourtTapped;
import com.belsanex.basketball.controls.PlayerButton;
import com.belsanex.basketball.data.BasketballAdjustEvent;
import com.belsanex.basketball.data.BasketballAssistEvent;
import com.belsanex.basketball.data.BasketballCustomEvent;
import com.belsanex.basketball.data.BasketballEvent;
import com.belsanex.basketball.data.BasketballFoulEvent;
import com.belsanex.basketball.data.BasketballGamePreference;
import com.belsanex.basketball.data.BasketballLineup;
import com.belsanex.basketball.data.BasketballLineupPlayer;
import com.belsanex.basketball.data.BasketballReboundEvent;
import com.belsanex.basketball.data.BasketballShotEvent;
import com.belsanex.basketball.data.BasketballSubstitution;
import com.belsanex.basketball.data.BasketballSubstitutionEvent;
import com.belsanex.basketball.data.BasketballTeam;
import com.belsanex.basketball.dialogs.AssistDialogFragment;
import com.belsanex.basketball.dialogs.ReboundDialogFragment;
import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.basketball.service.BasketballGameTimeService;
import com.belsanex.basketball.service.SubstitutionService;
import com.belsanex.shared.Data.ClockEvent;
import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.QuarterTimeRemaining;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.dialogs.TimePickerDialogFragment;
import com.belsanex.shared.enums.ClockEventType;
import com.belsanex.shared.enums.EventType;
import com.belsanex.shared.service.IGameTimeService;
import com.belsanex.shared.sync.SyncUtilities;
import com.belsanex.shared.util.Guid;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Records a game's events: the on-court players and benches of both teams, the clock, shots
 * through the court, the other stats, substitutions and the end of the game.
 */
public class Entry extends BasketballGameBaseFragment
		implements View.OnClickListener, ICourtTapped, TimePickerDialogFragment.OnTimeSelectedListener,
		LoaderManager.LoaderCallbacks<Entry.EntryData> {

	/**
	 * Prefix for the tags of the dialogs this screen shows.
	 */
	public static final String TAG = "ds.bb.Entry";
	/** the sender key of this screen's refresh broadcasts, which EntryRefreshReceiver skips */
	public static final String URI = "gamecenter.basketball.Activities.Entry";
	/**
	 * Intent extra naming the sender of a refresh broadcast; afterRecord puts URI in it.
	 */
	public static final String KEY_FRAGMENT = "com.belsanex.football.activities.GameDetail.key_fragment";

	/**
	 * Request codes given to the dialogs. Only the assist and rebound results are handled in
	 * onActivityResult; the picked time comes back through onTimeSelected.
	 */
	public static final int REQUEST_ASSIST = 1;
	public static final int REQUEST_REBOUND = 2;
	public static final int REQUEST_TIME = 3;

	/**
	 * Taken from the injector in onCreate, so they are null before then.
	 */
	public IEventFactory mEventFactory;
	public SyncUtilities mSyncUtilities;
	public SubstitutionService mSubstitutionService;
	public IGameTimeService mGameTimeService;

	public EntryRefreshReceiver mRefreshReceiver;

	public Button mClock;
	public TextView mLastPlay;
	public ProgressBar mProgress;
	public TextView mHomeName;
	public TextView mAwayName;
	/**
	 * Five slots per team, matching the layout's five buttons; bindCourtPlayers gives slot i the
	 * i-th on-court player.
	 */
	public final PlayerButton[] mHomeButtons = new PlayerButton[5];
	public final PlayerButton[] mAwayButtons = new PlayerButton[5];
	public ListView mHomeBenchList;
	public ListView mAwayBenchList;
	public Court mCourt;
	public View mShotEvents;
	public View m2PtEvents;
	public View m3PtEvents;
	public View mFtEvents;
	public EditText mAdjustPoints;
	public EditText mAdjustReason;

	/**
	 * Each finished load replaces these lists. Between loads substitute changes them in place, so
	 * the screen follows a substitution before the reload arrives.
	 */
	public ArrayList<BasketballLineupPlayer> mHomeOnCourt = new ArrayList<>();
	public ArrayList<BasketballLineupPlayer> mAwayOnCourt = new ArrayList<>();
	public ArrayList<BasketballLineupPlayer> mHomeBench = new ArrayList<>();
	public ArrayList<BasketballLineupPlayer> mAwayBench = new ArrayList<>();
	/** contest_players._id of every roster player, by player guid; the stints are kept by it */
	public Map<Guid, Long> mContestPlayerIds = new HashMap<>();

	/** the on-court player events are recorded for; null if none is picked */
	@Nullable
	public BasketballLineupPlayer mPicked;
	/** the tapped court spot in inches, null when no shot location is pending */
	@Nullable
	public CourtPoint mSelectedCourtLocation;
	/** the last shot recorded, which an assist or rebound from the dialogs follows */
	@Nullable
	public BasketballShotEvent mLastShot;

	/**
	 * What one background load finds: both teams' players on court and on the bench, and the
	 * description of the last play.
	 */
	public static class EntryData {
		/**
		 * Built on the loader's thread and handed over whole in onLoadFinished.
		 */
		public ArrayList<BasketballLineupPlayer> homeOnCourt;
		public ArrayList<BasketballLineupPlayer> awayOnCourt;
		public ArrayList<BasketballLineupPlayer> homeBench;
		public ArrayList<BasketballLineupPlayer> awayBench;
		/**
		 * readBench fills this for every roster player, those on court included.
		 */
		public final Map<Guid, Long> contestPlayerIds = new HashMap<>();
		public String lastPlay;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The injector comes from the base class, so these lookups must follow super.onCreate.
		mEventFactory = getInjector().getInstance(IEventFactory.class);
		mSyncUtilities = getInjector().getInstance(SyncUtilities.class);
		mSubstitutionService = getInjector().getInstance(SubstitutionService.class);
		// Fetched as the concrete BasketballGameTimeService class rather than through the
		// IGameTimeService binding.
		mGameTimeService = getInjector().getInstance(BasketballGameTimeService.class);
		mRefreshReceiver = new EntryRefreshReceiver(this);
		// an assist or rebound dialog outlives a recreation, so the shot it follows is read back
		final String lastShot = savedInstanceState == null ? null : savedInstanceState.getString("lastShot");
		if (lastShot != null) {
			// The shot is read back from the database by its guid, so it must already be stored
			// there by submitToApi.
			mLastShot = (BasketballShotEvent) Event.getByCreatorGuid(getDatabase(), mEventFactory, Guid.fromString(lastShot));
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mLastShot != null) {
			// Only the guid is saved; onCreate reloads the event itself.
			outState.putString("lastShot", mLastShot.CreatorGuid.toString());
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.entry, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		mClock = v.findViewById(R.id.entry_clock);
		mLastPlay = v.findViewById(R.id.entry_last_play);
		mProgress = v.findViewById(R.id.entry_progress);
		mHomeName = v.findViewById(R.id.entry_home_name);
		mAwayName = v.findViewById(R.id.entry_away_name);
		final int[] homeIds = {R.id.entry_home_1, R.id.entry_home_2, R.id.entry_home_3, R.id.entry_home_4, R.id.entry_home_5};
		final int[] awayIds = {R.id.entry_away_1, R.id.entry_away_2, R.id.entry_away_3, R.id.entry_away_4, R.id.entry_away_5};
		// Both id arrays hold five entries, one per on-court button.
		for (int i = 0; i < 5; i++) {
			mHomeButtons[i] = v.findViewById(homeIds[i]);
			mAwayButtons[i] = v.findViewById(awayIds[i]);
			mHomeButtons[i].setOnClickListener(this);
			mAwayButtons[i].setOnClickListener(this);
		}
		mHomeBenchList = v.findViewById(R.id.entry_home_bench);
		mAwayBenchList = v.findViewById(R.id.entry_away_bench);
		// One listener serves both bench lists, and putIn uses the clicked player's team to decide
		// which court he joins.
		final AdapterView.OnItemClickListener benchClick =
				(parent, view, position, id) -> putIn((BasketballLineupPlayer) parent.getItemAtPosition(position));
		mHomeBenchList.setOnItemClickListener(benchClick);
		mAwayBenchList.setOnItemClickListener(benchClick);
		mCourt = v.findViewById(R.id.entry_court);
		mCourt.setCourtTappedListener(this);
		mShotEvents = v.findViewById(R.id.entry_shot_events);
		m2PtEvents = v.findViewById(R.id.entry_2pt_events);
		m3PtEvents = v.findViewById(R.id.entry_3pt_events);
		mFtEvents = v.findViewById(R.id.entry_ft_events);
		mAdjustPoints = v.findViewById(R.id.entry_adjust_points);
		mAdjustReason = v.findViewById(R.id.entry_adjust_reason);

		// every button carrying a type string as its tag records that event
		setTaggedButtonListeners(v.findViewById(R.id.entry_events));
		// The shot panel is searched as well, and the recursion reaches the buttons inside its
		// 2-point, 3-point and free-throw groups.
		setTaggedButtonListeners((ViewGroup) mShotEvents);
		mClock.setOnClickListener(this);
		for (int id : new int[]{R.id.entry_sub_out, R.id.entry_shot_cancel, R.id.entry_adjust_home,
				R.id.entry_adjust_away, R.id.entry_end_game}) {
			v.findViewById(id).setOnClickListener(this);
		}

		final BasketballGamePreference preferences = getPreferences();
		// Without preferences the court stays visible.
		mCourt.setVisibility(preferences == null || preferences.trackShotLocation ? View.VISIBLE : View.GONE);
		// updateClock returns at once when preferences are missing, so the clock may stay blank
		// until a load finishes.
		updateClock();
	}

	private void setTaggedButtonListeners(ViewGroup group) {
		// Nested groups are searched in turn. Any view whose tag is a String, the event type, gets
		// this fragment as its listener; views with other tags are left alone.
		for (int i = 0; i < group.getChildCount(); i++) {
			final View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setTaggedButtonListeners((ViewGroup) child);
			} else if (child.getTag() instanceof String) {
				child.setOnClickListener(this);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while the screen is resumed, so refreshes sent while it
		// is paused are missed; the load on resume makes up for them.
		LocalBroadcastManager.getInstance(requireContext())
				.registerReceiver(mRefreshReceiver, new IntentFilter(GameDetail.ACTION_REFRESH));
		loadEventEntryDataTask(true);
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause so no broadcast reaches a paused screen.
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mRefreshReceiver);
		super.onPause();
	}

	/**
	 * Reloads, off the main thread, both teams' players on court and on the bench and the last
	 * play, then shows them with the game time.
	 *
	 * @param showProgress whether the progress indicator shows while loading
	 */
	public void loadEventEntryDataTask(boolean showProgress) {
		// mProgress is null until the view exists.
		if (showProgress && mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}
		// restartLoader drops any running load and builds a new EntryLoader, so each call reads
		// the database again with the current teams and preferences.
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	@NonNull
	@Override
	public Loader<EntryData> onCreateLoader(int id, @Nullable Bundle args) {
		return new EntryLoader(requireContext(), getDatabase(), mEventFactory, getPreferences(),
				getGameCreatorGuid(), getHomeTeam().CreatorGuid, getVisitorTeam().CreatorGuid);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<EntryData> loader, EntryData data) {
		// The loaded lists replace the fields, so player objects held from before, such as
		// mPicked, are no longer in them.
		mHomeOnCourt = data.homeOnCourt;
		mAwayOnCourt = data.awayOnCourt;
		mHomeBench = data.homeBench;
		mAwayBench = data.awayBench;
		mContestPlayerIds = data.contestPlayerIds;
		// the picked player stays picked only while still on court
		if (mPicked != null) {
			// findOnCourt matches by guid in the new lists; if the player has left the court
			// meanwhile, nobody stays picked.
			mPicked = findOnCourt(mPicked.playerCreatorGuid);
		}
		mLastPlay.setText(data.lastPlay);
		mProgress.setVisibility(View.GONE);
		showPlayers();
		updateClock();
	}

	@Override
	public void onLoaderReset(@NonNull Loader<EntryData> loader) {
	}

	public void showPlayers() {
		mHomeName.setText(getHomeTeam().teamName);
		mAwayName.setText(getVisitorTeam().teamName);
		bindCourtPlayers(mHomeButtons, mHomeOnCourt);
		bindCourtPlayers(mAwayButtons, mAwayOnCourt);
		final Context context = requireContext();
		// A new adapter is built on every call, so a bench change shows once showPlayers runs
		// again.
		mHomeBenchList.setAdapter(new PlayerListAdapter(context, R.layout.entry_bench_row, mHomeBench, false));
		mAwayBenchList.setAdapter(new PlayerListAdapter(context, R.layout.entry_bench_row, mAwayBench, true));
	}

	private void bindCourtPlayers(PlayerButton[] buttons, List<BasketballLineupPlayer> players) {
		for (int i = 0; i < buttons.length; i++) {
			final PlayerButton button = buttons[i];
			// Buttons past the last on-court player are emptied and made INVISIBLE, so they keep
			// their place in the layout. A sixth player or more would get no button.
			final BasketballLineupPlayer player = i < players.size() ? players.get(i) : null;
			button.setTag(player);
			button.setText(player == null ? "" : player.getShortPlayerName(4));
			button.setNumberOfFouls(player == null ? 0 : player.fouls);
			// The activated state marks the picked player; at most one button matches mPicked.
			button.setActivated(player != null && player.equals(mPicked));
			button.setVisibility(player == null ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public void updateClock() {
		final BasketballGamePreference preferences = getPreferences();
		// Before the view exists, or while preferences are missing, there is nothing to show.
		if (mClock == null || preferences == null) {
			return;
		}
		final long gameTime = getGameTime();
		final QuarterTimeRemaining quarterTimeRemaining = BasketballGameTimeService.getQuarterTimeRemaining(gameTime, preferences);
		// Shows the minutes and zero-padded seconds left in the quarter: 125 seconds left gives
		// 2:05 after the quarter label.
		mClock.setText(String.format(Locale.US, "%s %d:%02d", BasketballGameTimeService.getQuarterLabel(gameTime, preferences),
				quarterTimeRemaining.getTimeRemaining() / 60, quarterTimeRemaining.getTimeRemaining() % 60));
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Player buttons are tested first because their tag is a player, not a type string.
		// Tapping the picked player again, or an empty slot, clears the pick.
		if (v instanceof PlayerButton) {
			final BasketballLineupPlayer player = (BasketballLineupPlayer) v.getTag();
			mPicked = player == null || player.equals(mPicked) ? null : player;
			// Both teams are rebound so that a pick moving from one team to the other leaves only
			// one button activated.
			bindCourtPlayers(mHomeButtons, mHomeOnCourt);
			bindCourtPlayers(mAwayButtons, mAwayOnCourt);
		} else if (id == R.id.entry_clock) {
			showTimePicker();
		} else if (id == R.id.entry_shot_cancel) {
			resetShot();
		} else if (id == R.id.entry_sub_out) {
			if (mPicked == null) {
				toast(R.string.entry_pick_player);
				return;
			}
			substitute(mPicked, false, false);
			afterRecord();
		} else if (id == R.id.entry_adjust_home || id == R.id.entry_adjust_away) {
			recordAdjust(id == R.id.entry_adjust_home ? getHomeTeam() : getVisitorTeam());
		} else if (id == R.id.entry_end_game) {
			recordEndGame();
		} else if (v.getTag() instanceof String) {
			recordForPicked(BasketballEventType.getByStringType((String) v.getTag()));
		}
	}

	public void showTimePicker() {
		final QuarterTimeRemaining quarterTimeRemaining =
				BasketballGameTimeService.getQuarterTimeRemaining(getGameTime(), getPreferences());
		final TimePickerDialogFragment dialog = new TimePickerDialogFragment();
		// The picker opens at the current quarter, with the time left split into minutes and
		// seconds: 330 seconds opens as 5 and 30.
		dialog.setArguments(quarterTimeRemaining.getQuarter(), quarterTimeRemaining.getTimeRemaining() / 60,
				quarterTimeRemaining.getTimeRemaining() % 60, getGameCreatorGuid(), true);
		// The target fragment is where the dialog reports through onTimeSelected or onCanceled.
		dialog.setTargetFragment(this, REQUEST_TIME);
		dialog.show(getParentFragmentManager(), TAG + ".time");
	}

	@Override
	public void onTimeSelected(long quarter, long minutes, long seconds) {
		// The picked quarter and its time left become seconds elapsed in the game; 5:30 left is
		// passed on as 330 seconds.
		final long newGameTime = BasketballGameTimeService.getElapsedGameSeconds(quarter, minutes * 60 + seconds, getPreferences());
		// a later time may not pass a recorded stat
		if (!mGameTimeService.isValidComparedToCurrentGameTime(getGameTime(), newGameTime, getGameCreatorGuid())) {
			toast(R.string.entry_time_refused);
			return;
		}
		// The new time is stored first, then the clock shows it.
		setGameTime(newGameTime);
		updateClock();
	}

	@Override
	public void onCanceled() {
		// nothing to undo
	}

	@Override
	public void onCourtTapped(CourtPoint courtPoint) {
		// The spot is kept until a shot is recorded or cancelled; recordShot reads it.
		mSelectedCourtLocation = courtPoint;
		// As in EventEdit: a spot may offer more than one group of shot types.
		final boolean isFormerThreePointLine = CourtGeometry.isThreePointerNear(courtPoint);
		final boolean isNewThreePoint = CourtGeometry.isThreePointerFar(courtPoint);
		// Three-point types show near either three-point line, while two-point types hide only
		// beyond the far line, so between the two lines both groups show. Free throws show only
		// inside the key.
		m3PtEvents.setVisibility(isFormerThreePointLine || isNewThreePoint ? View.VISIBLE : View.GONE);
		mFtEvents.setVisibility(CourtGeometry.isInKeyArea(courtPoint) ? View.VISIBLE : View.GONE);
		m2PtEvents.setVisibility(!isNewThreePoint ? View.VISIBLE : View.GONE);
		mShotEvents.setVisibility(View.VISIBLE);
	}

	public void resetShot() {
		mSelectedCourtLocation = null;
		mShotEvents.setVisibility(View.GONE);
		mCourt.reset();
	}

	/**
	 * Records the event of the given type for the picked on-court player.
	 */
	public void recordForPicked(BasketballEventType type) {
		// Read once, so every step of this record uses the same player.
		final BasketballLineupPlayer player = mPicked;
		if (player == null) {
			toast(R.string.entry_pick_player);
			return;
		}
		final SQLiteDatabase db = getDatabase();
		switch (type) {
			case TWO_PT_MADE:
			case TWO_PT_MISSED:
			case THREE_PT_MADE:
			case THREE_PT_MISSED:
			case FT_MADE:
			case FT_MISSED:
				// Shots return early because recordShot calls afterRecord itself and then opens a
				// follow-up dialog.
				recordShot(player, type);
				return;
			case Foul:
			case TECHNICAL_FOUL:
				// Both foul types become one Foul event, and isTechnical tells them apart.
				final BasketballFoulEvent foul = (BasketballFoulEvent) makeEvent(BasketballEventType.Foul, player);
				foul.isTechnical = type == BasketballEventType.TECHNICAL_FOUL;
				foul.submitToApi(db, mSyncUtilities);
				final BasketballGamePreference preferences = getPreferences();
				// The count is read after this foul is submitted, so with a foulOut of 5 the fifth
				// foul takes the player off, marked as fouled out.
				if (BasketballLineup.getPlayerFouls(db, getGameCreatorGuid(), player.teamSeasonCreatorGuid,
						player.playerCreatorGuid) >= preferences.foulOut) {
					substitute(player, false, true);
				}
				break;
			case CUSTOM_CHARGE_TAKEN:
			case CUSTOM_DEFLECTION:
			case CUSTOM_HUSTLE_PLAY:
				// The three custom types share the Custom event and keep their type string as its
				// name.
				final BasketballCustomEvent custom = (BasketballCustomEvent) makeEvent(BasketballEventType.Custom, player);
				custom.name = type.getType();
				custom.submitToApi(db, mSyncUtilities);
				break;
			default:
				// Turnover, Steal, Block
				makeEvent(type, player).submitToApi(db, mSyncUtilities);
				break;
		}
		afterRecord();
	}

	public void recordShot(BasketballLineupPlayer player, BasketballEventType type) {
		final BasketballShotEvent shot = (BasketballShotEvent) makeEvent(BasketballEventType.Shot, player);
		final CourtPoint location = mSelectedCourtLocation;
		if (location != null) {
			// as EventEdit keeps a shot's spot: angle and distance (feet) from Court.defaultPoint
			shot.ShotLocationX = location.x;
			shot.ShotLocationY = location.y;
			final CourtPoint defaultLocation = Court.defaultPoint;
			final PolarVector angleDistance = PolarVector.fromCoordinates(defaultLocation.x, defaultLocation.y, location.x, location.y);
			shot.shotAngle = angleDistance.angle;
			// The distance is divided by 12, inches to feet: 240 gives 20 feet.
			shot.shotDistance = angleDistance.distance / 12f;
		} else {
			// as EventEdit reads a shot: 0, 0 is no recorded spot
			shot.ShotLocationX = 0;
			shot.ShotLocationY = 0;
		}
		shot.attemptedPoints = type.getAttemptedPoints();
		shot.Points = type.getPoints();
		shot.shotMade = type.isShotGood();
		shot.submitToApi(getDatabase(), mSyncUtilities);
		// Kept for the dialog that follows, so onActivityResult can tie the assist or rebound to
		// this shot.
		mLastShot = shot;
		// Clears the spot and hides the shot panel before a dialog opens, so the next shot needs a
		// new tap.
		resetShot();
		afterRecord();

		// A made field goal, with 2 or 3 points attempted, asks for an assist from the shooter's
		// on-court teammates. Any miss, free throws included, asks for a rebound from either team.
		// A made free throw asks for nothing.
		if (shot.shotMade && shot.attemptedPoints > 1) {
			final AssistDialogFragment dialog = AssistDialogFragment.newInstance(player.teamSeasonCreatorGuid,
					player.playerCreatorGuid, new ArrayList<>(onCourtOf(player.teamSeasonCreatorGuid)), true);
			dialog.setTargetFragment(this, REQUEST_ASSIST);
			dialog.show(getParentFragmentManager(), AssistDialogFragment.TAG);
		} else if (!shot.shotMade) {
			final ReboundDialogFragment dialog = ReboundDialogFragment.newInstance(getHomeTeam().teamName,
					getVisitorTeam().teamName, getHomeTeam().CreatorGuid, getVisitorTeam().CreatorGuid,
					new ArrayList<>(mHomeOnCourt), new ArrayList<>(mAwayOnCourt), player.teamSeasonCreatorGuid);
			dialog.setTargetFragment(this, REQUEST_REBOUND);
			dialog.show(getParentFragmentManager(), ReboundDialogFragment.TAG);
		}
	}

	/**
	 * Takes the assist or rebound picked in the dialogs that follow a shot.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are not an OK assist or rebound, or that arrive with no shot waiting, are
		// dropped.
		if (resultCode != Activity.RESULT_OK || data == null || mLastShot == null
				|| (requestCode != REQUEST_ASSIST && requestCode != REQUEST_REBOUND)) {
			return;
		}
		final Guid teamGuid = Guid.fromString(data.getStringExtra("RRS_TeamSeason_CreatorGuid"));
		final String playerGuid = data.getStringExtra("RRS_Player_CreatorGuid");
		final BasketballEventType type = (BasketballEventType) data.getSerializableExtra("RRS_EventType");
		// a null player is the team's
		final BasketballLineupPlayer player = playerGuid == null ? null : findOnCourt(Guid.fromString(playerGuid));
		final TeamSeason team = teamOf(teamGuid);

		final BasketballEvent event;
		if (type == BasketballEventType.Assist) {
			final BasketballAssistEvent assist = (BasketballAssistEvent) mEventFactory.makeEvent(BasketballEventType.Assist);
			// the assist belongs to the shot's play
			assist.PlayNumberInGame = mLastShot.PlayNumberInGame;
			fill(assist, team, player);
			// Set after fill, which writes 1, so the assist becomes the second event of the play.
			assist.EventNumberInPlay = 2;
			// the shot's API id, known once the sync has pushed the shot
			assist.shotId = mLastShot.shotId;
			event = assist;
		} else {
			final BasketballReboundEvent rebound = (BasketballReboundEvent) mEventFactory.makeEvent(BasketballEventType.Rebound);
			// The rebound gets a play number of its own from fill.
			fill(rebound, team, player);
			rebound.isOffensive = type == BasketballEventType.OFF_REBOUND;
			// Like the assist, the rebound takes whatever shotId the shot holds at this moment.
			rebound.shotId = mLastShot.shotId;
			event = rebound;
		}
		event.submitToApi(getDatabase(), mSyncUtilities);
		// Cleared so that a second result for the same shot is ignored.
		mLastShot = null;
		afterRecord();
	}

	public void recordAdjust(TeamSeason team) {
		final int points;
		try {
			// A blank or non-numeric entry, or one outside int range, is refused and the fields
			// keep what was typed; negative numbers pass.
			points = Integer.parseInt(mAdjustPoints.getText().toString().trim());
		} catch (NumberFormatException e) {
			toast(R.string.entry_adjust_invalid);
			return;
		}
		final BasketballAdjustEvent adjust = (BasketballAdjustEvent) mEventFactory.makeEvent(BasketballEventType.Adjust);
		fill(adjust, team, null);
		adjust.Points = points;
		adjust.reason = mAdjustReason.getText().toString();
		adjust.submitToApi(getDatabase(), mSyncUtilities);
		// The fields are cleared only after the event has been submitted.
		mAdjustPoints.setText("");
		mAdjustReason.setText("");
		afterRecord();
	}

	public void recordEndGame() {
		final ClockEvent clock = (ClockEvent) mEventFactory.makeEvent(EventType.GameClock);
		clock.gameClockEventType = ClockEventType.EndGame;
		// The end of the game is recorded for the on-behalf-of team when there is one, else for
		// the home team.
		fill(clock, getOnBehalfOf() == null ? getHomeTeam() : getOnBehalfOf(), null);
		clock.submitToApi(getDatabase(), mSyncUtilities);
		afterRecord();
	}

	/**
	 * Puts a bench player in: for the picked on-court player of his team if there is one, else
	 * into a free spot.
	 */
	public void putIn(BasketballLineupPlayer player) {
		final List<BasketballLineupPlayer> onCourt = onCourtOf(player.teamSeasonCreatorGuid);
		// The picked player is swapped out only when he is on the bench player's own team; a pick
		// on the other team is ignored.
		final BasketballLineupPlayer out = mPicked != null && onCourt.contains(mPicked) ? mPicked : null;
		// With nobody to swap out and five already on court, the bench player stays on the bench.
		if (out == null && onCourt.size() >= 5) {
			toast(R.string.entry_pick_player_out);
			return;
		}
		if (out != null) {
			// The player goes out before the new one comes in, so the lineup stored by the second
			// call holds the new five.
			substitute(out, false, false);
		}
		substitute(player, true, false);
		afterRecord();
	}

	/**
	 * Records one player going in or out: the substitution event, the team's lineup and the
	 * player's stint.
	 */
	public void substitute(BasketballLineupPlayer player, boolean isGoingIn, boolean isFouledOut) {
		final SQLiteDatabase db = getDatabase();
		final long gameTime = getGameTime();
		// Any substitution at game time 0 counts as a starter's.
		final boolean isStarter = gameTime == 0;
		final QuarterTimeRemaining quarterTimeRemaining = BasketballGameTimeService.getQuarterTimeRemaining(gameTime, getPreferences());
		final TeamSeason team = teamOf(player.teamSeasonCreatorGuid);

		// The event is built in memory, with the next play number and the current quarter and time
		// left, and is then submitted like the others.
		final BasketballSubstitutionEvent event = mSubstitutionService.createInMemorySubEvent(getContest(), nextPlayNumber(db),
				player, isGoingIn, isFouledOut, isStarter, quarterTimeRemaining.getQuarter(), quarterTimeRemaining.getTimeRemaining());
		// fill adds the game, the team and the time, and keeps any play number already set.
		fill(event, team, null);
		event.submitToApi(db, mSyncUtilities);

		final List<BasketballLineupPlayer> onCourt = onCourtOf(player.teamSeasonCreatorGuid);
		// Any guid other than the home team's is treated as the away team, as teamOf and onCourtOf
		// do.
		final List<BasketballLineupPlayer> bench = player.teamSeasonCreatorGuid.equals(getHomeTeam().CreatorGuid) ? mHomeBench : mAwayBench;
		// The in-memory lists change at once, so the lineup stored below and the redrawn buttons
		// reflect the move before the reload.
		if (isGoingIn) {
			bench.remove(player);
			onCourt.add(player);
		} else {
			onCourt.remove(player);
			bench.add(player);
			// A player leaving the court cannot stay picked.
			if (player.equals(mPicked)) {
				mPicked = null;
			}
		}
		// The lineup is the on-court guids in list order, taken after the move.
		final Guid[] lineup = new Guid[onCourt.size()];
		for (int i = 0; i < lineup.length; i++) {
			lineup[i] = onCourt.get(i).playerCreatorGuid;
		}
		BasketballLineup.createOrGet(db, getGameCreatorGuid(), team.CreatorGuid, isStarter, lineup);

		final Long contestPlayerId = mContestPlayerIds.get(player.playerCreatorGuid);
		// A player without a contest_players id gets no stint record.
		if (contestPlayerId != null) {
			// Game seconds become milliseconds: 90 seconds into the game gives a Date 90,000 ms
			// after the epoch.
			final Date at = new Date(gameTime * 1000L);
			// Only a foul-out looks up the open stint, so it can be closed with the fouledOut
			// flag; a plain exit goes through subOut.
			final BasketballSubstitution stint = isFouledOut ? BasketballSubstitution.getOpenSubByContestPlayerID(db, contestPlayerId) : null;
			if (isGoingIn) {
				BasketballSubstitution.subIn(db, contestPlayerId, at);
			} else if (stint != null) {
				stint.secondExitedOn = at;
				stint.fouledOut = true;
				stint.insertOrUpdate(db);
			} else {
				BasketballSubstitution.subOut(db, contestPlayerId, at);
			}
		}
		showPlayers();
	}

	/**
	 * Makes a basketball event of the given type for a player, filled for this game and time.
	 */
	public BasketballEvent makeEvent(BasketballEventType type, BasketballLineupPlayer player) {
		// The factory is asked for the given type, and the cast expects a BasketballEvent back.
		final BasketballEvent event = (BasketballEvent) mEventFactory.makeEvent(type);
		fill(event, teamOf(player.teamSeasonCreatorGuid), player);
		return event;
	}

	/**
	 * Fills a factory-made event (which has its guid) with the game, the team, the player (if
	 * any), the play number and the game time with its quarter.
	 */
	public void fill(Event event, TeamSeason team, @Nullable BasketballLineupPlayer player) {
		final Contest contest = getContest();
		// Read once, so every field of the event carries the same game time and quarter.
		final long gameTime = getGameTime();
		final QuarterTimeRemaining quarterTimeRemaining = BasketballGameTimeService.getQuarterTimeRemaining(gameTime, getPreferences());
		event.gameCreatorGuid = getGameCreatorGuid();
		event.GameId = contest.gameId;
		event.OnBehalfOfTeamSeasonId = contest.onBehalfOfTeamSeasonId;
		event.teamCreatorGuid = team.CreatorGuid;
		event.TeamSeasonId = team.teamSeasonId;
		event.gameTime = gameTime;
		event.QuarterNumber = quarterTimeRemaining.getQuarter();
		event.QuarterSecondsRemaining = quarterTimeRemaining.getTimeRemaining();
		// A play number set beforehand is kept; otherwise the next free one is taken.
		if (event.PlayNumberInGame == null) {
			event.PlayNumberInGame = nextPlayNumber(getDatabase());
		}
		event.EventNumberInPlay = 1;
		// Points left null start at 0; a value already set stays.
		if (event.Points == null) {
			event.Points = 0;
		}
		// Team events, such as adjustments, the end of the game, substitutions and dialog results
		// without a player, skip the player fields. With a player, the event must be a
		// BasketballEvent.
		if (player != null) {
			((BasketballEvent) event).playerCreatorGuid = player.playerCreatorGuid;
			((BasketballEvent) event).playerId = player.playerId;
		}
	}

	/**
	 * The next play number of the game: one more than the highest recorded.
	 */
	public double nextPlayNumber(SQLiteDatabase db) {
		final Cursor c = db.rawQuery("SELECT MAX(playNumberInGame) FROM events WHERE gameCreatorGuid = ?",
				new String[]{getGameCreatorGuid().toString()});
		try {
			// For example, a highest play of 7 gives 8; when the cursor returns no row, the result
			// is 1.
			return (c.moveToFirst() ? c.getDouble(0) : 0) + 1;
		} finally {
			c.close();
		}
	}

	/**
	 * Tells the game screens that events changed, then reloads this one.
	 */
	public void afterRecord() {
		// The broadcast names this screen as its sender, so its own receiver skips it; the reload
		// below refreshes this screen without the progress indicator.
		LocalBroadcastManager.getInstance(requireContext())
				.sendBroadcast(new Intent(GameDetail.ACTION_REFRESH).putExtra(KEY_FRAGMENT, URI));
		loadEventEntryDataTask(false);
	}

	public TeamSeason teamOf(Guid teamCreatorGuid) {
		// Any guid other than the home team's maps to the visitor team.
		return teamCreatorGuid.equals(getHomeTeam().CreatorGuid) ? getHomeTeam() : getVisitorTeam();
	}

	public List<BasketballLineupPlayer> onCourtOf(Guid teamCreatorGuid) {
		return teamCreatorGuid.equals(getHomeTeam().CreatorGuid) ? mHomeOnCourt : mAwayOnCourt;
	}

	@Nullable
	public BasketballLineupPlayer findOnCourt(Guid playerCreatorGuid) {
		// Home players are searched before away players, and the first guid match wins.
		for (List<BasketballLineupPlayer> players : new List[]{mHomeOnCourt, mAwayOnCourt}) {
			for (BasketballLineupPlayer player : players) {
				if (player.playerCreatorGuid.equals(playerCreatorGuid)) {
					return player;
				}
			}
		}
		return null;
	}

	private void toast(int message) {
		Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Loads both teams' on-court players, benches (the game's roster less those on court) and the
	 * last play's description.
	 */
	public static class EntryLoader extends AsyncTaskLoader<EntryData> {
		public final SQLiteDatabase database;
		public final IEventFactory eventFactory;
		public final BasketballGamePreference preference;
		public final Guid gameCreatorGuid;
		public final Guid homeTeamCreatorGuid;
		public final Guid awayTeamCreatorGuid;

		public EntryLoader(@NonNull Context context, SQLiteDatabase database, IEventFactory eventFactory,
				BasketballGamePreference preference, Guid gameCreatorGuid, Guid homeTeamCreatorGuid, Guid awayTeamCreatorGuid) {
			super(context);
			this.database = database;
			this.eventFactory = eventFactory;
			this.preference = preference;
			this.gameCreatorGuid = gameCreatorGuid;
			this.homeTeamCreatorGuid = homeTeamCreatorGuid;
			this.awayTeamCreatorGuid = awayTeamCreatorGuid;
			// the first start loads
			onContentChanged();
		}

		@Override
		public EntryData loadInBackground() {
			final EntryData data = new EntryData();
			// Runs on a background thread with the database handle given when the loader was made.
			data.homeOnCourt = BasketballLineup.getCurrentLineupPlayers(database, gameCreatorGuid, homeTeamCreatorGuid, preference, eventFactory);
			data.awayOnCourt = BasketballLineup.getCurrentLineupPlayers(database, gameCreatorGuid, awayTeamCreatorGuid, preference, eventFactory);
			// The benches are read after the on-court lists because readBench leaves out the
			// players already on court.
			data.homeBench = readBench(data, homeTeamCreatorGuid, data.homeOnCourt);
			data.awayBench = readBench(data, awayTeamCreatorGuid, data.awayOnCourt);
			data.lastPlay = BasketballEvent.getLastPlayDescription(preference, database, eventFactory, gameCreatorGuid, true);
			return data;
		}

		private ArrayList<BasketballLineupPlayer> readBench(EntryData data, Guid teamCreatorGuid, List<BasketballLineupPlayer> onCourt) {
			final ArrayList<BasketballLineupPlayer> bench = new ArrayList<>();
			final Cursor cursor = BasketballTeam.getRosterForGameWithFouls(database, teamCreatorGuid, gameCreatorGuid, preference);
			try {
				// Column indexes are looked up by name once, before the rows are read.
				final int guidIdx = cursor.getColumnIndex("playerCreatorGuid");
				final int playerIdIdx = cursor.getColumnIndex("playerId");
				final int firstNameIdx = cursor.getColumnIndex("firstName");
				final int lastNameIdx = cursor.getColumnIndex("lastName");
				final int jerseyIdx = cursor.getColumnIndex("jersey");
				final int foulsIdx = cursor.getColumnIndex("fouls");
				final int contestPlayerIdx = cursor.getColumnIndex("contestPlayer_Id");
				while (cursor.moveToNext()) {
					final BasketballLineupPlayer player = new BasketballLineupPlayer(teamCreatorGuid, DB.getGuid(cursor, guidIdx),
							DB.getLongOrNull(cursor, playerIdIdx), cursor.getString(firstNameIdx), cursor.getString(lastNameIdx),
							cursor.getString(jerseyIdx), true, preference.sortByJersey, DB.getInteger(cursor, foulsIdx));
					// Recorded for every roster row, so on-court players also get their
					// contest_players id.
					data.contestPlayerIds.put(player.playerCreatorGuid, DB.getLongOrNull(cursor, contestPlayerIdx));
					// BasketballLineupPlayer.equals decides whether the row's player is among
					// those on court.
					if (!onCourt.contains(player)) {
						bench.add(player);
					}
				}
			} finally {
				cursor.close();
			}
			return bench;
		}

		@Override
		public void onStartLoading() {
			// Loads only when content has changed: at the first start, flagged in the constructor,
			// or after onContentChanged, as SyncReceiver-style callers trigger. A restart with
			// nothing new keeps the data already delivered.
			if (takeContentChanged()) {
				forceLoad();
			}
		}

		@Override
		public void onStopLoading() {
			// Stopping cancels a load in progress, so its result is not delivered.
			cancelLoad();
		}
	}
}
