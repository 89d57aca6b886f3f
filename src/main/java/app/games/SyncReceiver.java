package app.games;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the games when the sync reports an update.
 */
public class SyncReceiver extends BroadcastReceiver {
    public final GamesLoader loader;

    public SyncReceiver(GamesLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        loader.onContentChanged();
    }
}
