/*
 * Wraps an activity and an intent so that starting the intent can be deferred and run later as a
 * plain Runnable.
 */
package com.mivorio.dev468896.app499259;

import android.app.Activity;
import android.content.Intent;

/**
 * The screen a user chose, started when run: AdHelper.showInterstitial runs it once the
 * interstitial has gone, or at once when none shows.
 */
public final class ChosenIntentHandler implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ChosenIntentHandler(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Starts from the activity held since construction, whenever the runnable is finally run.
        activity.startActivity(intent);
    }
}
