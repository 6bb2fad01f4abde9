/*
 * Hosts the preference screen: onCreate puts a PodcastPreferencesFragment into the
 * podcast_pref_content container and makes the layout's toolbar the action bar, with an up arrow
 * and the preferences title. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE entry from
 * the default SharedPreferences, the same store the fragment's list preference edits, so other
 * components can read the user's choice without opening this screen. Leaving the screen calls
 * PreferenceHelper.onPreferencesStopped from onStop.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{

    protected Toolbar toolbar;

    /**
     * Get the user preference for the default play mode.
     *
     * @param context caller
     * @return the default play mode
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType defaultValue = PlayerType.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            // The stored string must be an exact PlayerType constant name; when the key has not
            // been stored, STREAM is returned.
            return PlayerType.valueOf(sp.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name()));
        }
        return defaultValue;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace leaves at most one fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Set up the generic toolbar
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            // The action bar is only available through getSupportActionBar after the toolbar has
            // been set here; without a toolbar, ab may be null and is skipped.
            this.setSupportActionBar(this.toolbar);
        }

        // Configure the action bar and its title
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop, each time the activity stops.
        PreferenceHelper.onPreferencesStopped(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home item is the up arrow enabled in onCreate; finishing returns to the previous
            // screen. The call still falls through to super, whose result is returned.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
