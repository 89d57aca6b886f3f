/*
 * SimpleAdapter binder that formats the text1 cell as a number label, writing a dash for an empty
 * value and adding a leading hash where one is missing.
 */
package app.court.ui;

import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.db.util.ArrayUtils;
import app.text.StringHelper;

import com.belsanex.basketball.activities.ShotChart;

public class ShotChartCellBinder implements SimpleAdapter.ViewBinder {

    public ShotChartCellBinder(final ShotChart.ShotChartPalette shotChartPalette) {
    }

    @Override
    public boolean setViewValue(final View view, final Object data, final String textRepresentation) {

        if (view.getId() == android.R.id.text1) {
            final TextView textView = (TextView) view;

            String text = textRepresentation;
            // Example: "7" is shown as "#7", "#7" is left as it is, and an empty value becomes
            // "-".
            if (ArrayUtils.isEmpty(textRepresentation)) {
                text = "-";
            }
            else if (!text.startsWith("#")) {
                text = StringHelper.concatStrings("#", textRepresentation);
            }
            textView.setText(text);

            return true;
        }

        // Returning false lets SimpleAdapter apply its default binding to every other view.
        return false;
    }
}
