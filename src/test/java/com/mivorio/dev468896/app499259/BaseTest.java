package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    /** A screen as the app's screens extend the base, with its layout built in code. */
    public static class Screen extends MivorioActivity {
        static boolean offersPreferences;
        static final ActivityHelper helper = new ActivityHelper();
        TextView body;

        @Override protected void setContentView() {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            Toolbar toolbar = new Toolbar(this);
            toolbar.setId(R.id.toolbar);
            layout.addView(toolbar);
            body = new TextView(this);
            body.setText("body");
            layout.addView(body);
            setContentView(layout);
        }
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Podcast14341_activity_title);
        }
        @Override public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(getMenuInflater(), menu, offersPreferences);
        }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return helper.isReachable(this, "material"); }
        @Override public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
        @Override protected String getActivityTitleForAnalytics() { return null; }
        @Override protected String getActivityTypeForAnalytics() { return null; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
    }

    private static final String PACKAGE = "com.mivorio.dev468896.app499259";

    /** Declares Screen with the given manifest parent (a class of the app's package, or null) and starts it. */
    private static Screen start(String parent) {
        ActivityInfo info = new ActivityInfo();
        info.name = Screen.class.getName();
        info.packageName = PACKAGE;
        info.theme = R.style.AppTheme;
        info.parentActivityName = parent == null ? null : PACKAGE + "." + parent;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static boolean upShown(Screen screen) {
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void screenShowsItsLayoutWithToolbarAndTitle() {
        Screen.offersPreferences = false;
        Screen screen = start(null);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertNotNull(screen.getSupportActionBar());
        String title = screen.getString(R.string.Podcast14341_activity_title);
        assertEquals(title, toolbar.getTitle().toString());
        assertEquals(title, screen.getTitle().toString());
        assertTrue(screen.body.isShown());
        assertFalse(upShown(screen));
        assertNull(toolbar.getMenu().findItem(R.id.preferences));

        // The preferences item only where the screen offers it.
        Screen.offersPreferences = true;
        toolbar = (Toolbar) start(null).findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.options_menu_preferences),
                toolbar.getMenu().findItem(R.id.preferences).getTitle().toString());
    }

    @Test
    public void upShowsOnlyWhereTheParentIsReachableAndReturnsToIt() {
        // A parent among activity_000_classes: Up shows and leads back to it.
        Screen screen = start("Podcast14341");
        assertTrue(upShown(screen));
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(PACKAGE, PACKAGE + ".Podcast14341"), up.getComponent());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // No parent, or a parent that is not one of the screens: no Up.
        assertFalse(upShown(start(null)));
        assertFalse(upShown(start("PodcastPreferences")));
    }

    @Test
    public void times() {
        assertEquals("0:00", TimeFormat.formatPosition(0));
        assertEquals("1:05", TimeFormat.formatPosition(65000));
        assertEquals("1:00:00", TimeFormat.formatPosition(3600000));
        assertEquals("1:30:05", TimeFormat.formatDuration(5405));
    }

    @Test
    public void blinkerTogglesWhileStartedAndStopsWhenStopped() {
        final int[] ticks = new int[1];
        Blinker blinker = new Blinker(new Runnable() {
            @Override public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        blinker.start(); // a second start keeps one loop
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(4, ticks[0]); // every half second
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(6, ticks[0]);
        blinker.stop();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(6, ticks[0]);
    }
}
