/*
 * Runnable that removes the owner's dialog 3 and fills its track-info fields from the item's title
 * and description. Artist, album, year and stream title are cleared, the stream-title fetch
 * starts, and dialog 2 is shown.
 */
package com.mivorio.dev468896.app499259;

final class ResetTrackInfoTask implements Runnable {
	final Audio72920 owner;
	final AudioItem item;
		
	ResetTrackInfoTask(Audio72920 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.clearTextViews();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.getShoutcastStreamTitle();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
