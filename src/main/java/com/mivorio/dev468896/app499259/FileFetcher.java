/*
 * Downloads one URL into a file in a single blocking call: it sends an optional Accept header,
 * rejects a non-200 status or a listed MIME type before opening the file, then streams the body in
 * 8 KB chunks. The listener first learns the announced length, then is asked whether to go on each
 * time at least a step of bytes has arrived. An exception while streaming, a stop, or a stop asked
 * for at the final report deletes the file, and the connection is disconnected in every case.
 */
package com.mivorio.dev468896.app499259;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, reporting progress to a listener that can stop it.
 */
public final class FileFetcher {

    public interface FetchListener {
        /** Bytes between two progress reports. */
        int getProgressStep();

        /** The length the server announced, or 0 when it gave none. */
        void setTotalBytes(long total);

        /** Bytes fetched so far; returns true to stop the fetch. */
        boolean onProgress(long current);
    }

    private FileFetcher() {
    }

    /**
     * A stopped or failed transfer leaves no file behind, so a partial file is never taken for a
     * finished one.
     */
    public static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(StorageHelper.getApplication().getString(R.string.error_http_status, code,
                        connection.getResponseMessage()));
            }
            // The MIME type without parameters such as charset.
            String contentType = connection.getContentType();
            // E.g. "Audio/MPEG; charset=x" becomes "audio/mpeg", so the set must hold lower-case
            // types; a missing header gives the empty string.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(StorageHelper.getApplication().getString(R.string.error_unacceptable_content_type,
                        mimeType));
            }

            // A missing length comes back as -1 and is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long step = listener.getProgressStep();
            long current = 0;
            // Byte count at the last report; with step 100000 and full 8192-byte reads, reports
            // come at 106496, then 212992, not at exact multiples.
            long reported = 0;
            boolean finished = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Ends when read returns -1 at end of stream.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    current += count;
                    if (current - reported >= step) {
                        reported = current;
                        if (listener.onProgress(current)) {
                            // A stop leaves finished false, so the finally block deletes the
                            // partial file.
                            return;
                        }
                    }
                }
                // A last report says the whole file is there; a stop asked for before it still counts.
                finished = reported == current || !listener.onProgress(current);
            } finally {
                out.close();
                in.close();
                if (!finished) {
                    // The delete result is ignored; an exception from the transfer still
                    // propagates after this cleanup.
                    toFile.delete();
                }
            }
        } finally {
            // Runs whether the transfer finished, stopped or threw, including a non-200 status or
            // rejected type.
            connection.disconnect();
        }
    }
}
