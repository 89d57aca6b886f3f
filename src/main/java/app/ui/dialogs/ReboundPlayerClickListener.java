/*
 * Turns a tap on a player row in the rebound dialog into a result for the dialog's target
 * fragment. The tapped view's tag holds the lineup player. Its team-season id, its player id and a
 * rebound type go back as intent extras with an OK result. The dialog is dismissed whether or not
 * the view had a tag.
 */
package app.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belsanex.basketball.data.BasketballLineupPlayer;
import com.belsanex.basketball.dialogs.ReboundDialogFragment;
import com.belsanex.basketball.enums.BasketballEventType;

/**
 * Click handler for {@link com.belsanex.basketball.dialogs.ReboundDialogFragment}
 */
public class ReboundPlayerClickListener implements View.OnClickListener
{
    public final ReboundDialogFragment fragment;

    public ReboundPlayerClickListener(ReboundDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        // An untagged view sends no result at all, so the target hears nothing and the dialog
        // simply closes.
        if (view.getTag() != null)
        {
            BasketballLineupPlayer player = (BasketballLineupPlayer) view.getTag();
            Intent i = new Intent();
            i.putExtra("RRS_TeamSeason_CreatorGuid", player.teamSeasonCreatorGuid.toString());
            // A missing player id is sent as a null extra rather than failing on toString.
            i.putExtra("RRS_Player_CreatorGuid", player.playerCreatorGuid == null ? null : player.playerCreatorGuid.toString());
            // A player on the team the fragment marks as offensive counts as an offensive rebound;
            // a player on any other team counts as a defensive one.
            i.putExtra("RRS_EventType", player.teamSeasonCreatorGuid.equals(this.fragment.mOffensiveTeamCreatorGuid) ? BasketballEventType.OFF_REBOUND : BasketballEventType.DEF_REBOUND);
            this.fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_OK, i);
        }
        fragment.dismissAllowingStateLoss();
    }
}
