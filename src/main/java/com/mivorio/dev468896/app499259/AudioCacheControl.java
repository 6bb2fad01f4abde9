/*
 * Looks up status and progress by uri, and declares a listener that hears status changes.
 */
package com.mivorio.dev468896.app499259;

//
// What a list adapter asks of the audio cache.
//
public interface AudioCacheControl
{
	interface StatusListener
	{
		void setStatus( String key, CacheItem.Status status );
	}

	CacheItem.Status getStatus( String uri );

	int getProgress( String uri );
}
