package com.mivorio.dev468896.app499259;

final class TrackInfoLoadCallback implements RemoteInfoLoader.ResultListener {
	final Audio72920 owner;
	final AudioItem item;
	TrackInfoLoadCallback(Audio72920 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only errors -3 and -1 keep the html on the owner. Other errors are dropped silently.
		if (error == -3 || error == -1) {
			owner.lastBadHtml = html;
		}
	}
}
