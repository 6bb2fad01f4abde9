/*
 * Two static helpers for the audio cache: one checks that external storage is mounted, the other
 * reaches the running Application by reflection for callers that hold no Context.
 */
package com.mivorio.dev468896.app499259;

import android.app.Application;
import android.os.Environment;

//
// Where the audio cache keeps its files.
//
public final class StorageHelper
{
	private StorageHelper()
	{
	}

	public static boolean isExternalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	//
	// The running application. Its callers (static cache helpers, the cache map) are given no Context.
	//
	static Application getApplication()
	{
		try
		{
			return (Application) Class.forName( "android.app.ActivityThread" ).getMethod( "currentApplication" ).invoke( null );
		}
		catch ( Exception e )
		{
			// Any failure to find or invoke the method is rethrown unchecked, so callers never
			// receive null from a failed lookup.
			throw new IllegalStateException( e );
		}
	}
}
