/*
 * Base for background metadata loaders: subclasses supply doInBackground for their own Params and
 * can use readTags and release to turn a MediaMetadataRetriever into a TrackMetadata, while the
 * base hands the result to the callback.
 */
package com.mivorio.dev468896.app499259;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a track's metadata off the main thread and reports it on the main thread. The screens keep
 * it in infoTask and cancel it when the progress dialog is cancelled or the screen goes: a cancelled
 * loader reports nothing.
 */
abstract class InfoLoaderTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

	interface Callback {
		void onInfoLoaded(TrackMetadata metadata);
	}

	private final Callback callback;

	InfoLoaderTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		// Runs on the main thread and passes the result on as it is, null included.
		callback.onInfoLoaded(result);
	}

	/** The tags of the retriever's data source, "" for those it lacks; releases the retriever. */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Released only after all four reads, since extractMetadata needs the retriever still
		// open.
		release(retriever);
		return metadata;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes the empty string, so fields filled here are never null.
		return value != null ? value : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// The exception is swallowed, so callers need not handle it.
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to read from it either way.
		}
	}
}
