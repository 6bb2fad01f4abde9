/*
 * Starts FileDownloader directly, with the extras AudioCacheService sends, and records every local
 * broadcast it answers with, in arrival order. actions() reduces the recorded intents to the last
 * segment of each action name and clears the list, so each check sees only the replies since the
 * previous one. The test covers three cases: an HTML response and requests missing a source or
 * target end in ERROR without writing the target file; error replies echo the caller's extras; and
 * a bare request or CANCEL with no extras still gets an answer.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileDownloader started with the intents AudioCacheService sends it. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Uses CacheTest's prefix for extra keys, so both tests build the same keys the app reads.
     */
    static final String X = CacheTest.X;
    static final String SERVER = "http://localhost:" + Host.PORT + "/";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper, so it only grows during Host.settle().
     */
    final List<Intent> got = new ArrayList<>();
    File target;

    @Before
    public void listen() throws Exception {
        Host.serve();
        Host.settle();
        // The target path lies in the app's external cache directory, and the HTML case checks it
        // was never created.
        target = new File(app.getExternalCacheDir(), "tone.wav");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, CacheTest.filter("FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"));
    }

    Intent request(String fromUri, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(X + "FROM_URI", fromUri);
        intent.putExtra(X + "TO_PATH", toPath);
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(X + "AUDIO_CACHE_FILENAME", "audio_cache.dat");
        intent.putExtra(X + "TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(X + "OVERWRITE", false);
        // text/html is the refused type, which is why the server's page.html, sent with that
        // content type, ends in ERROR.
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    String actions() {
        StringBuilder actions = new StringBuilder();
        for (Intent intent : got) {
            // Keeps only the text after the last dot, e.g. "….FileDownloader.broadcast.ERROR"
            // becomes "ERROR".
            actions.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
        }
        got.clear();
        return actions.toString().trim();
    }

    @Test
    public void refusesPagesAndBadRequests() throws Exception {
        app.startService(request(SERVER + "cache/page.html", target.getPath()));
        Host.settle();
        // DOWNLOADING comes first: the refusal happens after the transfer began, and no file is
        // left behind.
        assertEquals("DOWNLOADING ERROR", actions());
        assertFalse(target.exists());

        String invalid = app.getString(R.string.error_invalid_parameters);
        // Both invalid requests are started before one settle; the IntentService handles them in
        // order, so got.get(0) belongs to the null URI.
        app.startService(request(null, target.getPath()));
        app.startService(request(SERVER + "cache/tone.wav", null));
        Host.settle();
        // The error text is read from the app's own resources, so the check holds in any
        // configured language.
        assertEquals(invalid, got.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(invalid, got.get(1).getStringExtra(X + "ERROR_MESSAGE"));
        // The caller's extras come back, so AudioCacheService can tell its requests apart.
        assertEquals("audio_cache.dat", got.get(1).getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertEquals("ERROR ERROR", actions());

        // A request and a cancel with no extras at all are answered all the same.
        app.startService(new Intent(app, FileDownloader.class));
        Host.settle();
        // A request with no extras at all still gets an ERROR reply instead of being dropped.
        assertEquals("ERROR", actions());
        // CANCEL action with no extras and an explicit component; it is answered with CANCELLED
        // even though nothing is downloading.
        app.startService(new Intent("com.mivorio.dev468896.app499259.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        Host.settle();
        assertEquals("CANCELLED", actions());
    }
}
