/*
 * Shows the app's preferences from R.xml.preferences in a fragment that fills the activity's
 * content, with an up arrow and a title in the action bar. The "record_behaviour" list preference
 * shows the label of its current entry as its summary. That summary is set once when the fragment
 * is created and refreshed on each change through a shared listener.
 */
package uk.co.mivitec.echo;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsFragment()).commit();
    }

    private void setupActionBar() {

        ActionBar bar = getActionBar();

        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * For a ListPreference, it finds the index of the new value and shows the matching entry
         * label; an unknown value (index -1) clears the summary. It always returns true, so every
         * change is stored.
         */
        private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);

                    CharSequence newSummary = (index >= 0) ? listPreference.getEntries()[index] : null;
                    preference.setSummary(newSummary);
                }

                return true;
            }

        };

        /**
         * Attaches the listener, then calls it once with the stored string (default "") so the
         * summary is correct before any change.
         */
        private static void bindPreferenceSummary(Preference pref) {
            pref.setOnPreferenceChangeListener(summaryUpdater);
            summaryUpdater.onPreferenceChange(pref,
                    PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getString(pref.getKey(), ""));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            bindPreferenceSummary(findPreference("record_behaviour"));
        }
    }
}
