/*
 * Binds each playlist item to a row showing its title, a relative date and a cache status label,
 * and forwards taps and long presses to the screen's listeners by adapter position. The playlist
 * and the cache control can each be swapped at any time, and each swap redraws every row. A null
 * playlist makes the list empty.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of Podcast14341's list: each episode's title, date and its cache status or play state.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {

    /** Marks the screen that shows the playback state; nothing is called through it. */
    public interface PlaybackListener {
    }

    /** Marks the screen that keeps the list's playlist; nothing is called through it. */
    public interface PlaylistStateListener {
    }

    /**
     * Public and can be replaced directly, but only setPlaylist also redraws the rows.
     */
    public Playlist playlist;

    private final Context context;
    private final AudioListCallbacks.ItemSelectedListener itemSelectedListener;
    private final AudioListCallbacks.ContextMenuListener contextMenuListener;
    /**
     * Not final, so setCacheControl can swap it; it may be null.
     */
    private AudioCacheControl cacheControl;

    public AudioAdapter(Context context, AudioListCallbacks.ItemSelectedListener itemSelectedListener,
                        AudioListCallbacks.ContextMenuListener contextMenuListener, Playlist playlist,
                        AudioCacheControl cacheControl) {
        this.context = context;
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheControl = cacheControl;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null while the cache service is unbound: the rows then show no status. */
    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.podcast_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Needs a non-null playlist; without one getItemCount returns 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.titleText.setText(item.title);
        holder.dateText.setText(formatDate(item.dateText));

        // Looked up by the item's url, the same key the cache map uses.
        CacheItem.Status status = cacheControl != null ? cacheControl.getStatus(item.url) : CacheItem.Status.NONE;
        // As on the episode page: no label for an episode that is neither cached, loading nor playing.
        boolean quiet = status == CacheItem.Status.NONE || status == CacheItem.Status.STOPPED
                || status == CacheItem.Status.READY;
        // Any status outside the three quiet ones gets its label. Clearing the text matters
        // because rows are recycled and would otherwise keep another episode's label.
        holder.statusText.setText(quiet ? "" : status.getLabel(context));
    }

    /** A feed date as "2 days ago"; text the parser rejects is shown as it is. */
    private static String formatDate(String dateText) {
        Date date = DateParser.parse(dateText);
        if (date == null) {
            return dateText;
        }
        // The time is measured against now in whole minutes, with abbreviated units and month
        // names; a date two days back reads like "2 days ago".
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }

    /**
     * An inner class, not static, so it can reach the adapter's two listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView dateText;
        final TextView statusText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            dateText = (TextView) itemView.findViewById(R.id.date_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
            itemView.setOnClickListener(this);
            // A long press opens the context menu; the activity gets the chosen item.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at tap time, which can be NO_POSITION
            // (-1) while the list is changing; the listener receives that value unchanged.
            itemSelectedListener.onEpisodeSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onBuildContextMenu(menu, getAdapterPosition());
        }
    }
}
