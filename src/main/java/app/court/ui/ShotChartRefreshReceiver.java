/*
 * Reloads shot-chart data on a refresh broadcast, but only while the fragment is attached and the
 * game screen is showing the chart.
 */
package app.court.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsanex.basketball.activities.GameDetail;
import com.belsanex.basketball.activities.ShotChart;

public class ShotChartRefreshReceiver extends BroadcastReceiver {

    public final ShotChart shotChart;

    public ShotChartRefreshReceiver(final ShotChart shotChart) {
        super();
        this.shotChart = shotChart;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (this.shotChart.getActivity() == null) {
            return;
        }

        // The host activity is cast to the game detail screen, so this receiver works only for a
        // chart hosted there.
        final GameDetail gameDetail = (GameDetail) this.shotChart.getActivity();
        if (gameDetail.isShotChartVisible()) {
            this.shotChart.getShots();
        }
    }
}
