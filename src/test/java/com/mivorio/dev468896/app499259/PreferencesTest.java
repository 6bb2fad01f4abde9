/*
 * Opens the preferences screen and checks its toolbar title and the default play mode row. After
 * the second entry in the row's list dialog is picked, the row's summary and getDefaultPlayMode
 * must both change from stream to download-and-play. row searches the view tree depth first for a
 * RecyclerView child whose title view shows the given text. layout measures the decor view at
 * 480x800 so the rebound rows can be found again.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** The play mode chosen on the screen becomes the list's summary and the default play mode. */
    @Test
    public void choosingPlayModeShowsItAndMakesItTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing chosen yet, the default is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(context));

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs the work the screen posted while it was set up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.options_menu_preferences), screen.toolbar.getTitle());
        View row = row(screen.findViewById(R.id.podcast_pref_content), context.getString(R.string.preferences_default_play_mode));
        assertNotNull("play mode list on screen", row);
        assertEquals(context.getString(R.string.preferences_play_mode_stream), ((TextView) row.findViewById(android.R.id.summary)).getText().toString());

        // The user taps the list and picks the second entry in its dialog.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Entry index 1 is the second entry, which the assertions below tie to DOWNLOAD_AND_PLAY.
        shadowOf(((AlertDialog) dialog).getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The view is laid out again and the row looked up afresh, because after the choice the
        // old row view may no longer be the one on screen.
        layout(screen);
        row = row(screen.findViewById(R.id.podcast_pref_content), context.getString(R.string.preferences_default_play_mode));
        assertEquals(context.getString(R.string.preferences_play_mode_download_and_play),
                ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(context));
    }

    private static void layout(PodcastPreferences screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The list row (the child of the list) that shows the given title. */
    private static View row(View view, String title) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A match must be a direct child of a RecyclerView, with the title view anywhere
                // inside it. A matching child of any other group is searched into instead.
                if (child.findViewById(android.R.id.title) instanceof TextView && title.equals(
                        ((TextView) child.findViewById(android.R.id.title)).getText().toString())
                        && group instanceof android.support.v7.widget.RecyclerView) {
                    return child;
                }
                View found = row(child, title);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no row shows the title, which the caller's assertNotNull reports.
        return null;
    }
}
