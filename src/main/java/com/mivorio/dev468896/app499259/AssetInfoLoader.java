/*
 * Reads the metadata of one bundled track on the task's background thread, using the descriptor's
 * offset and length within the packaged file.
 */
package com.mivorio.dev468896.app499259;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset track, opened by the screen. */
final class AssetInfoLoader extends InfoLoaderTask<AssetFileDescriptor> {

	AssetInfoLoader(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
		// Only the first descriptor is used; any further arguments are ignored.
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A file the decoder cannot read has no tags to show.
			release(retriever);
			return TrackMetadata.empty();
		} finally {
			try {
				// Runs on every path, success or failure, because this task owns the descriptor
				// once it has been handed over.
				asset.close();
			} catch (IOException e) {
				// The screen hands the descriptor over; nothing else reads it.
			}
		}
	}
}
