/*
 * Shows a full-screen rebound dialog with two columns, home and away, each holding a team-name
 * heading, one button per player and a trailing team button. newInstance stores the names, the
 * team GUIDs as strings, both player lists and the offensive team GUID in the arguments, and
 * onCreate restores them into public fields. onCreateView sorts both lists, checks that each
 * player belongs to its column's team, and tags every button with a BasketballLineupPlayer. All
 * player and team buttons share one ReboundPlayerClickListener, and the cancel button gets a
 * ReboundDialogClickListener; both receive this fragment. onStart then stretches the dialog window
 * to fill the screen.
 */
package com.belsanex.basketball.dialogs;

import com.belsanex.basketball.R;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import app.fragment.BaseDialogFragment;
import app.ui.dialogs.ReboundDialogClickListener;
import app.ui.dialogs.ReboundPlayerClickListener;

import com.belsanex.basketball.data.BasketballLineupPlayer;
import com.belsanex.shared.BusinessRuleViolationException;
import com.belsanex.shared.util.Guid;

import java.util.ArrayList;
import java.util.Collections;

public class ReboundDialogFragment extends BaseDialogFragment {
   public static final String TAG = "ds.bb.ReboundDialog";

   // Keys for data passed into this dialog via arguments
   public static final String BUNDLE_ARGS_KEY_HOME_TEAM_NAME = "homeTeamName";
   public static final String BUNDLE_ARGS_KEY_HOME_TEAM_GUID = "homeTeamGuid";
   public static final String BUNDLE_ARGS_KEY_HOME_PLAYERS = "homePlayers";
   public static final String BUNDLE_ARGS_KEY_AWAY_TEAM_NAME = "awayTeamName";
   public static final String BUNDLE_ARGS_KEY_AWAY_TEAM_GUID = "awayTeamGuid";
   public static final String BUNDLE_ARGS_KEY_AWAY_PLAYERS = "awayPlayers";
   public static final String BUNDLE_ARGS_KEY_OFFENSIVE_TEAM_GUID = "offensiveTeamGuid";
   
   public String mHomeTeamName;
   public Guid mHomeTeamCreatorGuid;
   public ArrayList<BasketballLineupPlayer> mHomePlayers;
   public String mAwayTeamName;
   public Guid mAwayTeamCreatorGuid;
   public ArrayList<BasketballLineupPlayer> mAwayPlayers;
   public Guid mOffensiveTeamCreatorGuid;

   /**
    * Each GUID is dereferenced with toString and each list with size, so null arguments fail here
    * rather than later in onCreate.
    */
   public static ReboundDialogFragment newInstance(
	   @NonNull final String homeTeamName,
	   @NonNull final String awayTeamName,
	   @NonNull final Guid homeTeamCreatorGuid,
	   @NonNull final Guid awayTeamCreatorGuid,
	   @NonNull final ArrayList<BasketballLineupPlayer> homePlayers,
	   @NonNull final ArrayList<BasketballLineupPlayer> awayPlayers,
	   @NonNull final Guid offensiveTeamCreatorGuid) {

	  final ReboundDialogFragment f = new ReboundDialogFragment();
	  String.format("Creating ReboundDialogFragment with %d home and %d away players", homePlayers.size(), awayPlayers.size());

	  // Put data into a serializable bundle and put into the dialog as arguments
	  Bundle args = new Bundle();
	  args.putString(BUNDLE_ARGS_KEY_HOME_TEAM_NAME, homeTeamName);
	  args.putString(BUNDLE_ARGS_KEY_AWAY_TEAM_NAME, awayTeamName);
	  args.putString(BUNDLE_ARGS_KEY_HOME_TEAM_GUID, homeTeamCreatorGuid.toString());
	  args.putString(BUNDLE_ARGS_KEY_AWAY_TEAM_GUID, awayTeamCreatorGuid.toString());
	  args.putSerializable(BUNDLE_ARGS_KEY_HOME_PLAYERS, homePlayers);
	  args.putSerializable(BUNDLE_ARGS_KEY_AWAY_PLAYERS, awayPlayers);
	  args.putString(BUNDLE_ARGS_KEY_OFFENSIVE_TEAM_GUID, offensiveTeamCreatorGuid.toString());
	  f.setArguments(args);
	  return f;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  sendScreenViewToMetrics(TAG);

	  final Bundle args = getArguments();
	  mHomeTeamName = args.getString(BUNDLE_ARGS_KEY_HOME_TEAM_NAME);
	  mAwayTeamName = args.getString(BUNDLE_ARGS_KEY_AWAY_TEAM_NAME);
	  mHomeTeamCreatorGuid = Guid.fromString(args.getString(BUNDLE_ARGS_KEY_HOME_TEAM_GUID));
	  mAwayTeamCreatorGuid = Guid.fromString(args.getString(BUNDLE_ARGS_KEY_AWAY_TEAM_GUID));
	  // Either list can come back null if its key is absent; onCreateView substitutes an empty
	  // list.
	  mHomePlayers = (ArrayList<BasketballLineupPlayer>) args.getSerializable(BUNDLE_ARGS_KEY_HOME_PLAYERS);
	  mAwayPlayers = (ArrayList<BasketballLineupPlayer>) args.getSerializable(BUNDLE_ARGS_KEY_AWAY_PLAYERS);
	  // Parsed in the same way as the two team GUIDs and stored in its own field.
	  mOffensiveTeamCreatorGuid = Guid.fromString(args.getString(BUNDLE_ARGS_KEY_OFFENSIVE_TEAM_GUID));
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  // set the title
	  getDialog().setTitle(getString(R.string.rebound_dialog_title));
	  View v = inflater.inflate(R.layout.dialog_rebound, container, false);
	  final LinearLayout llHome = (LinearLayout) v.findViewById(R.id.linearLayoutReboundHome);
	  final LinearLayout llAway = (LinearLayout) v.findViewById(R.id.linearLayoutReboundAway);

	  // cancel button
	  final Button cancelDialogButton = (Button) v.findViewById(android.R.id.button1);
	  cancelDialogButton.setOnClickListener(new ReboundDialogClickListener(this));

	  // A null list becomes empty, so that column shows only its heading and team button;
	  // otherwise the list is sorted in place by natural ordering.
	  if (mHomePlayers == null) {
		 mHomePlayers = new ArrayList<>();			 
	  } else {
		 Collections.sort(mHomePlayers);
	  }
	  if (mAwayPlayers == null) {
		 mAwayPlayers = new ArrayList<>();			 
	  } else {
		 Collections.sort(mAwayPlayers);
	  }

	  // A single listener instance serves every player and team button on both sides, so it must
	  // tell the choices apart by the view's tag.
	  final ReboundPlayerClickListener reboundOnClickListener = new ReboundPlayerClickListener(this);
	  // home team
	  // set the home title and other attributes
	  final TextView homeTitleTextView = new TextView(getActivity());
	  // one layout params instance is shared by all views below
	  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	  homeTitleTextView.setGravity(Gravity.CENTER);
	  homeTitleTextView.setText(mHomeTeamName);
	  homeTitleTextView.setLayoutParams(layoutParams);
	  // Fixing the heading at exactly two lines gives both columns the same heading height whether
	  // a team name wraps or not, so the player buttons start level.
	  homeTitleTextView.setMinLines(2);
	  homeTitleTextView.setMaxLines(2);
	  llHome.addView(homeTitleTextView);
	  for (final BasketballLineupPlayer homePlayer : mHomePlayers) {
		 // A player whose team-season GUID is null or differs from the home team GUID makes
		 // onCreateView throw, so the dialog cannot be built; one away player placed in the home
		 // list is enough to trigger this.
		 if (homePlayer.teamSeasonCreatorGuid == null || !homePlayer.teamSeasonCreatorGuid.equals(mHomeTeamCreatorGuid))
			throw new BusinessRuleViolationException(String.format("Invalid player/team id for playerCreatorGuid %s and teamCreatorGuid %s", homePlayer.playerCreatorGuid, mHomeTeamCreatorGuid));

		 // set the home player button and other attributes
		 final Button b = new AppCompatButton(getActivity());
		 b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		 b.setText(String.format("#%s %s", homePlayer.jersey, homePlayer.lastName == null ? "" : homePlayer.lastName));
		 b.setLayoutParams(layoutParams);
		 b.setTag(homePlayer);
		 b.setOnClickListener(reboundOnClickListener);
		 llHome.addView(b);
	  }
	  // The team button is added after all player buttons and tagged with a lineup player built
	  // from the team GUID, so the shared listener receives it like any player.
	  final BasketballLineupPlayer homeTeamPlayer = new BasketballLineupPlayer(mHomeTeamCreatorGuid);
	  final AppCompatButton teamHomeButton = new AppCompatButton(getActivity());
	  teamHomeButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
	  teamHomeButton.setText(getResources().getString(R.string.team_string));
	  teamHomeButton.setLayoutParams(layoutParams);
	  teamHomeButton.setTag(homeTeamPlayer);
	  teamHomeButton.setOnClickListener(reboundOnClickListener);
	  llHome.addView(teamHomeButton);

	  // away team
	  // set the away title and other attributes
	  final TextView awayTitleTextView = new TextView(getActivity());
	  awayTitleTextView.setGravity(Gravity.CENTER);
	  awayTitleTextView.setText(mAwayTeamName);
	  awayTitleTextView.setLayoutParams(layoutParams);
	  awayTitleTextView.setMinLines(2);
	  awayTitleTextView.setMaxLines(2);
	  llAway.addView(awayTitleTextView);
	  for (final BasketballLineupPlayer player : mAwayPlayers) {
		 // Same check as for the home column, but against the away team GUID.
		 if (player.teamSeasonCreatorGuid == null || !player.teamSeasonCreatorGuid.equals(mAwayTeamCreatorGuid))
			throw new BusinessRuleViolationException(String.format("Invalid player/team id for playerCreatorGuid %s and teamCreatorGuid %s", player.playerCreatorGuid, mAwayTeamCreatorGuid));

		 // set the away player button and other attributes
		 final Button b = new AppCompatButton(getActivity());
		 b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		 // Only away player buttons are forced onto a single line; home player buttons can wrap
		 // onto more lines.
		 b.setSingleLine();
		 b.setText(String.format("#%s %s", player.jersey, player.lastName == null ? "" : player.lastName));
		 b.setLayoutParams(layoutParams);
		 b.setTag(player);
		 b.setOnClickListener(reboundOnClickListener);
		 llAway.addView(b);
	  }
	  final BasketballLineupPlayer awayTeamPlayer = new BasketballLineupPlayer(mAwayTeamCreatorGuid);
	  final AppCompatButton teamAwayButton = new AppCompatButton(getActivity());
	  teamAwayButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
	  teamAwayButton.setText(getResources().getString(R.string.team_string));
	  teamAwayButton.setLayoutParams(layoutParams);
	  teamAwayButton.setTag(awayTeamPlayer);
	  teamAwayButton.setOnClickListener(reboundOnClickListener);
	  llAway.addView(teamAwayButton);
	  return v;
   }

   /**
    * The window is sized in onStart because the dialog window exists by then; with MATCH_PARENT
    * for both width and height the dialog fills the screen, and a null window is skipped.
    */
   @Override
   public void onStart() {
	  super.onStart();
	  Window w = getDialog().getWindow();
	  if (w != null)
		 w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
   }
}
