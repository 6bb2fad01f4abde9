/*
 * Exercises AudioCacheService the way the screens use it: downloads with status broadcasts and a
 * playback PendingIntent, failures, deleting, and selecting, merging and saving cache files.
 * Before each test, bindAsTheScreensDo empties the static map registry, starts and binds the
 * service, then selects audio_cache.dat and merges Podcast14341_cache.dat in the connection
 * callback. It also registers a receiver that records cache and downloader broadcasts in got and
 * attaches the current download notification to each progress broadcast. Tests start downloads
 * through download or startDownload and read results with statuses and last.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache's jobs, through AudioCacheService started and bound as the screens do it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The shared prefix of every extra name the service sends or reads.
     */
    static final String X = "com.mivorio.dev468896.app499259.extra.";
    /**
     * Its content is compared byte for byte with stubs/server/cache/tone.wav.
     */
    static final String TONE = "http://localhost:" + Host.PORT + "/cache/tone.wav";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    AudioCacheService cache;

    @Before
    public void bindAsTheScreensDo() throws Exception {
        Host.serve();
        // The registry of cache maps is static: it outlives a test's application, as it outlives none on a device.
        for (String name : new String[] {"audio_cache.dat", "Podcast14341_cache.dat", "Audio72920_cache.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        Intent start = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        app.startService(start);
        // The same intent is used to start and then bind, as the screens do.
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                // The merge runs after the select, so Podcast14341's items go into the
                // audio_cache.dat map.
                cache.selectFile("audio_cache.dat");
                cache.loadAndMerge("Podcast14341_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.settle();
        // Fails here when the connection callback had not run by the end of Host.settle.
        assertNotNull(cache);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                // The receiver runs while the download is under way, so the notification attached
                // to each PROGRESS intent is the one showing at that moment.
                if (intent.getAction().endsWith("PROGRESS")) {
                    // The notification as it stands while the file comes in.
                    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    intent.putExtra("notification", shadowOf(manager).getNotification(R.id.audio_download_notification));
                }
            }
        }, filter("AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED",
                "ERROR", "LOADED", "SAVED", "FileDownloader.broadcast.PROGRESS"));
    }

    static IntentFilter filter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            // A name that already has a dot is taken as the full suffix after the package; any
            // other gets the prefix, e.g. "DOWNLOADED" becomes
            // "...AudioCache.broadcast.DOWNLOADED".
            filter.addAction("com.mivorio.dev468896.app499259." + (action.contains(".") ? action : prefix + action));
        }
        return filter;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : got) {
            // Matching on "." + action lets "ERROR" or "PROGRESS" stand for the full action; the
            // latest match wins, and the result is null when none matched.
            if (intent.getAction().endsWith("." + action)) {
                found = intent;
            }
        }
        return found;
    }

    List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : got) {
            // Only STATUS_CHANGE broadcasts for this URI count, kept in arrival order.
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "FILE"))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    void download(String uri, PendingIntent play) {
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", uri);
        // AUTOPLAY is true only when a PendingIntent is given to fire once the file is in.
        intent.putExtra(X + "AUTOPLAY", play != null);
        intent.putExtra(X + "AUTOPLAY_INTENT", play);
        app.startService(intent);
    }

    @Test
    public void downloadsIntoTheCacheAndPlaysWhenDone() throws Exception {
        final List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"), Context.RECEIVER_NOT_EXPORTED);
        // The PendingIntent fires a broadcast that the unexported receiver above counts, so played
        // shows how often the service fired it.
        download(TONE, PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        Host.settle();

        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(TONE).toString());
        File file = new File(cache.getPath(TONE));
        // The file is stored in the selected cache map's directory.
        assertEquals(new File(cache.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(Host.read(new FileInputStream("stubs/server/cache/tone.wav")), Host.read(new FileInputStream(file)));
        assertTrue(cache.isCached(TONE));
        assertEquals(file.getPath(), last("DOWNLOADING").getStringExtra(X + "TO_PATH"));
        assertEquals(TONE, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        Notification progress = last("PROGRESS").getParcelableExtra("notification");
        // The last progress notification has the file's length as its maximum and the file name as
        // its text.
        assertEquals(file.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, played.size());
        // The change was saved to the selected cache file.
        assertTrue(app.getFileStreamPath("audio_cache.dat").isFile());

        // A second request for a file already cached starts no transfer: it reports
        // ALREADY_IN_CACHE with the same path and leaves the status READY.
        cache.startDownload(TONE, false, false, null);
        Host.settle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getStatus(TONE));
        // No download started, so no download notification stays up.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Progress kept for the episode, then the download deleted from the list's menu.
        cache.setProgress(TONE, 4200);
        assertEquals(4200, cache.getProgress(TONE));
        // The first delete returns true; the DELETED broadcast comes later, so runUntil waits for
        // it before the file is checked.
        assertTrue(cache.deleteCachedFile(TONE));
        Host.runUntil(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(TONE, last("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(cache.isCached(TONE));
        // A URI that is no longer cached cannot be deleted again, so the second call returns
        // false.
        assertFalse(cache.deleteCachedFile(TONE));
    }

    @Test
    public void failedDownloadsSaySo() throws Exception {
        String page = "http://localhost:" + Host.PORT + "/cache/page.html";
        // An HTML page is refused by its content type: the status becomes ERROR and no file
        // remains.
        download(page, null);
        Host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        assertEquals(app.getString(R.string.error_unacceptable_content_type, "text/html"), last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(new File(cache.getPath(page)).exists());

        String missing = "http://localhost:" + Host.PORT + "/cache/none.wav";
        cache.startDownload(missing, false, false, null);
        Host.settle();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(missing));
        // A 404 response leads to an error message built from the status code and the reason.
        assertEquals(app.getString(R.string.error_http_status, 404, "Not Found"), last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));

        // Without a network nothing is queued.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        // With no active network startDownload returns false, the status stays NONE and the
        // service is not kept in the foreground.
        assertFalse(cache.startDownload(TONE, false, false, null));
        assertEquals(CacheItem.Status.NONE, cache.getStatus(TONE));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void selectsMergesAndSavesCacheFiles() throws Exception {
        // The audio screen's own file gets an item, and is saved when the shared file is selected.
        String episode = "http://localhost:" + Host.PORT + "/cache/episode.wav";
        cache.selectFile("Audio72920_cache.dat");
        // The progress is recorded in the screen's file only, so the shared map has no status for
        // the episode.
        cache.updateProgress(episode, 500, CacheItem.Status.STOPPED);
        cache.selectFile("audio_cache.dat");
        Host.settle();
        assertEquals("Audio72920_cache.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.Status.NONE, cache.getStatus(episode));

        // Merging it brings its items in, deletes it and never asks for it again.
        File screenFile = app.getFileStreamPath("Audio72920_cache.dat");
        cache.loadAndMerge("Audio72920_cache.dat");
        Host.settle();
        // The merged file is deleted as part of the merge, so the test waits until it is gone.
        Host.runUntil(() -> !screenFile.exists());
        assertEquals("Audio72920_cache.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(500, cache.getProgress(episode));
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(episode));
        cache.loadAndMerge("Audio72920_cache.dat");
        // A second merge of the same name starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        // The merge is a pending change that requestSave writes; a change made while that save runs is
        // written by the next one; with nothing changed since, it writes nothing.
        AudioCacheService.requestSave(app, cache);
        // The 5 ms pause gives the first save time to start before the change is made.
        Thread.sleep(5);
        cache.setStatus(episode, CacheItem.Status.PAUSED);
        Host.settle();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        got.clear();
        AudioCacheService.requestSave(app, cache);
        Host.settle();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        got.clear();
        AudioCacheService.requestSave(app, cache);
        Host.settle();
        assertNull(last("SAVED"));

        // Selected again with no map in memory, as after a restart, the shared file is loaded.
        cache.selectFile("Podcast14341_cache.dat");
        Host.settle();
        // Dropping the shared map from the registry means the select below must read
        // audio_cache.dat back from disk.
        AudioCacheService.registerMap("audio_cache.dat", null);
        cache.selectFile("audio_cache.dat");
        Host.settle();
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(500, cache.getProgress(episode));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The screen switches files while a download tagged with audio_cache.dat runs.
        String slow = "http://localhost:" + Host.PORT + "/slow/cache/tone.wav";
        download(slow, null);
        // The slow URL keeps the download running long enough for the file switch to happen in the
        // middle of it.
        Host.runUntil(() -> cache.getStatus(slow) == CacheItem.Status.DOWNLOADING);
        cache.selectFile("Audio72920_cache.dat");
        Host.settle();
        // The finished download is not tracked in the newly selected map but in audio_cache.dat,
        // the map it was tagged with.
        assertFalse(cache.hasTrackedItem(slow));
        assertEquals(slow, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        AudioCacheMap shared = AudioCacheService.getCacheMap("audio_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, shared.getStatus(slow));
        String path = shared.getPath(slow);
        assertTrue(new File(path).isFile());

        // The file holds it too: selected with no map in memory, it is loaded with the download.
        AudioCacheService.registerMap("audio_cache.dat", null);
        cache.selectFile("audio_cache.dat");
        Host.settle();
        // Reloaded from disk, the shared file gives back the download with the same path.
        assertTrue(cache.isCached(slow));
        assertEquals(path, cache.getPath(slow));
    }
}
