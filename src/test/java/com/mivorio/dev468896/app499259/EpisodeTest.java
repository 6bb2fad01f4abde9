/*
 * Drives the episode page under Robolectric through Host. Each test's setup does several things
 * before the page exists: it starts the local HTTP server and the media-duration provider,
 * registers three 2000 ms episode URLs, clears the cache's static map registry and builds a fresh
 * playlist from resource arrays. open() installs that playlist as current, builds the activity for
 * a track index and attaches a watcher that records every later status text. Tests then act
 * through button clicks, menu items, seek-bar touches and hand-made broadcasts. Each action is
 * followed by Host.settle() or Host.runUntil(), so that started services, posted ServiceConnection
 * callbacks and IntentService workers catch up before assertions read the views, AudioService and
 * AudioCacheService.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The episode page, opened as the podcast list opens it, against the real cache and playback services. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    /**
     * Package prefix that turns short names into the fully qualified class names and broadcast
     * action and extra keys the app uses, so hand-built intents match its receivers.
     */
    static final String P = "com.mivorio.dev468896.app499259.";
    /**
     * Episode URLs append 1 to 3 and ".mp3". Per the assertions below, playlist index 0 plays
     * episode3.mp3, index 1 episode2.mp3 and index 2 episode1.mp3.
     */
    static final String EP = "http://localhost:" + Host.PORT + "/podcast/episode";

    /**
     * Robolectric gives every test a new application instance; Host compares against it to drop
     * the services, connections and receivers of the previous test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in host() for every test, so a test may change an item's url, dateText or
     * description before open() without touching other tests.
     */
    Playlist playlist;
    ActivityController<Podcast14341_Episode> page;
    Podcast14341_Episode a;
    /**
     * Every status text shown after open() attaches its watcher, in order. It lets a test check a
     * transient status, such as download progress, that the view has already replaced.
     */
    final List<String> statuses = new ArrayList<>();

    @Before
    public void host() throws Exception {
        // Starts the HTTP server only once per JVM run; later calls return at once.
        Host.serve();
        // Must come before any MediaPlayer prepare, so the durations registered just below are
        // what the player reports.
        Host.decoder();
        Host.settle(); // a fresh run's local broadcasts, before the page registers its receivers
        for (int n = 1; n <= 3; n++) {
            // 2000 ms for each episode: this is why time_total reads "0:02" and why the seek
            // positions used below all stay under 2000.
            Host.media(EP + n + ".mp3", 2000);
        }
        // External storage reports as mounted, so the cache has a place for downloaded files such
        // as the one cache().getPath() returns.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the cache's map registry is static: it would outlive the test's application
        for (String name : new String[] {"audio_cache.dat", "Podcast14341_cache.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        // the list's playlist: the feed expanded from the list's own track arrays
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(app);
        // Fixed key and activity class name for this playlist; both must equal what the list
        // screen uses for the page to treat it as the same playlist.
        pb.key = "Podcast14341/podcast_playlist_499259_468896_14341";
        pb.className = P + "Podcast14341_Episode";
        // The four arrays are read together track by track; build() returns the Playlist whose
        // items the tests edit and whose order fixes the index-to-URL mapping above.
        playlist = pb.addTracks(app, R.array.Podcast14341_track_files, R.array.Podcast14341_track_titles,
                R.array.Podcast14341_track_descriptions, R.array.Podcast14341_track_types).build();
    }

    /** Opens the page as Podcast14341.onEpisodeSelected does, and records each status text shown. */
    void open(int index) {
        // Set before the activity is built, so the page finds this test's playlist when it loads
        // the episode for TRACK_INDEX.
        Podcast14341_PlaylistManager.setCurrentPlaylist(playlist);
        // setup() runs create, start, post-create, resume and makes the window visible, so views
        // and menus exist when this returns.
        page = Robolectric.buildActivity(Podcast14341_Episode.class, episodeIntent(index)).setup();
        a = page.get();
        // Lets the page's service bindings connect and its first status updates land before the
        // watcher is attached, so statuses holds only what happens after opening.
        Host.settle();
        // Attached to the live TextView, so it also sees changes made by broadcasts and services,
        // not only those made by the test's own actions.
        text(R.id.status_text).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
    }

    Intent episodeIntent(int index) {
        // Same shape as the list's launch intent: CLEAR_TOP plus TRACK_INDEX. Tests also pass it
        // to page.newIntent() to switch episodes on the same activity instance.
        Intent intent = new Intent(app, Podcast14341_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        return intent;
    }

    TextView text(int id) {
        return a.findViewById(id);
    }

    String shown(int id) {
        // Returns null for a hidden view, so assertNull(shown(id)) checks that the view is hidden,
        // and "" means visible but empty.
        return text(id).getVisibility() == View.VISIBLE ? text(id).getText().toString() : null;
    }

    boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The options menu's visible items, by id name. */
    String menu() {
        // Robolectric's shadow keeps the menu last built by onCreateOptionsMenu, so visibility
        // reflects the page's latest onPrepareOptionsMenu.
        Menu m = shadowOf(a).getOptionsMenu();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).isVisible()) {
                // Entry names joined by single spaces in menu order, with no leading space. An
                // exact comparison such as "share rewind stop delete preferences" therefore checks
                // both which items show and their order.
                b.append(b.length() > 0 ? " " : "").append(a.getResources().getResourceEntryName(m.getItem(i).getItemId()));
            }
        }
        return b.toString();
    }

    /** The context menu of the play button, as a long press builds it. */
    ContextMenuBuilder contextMenu() {
        // A new builder on every call, so repeated calls show the menu for the current playback
        // and cache state instead of adding to earlier items.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, a.findViewById(R.id.play), null);
        return menu;
    }

    String ids(Menu m) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < m.size(); i++) {
            // Numeric item ids in insertion order, space separated, e.g. "11 12 14"; hidden items
            // are listed too, unlike menu().
            b.append(b.length() > 0 ? " " : "").append(m.getItem(i).getItemId());
        }
        return b.toString();
    }

    void click(int id) {
        // Play and pause are on-screen buttons; every other id is treated as an options-menu item.
        if (id == R.id.play || id == R.id.pause) {
            a.findViewById(id).performClick();
        } else {
            // clickMenuItem returns false when no such item is found, so a wrong id fails here
            // instead of silently doing nothing.
            assertTrue(shadowOf(a).clickMenuItem(id));
        }
        Host.settle();
    }

    void seekByTouch(int ms) {
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Android's setProgress reports fromUser false to the listener. The listener is therefore
        // also called directly with fromUser true, so the page handles it as a user seek: it moves
        // the player and stores the progress.
        bar.setProgress(ms);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        Host.settle();
    }

    AudioService player() {
        // Host's single instance. Calling this when the page has not started the service creates
        // one, so tests that only need to know whether it runs use Host.isRunning first.
        return Host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    void waitForCached(String url) throws InterruptedException {
        // runUntil does not wait for IntentService workers, so the download runs on its own
        // thread. The settle afterwards delivers the completion broadcasts and any playback that
        // follows them.
        Host.runUntil(() -> cache().isCached(url));
        Host.settle();
    }

    @Test
    public void showsTheEpisodeTheListOpens() {
        open(1);
        assertEquals("Episode 2: Echoes", shown(R.id.title_text));
        assertEquals("2 of 3", shown(R.id.track_text));
        assertEquals("0:02", shown(R.id.time_total));
        // Playlist index 1 is episode2.mp3, whose 2000 ms duration gives "0:02" above.
        assertEquals("Jan 8, 2024", shown(R.id.date_text)); // older than a week: the date itself
        assertTrue(shown(R.id.description_text).startsWith("Why a hall sounds larger"));
        assertEquals("Not downloaded", shown(R.id.status_text));
        // No artist is shown for this episode, and the progress bar stays hidden while nothing is
        // downloading.
        assertFalse(visible(R.id.artist_heading) || visible(R.id.artist_text) || visible(R.id.download_progress));
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // The activity title is the podcast's title string, not the episode title shown in
        // title_text.
        assertEquals(a.getString(R.string.Podcast14341_activity_title), a.getTitle().toString());
        // Not cached and not downloading: only download is offered; cancel and delete appear in
        // later tests once those states are reached.
        assertTrue(menu().contains("download") && !menu().contains("cancel_download") && !menu().contains("delete"));
    }

    @Test
    public void datesAndDescriptionsFollowTheirRules() {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Three hours before now, formatted RFC 822 style in GMT. The page should render it as
        // relative time, "3 h… ago", whatever the JVM's default time zone.
        playlist.getItem(0).dateText = rfc822.format(new Date(System.currentTimeMillis() - 3 * 3600 * 1000));
        playlist.getItem(1).dateText = "Spring 2024";
        playlist.getItem(1).description = null;
        playlist.getItem(2).dateText = "";
        open(0);
        // The shown text doubles as the failure message, so a mismatch reports what the page
        // actually rendered.
        assertTrue(shown(R.id.date_text), shown(R.id.date_text).matches("3 h.* ago"));
        // Reuses the same activity instance; the page must refresh every field from the new
        // TRACK_INDEX, not only on create.
        page.newIntent(episodeIntent(1));
        assertEquals("Spring 2024", shown(R.id.date_text)); // not parsable: shown as it is
        // A null description is replaced by a fixed text instead of leaving the view empty.
        assertEquals("No description", shown(R.id.description_text));
        page.newIntent(episodeIntent(2));
        // An empty date string hides the date view entirely, while the rest of the page still
        // updates.
        assertNull(shown(R.id.date_text));
        assertEquals("3 of 3", shown(R.id.track_text));
    }

    @Test
    public void streamsPausesSeeksRewindsAndStops() throws Exception {
        open(1);
        click(R.id.play); // default play mode: stream
        assertTrue(player().isPlaying() && player().isStreaming());
        // Index 1 of the playlist, which is why the URL below ends in 2.mp3.
        assertEquals(1, player().currentIndex);
        assertEquals(EP + "2.mp3", player().getCurrentItem().url);
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        assertEquals("Playing", shown(R.id.status_text));
        // Advances the main looper's clock by 1.5 s. The shadow media player and the page's
        // seek-bar updates follow that clock, so the bar reaches at least 1000 of the 2000 ms.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertTrue(bar.getProgress() >= 1000);

        seekByTouch(500);
        // The player keeps running after the seek, so its position can be a little past 500 when
        // read; the check allows up to 600.
        assertTrue(player().getPosition() >= 500 && player().getPosition() < 600);
        // A user seek also stores the position in the cache under the episode's URL, as an exact
        // 500 with no playback drift.
        assertEquals(500, cache().getProgress(EP + "2.mp3"));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        assertEquals("Paused", shown(R.id.status_text));
        // Rewind resets three things at once: player position, seek bar and elapsed-time text,
        // plus the stored progress.
        click(R.id.rewind);
        assertEquals(0, player().getPosition());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(R.id.time_current).getText().toString());
        assertEquals(0, cache().getProgress(EP + "2.mp3"));

        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // Stop also returns the bar to 0, unlike pause, which kept the position.
        assertEquals(0, bar.getProgress());

        // Its cached copy then plays as such, with nothing left of the stream before.
        shadowOf(a).clickMenuItem(R.id.download);
        // The menu click above is not settled, so the download is driven only by this polling;
        // after it, the file is in the cache.
        waitForCached(EP + "2.mp3");
        // Cleared so the check below sees only the statuses shown for the play from the cached
        // copy.
        statuses.clear();
        click(R.id.play);
        assertTrue(player().isPlayingFromCache());
        // The recorded list is the failure message, so a failure shows every status text that
        // appeared.
        assertFalse(statuses.toString(), statuses.contains("Streaming"));
    }

    @Test
    public void theSeekPositionIsKeptAsTheEpisodesProgress() {
        open(0);
        seekByTouch(1200); // nothing playing: only kept
        // Index 0 is episode3.mp3, which is where the kept progress is stored.
        assertEquals(1200, cache().getProgress(EP + "3.mp3"));
        // 1200 ms is shown in whole seconds as "0:01".
        assertEquals("0:01", text(R.id.time_current).getText().toString());
        // Full teardown, so the next open() builds a new activity that can get 1200 only from the
        // cache's stored progress.
        page.pause().stop().destroy();

        open(0); // a later visit starts where it was left
        assertEquals(1200, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        click(R.id.play);
        assertTrue(player().isPlaying());
        // At least 1200 rather than exactly 1200: playback may already have moved on when the
        // position is read.
        assertTrue(player().getPosition() >= 1200);
    }

    @Test
    public void playsByThePreferredModeAndThenTheCachedCopy() throws Exception {
        open(2);
        click(R.id.preferences);
        // The preferences item starts PodcastPreferences as a separate activity; the test then
        // writes the chosen mode directly.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // chosen there; read again when the page is back
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        // The page reads DEFAULT_PLAY_MODE when it comes back, so the preference is changed first
        // and then the page runs through restart and resume.
        page.pause().stop().restart().start().resume();
        Host.settle();

        // Clicked without settling, so the queued state can be seen before the download runs.
        a.findViewById(R.id.play).performClick(); // download first, then play
        assertEquals(CacheItem.Status.QUEUED, cache().getStatus(EP + "1.mp3"));
        // isRunning is checked first so that player() does not create AudioService just to ask.
        // The check passes if the service was never started or is not playing.
        assertFalse(Host.isRunning(AudioService.class) && player().isPlaying());
        waitForCached(EP + "1.mp3");
        assertTrue(player().isPlaying() && player().isPlayingFromCache());
        // Index 2 of the playlist, i.e. the episode1.mp3 that was downloaded.
        assertEquals(2, player().currentIndex);
        assertTrue(statuses.contains("Downloaded"));
        // Once cached, delete replaces download in the menu; the same order is checked again in
        // the download test.
        assertEquals("share rewind stop delete preferences", menu());

        click(R.id.stop);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        page.pause().stop().restart().start().resume();
        Host.settle();
        // The preference is switched back to STREAM before this play, so it checks that a cached
        // copy wins over the mode.
        click(R.id.play); // cached: the copy, whatever the mode
        assertTrue(player().isPlaying() && player().isPlayingFromCache());
    }

    @Test
    public void downloadsWithProgressAndDeletesWithStatusAndToast() throws Exception {
        open(0);
        String url = EP + "3.mp3";
        // Not settled, so the QUEUED status is checked before the worker starts the transfer.
        shadowOf(a).clickMenuItem(R.id.download);
        assertEquals(CacheItem.Status.QUEUED, cache().getStatus(url));
        waitForCached(url);
        // The progress text appeared and was replaced by "Downloaded"; only the recorded statuses
        // still show it.
        assertTrue(statuses.toString(), statuses.contains("Downloading: 2 KB of 2 KB"));
        assertEquals("Downloaded", shown(R.id.status_text));
        ProgressBar bar = a.findViewById(R.id.download_progress);
        // The bar counts whole kilobytes, so a 2 KB file gives a maximum of 2. The broadcast test
        // below shows the same unit with 1 and 4.
        assertEquals(2, bar.getMax());
        // Completion hides the bar but keeps its maximum, so getMax() still reads 2.
        assertFalse(visible(R.id.download_progress)); // complete: no bar left
        assertEquals("share rewind stop delete preferences", menu());
        File file = new File(cache().getPath(url));
        assertTrue(file.exists());

        click(R.id.delete);
        // The toast follows the deletion on the service's side, so it is polled for instead of
        // expected right after the click.
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Deleted", shown(R.id.status_text));
        // Both the file on disk and the cache's record are gone, not only the status text.
        assertFalse(file.exists() || cache().isCached(url));
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertEquals("", shown(R.id.status_text)); // then the cache's status: ready, shown blank
        // After deletion the menu offers download again in delete's position.
        assertEquals("share rewind stop download preferences", menu());
    }

    @Test
    public void progressBroadcastsDriveTheBarAndText() {
        open(0);
        // Built with the downloader's own action name and extra keys, so the page's receiver
        // handles it exactly like a real progress report.
        Intent progress = new Intent(P + "FileDownloader.broadcast.PROGRESS");
        // IntentFilter matching needs every category of the intent to be in the filter, so this
        // only reaches the page if its receiver accepts DEFAULT.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        progress.putExtra(P + "extra.FROM_URI", EP + "3.mp3");
        progress.putExtra(P + "extra.PROGRESS_BYTES", 1024L);
        progress.putExtra(P + "extra.TOTAL_BYTES", 4096L);
        // Host.broadcast sends through the app's LocalBroadcastManager and then settles, so the
        // page has already updated when this returns.
        Host.broadcast(progress);
        ProgressBar bar = a.findViewById(R.id.download_progress);
        assertEquals("Downloading: 1 KB of 4 KB", shown(R.id.status_text));
        assertTrue(visible(R.id.download_progress));
        // Bytes are shown as whole KB: 1024 gives progress 1 and 4096 gives max 4, matching "1 KB
        // of 4 KB".
        assertEquals(1, bar.getProgress());
        assertEquals(4, bar.getMax());

        progress.putExtra(P + "extra.TOTAL_BYTES", 0L); // size unknown
        progress.putExtra(P + "extra.PROGRESS_BYTES", 3072L);
        Host.broadcast(progress);
        // With a total of 0 the "of …" part is dropped: 3072 bytes show as "3 KB" alone.
        assertEquals("Downloading: 3 KB", shown(R.id.status_text));

        progress.putExtra(P + "extra.FROM_URI", EP + "2.mp3"); // another episode's: not this page's
        progress.putExtra(P + "extra.PROGRESS_BYTES", 9999L);
        Host.broadcast(progress);
        // The status keeps the last text for this page's URL; the 9999 bytes for the other URL
        // never reach it.
        assertEquals("Downloading: 3 KB", shown(R.id.status_text));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String url = "http://localhost:" + Host.PORT + "/slow/cache/tone.wav";
        playlist.getItem(0).url = url; // a transfer slow enough to cancel (1.2 s)
        open(0);
        shadowOf(a).clickMenuItem(R.id.download);
        // Waits for DOWNLOADING specifically, so the cancel arrives while the slow transfer is
        // still sending.
        Host.runUntil(() -> cache().getStatus(url) == CacheItem.Status.DOWNLOADING);
        // While downloading, cancel_download takes download's place in the menu.
        assertEquals("share rewind stop cancel_download preferences", menu());
        shadowOf(a).clickMenuItem(R.id.cancel_download);
        // Both conditions are needed: the status can turn CANCELLED before the worker has actually
        // stopped the transfer.
        Host.runUntil(() -> cache().getStatus(url) == CacheItem.Status.CANCELLED && !cache().isDownloading(url));
        // Delivers the downloader's CANCELLED broadcast to the page before its status text is
        // read.
        Host.settle();
        assertEquals("Download cancelled", shown(R.id.status_text));
        assertFalse(cache().isCached(url));
        assertEquals("share rewind stop download preferences", menu());
    }

    @Test
    public void contextMenuOffersWhatApplies() throws Exception {
        open(0);
        // not cached, nothing playing: download and play (11), download (12), stream (14)
        assertEquals("11 12 14", ids(contextMenu()));
        // Item 11 from the not-cached menu starts a download that plays when it finishes.
        a.onContextItemSelected(contextMenu().findItem(11));
        // While the download is pending the menu changes; the test only requires 13 among its ids.
        assertTrue(ids(contextMenu()).contains("13"));
        waitForCached(EP + "3.mp3");
        assertTrue(player().isPlaying() && player().isPlayingFromCache());
        // The context menu acts on the shown episode, index 0, not on any other track.
        assertEquals(0, player().currentIndex);
        // cached and playing here: pause, stop, rewind once past the start, delete
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("16 17 18 19", ids(contextMenu()));
        a.onContextItemSelected(contextMenu().findItem(16));
        Host.settle();
        assertTrue(player().isPaused());
        // Once paused, 15 takes the place of 16 while the other entries stay.
        assertEquals("15 17 18 19", ids(contextMenu()));
    }

    @Test
    public void sharesAndGoesToTheCurrentTrack() {
        open(1);
        click(R.id.share);
        // The share item starts a chooser-free ACTION_SEND activity, which the shadow records as
        // the next started activity.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text joins a fixed lead-in, the title, the episode's details in parentheses and its
        // URL.
        assertEquals("Listening to Episode 2: Echoes (Ana Lind, Part 2, Jan 8, 2024) " + EP + "2.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.play);
        page.newIntent(episodeIntent(0)); // the list opens another episode meanwhile
        Host.settle();
        // The page now shows index 0 while playback continues on index 1.
        assertEquals("Episode 3: Silence", shown(R.id.title_text));
        // goto_current_track appears only while the episode shown differs from the one playing.
        assertTrue(menu().contains("goto_current_track"));
        click(R.id.goto_current_track);
        // Going to the current track shows the playing episode again, with the pause button
        // because it is still playing.
        assertEquals("Episode 2: Echoes", shown(R.id.title_text));
        assertTrue(visible(R.id.pause));
        assertFalse(menu().contains("goto_current_track"));
    }
}
