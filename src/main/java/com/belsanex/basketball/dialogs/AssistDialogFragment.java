/*
 * Shows a dialog listing the lineup players who can be credited with an assist, plus an optional
 * team button, and reports the choice to a target fragment. newInstance packs the team GUID, the
 * optional current player GUID, the player list and the team-button flag into the argument bundle.
 * onCreate unpacks these into the public fields, and onCreateView turns them into one button per
 * player, each tagged with its BasketballLineupPlayer. onClick reads that tag and passes the
 * team-season GUID, the player GUID and the Assist event type to the target fragment through
 * onActivityResult, then dismisses the dialog. A target fragment must be set before a tagged
 * button is clicked, because onClick calls it with no null check.
 */
package com.belsanex.basketball.dialogs;

import com.belsanex.basketball.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.db.util.ArrayUtils;
import app.fragment.BaseDialogFragment;
import app.ui.dialogs.AssistDialogClickListener;

import com.belsanex.basketball.data.BasketballLineupPlayer;
import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.InvalidOrMissingGuidException;
import com.belsanex.shared.util.Guid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AssistDialogFragment extends BaseDialogFragment implements
   View.OnClickListener {
    public static final String      TAG                          = "ds.bb.AssistDialog";
    // Keys for data passed into this dialog via arguments
    public static final String    BUNDLE_ARGS_KEY_PLAYERS       = "players";
    public static final String    BUNDLE_ARGS_KEY_TEAM_GUID     = "teamGuid";
    public static final String    BUNDLE_ARGS_KEY_PLAYER_GUID   = "currentPlayerCreatorGuid";
    public static final String    BUNDLE_ARGS_KEY_SHOW_TEAM_BUTTON = "show_team";
    /**
     * Parsed from arguments in onCreate; onCreateView builds a lineup player from it to tag the
     * team button.
     */
    public Guid                mTeamCreatorGuid;
    /**
     * Stays null when no current player was passed or its string failed to parse; otherwise the
     * matching player gets no button.
     */
    public Guid                mCurrentPlayerCreatorGuid;
    /**
     * The default is replaced in onCreate by the flag stored in the arguments.
     */
    public boolean              mShowTeamButton              = true;
    public List<BasketballLineupPlayer> mPlayers;

    /**
     * GUIDs travel as strings and are rebuilt in onCreate, and the list is stored as a
     * Serializable, so the fragment can be recreated from its arguments alone; teamCreatorGuid and
     * players are dereferenced here and must not be null.
     */
    public static AssistDialogFragment newInstance(@NonNull final Guid teamCreatorGuid,
                                                   @Nullable final Guid currentPlayerCreatorGuid, @NonNull
                                                  final ArrayList<BasketballLineupPlayer> players, final
                                                  boolean showTeamButton) {

        final AssistDialogFragment f = new AssistDialogFragment();
        String.format(Locale.US, "Creating AssistDialogFragment with %d " +
                                 "players", players.size());
        // Put data into a serializable bundle and put into the dialog as arguments
        Bundle args = new Bundle();
        args.putString(BUNDLE_ARGS_KEY_TEAM_GUID, teamCreatorGuid.toString());
        // A null current-player GUID is stored as a null string, which onCreate checks with
        // ArrayUtils.isEmpty before trying to parse it.
        args.putString(BUNDLE_ARGS_KEY_PLAYER_GUID, currentPlayerCreatorGuid == null ? null :
           currentPlayerCreatorGuid.toString());
        args.putSerializable(BUNDLE_ARGS_KEY_PLAYERS, players);
        args.putBoolean(BUNDLE_ARGS_KEY_SHOW_TEAM_BUTTON, showTeamButton);
        f.setArguments(args);
        return f;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScreenViewToMetrics(TAG);

        Bundle args = getArguments();
        mTeamCreatorGuid = Guid.fromString(args.getString(BUNDLE_ARGS_KEY_TEAM_GUID));
        String strPlayerGuid = args.getString(BUNDLE_ARGS_KEY_PLAYER_GUID);
        try {
            // Only the player GUID is parsed inside the try; if parsing fails the error is logged
            // and the field keeps its prior value, null on a fresh instance.
            mCurrentPlayerCreatorGuid = ArrayUtils.isEmpty(strPlayerGuid)
               ? null
               : Guid.fromString(strPlayerGuid);
        } catch (InvalidOrMissingGuidException iomge) {
            Log.e(TAG, "Invalid playerCreatorGuid in onCreate: " + strPlayerGuid, iomge);
        }
        // The key can be missing, giving null here, which onCreateView replaces with an empty
        // list.
        mPlayers = (ArrayList<BasketballLineupPlayer>) args.getSerializable(BUNDLE_ARGS_KEY_PLAYERS);
        mShowTeamButton = args.getBoolean(BUNDLE_ARGS_KEY_SHOW_TEAM_BUTTON);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
       savedInstanceState) {
        // set the title
        getDialog().setTitle(getString(R.string.assist_dialog_title));
        View v = inflater.inflate(R.layout.dialog_assist, container, false);
        final LinearLayout llAssist = (LinearLayout) v.findViewById(R.id.linearLayoutAssist);

        // cancel button
        final Button cancelDialogButton = (Button) v.findViewById(android.R.id.button1);
        cancelDialogButton.setOnClickListener(new AssistDialogClickListener(this));

        // An empty list leaves only the optional team button; otherwise the list is sorted in
        // place by the players' natural ordering, so the field's order changes.
        if (mPlayers == null) {
            mPlayers = new ArrayList<>();
        } else {
            Collections.sort(mPlayers);
        }

        // Each player's playerCreatorGuid must be non-null, since equals is called on it; with
        // three players whose second matches mCurrentPlayerCreatorGuid, two buttons are added.
        for (final BasketballLineupPlayer player : mPlayers) {
            // don't add the current player to the list
            if (player.playerCreatorGuid.equals(mCurrentPlayerCreatorGuid))
                continue;

            // set the player button and other attributes
            final Button b = new Button(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout
               .LayoutParams.WRAP_CONTENT);
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // A null last name becomes an empty string, so jersey 23 with no name shows "#23 ".
            b.setText(String.format("#%s %s", player.jersey, player.lastName == null ? "" : player.lastName));
            b.setLayoutParams(layoutParams);
            // The tag is how onClick learns which player was chosen; the button itself holds no
            // other link to the data.
            b.setTag(player);
            b.setOnClickListener(this);
            llAssist.addView(b);
        }
        final LinearLayout.LayoutParams
           layoutParams =
           new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The team pseudo-player is built even when mShowTeamButton is false, but only tags a
        // button when the flag is set.
        BasketballLineupPlayer player = new BasketballLineupPlayer(mTeamCreatorGuid);
        if (mShowTeamButton) {
            final Button b = new Button(getActivity());
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            b.setText(getResources().getString(R.string.team_string));
            b.setLayoutParams(layoutParams);
            b.setTag(player);
            b.setOnClickListener(this);
            llAssist.addView(b);
        }
        return v;
    }

    @Override
    public final void onClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            // No player attached to the view: just close the dialog.
            this.dismissAllowingStateLoss();
            return;
        }
        BasketballLineupPlayer player = (BasketballLineupPlayer)tag;

        // Hand the selection back to the target fragment.
        Intent i = new Intent();
        // teamSeasonCreatorGuid is dereferenced, so every tagged player, including the team
        // pseudo-player, needs one.
        i.putExtra("RRS_TeamSeason_CreatorGuid", player.teamSeasonCreatorGuid.toString());
        if (player.playerCreatorGuid == null) {
            // The cast picks the Serializable overload, since a bare null is ambiguous among
            // putExtra overloads, and it still writes the key with a null value.
            i.putExtra("RRS_Player_CreatorGuid", (Serializable)null);
        } else {
            i.putExtra("RRS_Player_CreatorGuid", player.playerCreatorGuid.toString());
        }
        i.putExtra("RRS_EventType", BasketballEventType.Assist);
        final Fragment targetFragment = getTargetFragment();
        // The result is delivered by calling onActivityResult directly, using the request code
        // given with setTargetFragment, and the dialog is dismissed afterwards even if its state
        // was already saved.
        targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
        this.dismissAllowingStateLoss();
    }
}
