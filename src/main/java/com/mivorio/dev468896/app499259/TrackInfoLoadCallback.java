package com.mivorio.dev468896.app499259;

final class TrackInfoLoadCallback implements InfoLoaderTask.Callback {
	final Audio72920 owner;
	final AudioItem item;
	TrackInfoLoadCallback(Audio72920 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata result) {
		// An unreadable status page comes back as the empty metadata: the stream's URL is kept on
		// the owner, which then skips fetching it again.
		if (result == TrackMetadata.empty()) {
			owner.lastBadHtml = item.url;
		}
		owner.showTrackInfo(item, result);
	}
}
