package com.mivorio.dev468896.app499259;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener
{

    private ListPreference playModePreference;

    /**
     * Throws if called before super.onCreate. A message with what 1 is queued only when the screen
     * changed to a non-null one, and never while one is already pending.
     */
    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen prefScreen = a_4.a(
                d_3, b());
        // Swap in the new preference screen, detaching the old one
        final PreferenceManager manager = a_4;
        boolean screenChanged;
        if (prefScreen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = prefScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged
                && prefScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Cache the default play mode list preference
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // For list preferences, refresh the shown text in real-time
        if (pref instanceof ListPreference) {
            ListPreference lpref = (ListPreference) pref;
            pref.a(lpref.f());
        }
    }

}
