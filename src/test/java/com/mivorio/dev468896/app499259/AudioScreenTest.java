/*
 * Robolectric tests that drive the Audio72920 screen as a user would. Each test serves the feed
 * and media through Host, starts the screen from its launcher Intent, then taps rows, buttons,
 * menus and dialogs. It checks the list, AudioService's playback state, toasts, dialogs and system
 * sound settings. The helpers scroll rows into view and dispatch real touch events. They run
 * Host.settle after every action so that queued and background work finishes before anything is
 * asserted.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen (Audio72920), started from its launcher entry in the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Expected titles in list order: position 0 is the bundled asset, 1 is the live stream, and
     * the feed episodes follow in the order shown.
     */
    static final String[] ROWS = {"Bell", "Live radio", "Episode 3: Silence", "Episode 2: Echoes", "Episode 1: Tones"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start, or directly by a test, and used by every helper below.
     */
    ActivityController<Audio72920> controller;
    Audio72920 screen;

    @Before
    public void host() throws Exception {
        Host.serve();
        Host.decoder();
        // The host is reached before the screen registers its receivers.
        Host.settle();
    }

    /** Starts the screen as the launcher does and lets its list load. */
    Audio72920 start() {
        // setup runs create, start and resume; settling afterwards lets the list load finish.
        controller = Robolectric.buildActivity(Audio72920.class, Host.launcher(Audio72920.class)).setup();
        Host.settle();
        return screen = controller.get();
    }

    void stop() {
        // The full lifecycle runs to destroy, so the next start builds a new screen that reads
        // what this one left behind.
        controller.pause().stop().destroy();
        Host.settle();
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** The titles of the rows, each brought into view as the user scrolls to it. */
    List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Rows are read one at a time because RecyclerView only binds the rows in view.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(text(row(i), R.id.title_text));
        }
        return titles;
    }

    View row(int position) {
        // scrollToPosition only requests a layout. Idling the main looper runs that layout, so a
        // holder exists for the position when it is looked up.
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.settle();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    AudioService service() {
        return Host.service(AudioService.class);
    }

    @Test
    public void listShowsTheFeedExpandedThenTheSavedFile() throws Exception {
        start();
        assertEquals(Arrays.asList(ROWS), rows());
        // The first load writes the list to the app's private files under a name derived from the
        // screen.
        File saved = app.getFileStreamPath("Audio72920_playlist.json");
        assertTrue(saved.exists());

        // A later start reads the saved file, not the feed: an edit to the file shows.
        stop();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only the title of episode 2 changes, so seeing the new title proves the file was read
        // rather than the feed.
        Files.write(saved.toPath(), json.replace("Episode 2: Echoes", "Episode 2: Saved").getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals("Episode 2: Saved", rows().get(3));

        // Refresh expands the feed again, with the spinner on the refresh item meanwhile.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(menuItem(R.id.refresh).getActionView() instanceof ProgressBar);
        Host.settle();
        // After the reload the action view is removed again.
        assertNull(menuItem(R.id.refresh).getActionView());
        assertEquals(Arrays.asList(ROWS), rows());
    }

    @Test
    public void tapPlaysAndTheControlsDriveIt() throws Exception {
        start();
        // Registers a 2000 ms length for the episode URL. That length gives time_total 0:02 and
        // the seek bar maximum below.
        Host.media("http://localhost:" + Host.PORT + "/podcast/episode3.mp3", 2000);
        // Row 2 is Episode 3: Silence.
        row(2).performClick();
        Host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Episode 3: Silence", shown(R.id.track_title));
        assertEquals("0:02", shown(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // Only the current row is shown in bold.
        assertTrue(bold(2));
        assertFalse(bold(3));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(visible(R.id.play));
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        // The user drags the thumb to the middle of the bar.
        drag(seekBar, 0.5f);
        // Half of 2000 ms, with 100 ms of tolerance for where the touch lands.
        assertEquals(1000, service().getPosition(), 100);
        assertEquals("0:01", shown(R.id.time_current));

        // next moves from position 2 to position 3 in list order, and prev moves back.
        tap(R.id.next);
        assertEquals("Episode 2: Echoes", shown(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Episode 3: Silence", shown(R.id.track_title));

        // A refresh keeps the playing track current: its row stays marked and next follows it.
        menu(R.id.refresh);
        assertTrue(bold(2));
        tap(R.id.next);
        assertEquals("Episode 2: Echoes", shown(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(visible(R.id.play));
        // Stopping resets the position to zero and removes the row mark.
        assertEquals("0:00", shown(R.id.time_current));
        assertFalse(bold(2));
    }

    /** The current row is marked while its track plays or pauses. */
    boolean bold(int position) {
        Typeface typeface = ((TextView) row(position).findViewById(R.id.title_text)).getTypeface();
        // A null typeface, or any style other than bold, counts as unmarked.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    void drag(SeekBar bar, float fraction) {
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the window at a fixed 1080x1920 gives the bar a nonzero width
        // to aim at.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // x lies the given fraction of the way across the track between the paddings. With 16 px
        // padding each side and a width of 1000, 0.5 gives 16 + 0.5 * 968 = 500.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down, move and up at one point and time make a single drag; y is the bar's vertical
        // middle.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        Host.settle();
    }

    String toast() {
        // If no toast was shown the latest text is null, and toString fails the test.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        start();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter before the tap is kept to compare with the filter after it.
        ColorFilter off = shuffle.getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        assertNotEquals("on and off look alike", off, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        // Turning shuffle on builds an order over all five rows.
        assertEquals(5, service().getPlaylist().shuffleOrder.size());
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
        // Each tap of repeat moves to the next mode in turn: one track, all tracks, then off, each
        // with its own toast.
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), toast());

        // The menu sets the same modes, and those modes must survive a stop and a new start.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        stop();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        // The options menu is rebuilt so its check marks reflect the restored modes.
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menuItem(R.id.repeat_mode_off).isChecked());
    }

    /** Long-presses a row and picks an entry of its context menu. */
    void contextMenu(int position, int entry) {
        // The long press must be consumed, and the context menu is then the latest AlertDialog.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String wanted = app.getString(entry);
        // Entries are matched by text, so the menu's order does not matter; a missing entry fails
        // the test.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(wanted)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(wanted + " not in the menu");
    }

    /** Opens track info for a row and lets its loader deliver; the text of the dialog, field by field. */
    String trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // The progress dialog is shown while the loader runs.
        assertEquals(app.getString(R.string.getting_track_info), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Waits up to 10 seconds for the background load, then settles so the result reaches the
        // dialog on the main thread.
        screen.infoTask.get(10, TimeUnit.SECONDS);
        Host.settle();
        return infoShown();
    }

    String infoShown() {
        View info = screen.trackInfoView;
        StringBuilder shown = new StringBuilder();
        // Visible fields are joined in this order with '|' after each one. Hidden fields are
        // skipped, so an asset shows only its title and description.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = info.findViewById(id);
            if (field.getVisibility() == View.VISIBLE) {
                shown.append(field.getText()).append('|');
            }
        }
        return shown.toString();
    }

    String description(int position) {
        return ((PlaylistAdapter) list().getAdapter()).playlist.getItem(position).description;
    }

    @Test
    public void trackInfoForAnAssetAFeedTrackAndTheLiveStream() throws Exception {
        start();
        // An asset shows only its title and description.
        assertEquals("Bell|A short bell, bundled with the app.|", trackInfo(0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();

        // The decoder's tags of a feed track fill artist, album and year.
        Host.tags(DataSource.toDataSource("http://localhost:" + Host.PORT + "/podcast/episode3.mp3"), "Silence", "Ana Lind", "Part 3", "2024");
        assertEquals("Episode 3: Silence|Ana Lind|Part 3|2024|" + description(2) + "|", trackInfo(2));

        String nl = System.lineSeparator();
        // The live stream's status fills the title with the current song and adds a status block
        // of listeners, peak, maximum and bitrate. The lines are joined with the platform
        // separator.
        assertEquals("Live radio" + nl + nl + "Stand-in Live Song|Stream is online" + nl + "Listeners: 12 of 25" + nl + "Peak listeners: 30" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps|The station, live.|", trackInfo(1));
        Dialog info = ShadowDialog.getLatestDialog();
        info.cancel();

        // Cancelling the progress dialog stops the load: no info follows.
        contextMenu(1, R.string.audio_context_menu_track_info);
        // The task is kept here because cancelling clears screen.infoTask.
        InfoLoaderTask<?> load = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Calls the progress dialog's cancel listener directly.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        Host.settle();
        assertTrue(load.isCancelled());
        assertNull(screen.infoTask);
        assertFalse(info.isShowing());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app, which decides whether the screen sees that
        // permission as held.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    void answer(int button, int message) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must show the expected message before its button is pressed.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        Host.settle();
    }

    @Test
    public void soundsAreSetThroughThePermissionSteps() throws Exception {
        start();
        // Mounted storage and a refused WRITE_SETTINGS make the flow start at its first step. The
        // rationale flag makes the storage step ask through a dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        // Refused at the first step: a later return from the settings screen finds nothing pending.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        answer(DialogInterface.BUTTON_NEGATIVE, R.string.write_settings_permission_request);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
        Host.settle();
        // Neither a dialog nor the ringtone service follows the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Host.isRunning(SetRingtoneService.class));

        // Allowed in the settings screen, then storage after the rationale.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        answer(DialogInterface.BUTTON_POSITIVE, R.string.write_settings_permission_request);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The settings screen reports RESULT_CANCELED even though the permission is now allowed,
        // so the screen must check the permission itself.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.settle();
        answer(DialogInterface.BUTTON_POSITIVE, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand, after the grant has been recorded.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.settle();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        // The notification sound's content equals the bundled asset byte for byte.
        assertArrayEquals(Host.read(app.getAssets().open("Audio72920/bell.wav")), Host.read(app.getContentResolver().openInputStream(sound)));

        // With both permissions held a feed track becomes the ringtone at once; a live stream is refused.
        contextMenu(2, R.string.audio_context_menu_ringtone);
        Host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        Host.settle();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareARowOrWhatPlaysAndGoToTheCurrentTrack() throws Exception {
        // Before the list is there, nothing plays: the share names the screen.
        controller = Robolectric.buildActivity(Audio72920.class).setup();
        screen = controller.get();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", shared());
        // Settling now lets the list load, so its rows can be reached.
        Host.settle();

        contextMenu(2, R.string.audio_context_menu_share);
        // A feed row's share text puts artist, album and date in parentheses after the title; a
        // live stream's share text adds its URL instead.
        assertEquals("Listening to Episode 3: Silence (Ana Lind, Part 3, Mon, 15 Jan 2024 09:30:00 GMT)", shared());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Live radio http://localhost:" + Host.PORT + "/live.mp3", shared());

        // Once row 2 plays, the toolbar share names only the playing title.
        row(2).performClick();
        Host.settle();
        menu(R.id.share);
        assertEquals("Listening to Episode 3: Silence", shared());
        // Go to current track scrolls the list to the playing row.
        tap(R.id.next);
        tap(R.id.next);
        // Scrolling back to the top leaves row 4 not fully visible.
        row(0);
        assertNotEquals(4, screen.layoutManager.findLastCompletelyVisibleItemPosition());
        menu(R.id.goto_current_track);
        // No toast is shown, because a current track exists.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(4, screen.layoutManager.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void trackInfoCallbacksAndTheUnreadableStream() throws Exception {
        start();
        Playlist playlist = ((PlaylistAdapter) list().getAdapter()).playlist;
        AudioItem live = playlist.getItem(1);
        // A status page that could not be read: the stream shows without it, and is not fetched again.
        new TrackInfoLoadCallback(screen, live).onInfoLoaded(TrackMetadata.empty());
        ShadowLooper.idleMainLooper();
        assertEquals("Live radio|The station, live.|", infoShown());
        // The stream's URL is remembered so that the next request skips the load.
        assertEquals(live.url, screen.lastBadHtml);
        ShadowDialog.getLatestDialog().cancel();
        contextMenu(1, R.string.audio_context_menu_track_info);
        // No task is started for the remembered stream.
        assertNull(screen.infoTask);
        Host.settle();
        assertEquals("Live radio|The station, live.|", infoShown());

        // ResetTrackInfoTask refills the dialog for another item. TrackInfoErrorTask only shows a
        // toast and leaves the dialog's contents as they were.
        new ResetTrackInfoTask(screen, playlist.getItem(0)).run();
        assertEquals("Bell|A short bell, bundled with the app.|", infoShown());
        new TrackInfoErrorTask(screen).run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
        assertEquals("Bell|A short bell, bundled with the app.|", infoShown());
    }
}
