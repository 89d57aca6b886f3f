/*
 * Reloads the game's contest record from the database and rewrites the game screen's title
 * whenever a refresh broadcast arrives.
 */
package app.court.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.ActionBar;

import com.belsanex.basketball.activities.GameDetail;
import com.belsanex.shared.Data.Contest;

public class GameDetailRefreshReceiver extends BroadcastReceiver {
    public final GameDetail gameDetail;

    public GameDetailRefreshReceiver(final GameDetail gameDetail) {
        super();
        this.gameDetail = gameDetail;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The reload is skipped while the database or game id is missing, while the screen is
        // finishing, or when no action bar is present to take the title.
        if (this.gameDetail.database == null || this.gameDetail.gameCreatorGuid == null || this.gameDetail.isFinishing()) {
            return;
        }

        final ActionBar actionBar = this.gameDetail.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        this.gameDetail.mContest = Contest.getByCreatorGuid(this.gameDetail.database, this.gameDetail.gameCreatorGuid);
        this.gameDetail.setTitle(actionBar);
    }
}
