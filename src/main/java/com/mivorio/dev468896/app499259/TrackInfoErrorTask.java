/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev468896.app499259;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio72920 owner;
	
	TrackInfoErrorTask(Audio72920 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
