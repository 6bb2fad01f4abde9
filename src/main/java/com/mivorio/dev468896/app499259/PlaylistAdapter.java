/*
 * Shows a playlist as a RecyclerView list and forwards row gestures to the screen. Rows read their
 * title and bold state straight from the shared Playlist. A tap and a long press pass the row's
 * current adapter position to the two listener interfaces. setPlaylist swaps the data and redraws
 * every row.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Audio72920's list: a row per playlist item with its title. The current row is in bold while the
 * playlist's playback state is anything but stopped. A tap plays the row; a long press opens its
 * context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	// A tapped row: play its track.
	interface ItemClickListener {
		void playTrackAt(int index);
	}

	// A long-pressed row: fill its context menu from the playlist's item at that position.
	interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu contextMenu, int position);
	}

	// The screen reads the rows' items through this playlist (playTrack).
	public Playlist playlist;

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;

	PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full rebind also re-evaluates bold, so the screen refreshes the highlight the same way
		// after playerState changes.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// With no playlist there are no rows, so onBindViewHolder never reads a null playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item.title);
		// The highlight needs both conditions. The current track is not bold while playback is
		// stopped.
		boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped;
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;

		RowHolder(View itemView) {
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.title_text);
			itemView.setOnClickListener(this);
			// A context menu listener makes the row long-clickable: a long press opens the menu.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the row's position at tap time, not the position it was
			// bound at, and the index is passed on unchanged.
			itemClickListener.playTrackAt(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
