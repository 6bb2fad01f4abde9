/*
 * A background task that points a MediaMetadataRetriever at a remote URL and returns its tags
 * through readTags. A RuntimeException from setting the source or from reading yields the shared
 * empty TrackMetadata instead.
 */
package com.mivorio.dev468896.app499259;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file by its URL. */
final class StreamInfoLoader extends InfoLoaderTask<String> {

	StreamInfoLoader(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers reads a URL; the plain one takes a local path.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// An unreachable or undecodable file has no tags to show.
			release(retriever);
			return TrackMetadata.empty();
		}
	}
}
