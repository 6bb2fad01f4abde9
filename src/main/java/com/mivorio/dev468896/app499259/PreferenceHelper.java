/*
 * Holds a single static hook for when the preference screen stops. The private constructor
 * prevents instances.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    /**
     * The preference screen writes its changes with apply(), which reaches the disk later; commit
     * waits for those writes, so the chosen values are stored once the screen stops.
     */
    public static void onPreferencesStopped(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().commit();
    }
}
