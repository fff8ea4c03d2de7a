/*
 * Shows the app's settings as a preference screen, built from the settings XML resource, that
 * fills the whole activity.
 */
package com.welsatix.acc;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The app's settings: one CustomCheckboxPreference, "overwrite", which the player passes to
 * download().
 */
public class SettingsActivity extends FragmentActivity {
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a first creation, because after a restart the fragment manager
        // restores the fragment it already holds, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
