/*
 * Hosts GamePreferencesFragment in a toolbar activity, handing it the launching intent's extras as
 * its arguments and registering itself as the fragment's change listener. The activity reports
 * RESULT_OK to its caller when the fragment signals a change or when the Up button is pressed. If
 * the intent carries no extras, it closes at once without showing the fragment.
 */
package com.belsanex.basketball.preferences;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.ui.prefs.GamePreferencesFragment;
import app.util.DebugFlags;

import com.belsanex.basketball.R;
import com.belsanex.shared.activities.StatwareBaseActivity;

public class GamePrefs extends StatwareBaseActivity implements GamePreferencesFragment.PreferencesChangedListener
{
    public static final String TAG = "ds.bb.GamePrefs";

    @Override
    public void OnPreferencesChanged()
    {
        this.setResult(RESULT_OK);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        sendScreenViewToMetrics(TAG);

        setContentView(R.layout.generic_toolbar_framelayout_activity);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        Bundle extras = getIntent().getExtras();

        // Without extras the fragment would have no arguments, so the activity finishes before
        // adding it, and the return stops the rest of onCreate from running.
        if(extras == null)
        {
            if(!DebugFlags.loggingDisabled)
            {
                Log.e(TAG, "missing extras; will now close Game Preferences before loading");
            }

            finish();

            return;
        }

        GamePreferencesFragment gamePrefFrag = new GamePreferencesFragment();
        gamePrefFrag.setArguments(extras);
        gamePrefFrag.setListener(this);

        // Replace leaves only this fragment in the content container.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, gamePrefFrag).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            case android.R.id.home:
                // Up reports RESULT_OK whether or not anything changed, then finishes.
                setResult(RESULT_OK);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
