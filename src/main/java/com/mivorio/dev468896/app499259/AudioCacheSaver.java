/*
 * Runs on the IntentService worker: it writes the map registered under the requested file name to
 * that private file, then broadcasts SAVED or ERROR with the file name.
 */
package com.mivorio.dev468896.app499259;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

//
// Writes the map registered under a file name (AudioCacheService.registerMap) to that file in the
// app's private files, then tells AudioCacheService.
//
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super( "AudioCacheSaver" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// AudioCacheService starts this with startForegroundService, which asks for a
		// notification at once.
		startForeground( R.id.audio_cache_save_notification, new NotificationCompat.Builder( this, "audio_cache" )
				.setSmallIcon( android.R.drawable.stat_sys_download ).build() );
		// The base class still queues the intent for onHandleIntent and stops the service once its
		// queue is empty.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
		// The map must already be registered under this name; the saver writes the file and never
		// reads it.
		AudioCacheMap map = AudioCacheService.getCacheMap( fileName );
		String result = "SAVED";
		try
		{
			map.write( getFileStreamPath( fileName ) );
		}
		catch ( IOException | JSONException e )
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent( "com.mivorio.dev468896.app499259.AudioCacheSaver.broadcast." + result );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// Unlike the loader, it sends back only the file name, not the request's other extras.
		broadcast.putExtra( "com.mivorio.dev468896.app499259.extra.FILENAME", fileName );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
	}
}
