/*
 * Loads one stored game event by its creator guid on a background loader, shows its type, team,
 * player, period and clock, and for shots with a stored position the court spot, then lets the
 * user change these and save, delete or cancel. onStart wires the listeners and starts loader 0
 * with the intent extras. onCreateLoader builds an EventLoader, which reads the event and its team
 * roster. onLoadFinished fills the widgets and only then attaches Save and Delete. Court taps and
 * the time picker change mSelectedCourtLocation and mEvent.gameTime, which the Save branch of
 * onClick reads back before submitting the event and finishing.
 */
package com.belsanex.basketball.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.court.CourtGeometry;
import app.court.ui.EventTypeArrayAdapter;
import app.court.ui.PlayerArrayAdapter;
import app.court.ui.StringArrayAdapter;
import app.geometry.PolarVector;
import app.game.shared.util.CourtPoint;
import app.util.DebugFlags;

import com.belsanex.basketball.R;
import com.belsanex.basketball.controls.Court;
import com.belsanex.basketball.controls.ICourtTapped;
import com.belsanex.basketball.data.BasketballCustomEvent;
import com.belsanex.basketball.data.BasketballEvent;
import com.belsanex.basketball.data.BasketballFoulEvent;
import com.belsanex.basketball.data.BasketballGamePreference;
import com.belsanex.basketball.data.BasketballReboundEvent;
import com.belsanex.basketball.data.BasketballShotEvent;
import com.belsanex.basketball.data.BasketballSubstitutionEvent;
import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.basketball.service.BasketballGameTimeService;
import com.belsanex.shared.Data.DB;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.Data.Player;
import com.belsanex.shared.Data.QuarterTimeRemaining;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.dialogs.TimePickerDialogFragment;
import com.belsanex.shared.enums.IEventType;
import com.belsanex.shared.sync.SyncUtilities;
import com.belsanex.shared.util.Guid;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * Edits a single basketball event.
 */
public class EventEdit
      extends BasketballGameBaseActivity
      implements View.OnClickListener,
      ICourtTapped,
      TimePickerDialogFragment.OnTimeSelectedListener,
      LoaderManager.LoaderCallbacks<EventEdit.EventLoadResult> {

   /**
    * Used both as the log tag and as the screen name sent to metrics in onCreate.
    */
   public static final String TAG = "ds.bb.EventEdit";
   /** the activity uri */
   public static final String URI = "gamecenter.basketball.Activities.EventEdit";

   /**
    * Shown while the loader runs and hidden when it finishes, fails or is reset.
    */
   @InjectView(android.R.id.progress) public ProgressBar mProgress;
   /**
    * Label for the event type, set on load and replaced whenever an event button picks a new type.
    */
   @InjectView(R.id.g_events) public TextView gEvents;
   /**
    * Shown or hidden by showCourtTappedOptions, depending on the court zone that was tapped.
    */
   @InjectView(R.id.g_2pt_events) public ViewGroup g2PtEvents;
   @InjectView(R.id.g_3pt_events) public ViewGroup g3PtEvents;
   @InjectView(R.id.g_ft_events) public ViewGroup gFtEvents;
   /**
    * Panel of shot-type buttons; while it is visible, Save refuses to store a shot with a court
    * location.
    */
   @InjectView(R.id.shot_events) public LinearLayout gShotEvents;
   /**
    * Visible only for shot events whose stored position is nonzero on both axes.
    */
   @InjectView(R.id.g_court) public Court gCourt;
   @InjectView(R.id.g_team_name) public TextView gTeamName;
   /**
    * Position 0 is the team row built by readRoster, and selecting it clears the event's player on
    * Save.
    */
   @InjectView(R.id.g_player) public Spinner gPlayer;
   /**
    * Reused for two purposes: the custom event type for custom events, and offensive/defensive for
    * rebounds.
    */
   @InjectView(R.id.g_custom_event_type) public Spinner gCustomType;
   /**
    * Tapping this button or the time button opens the same time picker.
    */
   @InjectView(R.id.g_period) public Button gPeriod;
   @InjectView(R.id.g_time) public Button gTime;

   // action buttons
   @InjectView(android.R.id.button1) public Button gDelete;
   @InjectView(android.R.id.closeButton) public Button gCancel;
   @InjectView(android.R.id.primary) public Button gSave;

   // event buttons
   @InjectView(R.id.et_8) public Button mShotButton;
   /**
    * Each of these buttons carries a string tag that eventClicked resolves to an event type.
    */
   @InjectView(R.id.et_9) public Button mTwoPtMadeButton;
   @InjectView(R.id.et_12) public Button mThreePtMissedButton;
   @InjectView(R.id.et_13) public Button mFtMadeButton;
   @InjectView(R.id.et_14) public Button mFtMissedButton;
   @InjectView(R.id.et_15) public Button mTipMadeButton;
   @InjectView(R.id.et_16) public Button mTipMissedButton;

   /**
    * Stays null until onLoadFinished, so the time handlers check for null before using it.
    */
   public BasketballEvent mEvent; // current event
   /**
    * Set by court taps and by loading a located shot; the Save branch reads it to decide whether
    * to rewrite shot data.
    */
   public CourtPoint mSelectedCourtLocation; // will be null if no tap
   /**
    * Kept so resetButtons can put the court marker back where it was when the event loaded.
    */
   public CourtPoint mOriginalCourtLocation; // will be null if no tap
   /**
    * Supplies attempted points, points and made/missed when a shot is saved, instead of
    * mEvent.eventType.
    */
   public IEventType mSelectedEventType;

   /**
    * Rebuilt on every onStart, and onClick sends any view in it to eventClicked.
    */
   public List<Button> mEventButtons;

   /**
    * Resolves button tags in eventClicked, while the injected gEventFactory below goes to the
    * loader.
    */
   @Inject public IEventFactory eventFactory;

   @Inject @NonNull public IEventFactory gEventFactory;

   @Inject @NonNull public SyncUtilities gSyncUtilities;

   /**
    * One picker instance is reused, and onClick checks isAdded so it is not shown twice.
    */
   public final TimePickerDialogFragment mTimePickerDialogFragment =
         new TimePickerDialogFragment();

   /**
    * Result of one background load; event is null for a non-basketball event, and players is empty
    * when the event has no team.
    */
   public static class EventLoadResult {
      public BasketballEvent event;
      /**
       * Starts empty, so an event with no team yields no rows; when filled by readRoster, index 0
       * is the team row.
       */
      public List<Player> players = new ArrayList<>();
   }

   public static class HeaderHolder {
      public TextView textView;
   }

   public static class TextHolder {
      public TextView textView;
   }

   public static class PairHolder {
      public TextView firstText;
      public TextView secondText;
   }

   /**
    * A position in this array is the custom-type spinner position used on load.
    */
   public final BasketballEventType[] mCustomEventTypes = new BasketballEventType[]{
         BasketballEventType.CUSTOM_CHARGE_TAKEN,
         BasketballEventType.CUSTOM_DEFLECTION,
         BasketballEventType.CUSTOM_HUSTLE_PLAY};

   /**
    * Position 0 is offensive, and the literal "Offensive" is compared both on load and on Save.
    */
   public final String[] mIsOffenseOptions = new String[]{"Offensive", "Defensive"};

   /**
    * A "CANCEL" tag resets the panel; any other tag becomes the selected type, and hiding the shot
    * panel is what lets Save pass its visibility check.
    */
   public void eventClicked(View v) {
      String tag = (String) v.getTag();

      if ("CANCEL".equals(tag)) {
         // Reset this button list
         resetButtons();
         return;
      }

      mSelectedEventType = eventFactory.getByStringType(tag);
      gEvents.setText(mSelectedEventType.getName());

      gShotEvents.setVisibility(View.INVISIBLE);
   }

   public void onCanceled() {
      // not implemented
   }

   /**
    * Dispatches by view id across time, Save, Cancel, Delete and the event buttons.
    */
   @Override public void onClick(View v) {
      if (v.getId() == gPeriod.getId() || v.getId() == gTime.getId()) {
         if (mEvent != null && !mTimePickerDialogFragment.isAdded()) {
            // Splits the elapsed game time into quarter and seconds left, so 125 seconds left
            // opens the picker at 2 minutes and 5 seconds.
            final QuarterTimeRemaining quarterTimeRemaining =
                  BasketballGameTimeService.getQuarterTimeRemaining(mEvent.gameTime, getPreferences());

            mTimePickerDialogFragment.setArguments(
                  quarterTimeRemaining.getQuarter(), quarterTimeRemaining.getTimeRemaining() / 60,
                  quarterTimeRemaining.getTimeRemaining() % 60, mEvent.gameCreatorGuid, true);

            mTimePickerDialogFragment.show(getSupportFragmentManager(), "any-tag");
         }
      }
      else if (v.getId() == gSave.getId()) {
         // Shot data is rewritten only when a court location exists and the stored event type is a
         // shot type.
         if (mSelectedCourtLocation != null && mEvent.eventType instanceof BasketballEventType && (
               (BasketballEventType) mEvent.eventType).isShot()) {
            // A visible panel means the court was tapped but no shot type was picked yet, so Save
            // stops here and shows a hint.
            if (gShotEvents.getVisibility() == View.VISIBLE) {
               Toast.makeText(this, R.string.tap_court_to_determine_shot_location, Toast.LENGTH_LONG)
                   .show();
               return;
            }

            // court location was specified; update shot info
            final BasketballShotEvent shotEvent = (BasketballShotEvent) mEvent;
            shotEvent.ShotLocationX = mSelectedCourtLocation.x;
            shotEvent.ShotLocationY = mSelectedCourtLocation.y;

            // update points and angles and whatnot
            final CourtPoint defaultLocation = Court.defaultPoint;
            // Angle and distance are measured from the court's default point to the tapped point,
            // and the distance is divided by 12 before storing, so 240 becomes 20.
            final PolarVector angleDistance = PolarVector.fromCoordinates(defaultLocation.x, defaultLocation.y,
                  mSelectedCourtLocation.x, mSelectedCourtLocation.y);
            shotEvent.shotAngle = angleDistance.angle;
            shotEvent.shotDistance = angleDistance.distance / 12f;

            BasketballEventType selectedEventType = (BasketballEventType) mSelectedEventType;
            shotEvent.attemptedPoints = selectedEventType.getAttemptedPoints();
            shotEvent.Points = selectedEventType.getPoints();
            shotEvent.shotMade = selectedEventType.isShotGood();
         }
         else if (gCustomType.getVisibility() == View.VISIBLE && mEvent instanceof BasketballCustomEvent) {
            // Stores the selected type's getType string as the custom event's name.
            BasketballCustomEvent customEvent = (BasketballCustomEvent) mEvent;
            customEvent.name = ((BasketballEventType) gCustomType.getSelectedItem()).getType();
         }
         else if (gCustomType.getVisibility() == View.VISIBLE && mEvent instanceof BasketballReboundEvent) {
            BasketballReboundEvent reboundEvent = (BasketballReboundEvent) mEvent;
            // The rebound spinner holds plain strings, so a selected "Offensive" sets isOffensive
            // true and "Defensive" sets it false.
            reboundEvent.isOffensive = "Offensive".equals(gCustomType.getSelectedItem());
         }

         // The player is updated only for events that belong to a team; an empty selection or the
         // team row clears the player.
         if (mEvent.teamCreatorGuid != null) {
            final Player player = (Player) gPlayer.getSelectedItem();
            // Position 0 is the team row, so it clears the player just like an empty selection.
            if (player == null || gPlayer.getSelectedItemPosition() == 0) {
               mEvent.playerCreatorGuid = null;
               mEvent.playerId = 0L;
            }
            else {
               mEvent.playerCreatorGuid = player.CreatorGuid;
               mEvent.playerId = player.id;
            }
         }

         // Saves through the same call the delete path uses, then broadcasts a refresh tagged with
         // this screen's URI before returning RESULT_OK.
         mEvent.submitToApi(database, gSyncUtilities);

         LocalBroadcastManager.getInstance(this)
             .sendBroadcast(new Intent(GameDetail.ACTION_REFRESH)
                   .putExtra(Entry.KEY_FRAGMENT, URI));

         setResult(RESULT_OK);

         finish();
      }
      else if (v.getId() == gCancel.getId()) {
         setResult(RESULT_CANCELED);

         finish();
      }
      else if (v.getId() == gDelete.getId()) {

         // After the user confirms, the event is marked deleted and submitted with the same call
         // as Save. Unlike Save, this path sends no refresh broadcast.
         new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.delete_event_title))
             .setMessage(R.string.deleting_event_will_remove_event_from_the_play_by_play_of_the_game_)
             .setPositiveButton(R.string.yes, (dialog, which) -> {
                mEvent.delete();
                mEvent.submitToApi(database, gSyncUtilities);
                setResult(RESULT_OK);
                finish();
             })
             .setNegativeButton(android.R.string.no, null)
             .show();
      }
      else if (mEventButtons.contains(v)) {
         // Any of the shot-type buttons registered in onStart.
         eventClicked(v);
      }
   }

   /**
    * Keeps the tapped point for Save and shows the shot groups that fit its zone.
    */
   @Override public void onCourtTapped(@NonNull CourtPoint courtPoint) {
      // save selected location for later processing
      mSelectedCourtLocation = courtPoint;

      showCourtTappedOptions(courtPoint);
   }

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      sendScreenViewToMetrics(TAG);

      setContentView(R.layout.event_edit_bball);
   }

   /**
    * The bundle is the intent extras passed by initLoader; with no event guid there, no loader is
    * created and the screen keeps its empty state.
    */
   @Override public Loader<EventLoadResult> onCreateLoader(int id, final Bundle data) {
      // read event guid
      Guid eventCreatorGuid = data == null ? null : Guid.fromString(
            data.getString(EXTRA_EVENT_CREATOR_GUID));

      if (eventCreatorGuid == null) {
         if (!DebugFlags.loggingDisabled) {
            Log.e(TAG, "Event not sent to loader");
         }
         return null;
      }

      mProgress.setVisibility(View.VISIBLE);

      // requireNonNull throws here if the game preferences are not available.
      return new EventLoader(this, this.database, this.gEventFactory, Objects.requireNonNull(getPreferences()),
          eventCreatorGuid);
   }

   @Override public void onLoaderReset(Loader<EventLoadResult> loader) {
      mProgress.setVisibility(View.GONE);
   }

   /**
    * The home button leaves the screen just like Cancel, with RESULT_CANCELED.
    */
   @Override public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
         case android.R.id.home:
            // finish the activity
            setResult(RESULT_CANCELED);
            finish();
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Save and Delete are left out here and get their listeners once loading succeeds. The court
    * stays hidden until the event shows whether it has a position.
    */
   @Override public void onStart() {
      super.onStart();

      gCancel.setOnClickListener(this);

      gPeriod.setOnClickListener(this);
      gTime.setOnClickListener(this);

      gShotEvents.setVisibility(View.INVISIBLE);

      gCourt.setVisibility(View.GONE);
      gCourt.setCourtTappedListener(this);

      mEventButtons = new ArrayList<>(15);
      mEventButtons.add(mShotButton);
      mEventButtons.add(mTwoPtMadeButton);
      mEventButtons.add(mThreePtMissedButton);
      mEventButtons.add(mFtMadeButton);
      mEventButtons.add(mFtMissedButton);
      mEventButtons.add(mTipMadeButton);
      mEventButtons.add(mTipMissedButton);

      for (Button button : mEventButtons) {
         button.setOnClickListener(this);
      }

      // initLoader with id 0 reuses a running or finished loader after a restart instead of
      // reading the event again.
      Bundle extras = getIntent().getExtras();

      // initialize the loader
      getSupportLoaderManager().initLoader(0, extras, this);
   }

   /**
    * Converts the picked quarter and clock into elapsed game seconds; 3 minutes 15 seconds passes
    * 195 seconds left for that quarter.
    */
   @Override
   public void onTimeSelected(long quarter, long minutes, long seconds) {
      if (mEvent == null) {
         if (!DebugFlags.loggingDisabled) {
            Log.w(TAG, "Missing event; time change ignored");
         }
         return;
      }

      // convert the picked quarter and clock time to elapsed game time
      final long gameTime =
            BasketballGameTimeService.getElapsedGameSeconds(quarter, minutes * 60 + seconds, getPreferences());

      // Only a changed time triggers the play-sequence reorder, which is called with the database
      // right away rather than on Save.
      if (gameTime != mEvent.gameTime) {
         mEvent.gameTime = gameTime;
         Event.reorderPlaySequenceBasedOnTime(database, mEvent);

         updateTimeLabels(mEvent.gameTime);
      }
   }

   /**
    * When shot locations are tracked, this hides the type panel and restores the loaded court
    * point, which may be null. The buttons are deactivated either way.
    */
   public void resetButtons() {
      // Hide all the shot types
      final BasketballGamePreference preference = getPreferences();

      if (preference != null && preference.trackShotLocation) {
         gShotEvents.setVisibility(View.INVISIBLE);

         // Set the shot maker dot back to its initial location
         mSelectedCourtLocation = mOriginalCourtLocation;
         gCourt.setInitialLocation(mSelectedCourtLocation);
      }

      // Deactivate all buttons
      for (Button button : mEventButtons) {
         button.setActivated(false);

      }
   }

   private void finishEdit(int result) {
      setResult(result);
      finish();
   }

   @Override public void onLoadFinished(Loader<EventLoadResult> loader, EventLoadResult data) {
      // data is null when no event matched the guid, and event is null when the match was not a
      // basketball event; both close the screen.
      if (data == null || data.event == null) {
         if (!DebugFlags.loggingDisabled) {
            Log.e(TAG, "missing data");
         }
         Toast.makeText(this, "Could not load event.", Toast.LENGTH_LONG)
             .show();
         mProgress.setVisibility(View.GONE);
         finish();
         return;
      }

      mEvent = data.event;

      // For shots, the type comes from the stored shot data, so saving without picking a new type
      // keeps its points.
      mSelectedEventType = mEvent instanceof BasketballShotEvent
            ? BasketballEvent.getShotType((BasketballShotEvent) mEvent)
            : mEvent.eventType;

      gShotEvents.setVisibility(View.INVISIBLE);

      // A stored 0 on either axis counts as having no location, so the court stays hidden.
      if (mEvent.eventType instanceof BasketballEventType && ((BasketballEventType) mEvent.eventType).isShot()
          && !Integer.valueOf(0).equals(mEvent.ShotLocationX) && !Integer.valueOf(0).equals(mEvent.ShotLocationY)) {
         mSelectedCourtLocation = new CourtPoint(mEvent.ShotLocationX, mEvent.ShotLocationY);
         mOriginalCourtLocation = mSelectedCourtLocation;

         // This also makes the shot-type panel visible, which the Save branch checks.
         showCourtTappedOptions(mSelectedCourtLocation);
         gCourt.setInitialLocation(mOriginalCourtLocation);

         gCourt.setVisibility(View.VISIBLE);
      }
      else {
         gCourt.setVisibility(View.GONE);
      }

      //event name
      if (mEvent instanceof BasketballShotEvent) {
         final BasketballShotEvent shotEvent = (BasketballShotEvent) mEvent;
         gEvents.setText(BasketballEvent.getShotType(shotEvent).getName());
      }
      else {
         gEvents.setText(data.event.eventType.getName());
      }

      //team name
      final Guid teamCreatorGuid = mEvent.teamCreatorGuid;
      // With no team, the team name label is left as it is.
      if (teamCreatorGuid == null) {
         if (!DebugFlags.loggingDisabled) {
            Log.e(TAG, "Missing teamCreatorGuid");
         }
      }
      else {
         String name = null;
         // Any guid that does not match the home team is shown with the visitor team's name.
         if (teamCreatorGuid.equals(mHomeTeam.CreatorGuid)) {
            name = mHomeTeam.teamName;
         }
         else {
            name = mVisitorTeam.teamName;
         }
         gTeamName.setText(name);
      }

      //period and time
      updateTimeLabels(data.event.gameTime);

      final PlayerArrayAdapter playerArrayAdapter =
            new PlayerArrayAdapter(this, this, R.layout.spinner_row,
                  android.R.id.text2, data.players);

      gPlayer.setAdapter(playerArrayAdapter);

      // Finds the roster position holding the event's player; with no player or no match it stays
      // 0, the team row.
      int count = data.players.size();
      int searchIndex = 0;
      if (mEvent.playerCreatorGuid != null) {
         for (int itemIndex = 0; itemIndex < count; itemIndex++) {
            Player anotherPlayer = data.players.get(itemIndex);
            if (anotherPlayer != null && mEvent.playerCreatorGuid.equals(anotherPlayer.CreatorGuid)) {
               searchIndex = itemIndex;
               break;
            }
         }
      }
      gPlayer.setSelection(searchIndex);

      // Reused for the type spinner; -1 keeps gCustomType hidden.
      searchIndex = -1; // default to not found

      ArrayAdapter<?> eventTypeArrayAdapter = null;
      // The stored name is matched against each option's getName, and a match also becomes the
      // event label.
      if (mEvent instanceof BasketballCustomEvent) {
         final BasketballCustomEvent customEvent = (BasketballCustomEvent) mEvent;
         eventTypeArrayAdapter = new EventTypeArrayAdapter(this, this,
               android.R.layout.simple_list_item_1,
               android.R.id.text1, mCustomEventTypes);
         if (Strings.notEmpty(customEvent.name)) {
            for (int itemIndex = 0; itemIndex < mCustomEventTypes.length; itemIndex++) {
               final BasketballEventType eventType = mCustomEventTypes[itemIndex];
               final String eventTypeName = eventType == null ? null : eventType.getName();
               if (eventType != null && customEvent.name.equals(eventTypeName)) {
                  searchIndex = itemIndex;
                  gEvents.setText(eventType.getName());
                  break;
               }
            }
         }
      }
      else if (mEvent instanceof BasketballReboundEvent) {
         // One of the two options always matches, so rebounds always show the spinner with
         // offensive or defensive selected.
         final BasketballReboundEvent reboundEvent = (BasketballReboundEvent) mEvent;
         eventTypeArrayAdapter = new StringArrayAdapter(
               this, this, android.R.layout.simple_list_item_1,
               android.R.id.text1, mIsOffenseOptions);
         for (int itemIndex = 0; itemIndex < mIsOffenseOptions.length; itemIndex++) {
            final String optionName = mIsOffenseOptions[itemIndex];
            if (optionName != null &&
                ((optionName.equals("Offensive") && reboundEvent
                   .isOffensive) || (!optionName.equals("Offensive") && !reboundEvent.isOffensive))) {
               searchIndex = itemIndex;
               gEvents.setText(reboundEvent.isOffensive ? R.string.g_offensive : R.string.g_defensive);
               break;
            }
         }
      }
      else if (mEvent instanceof BasketballFoulEvent) {
         // Fouls and substitutions only change the label; searchIndex stays -1, so the spinner is
         // hidden.
         final BasketballFoulEvent foulEvent = (BasketballFoulEvent) mEvent;
         if (foulEvent.isTechnical) {
            gEvents.setText(R.string.g_technical);
         }
      }
      else if (mEvent instanceof BasketballSubstitutionEvent) {
         final BasketballSubstitutionEvent substitutionEvent = (BasketballSubstitutionEvent) mEvent;
         if (substitutionEvent.IsGoingIn) {
            gEvents.setText(R.string.g_is_going_in);
         }
         else {
            gEvents.setText(R.string.g_is_going_out);
         }
      }
      else {
         gCustomType.setVisibility(View.GONE);
      }

      if (searchIndex > -1) {
         gCustomType.setAdapter(eventTypeArrayAdapter);
         gCustomType.setSelection(searchIndex);
         gCustomType.setVisibility(View.VISIBLE);
      }
      else {
         gCustomType.setVisibility(View.GONE);
      }

      mProgress.setVisibility(View.GONE);

      // These buttons become clickable only after mEvent is set, so Save and Delete never run
      // before the load succeeds.
      gDelete.setOnClickListener(this);
      gSave.setOnClickListener(this);
   }

   /**
    * Does nothing when the preferences are missing; otherwise 125 seconds left shows as "2:05"
    * next to the quarter label.
    */
   private void updateTimeLabels(long eventGameTime) {
      final BasketballGamePreference preference = getPreferences();
      if (preference == null) {
         return;
      }

      final QuarterTimeRemaining quarterTimeRemaining =
            BasketballGameTimeService.getQuarterTimeRemaining(eventGameTime, preference);
      final String period = BasketballGameTimeService.getQuarterLabel(eventGameTime, preference);

      gPeriod.setText(period);
      gTime.setText(String.format(Locale.US, "%d:%02d", (quarterTimeRemaining.getTimeRemaining() / 60),
            (quarterTimeRemaining.getTimeRemaining() % 60)));
   }

   /**
    * All groups are hidden first and then shown by zone: either three-point test shows the 3-point
    * group, the key shows free throws, and 2-pointers show unless the far test is true, so a
    * near-but-not-far point shows both 2 and 3.
    */
   private void showCourtTappedOptions(CourtPoint courtPoint) {
      // The Court was tapped configure the buttons accordingly
      g2PtEvents.setVisibility(View.GONE);
      g3PtEvents.setVisibility(View.GONE);
      gFtEvents.setVisibility(View.GONE);

      final boolean isFormerThreePointLine = CourtGeometry.isThreePointerNear(courtPoint);
      final boolean isNewThreePoint = CourtGeometry.isThreePointerFar(courtPoint);
      final boolean isKey = CourtGeometry.isInKeyArea(courtPoint);

      if (isFormerThreePointLine || isNewThreePoint) {
         // Display the 3 pointers
         g3PtEvents.setVisibility(View.VISIBLE);
      }

      if (isKey) {
         // Display freethrow types
         gFtEvents.setVisibility(View.VISIBLE);
      }

      if (!isNewThreePoint) {
         //Display 2 pointers
         g2PtEvents.setVisibility(View.VISIBLE);
      }
      // Display the normal shots
      gShotEvents.setVisibility(View.VISIBLE);
   }

   /**
    * Calling onContentChanged in the constructor marks content as changed, so the first
    * onStartLoading forces a load, and later starts without a change keep the cached result.
    */
   public static class EventLoader extends AsyncTaskLoader<EventLoadResult> {

      @NonNull
      public final SQLiteDatabase database;
      @NonNull
      public final IEventFactory eventFactory;
      /**
       * Not annotated like the other fields, but the constructor takes it as non-null and it is
       * passed on to the roster query.
       */
      public final GamePreference preference;
      @NonNull
      public final Guid eventCreatorGuid;

      public EventLoader(@NonNull Context context,
                         @NonNull SQLiteDatabase database,
                         @NonNull IEventFactory eventFactory,
                         @NonNull GamePreference preference,
                         @NonNull Guid eventCreatorGuid) {
         super(context);

         this.database = database;
         this.eventFactory = eventFactory;
         this.preference = preference;
         this.eventCreatorGuid = eventCreatorGuid;

         onContentChanged();
      }

      /**
       * Returns null when no event matches. For a non-basketball event it leaves event null but
       * still reads the roster.
       */
      @Override public EventLoadResult loadInBackground() {
         EventLoadResult data = new EventLoadResult();

         Event event = Event.getByCreatorGuid(this.database, this.eventFactory, this.eventCreatorGuid);

         if (event == null) {
            data = null;
            if (!DebugFlags.loggingDisabled) {
               Log.e(TAG, "Could not load event " + eventCreatorGuid);
            }
         }
         else {
            if (event instanceof BasketballEvent) {
               data.event = (BasketballEvent) event;
            }
            else {
               if (!DebugFlags.loggingDisabled) {
                  Log.e(TAG, "Loaded non-basketball event " + eventCreatorGuid);
               }
            }

            final Guid teamGUID = event.teamCreatorGuid;
            // With no team, players stays empty.
            if (teamGUID != null) {
               // Get the roster & fill in players arraylist with player data
               final Cursor cursor = TeamSeason.getTeamGameRosterInfoCursor(this.database, teamGUID,
                     event.gameCreatorGuid, preference);
               // The cursor is closed in finally even if reading the rows throws.
               try {
                  data.players = readRoster(cursor);
               }
               finally {
                  cursor.close();
               }
            }
         }

         return data;
      }

      /**
       * Column indexes are looked up once before the loop. The team row goes first with id 0 and a
       * fresh random guid, so Save's position-0 rule clears the player.
       */
      public final List<Player> readRoster(Cursor rosterCursor) {
         final List<Player> roster = new ArrayList<>();

         final int jerseyIndex = rosterCursor.getColumnIndex("jersey");
         final int firstNameIndex = rosterCursor.getColumnIndex("firstName");
         final int lastNameIndex = rosterCursor.getColumnIndex("lastName");
         final int playerIdIndex = rosterCursor.getColumnIndex("_id");
         final int creatorGuidIndex = rosterCursor.getColumnIndex("creatorGuid");

         // first entry stands for the team itself rather than a player
         final Player nonPlayer = new Player();
         nonPlayer.JerseyNumber = "";
         nonPlayer.LastName = "Team";
         nonPlayer.id = 0L;
         nonPlayer.CreatorGuid = Guid.randomGuid();
         roster.add(nonPlayer);

         while (rosterCursor.moveToNext()) {
            final Player thisPlayer = new Player();
            thisPlayer.JerseyNumber = rosterCursor.getString(jerseyIndex);
            thisPlayer.FirstName = rosterCursor.getString(firstNameIndex);
            thisPlayer.LastName = rosterCursor.getString(lastNameIndex);
            // A null id column comes back as null through getLongOrNull.
            thisPlayer.id = DB.getLongOrNull(rosterCursor, playerIdIndex);
            thisPlayer.CreatorGuid = DB.getGuid(rosterCursor, creatorGuidIndex);
            roster.add(thisPlayer);
         }

         return roster;
      }

      /**
       * Loads only when content was marked changed; otherwise the previous result stays in use.
       */
      @Override public void onStartLoading() {
         if (takeContentChanged())
            forceLoad();
      }

      @Override public void onStopLoading() {
         // Attempt to cancel the current load task if possible.
         cancelLoad();
      }
   }
}
