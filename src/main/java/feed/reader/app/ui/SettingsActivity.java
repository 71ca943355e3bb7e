package feed.reader.app.ui;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import feed.reader.app.sync.PeriodicSyncJob;
import feed.reader.app.util.AppPreferences;
import feed.reader.app.util.AppUtils;

import java.util.Arrays;

import org.jumborss.worldnews.R;

/**
 * Shows the app's preferences.
 */
public class SettingsActivity extends BasePreferenceActivity {

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // value is never null here: bindSummary passes getString with a "" default, and the
            // platform passes the new value.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // A value not found among the list's entries gives -1, and the summary is then
                // cleared rather than indexed out of range.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved; this listener only updates the display.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.

     * @see #summaryUpdater
     */
    private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdater);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Either key reschedules the periodic sync and refreshes whether the interval can be
            // edited; the interval is only editable while auto sync is on.
            final String[] syncKeys = {"synchronization", "sync_interval_minutes"};
            final boolean requiresReschedule = Arrays.asList(syncKeys).indexOf(key) != -1;
            if (requiresReschedule) {
                PeriodicSyncJob.schedule();
                setSyncIntervalEnabled(AppPreferences.isAutoSync(SettingsActivity.this));
            }
        }
    };

    private void setSyncIntervalEnabled(final boolean enabled) {
        // Throws if the layout has no "sync_interval_minutes" preference; preferences.xml must
        // define it.
        findPreference("sync_interval_minutes").setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, as in MainActivity, but false here.
        AppUtils.setRecreateFlag(this, false);

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        setupActionBar();

        bindSummary(findPreference("synchronization"));
        bindSummary(findPreference("sync_interval_minutes"));
        bindSummary(findPreference("notifications_ringtone"));
        bindSummary(findPreference("items_storage_limit"));
        bindSummary(findPreference("entry_detail_font_size"));

        bindSummary(findPreference("youtube_player_options"));

        AppPreferences.registerPreferenceChangeListener(this, preferenceChangeListener);

        // The initial enabled state is applied here because the change listener runs only on later
        // changes.
        setSyncIntervalEnabled(AppPreferences.isAutoSync(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) return false;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            //This ID represents the Home or Up button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This lock is held only while this screen is in the foreground; onPause releases it.
        AppUtils.acquireLock();
        AppUtils.applyDisplaySettings(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.releaseLock();
    }

    @Override
    protected void onDestroy() {
        AppPreferences.unregisterPreferenceChangeListener(this, preferenceChangeListener);
        super.onDestroy();
    }

    /**
     * Shows the Up button in the action bar, if there is one.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
