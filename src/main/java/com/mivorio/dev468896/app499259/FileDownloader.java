/*
 * Runs file downloads on the IntentService worker thread, one request at a time, saving a URI to a
 * path from intent extras. Each step is reported as a local broadcast: DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED. Each broadcast copies the request's extras, then sets its own.
 * Cancel requests arrive on the main thread in onStartCommand and act at once by setting volatile
 * flags that the running fetch reads through its progress listener. The fields fromUri, timestamp,
 * cancelled and progressListener are written by one thread and read by the other.
 */
package com.mivorio.dev468896.app499259;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate and used by every send method, so broadcasts rely on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written by onHandleIntent for the current request and read by onStartCommand to decide
     * whether a cancel matches it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after download returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * The listener of the current fetch, assigned in download, so a cancel on the main thread can
     * flag the fetch in progress.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the in-flight listener, so the worker's fetch sees the cancel
        // at its next progress callback.
        cancelled = true;
        if(progressListener != null)
        {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Turns FileFetcher callbacks into PROGRESS broadcasts for one request and hands the cancel
     * flag back to the fetch through onProgress's result.
     */
    private final class ProgressListener implements FileFetcher.FetchListener
    {
        // Set on the main thread, read by the worker's fetch.
        volatile boolean cancelled;

        private long totalBytes;

        private String fromUri;

        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressStep() {
            // Step is 5% of the total but at least 2 MiB: with a 100 MiB total it is 5 MiB, with
            // 10 MiB it is 2097152 bytes, and with total still 0 it is 2 MiB.
            return Math.max((int) (this.totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long current) {
            // No PROGRESS is sent once cancelled, so receivers get no progress after the cancel.
            if(!cancelled) {
                sendProgress(fromUri, current, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            // Until fetch calls this, totalBytes is 0, so PROGRESS broadcasts carry a total of 0.
            totalBytes = total;
        }
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean replaceExisting,
                          Intent originalIntent) {
        // Returns null without any broadcast; onHandleIntent already reports missing values before
        // calling here.
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // A directory target takes a file name guessed from the URI; the exception below is
            // not an IOException, so it is not caught by this method.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, fileName);
        }

        // An existing file is returned without fetching or a DOWNLOADING broadcast, and
        // onHandleIntent then reports it as DOWNLOADED.
        if(!replaceExisting && toFile.exists())
        {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try
        {
            if(wifiLock != null) {
                // Not reference-counted, so the single release in finally undoes the acquire
                // however often it is called.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch(UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
            // The listener is stored in the field before fetch starts, so a cancel can reach it,
            // and it gets its own copy of the request intent.
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener = new ProgressListener(fromUri, new Intent(originalIntent)));
            // Returns the file even when the fetch was cancelled; onHandleIntent checks the
            // cancelled flag first.
            return toFile;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            // After an IOException only ERROR is broadcast; the null result keeps onHandleIntent
            // from sending DOWNLOADED.
            sendError(fromUri, e.getMessage(), originalIntent);
            return null;
        }
        finally {
            // isHeld guards the release, since acquire may have failed above.
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app499259.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Caller extras are copied first, so the FROM_URI set below wins on a key clash. The
        // caller's own extras let receivers match broadcasts to requests; a request may have none.
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR carries the message beside the request's extras and FROM_URI.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app499259.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }

        intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * PROGRESS carries bytes received so far and the expected total.
     */
    private void sendProgress(String fromUri, long current, long total,
                                     Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app499259.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev468896.app499259.extra.PROGRESS_BYTES", current);
        intent.putExtra("com.mivorio.dev468896.app499259.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath,
                              Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app499259.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev468896.app499259.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String toPath,
                                Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev468896.app499259.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev468896.app499259.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand; here it would read as a request without TO_PATH.
        if ("com.mivorio.dev468896.app499259.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields before validation so onStartCommand can match cancels against this
        // request while it runs.
        fromUri = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev468896.app499259.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev468896.app499259.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is replaced.
        boolean replaceExisting = intent.getBooleanExtra("com.mivorio.dev468896.app499259.extra.OVERWRITE", true);

        if(fromUri == null || toPath == null) {
            // FROM_URI in this ERROR may be null when it was the missing value.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedPath = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, replaceExisting, intent);
        // Cancellation wins over a returned file; when download returned null and nothing was
        // cancelled, ERROR was already sent.
        if(cancelled)
        {
            sendCancelled(fromUri, intent);
        }
        else if (downloadedPath != null) {
            sendDownloaded(fromUri, downloadedPath.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread, possibly while onHandleIntent is fetching on the worker.
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals("com.mivorio.dev468896.app499259.FileDownloader.action.CANCEL")) {

                String fromUriToCancel = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");

                // A cancel request older than the running download is ignored
                long intentTimestamp = intent.getLongExtra("com.mivorio.dev468896.app499259.extra.TIMESTAMP", 0);
                // A zero timestamp on either side skips the check: with a running timestamp of
                // 1000, a cancel stamped 900 is ignored, while 1000, 1200 or 0 are accepted.
                boolean timestampValid = intentTimestamp == 0 || this.timestamp == 0 || intentTimestamp >= this.timestamp;

                // A null FROM_URI cancels whatever is running, and an empty one cancels nothing;
                // otherwise it must equal the current fromUri and pass the timestamp check.
                if(fromUriToCancel == null || (fromUriToCancel.length() > 0 && fromUriToCancel.equals(fromUri) && timestampValid)) {
                    cancelled = true;
                    if(progressListener != null)
                    {
                        progressListener.cancelled = true;
                    }
                    // The broadcast names the running download's fromUri, which is null when
                    // nothing has started.
                    sendCancelled(fromUri, intent);
                    // Stops the service, which leads to onDestroy setting the same flags.
                    stopSelf();
                }
            }
        }
        // Cancel intents are passed on too, so they are also queued to onHandleIntent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
