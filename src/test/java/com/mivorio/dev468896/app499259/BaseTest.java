/*
 * Builds two of the app's screens with Robolectric and checks what their shared base activity sets
 * up: a toolbar acting as the action bar with the screen's title, the preferences menu item, and
 * Up navigation. The episode screen has a manifest parent, so Up is shown, and pressing home
 * starts that parent with CLEAR_TOP and finishes the episode screen. The audio screen has no
 * parent and no preferences item.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The base activity's jobs, through the app's screens: toolbar, title, preferences item and Up. */
@RunWith(RobolectricTestRunner.class)
public class BaseTest {
    private static final String PACKAGE = "com.mivorio.dev468896.app499259";

    private static boolean upShown(AppCompatActivity screen) {
        // Up shows exactly when the DISPLAY_HOME_AS_UP bit is set in the action bar's display
        // options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void toolbarTitlePreferencesAndUpToTheManifestParent() {
        // The episode page: its manifest parent is the podcast list, one of the app's screens.
        Podcast14341_Episode episode = Robolectric.buildActivity(Podcast14341_Episode.class).setup().get();
        Toolbar toolbar = episode.findViewById(R.id.toolbar);
        String title = episode.getString(R.string.Podcast14341_activity_title);
        assertEquals(title, toolbar.getTitle().toString());
        assertEquals(title, episode.getTitle().toString());
        assertEquals(episode.getString(R.string.options_menu_preferences),
                toolbar.getMenu().findItem(R.id.preferences).getTitle().toString());
        assertTrue(upShown(episode));
        // clickMenuItem returns true only if the screen handled the home item.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(new ComponentName(PACKAGE, PACKAGE + ".Podcast14341"), up.getComponent());
        // CLEAR_TOP brings an existing parent forward instead of stacking a new one on top.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());

        // The audio screen: no parent, no Up, and it offers no preferences.
        Audio72920 audio = Robolectric.buildActivity(Audio72920.class).setup().get();
        assertFalse(upShown(audio));
        assertNull(((Toolbar) audio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.preferences));
    }
}
