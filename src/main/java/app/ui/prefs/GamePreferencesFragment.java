/*
 * Shows and edits one game's settings: the use-halves flag, the period and overtime lengths in
 * minutes, and jersey sorting. When the view is created, missing dependencies are fetched from the
 * activity's injector. The game id from the arguments is then used to load the game, its two team
 * seasons and the team it is recorded for, and the stored settings row for that game and team is
 * fetched or created. The form is seeded from that row. Each accepted change is written back at
 * once and the optional listener is told. onCreateView must run before any change arrives, since
 * it sets the row and the two length fields that onPreferenceChange uses.
 */
package app.ui.prefs;

import com.belsanex.basketball.R;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.text.StringHelper;
import app.util.AppUtils;
import app.util.DebugFlags;

import com.belsanex.basketball.data.BasketballGamePreference;
import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IGamePreferenceFactory;
import com.belsanex.shared.Data.TeamSeason;
import com.belsanex.shared.analytics.GoogleAnalyticsProvider;
import com.belsanex.shared.util.Guid;
import com.belsanex.shared.activities.GameBaseActivity;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.takisoft.preferencex.PreferenceFragmentCompat;

import roboguice.RoboGuice;

public class GamePreferencesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener
{
    /**
     * These two are kept as fields, unlike the two checkboxes, because change handling rewrites
     * their summaries.
     */
    public EditTextPreference periodLengthPreference;
    public EditTextPreference overtimeLengthPreference;
    /**
     * The stored settings row, edited in place; it is set in onCreateView and saved after each
     * accepted change.
     */
    public BasketballGamePreference gamePreference;
    /**
     * Optional and may be null; it is told after each saved change.
     */
    public PreferencesChangedListener listener;

    /**
     * Fields are injected where possible; onCreateView falls back to the activity's injector if
     * any of the three is still null.
     */
    @Inject
    public SQLiteDatabase gDatabase;

    @Inject
    public Tracker gTracker;

    @Inject
    public IGamePreferenceFactory gPrefFactory;

    public void setListener(@Nullable PreferencesChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, @Nullable String rootKey) {

        // Only loads the preference layout; the values are filled in later by onCreateView, once
        // the database is available.
        addPreferencesFromResource(R.xml.game_preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // If any one dependency is missing, all three are fetched again from the activity's
        // injector, replacing any that were already set.
        if ((this.gDatabase == null) || (this.gPrefFactory == null) || (this.gTracker == null)) {

            Injector injector = RoboGuice.getInjector(getActivity());
            this.gDatabase = injector.getInstance(SQLiteDatabase.class);
            this.gPrefFactory = injector.getInstance(IGamePreferenceFactory.class);
            this.gTracker = injector.getInstance(Tracker.class);
        }

        // Only the database is required here; a missing tracker just skips the screen-view report
        // below.
        if (this.gDatabase == null) {

            final String message = "database must not be null";
            if (!DebugFlags.loggingDisabled) {

                Log.e("ds.bb.GamePreferences", message);
            }
            throw new NullPointerException("missing database");
        }

        // The arguments must carry the game id; without them the form cannot be built.
        final Bundle args = getArguments();
        if (args == null) {

            final String message = "Missing arguments";
            if (!DebugFlags.loggingDisabled) {

                Log.e("ds.bb.GamePreferences", message);
            }
            throw new NullPointerException("missing arguments");
        }

        if (this.gTracker != null) {

            GoogleAnalyticsProvider
                    .sendScreenViewToMetrics(this.gTracker, "ds.bb.GamePreferences");
        }

        // The game id is read under the game activity's extra key; a null result stops here.
        final Guid gameCreatorGuid = Guid.fromString(
                args.getString(GameBaseActivity.EXTRA_GAME_CREATOR_GUID));
        if (gameCreatorGuid == null) {

            final String message = "gameCreatorGuid must not be null";
            if (!DebugFlags.loggingDisabled) {

                Log.e("ds.bb.GamePreferences", message);
            }
            throw new NullPointerException(
                    "missing gameCreatorGuid");
        }

        // The keys must exist in the loaded layout, since the calls below use the results without
        // a null check.
        final CheckBoxPreference useHalvesPreference = findPreference("pUseHalves");
        this.periodLengthPreference = findPreference("pPeriodLength");
        this.overtimeLengthPreference = findPreference("pOvertimeLength");
        final CheckBoxPreference sortByJersey = findPreference("pSortByJersey");

        // All four report to this fragment, which decides in onPreferenceChange whether to accept
        // each value.
        useHalvesPreference.setOnPreferenceChangeListener(this);
        this.periodLengthPreference.setOnPreferenceChangeListener(this);
        this.overtimeLengthPreference.setOnPreferenceChangeListener(this);
        sortByJersey.setOnPreferenceChangeListener(this);

        final Contest contest = Contest.getByCreatorGuid(this.gDatabase, gameCreatorGuid);
        if (contest == null) {

            final String message = StringHelper.concatAny(
                    "Missing game for gameCreatorGuid: ", gameCreatorGuid);
            if (!DebugFlags.loggingDisabled) {

                Log.e("ds.bb.GamePreferences", message);
            }
            throw new IllegalArgumentException(message);
        }
        final TeamSeason homeTeamSeason = TeamSeason.getByCreatorGuid(
                this.gDatabase, contest.homeTeamCreatorGuid);
        final TeamSeason awayTeamSeason = TeamSeason.getByCreatorGuid(
                this.gDatabase, contest.awayTeamCreatorGuid);

        // Picks which of the two teams the settings belong to; below, that team's id decides
        // whether the home or the away team-season id is stored with the row.
        final Guid onBehalfOfTeamCreatorGuid = contest.getOnBehalfOfTeamCreatorGuid(
                homeTeamSeason, awayTeamSeason);

        // Reads the existing row for this game and team, or makes a new one through the factory;
        // the cast requires the factory to build the basketball subtype.
        this.gamePreference = (BasketballGamePreference) GamePreference.getOrCreate(
                this.gPrefFactory
                , this.gDatabase
                , gameCreatorGuid
                , onBehalfOfTeamCreatorGuid
                , contest.gameId
                , onBehalfOfTeamCreatorGuid.equals(homeTeamSeason.CreatorGuid) ? homeTeamSeason.teamSeasonId : awayTeamSeason.teamSeasonId);

        // Seeds the widgets from the stored row, e.g. a period length of 8 shows the text "8" and
        // the summary "Current value: 8 minutes".
        useHalvesPreference.setChecked(this.gamePreference.useHalves);
        this.periodLengthPreference.setText(Integer.toString(this.gamePreference.periodLength));
        this.periodLengthPreference.setSummary(StringHelper
                .newBuilderWith("Current value: ")
                .append(this.gamePreference.periodLength)
                .append(" minutes")
                .toString());
        this.overtimeLengthPreference.setText(Integer.toString(this.gamePreference.overtimeLength));
        this.overtimeLengthPreference.setSummary(StringHelper
                .newBuilderWith("Current value: ")
                .append(this.gamePreference.overtimeLength)
                .append(" minutes")
                .toString());
        sortByJersey.setChecked(this.gamePreference.sortByJersey);

        // The base class builds the preference list only after the values have been filled in.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Returning true lets the widget keep the new value; returning false rejects it and leaves the
     * stored row as it was.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        final String key = preference.getKey();
        // Keys are matched through string resources, so those resources must equal the literal
        // keys used with findPreference.
        if (getString(R.string.pUseHalves).equals(key)) {

            this.gamePreference.useHalves = (boolean)newValue;
        }
        else if (getString(R.string.pPeriodLength).equals(key))
        {
            final String inputVal = (String)newValue;
            try {

                // Spaces around the input are trimmed first, so " 12 " is read as 12, while
                // "12.5", empty text or a value beyond int range throws and is rejected below.
                final int inputMinutes = Integer.parseInt(inputVal.trim());
                // Zero and negative values are refused with an error dialog, so a length is always
                // at least one minute.
                if (inputMinutes < 1) {

                    AppUtils.showErrorDialog(
                            getActivity(),
                            getString(R.string.prefs_error_title),
                            "Number of minutes must be a positive, whole number.");
                    return false;
                }
                this.gamePreference.periodLength = inputMinutes;
            }
            catch (NumberFormatException ex) {

                AppUtils.showErrorDialog(
                        getActivity(), getString(R.string.prefs_error_title), "Invalid number of minutes");
                return false;
            }

            // The summary follows the accepted value, e.g. an input of 10 gives "Current value: 10
            // minutes".
            this.periodLengthPreference.setSummary(StringHelper
                    .newBuilderWith("Current value: ")
                    .append(this.gamePreference.periodLength)
                    .append(" minutes")
                    .toString());
        }
        else if (getString(R.string.pOvertimeLength).equals(key))
        {
            final String inputVal = (String)newValue;
            try {

                // Uses the same parsing and the same one-minute floor as the period length.
                final int inputMinutes = Integer.parseInt(inputVal.trim());
                if (inputMinutes < 1) {

                    AppUtils.showErrorDialog(
                            getActivity(),
                            getString(R.string.prefs_error_title),
                            "Number of minutes must be a positive, whole number.");
                    return false;
                }
                this.gamePreference.overtimeLength = inputMinutes;
            }
            catch (NumberFormatException ex) {

                AppUtils.showErrorDialog(
                        getActivity(),
                        getString(R.string.prefs_error_title),
                        "Invalid number of minutes");
                return false;
            }

            this.overtimeLengthPreference.setSummary(StringHelper
                    .newBuilderWith("Current value: ")
                    .append(this.gamePreference.overtimeLength)
                    .append(" minutes")
                    .toString());
        }
        else if (getString(R.string.pSortByJersey).equals(key)) {

            this.gamePreference.sortByJersey = (boolean)newValue;
        }
        else {

            // Unknown keys are rejected and nothing is saved.
            return false;
        }

        // Both tracking flags are set on with every save, whatever they held before.
        this.gamePreference.trackShotLocation = true;
        this.gamePreference.trackPlayingTime = true;
        // The whole row is written after each single change, so the stored settings match the form
        // at once.
        this.gamePreference.insertOrUpdate(this.gPrefFactory, this.gDatabase);

        // The listener is called only after the row has been saved.
        if (this.listener != null) {

            this.listener.OnPreferencesChanged();
        }
        return true;
    }

    /**
     * Implemented by the host to react once a setting has been saved; the single callback carries
     * no detail of what changed.
     */
    public interface PreferencesChangedListener {

        void OnPreferencesChanged();
    }
}
