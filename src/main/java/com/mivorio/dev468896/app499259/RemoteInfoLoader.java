/*
 * Fetches a stream server's status page on a background task and turns its comma-separated body
 * into TrackMetadata. Every failure, whether network, markup or number format, ends in
 * TrackMetadata.empty() rather than an exception.
 */
package com.mivorio.dev468896.app499259;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from the Shoutcast page 7.html of its server. A page it cannot read
 * gives the empty metadata, so the screen remembers the stream's URL.
 */
final class RemoteInfoLoader extends InfoLoaderTask<String> {

	RemoteInfoLoader(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		try {
			// The page sits at the root of the stream's server, whatever the stream's path.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// A Shoutcast server sends the stream itself, not the page, to a client it takes for a player.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = in.read(buffer)) > 0) {
					page.write(buffer, 0, n);
				}
				in.close();
				return parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return TrackMetadata.empty();
		}
	}

	/**
	 * The body of 7.html is currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
	 * bitrate,songtitle; the song title may hold commas itself.
	 */
	static TrackMetadata parse(String html) {
		// Tags are located in a lower-cased copy so that the match ignores case. Locale.US keeps
		// the copy the same length, so its indexes apply to html.
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// A page without both tags in order yields empty metadata.
		if (start < 0 || end < start) {
			return TrackMetadata.empty();
		}
		// The limit of 7 keeps commas in the title: "5,1,10,100,4,128,Artist, Song" gives the
		// title "Artist, Song".
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return TrackMetadata.empty();
		}
		try {
			TrackMetadata metadata = new TrackMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.songTitle = fields[6].trim();
			return metadata;
		} catch (NumberFormatException e) {
			return TrackMetadata.empty();
		}
	}
}
