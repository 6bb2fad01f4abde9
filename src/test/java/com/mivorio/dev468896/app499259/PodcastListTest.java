/*
 * Launches the podcast list through its launcher intent and checks its rows, context menus and
 * options menu against the audio and cache services. Before each test, the host serves the feed,
 * the static cache registry and interstitial are reset, and local broadcasts carrying the
 * manager's prefix are recorded by their bare names. row lays the recycler out so its children
 * exist. menu long-presses a row and reads the titles from the latest dialog. pick clicks one of
 * those titles, and choose also settles the host. The tests rely on the served feed holding three
 * episodes, newest first.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The podcast list (Podcast14341), started from its launcher entry in the host. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * Episode URLs are EP plus the episode number plus ".mp3". Row 0 is episode 3 and row 2 is
     * episode 1.
     */
    static final String EP = "http://localhost:8468/podcast/episode";
    /**
     * Manager actions are this prefix plus a name, and the receiver records only the name.
     */
    static final String PREFIX = "com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests clear this before a step whose broadcasts they check.
     */
    final List<String> managerBroadcasts = new ArrayList<>();

    @Before
    public void host() throws Exception {
        Host.serve();
        Host.decoder();
        // A new process: the app's static cache registry and interstitial start empty.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast14341_cache.dat", null);
        AdHelper.interstitialHelper = null;
        IntentFilter filter = new IntentFilter(PREFIX + "PLAYLIST_LOADED");
        filter.addAction(PREFIX + "PLAYLIST_EXPANDED");
        // An intent filter matches only intents whose categories it all lists, so adding DEFAULT
        // lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the prefix lets assertions compare bare names such as
                // "PLAYLIST_LOADED".
                managerBroadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** The list as the launcher starts it: the manifest's MAIN/LAUNCHER entry named Podcast14341. */
    ActivityController<Podcast14341> launch() {
        // setup() takes the activity through create, start and resume to visible before the host
        // settles.
        ActivityController<Podcast14341> controller = Robolectric.buildActivity(Podcast14341.class, Host.launcher(Podcast14341.class)).setup();
        Host.settle();
        return controller;
    }

    View row(Podcast14341 a, int i) {
        RecyclerView recycler = a.findViewById(R.id.recycler);
        // The recycler has no children until it is measured and laid out. The tests rely on
        // 1080x1920 laying out every row they read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        // Gives null when fewer than i+1 rows are attached, and the caller then fails on it.
        return recycler.getChildAt(i);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses a row: the context menu shows as a list dialog. */
    List<String> menu(Podcast14341 a, int i) {
        // Fails if the long press is not handled. The titles are then read from the last dialog
        // shown.
        assertTrue(row(a, i).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        // The titles come out in menu order, so indexOf in pick gives the position to click.
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            titles.add(String.valueOf(list.getAdapter().getItem(k)));
        }
        return titles;
    }

    void choose(Podcast14341 a, int i, String title) {
        pick(a, i, title);
        Host.settle();
    }

    /** Picks a context menu item without waiting for the services' workers. */
    void pick(Podcast14341 a, int i, String title) {
        // menu opens a fresh dialog, so the index refers to the menu built for the current state.
        int index = menu(a, i).indexOf(title);
        assertTrue(title + " offered", index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    AudioService audio() {
        return Host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /**
     * The menu for an episode that is neither cached nor held by the player.
     */
    static final List<String> FRESH = Arrays.asList("Download and play", "Download", "Stream", "Share");

    @Test
    public void listShowsFeedEpisodesSavedAndLoadedOnLaterStart() {
        ActivityController<Podcast14341> first = launch();
        Podcast14341 a = first.get();
        assertEquals("Podcast", a.getTitle().toString());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Newest first, with the feed's dates; nothing cached or playing yet.
        assertEquals("Episode 3: Silence", text(row(a, 0), R.id.title_text));
        assertEquals("Jan 15, 2024", text(row(a, 0), R.id.date_text));
        assertEquals("Episode 1: Tones", text(row(a, 2), R.id.title_text));
        assertEquals("", text(row(a, 2), R.id.status_text));
        // The first start fetches the feed: only PLAYLIST_EXPANDED is broadcast, and the list is
        // then saved as JSON with status SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), managerBroadcasts);
        assertTrue(new File(a.getFilesDir(), "Podcast14341_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Podcast14341_PlaylistManager.getStatus(a));

        // A later start reads the saved list instead of fetching the feed again.
        first.pause().stop().destroy();
        managerBroadcasts.clear();
        Podcast14341 later = launch().get();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), managerBroadcasts);
        assertEquals("Episode 2: Echoes", text(row(later, 1), R.id.title_text));
    }

    @Test
    public void tapOpensEpisodePageAfterInterstitial() {
        Podcast14341 a = launch().get();
        row(a, 1).performClick();
        Host.settle();
        // Right after the tap no activity has started. The episode page comes only after six
        // seconds of main-looper time have passed.
        assertNull("the interstitial shows first", shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Podcast14341_Episode.class.getName(), page.getComponent().getClassName());
        // TRACK_INDEX is the tapped row's position.
        assertEquals(1, page.getIntExtra("TRACK_INDEX", -1));
        assertEquals(3, Podcast14341_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void contextMenuStreamPauseRewindStopShare() {
        Podcast14341 a = launch().get();
        assertEquals(FRESH, menu(a, 0));
        choose(a, 0, "Stream");
        // Lets 1.5 seconds of main-looper time pass before the player state is read.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(audio().isPlaying() && audio().isStreaming());
        assertEquals(0, audio().currentIndex);
        // While the row is playing, Pause, Stop and Rewind sit between Stream and Share.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind", "Share"), menu(a, 0));
        // Only the playing row gets the player's actions.
        assertEquals(FRESH, menu(a, 1));

        choose(a, 0, "Pause");
        assertTrue(audio().isPaused());
        // Paused: Pause is dropped, while Stop and Rewind remain.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Stop", "Rewind", "Share"), menu(a, 0));
        choose(a, 0, "Rewind");
        assertEquals(0, audio().getPosition());
        choose(a, 0, "Stop");
        assertTrue(audio().isStopped());
        assertEquals(FRESH, menu(a, 0));

        choose(a, 0, "Share");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The format is "Listening to <title> (<author>, <part>, <date>) <url>".
        assertEquals("Listening to Episode 3: Silence (Ana Lind, Part 3, Jan 15, 2024) " + EP + "3.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // A date that cannot be read is left out.
        Podcast14341_PlaylistManager.getCurrentPlaylist().getItem(0).dateText = "not a date";
        choose(a, 0, "Share");
        assertEquals("Listening to Episode 3: Silence (Ana Lind, Part 3) " + EP + "3.mp3",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuDownloadPlayDeleteAndDownloadAndPlay() throws Exception {
        Podcast14341 a = launch().get();
        choose(a, 1, "Download");
        assertTrue(cache().isCached(EP + "2.mp3"));
        assertTrue(new File(cache().getPath(EP + "2.mp3")).isFile());
        assertEquals("Downloaded", text(row(a, 1), R.id.status_text));
        // Once an episode is cached, Download and play, Download and Stream give way to Play and
        // Delete download.
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), menu(a, 1));

        choose(a, 1, "Play");
        assertTrue(audio().isPlaying() && audio().isPlayingFromCache());
        assertEquals(1, audio().currentIndex);
        // A cached episode that is playing gets Pause, Stop and Rewind ahead of Delete download.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download", "Share"), menu(a, 1));
        choose(a, 1, "Stop");

        // Read before the delete, since the test then waits for that file to disappear.
        final String path = cache().getPath(EP + "2.mp3");
        choose(a, 1, "Delete download");
        // The test waits for the file itself to go before it settles and checks the cache entry
        // and the toast.
        Host.runUntil(() -> !new File(path).exists());
        Host.settle();
        assertFalse(cache().isCached(EP + "2.mp3"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(FRESH, menu(a, 1));

        // Download and play: the cache service downloads, then its play intent starts the episode.
        choose(a, 2, "Download and play");
        assertTrue(cache().isCached(EP + "1.mp3"));
        assertTrue(audio().isPlaying() && audio().isPlayingFromCache());
        assertEquals(2, audio().currentIndex);
    }

    @Test
    public void contextMenuCancelDownloadAndRewindSavedProgress() throws Exception {
        Podcast14341 a = launch().get();
        // An episode whose server sends slowly: its download can be cancelled while it runs.
        final String slow = "http://localhost:8468/slow/cache/tone.wav";
        // Points row 0 at the slow URL by changing the playlist item in place.
        Podcast14341_PlaylistManager.getCurrentPlaylist().getItem(0).url = slow;
        // pick rather than choose, so the download is still running when the menu is read.
        pick(a, 0, "Download");
        Host.runUntil(() -> cache().getStatus(slow) == CacheItem.Status.DOWNLOADING);
        // During a download only Cancel download and Share are offered.
        assertEquals(Arrays.asList("Cancel download", "Share"), menu(a, 0));
        pick(a, 0, "Cancel download");
        Host.runUntil(() -> cache().getStatus(slow) == CacheItem.Status.CANCELLED);
        assertFalse(cache().isCached(slow));
        // The next download is not taken for cancelled.
        choose(a, 2, "Download");
        assertTrue(cache().isCached(EP + "1.mp3"));

        // Progress kept for an episode that is not playing (the episode page keeps it) is rewound here.
        cache().setProgress(EP + "2.mp3", 700);
        // Saved progress alone adds Rewind to an episode that is not playing.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Rewind", "Share"), menu(a, 1));
        choose(a, 1, "Rewind");
        assertEquals(0, cache().getProgress(EP + "2.mp3"));
    }

    @Test
    public void optionsMenu() throws Exception {
        Podcast14341 a = launch().get();
        shadowOf(a).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 3: Silence (Ana Lind, Part 3, Jan 15, 2024) " + EP + "3.mp3",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // The repeat mode is stored as its enum name under REPEAT_MODE in these shared
        // preferences.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.mivorio.dev468896.app499259.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        // Refresh fetches the feed again, with the spinner on the item until it is expanded; the
        // episode that plays stays the current one.
        choose(a, 2, "Stream");
        managerBroadcasts.clear();
        shadowOf(a).clickMenuItem(R.id.refresh);
        // A non-null action view is the spinner, which shows while the refresh runs.
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.refresh).getActionView() != null);
        Host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), managerBroadcasts);
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh).getActionView());
        // With the podcast host down the refresh fails: the spinner stops and the list stays.
        Host.stopServing();
        // finally restarts serving even if the refresh throws, so the rest of this test still
        // reaches the host.
        try {
            shadowOf(a).clickMenuItem(R.id.refresh);
            Host.settle();
        } finally {
            Host.serve();
        }
        // The failed refresh leaves ERROR_EXPANDING and removes the spinner, but keeps the rows
        // already shown.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast14341_PlaylistManager.getStatus(a));
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals("Episode 1: Tones", text(row(a, 2), R.id.title_text));

        shadowOf(a).clickMenuItem(R.id.share);
        // After the failed refresh, the share text for the playing episode (row 2) carries only
        // its title and URL.
        assertEquals("Listening to Episode 1: Tones " + EP + "1.mp3",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Podcast14341_Episode.class.getName(), page.getComponent().getClassName());
        // goto_current_track opens the page for the streamed row, index 2.
        assertEquals(2, page.getIntExtra("TRACK_INDEX", -1));
        shadowOf(a).clickMenuItem(R.id.stop);
        Host.settle();
        assertTrue(audio().isStopped());
    }
}
