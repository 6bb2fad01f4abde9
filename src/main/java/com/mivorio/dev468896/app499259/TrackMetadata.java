/*
 * A mutable holder that the info loaders fill with either stream status numbers or file tags. The
 * String fields start empty rather than null, and one shared instance stands for no result.
 */
package com.mivorio.dev468896.app499259;

/**
 * What the track info loaders found: a live stream's Shoutcast status (its 7.html page) or a file's
 * tags. The screens show it in the track info dialog.
 */
final class TrackMetadata {
	/**
	 * Identity with this instance marks a missing result, so writing to its fields would change
	 * every empty result.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	// The fields of 7.html, in its order: currentlisteners,streamstatus,peaklisteners,maxlisteners,
	// uniquelisteners,bitrate,songtitle.
	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	String songTitle = "";

	// A file's tags; its title tag goes in songTitle.
	String artist = "";
	String album = "";
	String year = "";

	/** Nothing found: the screens compare a result with this one instance. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
