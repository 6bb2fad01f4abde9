/*
 * Both interfaces declare no methods, so implementing them adds nothing callable; they serve only
 * as types.
 */
package com.mivorio.dev468896.app499259;

/**
 * The two listener types Audio72920 implements besides PlaylistAdapter's. The adapter calls nothing on
 * them: a row's tap and long press go through PlaylistAdapter.ItemClickListener and ContextMenuListener.
 */
final class PlaylistListeners {

	interface PlaybackListener {
	}

	interface PlaylistStateListener {
	}
}
