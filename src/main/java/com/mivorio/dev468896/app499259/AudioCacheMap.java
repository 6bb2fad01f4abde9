/*
 * Tracks, per uri, whether a download is cached, its file name, its status and its progress, and
 * saves that as JSON through read and write. Setters create an item on first use, while getters
 * never create one and fall back to an empty item. merge takes in a newer map's items; a file
 * those items no longer name is deleted on a background task, and the result goes to the delete
 * listener.
 */
package com.mivorio.dev468896.app499259;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//
// The cache items of one cache file, keyed by uri. The service, the screens' sync tasks and the
// loader, saver and updater threads all reach it, hence the synchronized map.
//
public class AudioCacheMap
{
	//
	// Told when the map has tried to delete a cached file.
	//
	public interface DeleteListener
	{
		void onDeleted( String uri, String path, boolean success );
	}

	/**
	 * One shared instance, built without a delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap( null );

	public DeleteListener deleteListener;
	public AudioCacheControl.StatusListener statusListener;

	private final Map<String, CacheItem> items = Collections.synchronizedMap( new HashMap<String, CacheItem>() );

	public AudioCacheMap( DeleteListener deleteListener )
	{
		this.deleteListener = deleteListener;
	}

	//
	// The item of a uri, tracked from now on if it was not.
	//
	private CacheItem track( String uri )
	{
		// The get and the put run under the map's own lock, so two threads asking for the same new
		// uri share one item instead of each installing its own.
		synchronized ( this.items )
		{
			CacheItem item = this.items.get( uri );
			if ( item == null )
			{
				item = new CacheItem();
				this.items.put( uri, item );
			}
			return item;
		}
	}

	public boolean hasItem( String uri )
	{
		return this.items.containsKey( uri );
	}

	public CacheItem getItem( String uri )
	{
		CacheItem item = this.items.get( uri );
		// A missing uri is not added, so reads never change which uris are tracked.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus( String uri )
	{
		return getItem( uri ).status;
	}

	public int getProgress( String uri )
	{
		return getItem( uri ).progress;
	}

	//
	// A change of status is reported to the status listener, which marks the cache as changed.
	//
	public void setStatus( String uri, CacheItem.Status status )
	{
		CacheItem item = track( uri );
		// Setting the same status again does nothing, so the listener hears only real changes.
		if ( item.status != status )
		{
			item.status = status;
			if ( this.statusListener != null )
				this.statusListener.setStatus( uri, status );
		}
	}

	public void setProgress( String uri, int progress )
	{
		track( uri ).progress = progress;
	}

	public void updateProgress( String uri, int progress, CacheItem.Status status )
	{
		setProgress( uri, progress );
		setStatus( uri, status );
	}

	public boolean isCached( String uri )
	{
		return getItem( uri ).persistent;
	}

	public void setCached( String uri, boolean cached )
	{
		track( uri ).persistent = cached;
	}

	public void setFileName( String uri, String fileName )
	{
		track( uri ).fileName = fileName;
	}

	//
	// The same uri always gets the same name, so a file left from an earlier download is found again.
	//
	public String makeFileName( String uri )
	{
		// The hex hash prefix keeps apart two uris that have the same guessed name; two feeds
		// whose URLs both end in episode.mp3 get different names.
		return Integer.toHexString( uri.hashCode() ) + "_" + URLUtil.guessFileName( uri, null, null );
	}

	public String getDirectory()
	{
		return new File( StorageHelper.getApplication().getExternalCacheDir(), "audio" ).getAbsolutePath();
	}

	//
	// The path of a uri's file. The screens pass an item's file name instead, which names the file
	// in the cache directory. "" when there is no file name.
	//
	public String getPath( String key )
	{
		CacheItem item = this.items.get( key );
		String fileName = item != null ? item.fileName : key;
		// An item with an empty file name has no file yet, so no path is built for it.
		if ( fileName.length() == 0 )
			return "";
		return new File( getDirectory(), fileName ).getAbsolutePath();
	}

	//
	// Take over the items of another map: they hold the newer edits. One without a file keeps
	// this map's file; a file that no item names any more is deleted.
	//
	public void merge( AudioCacheMap other )
	{
		synchronized ( other.items )
		{
			for ( Map.Entry<String, CacheItem> entry : other.items.entrySet() )
			{
				String uri = entry.getKey();
				CacheItem theirs = entry.getValue();
				CacheItem mine = this.items.get( uri );
				// Only a file this map already names can be kept or replaced; when this map names
				// none, the incoming item is taken unchanged.
				if ( mine != null && mine.fileName.length() > 0 )
				{
					if ( theirs.fileName.length() == 0 )
					{
						// The incoming item is changed in place, so the other map sees the kept
						// name too.
						theirs.fileName = mine.fileName;
						theirs.persistent = mine.persistent;
					}
					else if ( !theirs.fileName.equals( mine.fileName ) )
						delete( uri, new File( getDirectory(), mine.fileName ).getAbsolutePath() );
				}
				// From here on, both maps share the same item object rather than separate copies.
				this.items.put( uri, theirs );
			}
		}
	}

	private void delete( final String uri, final String path )
	{
		// A file that is already gone is skipped without calling the listener.
		if ( !new File( path ).exists() )
			return;
		new FileDeleteTask( new FileDeleteTask.Callback()
		{
			@Override
			public void onResult( boolean success )
			{
				if ( AudioCacheMap.this.deleteListener != null )
					AudioCacheMap.this.deleteListener.onDeleted( uri, path, success );
			}
		} ).execute( path );
	}

	//
	// Read a map written by write().
	//
	static AudioCacheMap read( File file ) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream( file );
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ( ( count = in.read( buffer ) ) > 0 )
				bytes.write( buffer, 0, count );
		}
		finally
		{
			in.close();
		}
		JSONObject json = new JSONObject( bytes.toString( "UTF-8" ) );
		AudioCacheMap map = new AudioCacheMap( null );
		Iterator<String> uris = json.keys();
		while ( uris.hasNext() )
		{
			String uri = uris.next();
			JSONObject fields = json.getJSONObject( uri );
			CacheItem item = new CacheItem();
			item.persistent = fields.getBoolean( "persistent" );
			item.fileName = fields.getString( "fileName" );
			// The status is stored by its enum name. valueOf throws IllegalArgumentException for a
			// name that matches no constant, and that exception is not among the ones the loader
			// catches.
			item.status = CacheItem.Status.valueOf( fields.getString( "status" ) );
			item.progress = fields.getInt( "progress" );
			map.items.put( uri, item );
		}
		return map;
	}

	//
	// Write the map to a file as a JSON object keyed by uri.
	//
	void write( File file ) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		// Locked while iterating, because a synchronized map's iterators are not synchronized
		// themselves and other threads may add items at the same time.
		synchronized ( this.items )
		{
			for ( Map.Entry<String, CacheItem> entry : this.items.entrySet() )
			{
				CacheItem item = entry.getValue();
				JSONObject fields = new JSONObject();
				fields.put( "persistent", item.persistent );
				fields.put( "fileName", item.fileName );
				fields.put( "status", item.status.name() );
				fields.put( "progress", item.progress );
				json.put( entry.getKey(), fields );
			}
		}
		// The JSON is built in memory first, so the file is opened only after the snapshot is
		// complete and the lock has been released.
		OutputStream out = new FileOutputStream( file );
		try
		{
			out.write( json.toString().getBytes( "UTF-8" ) );
		}
		finally
		{
			out.close();
		}
	}
}
