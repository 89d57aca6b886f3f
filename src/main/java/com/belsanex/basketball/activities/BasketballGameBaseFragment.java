/*
 * Gives basketball scoring fragments access to their host activity's game state. onAttach captures
 * the host only when it is a BasketballGameBaseActivity, and onDetach clears it. Most getters
 * return null, or 0 for game time, while there is no host. getApp, getInjector and
 * sendScreenViewToMetrics call the host directly and throw NullPointerException without one.
 * setGameTime writes the host's shared mGameTime, so each fragment of one activity reads the same
 * clock.
 */
package com.belsanex.basketball.activities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.common.fragment.BaseFragment;

import com.belsanex.basketball.data.BasketballGamePreference;
import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.ContestTeam;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.SportApp;
import com.belsanex.shared.activities.GameBaseActivity;
import com.belsanex.shared.activities.StatwareBaseActivity;
import com.belsanex.shared.util.Guid;

import roboguice.inject.RoboInjector;

/**
 * BaseFragment for Basketball game scoring screens.
 */
public class BasketballGameBaseFragment<T extends BasketballGameBaseActivity>
        extends BaseFragment {

    /**
     * Null before onAttach, after onDetach, and when the host is some other activity type.
     */
    @Nullable
    public BasketballGameBaseActivity mActivity;

    public SportApp getApp() {
        return getParentActivity().getApp();
    }

    @Nullable
    public Contest getContest() {
        GameBaseActivity activity = getParentActivity();
        return activity == null ? null : activity.mContest;
    }

    @Nullable
    public SQLiteDatabase getDatabase() {
        StatwareBaseActivity activity = getParentActivity();
        return activity == null ? null : activity.database;
    }

    @Nullable
    public Guid getGameCreatorGuid() {
        GameBaseActivity activity = getParentActivity();
        return activity == null ? null : activity.gameCreatorGuid;
    }

    public long getGameTime() {
        GameBaseActivity activity = getParentActivity();
        // A detached fragment reports a game time of 0, the same as a clock at zero.
        return activity == null ? 0 : activity.mGameTime;
    }

    @Nullable
    public ContestTeam getHomeContestTeam() {
        GameBaseActivity activity = getParentActivity();
        return activity == null ? null : activity.mHomeContestTeam;
    }

    @Nullable
    public TeamSeason getHomeTeam() {
        GameBaseActivity activity = getParentActivity();
        return activity == null ? null : activity.mHomeTeam;
    }

    public RoboInjector getInjector() {
        return getParentActivity().injector;
    }

    @Nullable
    public TeamSeason getOnBehalfOf() {
        GameBaseActivity activity = getParentActivity();
        return activity == null ? null : activity.mOnBehalfOf;
    }

    /**
     * No null check here, so callers that dereference the result must first make sure the fragment
     * is attached.
     */
    public BasketballGameBaseActivity getParentActivity() {
        return mActivity;
    }

    @Nullable
    public BasketballGamePreference getPreferences() {
        BasketballGameBaseActivity activity = getParentActivity();
        // This delegates to the activity's lazy loader, so the first call can do a database read
        // and return null if loading fails.
        return activity == null ? null : activity.getPreferences();
    }

    @Nullable
    public ContestTeam getVisitorContestTeam() {
        GameBaseActivity activity = getParentActivity();
        return activity == null ? null : activity.mVisitorContestTeam;
    }

    @Nullable
    public TeamSeason getVisitorTeam() {
        GameBaseActivity activity = getParentActivity();
        return activity == null ? null : activity.mVisitorTeam;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // With any other context, mActivity stays null and the fragment behaves as detached.
        if (context instanceof BasketballGameBaseActivity) {
            mActivity = (BasketballGameBaseActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep using an activity it has left.
        mActivity = null;
    }

    public void sendScreenViewToMetrics(@NonNull String screenName) {
        getParentActivity().sendScreenViewToMetrics(screenName);
    }

    public void setGameTime(long gameTime) {
        // When detached, the new time is dropped without any notice.
        if (getParentActivity() != null) {
            getParentActivity().mGameTime = gameTime;
        }
    }
}
