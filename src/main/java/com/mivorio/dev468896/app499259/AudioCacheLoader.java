/*
 * Runs on the IntentService worker thread: it parses the named file with AudioCacheMap.read,
 * registers the result, and broadcasts LOADED, FILE_NOT_FOUND or ERROR locally.
 */
package com.mivorio.dev468896.app499259;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

//
// Reads a cache file from the app's private files and registers its map under the file's name
// (AudioCacheService.getCacheMap), then tells AudioCacheService.
//
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
		File file = getFileStreamPath( fileName );
		String result = "LOADED";
		// A missing file is reported as FILE_NOT_FOUND rather than as an error, and no map is
		// registered for it.
		if ( !file.exists() )
			result = "FILE_NOT_FOUND";
		else
		{
			try
			{
				AudioCacheService.registerMap( fileName, AudioCacheMap.read( file ) );
			}
			catch ( IOException | JSONException e )
			{
				e.printStackTrace();
				result = "ERROR";
			}
		}
		// FILENAME and MERGE_AND_DELETE go back with the result.
		Intent broadcast = new Intent( "com.mivorio.dev468896.app499259.AudioCacheLoader.broadcast." + result );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// Copying all of the request's extras returns whatever the requester sent, so it can match
		// the reply to its request.
		broadcast.putExtras( intent );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
	}
}
