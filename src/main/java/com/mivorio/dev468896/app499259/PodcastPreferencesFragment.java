package com.mivorio.dev468896.app499259;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener
{

    private ListPreference playModePreference;

    /**
     * Loads the screen's preferences from XML; PreferenceFragmentCompat calls it from its onCreate.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        // Cache the default play mode list preference
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sp != null) {
            // Paired with the registration in onResume, so no change callbacks arrive while
            // paused.
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the text shown for the default play mode
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        // For list preferences, refresh the shown text in real-time
        if (pref instanceof ListPreference) {
            ListPreference lpref = (ListPreference) pref;
            pref.setSummary(lpref.getEntry());
        }
    }

}
