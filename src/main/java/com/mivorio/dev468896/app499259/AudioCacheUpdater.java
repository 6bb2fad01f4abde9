/*
 * Marks one key as downloaded in the map registered for the given cache file and records the
 * downloaded file's name. It then writes that map to its private file and broadcasts SAVED or
 * ERROR along with all of the request's extras.
 */
package com.mivorio.dev468896.app499259;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

//
// Records a finished download in the cache file it was started for, when that file is not the
// one AudioCacheService has selected: in the map registered under that file's name, and in the file.
//
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super( "AudioCacheUpdater" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// AudioCacheService starts this with startForegroundService, which asks for a
		// notification at once.
		startForeground( R.id.audio_cache_update_notification, new NotificationCompat.Builder( this, "audio_cache" )
				.setSmallIcon( android.R.drawable.stat_sys_download ).build() );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.AUDIO_CACHE_FILENAME" );
		String key = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.KEY" );
		String path = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.PATH" );
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap( fileName );
			// Only the last path segment is stored; AudioCacheMap.getPath later joins it to the
			// cache directory.
			map.setFileName( key, new File( path ).getName() );
			map.setCached( key, true );
			// Set after the file name and the cached flag, so a status listener that reacts to
			// DOWNLOADED finds both already in place.
			map.setStatus( key, CacheItem.Status.DOWNLOADED );
			// If this write fails, the map in memory keeps the change and only the file lacks it.
			map.write( getFileStreamPath( fileName ) );
		}
		catch ( IOException | JSONException e )
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the result.
		Intent broadcast = new Intent( "com.mivorio.dev468896.app499259.AudioCacheUpdater.broadcast." + result );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtras( intent );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
	}
}
