/*
 * Callback that removes dialog 3 when track metadata arrives and copies the item's title and
 * description plus the result's artist, album and year onto the owner. It then starts the
 * stream-title fetch and shows dialog 2. A null result leaves those three fields empty.
 */
package com.mivorio.dev468896.app499259;

final class TrackMetadataCallback implements InfoLoaderTask.Callback {
	final Audio72920 owner;
	final AudioItem item;

	TrackMetadataCallback(Audio72920 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata result) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.getShoutcastStreamTitle();
		this.owner.showingTrackInfo = true;
		this.owner.clearTextViews();
		this.owner.showDialog(2);
	}

}
