/*
 * Plain mutable record with public fields and no checks; Status pairs each state with a string
 * resource id that getLabel resolves against a Context, so the label follows the current
 * configuration's language.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;

//
// The cache record of one uri: its file, whether that file is kept, its status and saved position.
//
public final class CacheItem
{
	public enum Status
	{
		NONE( R.string.status_none ),
		QUEUED( R.string.status_queued ),
		DOWNLOADING( R.string.status_downloading ),
		DOWNLOADED( R.string.status_downloaded ),
		READY( R.string.status_ready ),
		CANCELLED( R.string.status_cancelled ),
		ERROR( R.string.status_error ),
		PLAYING( R.string.status_playing ),
		PAUSED( R.string.status_paused ),
		STOPPED( R.string.status_stopped ),
		STREAMING( R.string.status_streaming );

		/**
		 * String resource id that getLabel resolves.
		 */
		private final int labelId;

		Status( int labelId )
		{
			this.labelId = labelId;
		}

		//
		// The text the episode page and the audio list show for this status.
		//
		public String getLabel( Context context )
		{
			return context.getString( this.labelId );
		}
	}

	public boolean persistent;
	public String fileName = "";
	/**
	 * A new item starts at NONE with an empty file name, not persistent, and progress 0.
	 */
	public Status status = Status.NONE;
	public int progress;

	/**
	 * Each call returns a new object with those defaults, so callers may change it without
	 * affecting other items.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
