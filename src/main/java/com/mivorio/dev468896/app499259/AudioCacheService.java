/*
 * Keeps one current AudioCacheMap of cached audio items tied to a cache file name, and drives
 * separate loader, saver, downloader and updater services by intents. It learns their results
 * through four local broadcast receivers registered in onCreate. Callers reach it through
 * onStartCommand actions or a binder, and its own outcomes go out as local broadcasts. Receivers
 * and methods share this state: currentFilename, the in-flight loadingFilename and savingFilename,
 * a pending file name, a set of downloading uris with a counter, and change and save timestamps. A
 * static registry maps file names to maps. Each started download raises the counter and enters the
 * foreground; download result broadcasts lower it, and at zero the service saves if changed and
 * leaves the foreground.
 */
package com.mivorio.dev468896.app499259;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by delegating per-uri queries to cacheMap. Each query returns a
 * neutral value (NONE, -1, false, an empty string or an empty item) once onDestroy has dropped the
 * map, and the setters then do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Applies results of AudioCacheLoader runs. A MERGE_AND_DELETE result comes from loadAndMerge
	 * and folds another cache file into the current map; any other result belongs to the plain
	 * load that startLoad recorded in loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String actionName = intent.getAction();
			if ( "com.mivorio.dev468896.app499259.AudioCacheLoader.broadcast.LOADED".equals( actionName ) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
				// A LOADED broadcast without a file name is dropped.
				if ( fileName != null && fileName.length() > 0 )
				{
					// Merge mode: loadingFilename is neither checked nor cleared here, since
					// loadAndMerge does not set it.
					boolean doMergeDelete = intent.getBooleanExtra( "com.mivorio.dev468896.app499259.extra.MERGE_AND_DELETE", false );
					if ( doMergeDelete )
					{
						boolean didMerge = false;
						if ( fileName != null && fileName.length() > 0 )
						{
							// Merging the current file into itself is skipped; as with a missing
							// registered map, didMerge stays false and nothing is broadcast.
							if ( !fileName.equals(  AudioCacheService.this.currentFilename ) )
							{
								// The loaded data is taken from the registry by file name; if no
								// map is registered under that name the result is dropped.
								AudioCacheMap map = getCacheMap( fileName );
								if ( map != null )
								{
									// Add the listeners.
									map.deleteListener = AudioCacheService.this.mapListener;
									map.statusListener = AudioCacheService.this.statusListener;

									// Merge the current map into the loaded one.
									if ( map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null )
										map.merge( AudioCacheService.this.cacheMap );

									// Set the new map as the current map.
									AudioCacheService.this.cacheMap = map;

									// Register the map using the current name but associated with the new map.
									AudioCacheService.registerMap( AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap );

									// Delete the file and mark that it is not found
									File file = AudioCacheService.this.getFileStreamPath( fileName );
									// The merged-in file under the app's files directory is
									// deleted in the background and its result ignored; the
									// not-found mark below is set whether or not the file existed.
									String filePath = file.getAbsolutePath();
									if ( file.exists() )
										new FileDeleteTask( new FileDeleteTask.Callback()
										{
											@Override
											public void onResult( boolean success )
											{
												// The result is not used.
											}
										} ).execute( filePath );
									// Writing the not-found flag makes later loadAndMerge calls
									// for this name return early instead of asking for a file that
									// is being deleted.
									markNotFound( AudioCacheService.this, fileName );
									
									// Remove the merged file from the registry.
									if ( fileName != null && fileName.length() > 0 && cacheRegistry != null )
									{
										// Dropping the old name means getCacheMap no longer
										// returns the merged map under it; the map stays
										// registered under currentFilename when that name is
										// non-empty.
										cacheRegistry.remove( fileName );
									}
									
									didMerge = true;
								}
							}
						}
						if ( didMerge )
						{
							// Stamping the change time makes hasPendingChanges true, so the next
							// saveIfChanged writes the merged entries to the current file.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded( fileName );
						}
					}
					else
					{
						// Plain load: results for a file that is no longer current are not
						// applied.
						if ( fileName.equals( AudioCacheService.this.currentFilename ) )
						{
							// With mergeCurrent true, the current map's entries are folded into
							// the registered loaded map before it becomes current.
							AudioCacheService.this.activateMap( fileName, true );
							// A load for this name that was left pending is now satisfied.
							if ( fileName.equals( AudioCacheService.this.pendingFilename ) )
								AudioCacheService.this.pendingFilename = "";
	
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded( fileName );
							// Cleared only after activation, so a startLoad call for this same
							// name made inside activateMap is ignored.
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}
			}
			else if ( "com.mivorio.dev468896.app499259.AudioCacheLoader.broadcast.CANCELLED".equals( actionName ) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
				// Cancellation is reported only for the load still tracked in loadingFilename;
				// cancels for other names are ignored.
				if ( fileName != null && fileName.equals( AudioCacheService.this.loadingFilename ) )
				{
					AudioCacheService.this.broadcastCancelled( fileName );
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ( "com.mivorio.dev468896.app499259.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( actionName ) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
				boolean doMergeDelete = intent.getBooleanExtra( "com.mivorio.dev468896.app499259.extra.MERGE_AND_DELETE", false );
				// A missing merge source is remembered in preferences so loadAndMerge will not ask
				// for it again; no broadcast is sent.
				if ( doMergeDelete )
				{
					markNotFound( AudioCacheService.this, fileName );
				}
				else
				{
					// A missing plain-load file is reported as a generic error, again only for the
					// tracked load.
					if ( fileName != null && fileName.equals( AudioCacheService.this.loadingFilename ) )
					{
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			else if ( "com.mivorio.dev468896.app499259.AudioCacheLoader.broadcast.ERROR".equals( actionName ) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
				boolean doMergeDelete = intent.getBooleanExtra( "com.mivorio.dev468896.app499259.extra.MERGE_AND_DELETE", false );
				// Loader errors in merge mode are dropped silently; plain-load errors follow the
				// same rule as file-not-found.
				if ( !doMergeDelete )
					if ( fileName != null && fileName.equals( AudioCacheService.this.loadingFilename ) )
					{
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}
			}
		}
	}

	/**
	 * Applies results of AudioCacheSaver runs started by startSaver. Each outcome for the tracked
	 * save clears savingFilename and then starts any load left in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String actionName = intent.getAction();
			if ( "com.mivorio.dev468896.app499259.AudioCacheSaver.broadcast.SAVED".equals( actionName ) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
				// Results are applied only for the save in flight. lastSaveTime is set only here,
				// to when that save started, so a change made while it ran is still pending.
				if ( fileName != null && fileName.equals( AudioCacheService.this.savingFilename ) )
				{
					// For example, a change at 100 and a save started at 200 leave lastSaveTime at
					// 200 after SAVED; a change stamped at 250 keeps hasPendingChanges true.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
					broadcastSaved( fileName );
					AudioCacheService.this.savingFilename = "";
					if ( AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0 )
					{
						// startLoad runs before pendingFilename is cleared here; startLoad also
						// clears it itself when the name matches.
						AudioCacheService.this.startLoad( AudioCacheService.this.pendingFilename );
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ( "com.mivorio.dev468896.app499259.AudioCacheSaver.broadcast.CANCELLED".equals( actionName ) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
				// A cancelled save leaves lastSaveTime alone, so the changes stay pending and the
				// next saveIfChanged tries again.
				if ( fileName != null && fileName.equals( AudioCacheService.this.savingFilename ) )
				{
					broadcastCancelled( fileName );
					AudioCacheService.this.savingFilename = "";
					if ( AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0 )
					{
						AudioCacheService.this.startLoad( AudioCacheService.this.pendingFilename );
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ( "com.mivorio.dev468896.app499259.AudioCacheSaver.broadcast.ERROR".equals( actionName ) )
			{
				String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
				// Handled like a cancel, but reported as a generic error.
				if ( fileName != null && fileName.equals( AudioCacheService.this.savingFilename ) )
				{
					broadcastError();
					AudioCacheService.this.savingFilename = "";
					if ( AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0 )
					{
						AudioCacheService.this.startLoad( AudioCacheService.this.pendingFilename );
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Applies results of AudioCacheUpdater, which the downloader receiver starts to record a
	 * finished download in a cache file that is not current. Results are keyed by uri in the KEY
	 * extra, and only SAVED is rebroadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String actionName = intent.getAction();
			if ( "com.mivorio.dev468896.app499259.AudioCacheUpdater.broadcast.SAVED".equals( actionName ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.KEY" );
				if ( uri != null && uri.length() > 0 )
				{
					String outputPath = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.PATH" );
					// The autoplay extras are read from this result; a cancelled PendingIntent is
					// ignored.
					boolean autoPlay = intent.getBooleanExtra( "com.mivorio.dev468896.app499259.extra.AUTOPLAY", false );
					if ( autoPlay )
					{
						PendingIntent pendingIntent = intent.getParcelableExtra( "com.mivorio.dev468896.app499259.extra.AUTOPLAY_INTENT" );
						if ( pendingIntent != null )
						{
							try
							{
								pendingIntent.send();
							}
							catch ( PendingIntent.CanceledException e )
							{
							}
						}
					}
					// Only a uri still tracked as downloading lowers the counter; an untracked one
					// is just rebroadcast as downloaded.
					if ( AudioCacheService.this.isDownloading( uri ) )
					{
						if ( AudioCacheService.this.downloadingNames != null )
						{
							AudioCacheService.this.downloadingNames.remove( uri );
							// An empty set is replaced by null; isDownloading and addDownloading
							// both accept null.
							if ( AudioCacheService.this.downloadingNames.isEmpty() )
								AudioCacheService.this.downloadingNames = null;
						}
						AudioCacheService.this.broadcastDownloaded( uri, outputPath );
						--AudioCacheService.this.activeDownloads;
						// The clamp keeps the counter from going below zero. Once no download is
						// counted, the map is saved if it changed and the foreground notification
						// is removed.
						if ( AudioCacheService.this.activeDownloads <= 0 )
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground( true );
						}
					}
					else
						AudioCacheService.this.broadcastDownloaded( uri, outputPath );
				}
			}
			else if ( "com.mivorio.dev468896.app499259.AudioCacheUpdater.broadcast.CANCELLED".equals( actionName ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.KEY" );
				if ( uri != null && uri.length() > 0 )
				{
					// Cancelled and failed updates only release the download bookkeeping; nothing
					// is rebroadcast.
					if ( AudioCacheService.this.isDownloading( uri ) )
					{
						if ( AudioCacheService.this.downloadingNames != null )
						{
							AudioCacheService.this.downloadingNames.remove( uri );
							if ( AudioCacheService.this.downloadingNames.isEmpty() )
								AudioCacheService.this.downloadingNames = null;
						}
						--AudioCacheService.this.activeDownloads;
						if ( AudioCacheService.this.activeDownloads <= 0 )
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground( true );
						}
					}
				}
			}
			else if ( "com.mivorio.dev468896.app499259.AudioCacheUpdater.broadcast.ERROR".equals( actionName ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.KEY" );
				if ( uri != null && uri.length() > 0 )
				{
					if ( AudioCacheService.this.isDownloading( uri ) )
					{
						if ( AudioCacheService.this.downloadingNames != null )
						{
							AudioCacheService.this.downloadingNames.remove( uri );
							if ( AudioCacheService.this.downloadingNames.isEmpty() )
								AudioCacheService.this.downloadingNames = null;
						}
						--AudioCacheService.this.activeDownloads;
						if ( AudioCacheService.this.activeDownloads <= 0 )
						{
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground( true );
						}
					}
				}
			}
		}
	}

	/**
	 * Applies FileDownloader broadcasts. Their AUDIO_CACHE_FILENAME extra is compared with
	 * currentFilename; startDownload and cancelDownload put the current file name in that extra of
	 * their requests.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String actionName = intent.getAction();
			String fileName = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.AUDIO_CACHE_FILENAME" );
			// isCurrent is false when the extra is missing or names another cache file, for
			// instance after selectFile switched files during a download.
			boolean isCurrent = ( fileName != null && fileName.equals(  AudioCacheService.this.currentFilename ) );
			if ( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.DOWNLOADING".equals( actionName ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI" );
				if ( uri != null && uri.length() > 0 )
				{
					// A result is applied to the current map if it is tagged with the current file
					// or the current map also tracks the uri.
					if ( isCurrent || AudioCacheService.this.cacheMap.hasItem( uri ) )
					{
						String outputPath = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.TO_PATH" );
						AudioCacheService.this.cacheMap.setStatus( uri, CacheItem.Status.DOWNLOADING );
						// The uri is added to the tracking set again, where duplicates collapse,
						// but the counter is not raised; only startDownload raises it.
						AudioCacheService.this.addDownloading( uri );
						AudioCacheService.this.broadcastDownloading( uri, outputPath );
					}
				}
			}
			if ( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.DOWNLOADED".equals( actionName ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI" );
				if ( uri != null && uri.length() > 0 )
				{
					if ( isCurrent || AudioCacheService.this.cacheMap.hasItem( uri ) )
					{
						String outputPath = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.TO_PATH" );
						// The entry is marked cached before its final status is set.
						AudioCacheService.this.cacheMap.setCached( uri, true );
						AudioCacheService.this.cacheMap.setStatus( uri, CacheItem.Status.DOWNLOADED );
						boolean autoPlay = intent.getBooleanExtra( "com.mivorio.dev468896.app499259.extra.AUTOPLAY", false );
						if ( autoPlay )
						{
							PendingIntent pendingIntent = intent.getParcelableExtra( "com.mivorio.dev468896.app499259.extra.AUTOPLAY_INTENT" );
							if ( pendingIntent != null )
							{
								try
								{
									pendingIntent.send();
								}
								catch ( PendingIntent.CanceledException e )
								{
								}
							}
						}
						// Computed before the uri leaves the set, since isDownloading would be
						// false afterwards. Results tagged with the current file count as tracked
						// even if the uri was never added.
						final boolean wasDownloading = isCurrent || AudioCacheService.this.isDownloading( uri );
						if ( AudioCacheService.this.downloadingNames != null )
						{
							AudioCacheService.this.downloadingNames.remove( uri );
							if ( AudioCacheService.this.downloadingNames.isEmpty() )
								AudioCacheService.this.downloadingNames = null;
						}
						AudioCacheService.this.broadcastDownloaded( uri, outputPath );
						// Lowers the counter raised in startDownload; at zero the map is saved if
						// changed and the foreground is left.
						if ( wasDownloading )
						{
							--AudioCacheService.this.activeDownloads;
							if ( AudioCacheService.this.activeDownloads <= 0 )
							{
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground( true );
							}
						}
					}
					// Runs whether or not the current map also took the result, so the cache file
					// named in the broadcast records the download as well.
					if ( !isCurrent )
					{
						// Let the updater record the download in the cache file it belongs to.
						String outputPath = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.TO_PATH" );
						if ( fileName != null && fileName.length() > 0 && uri != null && uri.length() > 0 && outputPath != null && outputPath.length() > 0 )
						{
							Intent msgIntent = new Intent( AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class );
							msgIntent.setAction( "com.mivorio.dev468896.app499259.AudioCacheUpdater.action.SET_DOWNLOADED" );
							// putExtras copies all of the downloader's extras, such as AUTOPLAY
							// and AUTOPLAY_INTENT; the explicit extras after it override any keys
							// they share.
							if ( intent != null )
								msgIntent.putExtras( intent.getExtras() );
							msgIntent.putExtra( "com.mivorio.dev468896.app499259.extra.AUDIO_CACHE_FILENAME", fileName );
							msgIntent.putExtra( "com.mivorio.dev468896.app499259.extra.KEY", uri );
							msgIntent.putExtra( "com.mivorio.dev468896.app499259.extra.PATH", outputPath );
							// Its SAVED, CANCELLED and ERROR results are handled by
							// AudioCacheUpdaterReceiver.
							ContextCompat.startForegroundService( AudioCacheService.this, msgIntent );
						}
					}
				}
			}
			else if ( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.PROGRESS".equals( actionName ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI" );
				if ( uri != null && uri.length() > 0 )
				{
					if ( isCurrent || AudioCacheService.this.cacheMap.hasItem( uri ) )
					{
						// Missing byte counts default to 0.
						long progress = intent.getLongExtra( "com.mivorio.dev468896.app499259.extra.PROGRESS_BYTES", 0 );
						long length = intent.getLongExtra( "com.mivorio.dev468896.app499259.extra.TOTAL_BYTES", 0 );
						String outputPath = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.TO_PATH" );
						String fileLabel = "";
						if ( outputPath != null )
						{
							fileLabel = outputPath;
							// The path is reduced to its last segment, trying '/' first and a
							// backslash only when no '/' exists. For example, /data/cache/a.mp3
							// has its last '/' at index 11, so the label is substring(12), a.mp3;
							// a path with no separator is used whole.
							int separatorOffset = fileLabel.lastIndexOf( '/' );
							if ( separatorOffset < 0 )
								separatorOffset = fileLabel.lastIndexOf( '\\' );
							if ( separatorOffset >= 0 )
							{
								++separatorOffset;
								fileLabel = fileLabel.substring( separatorOffset );
							}
						}
						// The shared builder keeps its title and flags; only the text and progress
						// change, and the byte counts are cast to int for setProgress.
						Notification notification = getNotificationBuilder()
							.setContentText( fileLabel )
							.setProgress( (int) length, (int) progress, false )
							.build();
						// This id is the one startForeground uses, so the foreground notification
						// is updated in place.
						AudioCacheService.this.notificationManager.notify( R.id.audio_download_notification, notification );
					}
				}
			}
			else if ( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.CANCELLED".equals( actionName ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI" );
				if ( uri != null && uri.length() > 0 )
				{
					if ( isCurrent || AudioCacheService.this.cacheMap.hasItem( uri ) )
					{
						// The status is set to CANCELLED, then the download bookkeeping is
						// released as for a completed download.
						AudioCacheService.this.cacheMap.setStatus( uri, CacheItem.Status.CANCELLED );
						boolean wasDownloading = isCurrent || AudioCacheService.this.isDownloading( uri );
						if ( wasDownloading )
						{
							if ( AudioCacheService.this.downloadingNames != null )
							{
								AudioCacheService.this.downloadingNames.remove( uri );
								if ( AudioCacheService.this.downloadingNames.isEmpty() )
									AudioCacheService.this.downloadingNames = null;
							}
							--AudioCacheService.this.activeDownloads;
							if ( AudioCacheService.this.activeDownloads <= 0 )
							{
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground( true );
							}
						}
					}
				}
			}
			else if ( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.ERROR".equals( actionName ) )
			{
				String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI" );
				if ( uri != null && uri.length() > 0 )
				{
					if ( isCurrent || AudioCacheService.this.cacheMap.hasItem( uri ) )
					{
						AudioCacheService.this.cacheMap.setStatus( uri, CacheItem.Status.ERROR );
						// A downloader message is rebroadcast as it is; without one a generic
						// error goes out.
						String errMsg = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE" );
						if ( errMsg != null && errMsg.length() > 0 )
						{
							// Unlike broadcastErrorFor, this error carries no FILE extra.
							Intent errorIntent = new Intent();
							errorIntent.setAction( BROADCAST_ERROR_ACTION );
							errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
							errorIntent.putExtra( "com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE", errMsg );
							AudioCacheService.this.broadcastManager.sendBroadcast( errorIntent );
						}
						else
							AudioCacheService.this.broadcastError();
						// The download bookkeeping is released as for a cancel.
						boolean wasDownloading = isCurrent || AudioCacheService.this.isDownloading( uri );
						if ( wasDownloading )
						{
							if ( AudioCacheService.this.downloadingNames != null )
							{
								AudioCacheService.this.downloadingNames.remove( uri );
								if ( AudioCacheService.this.downloadingNames.isEmpty() )
									AudioCacheService.this.downloadingNames = null;
							}
							--AudioCacheService.this.activeDownloads;
							if ( AudioCacheService.this.activeDownloads <= 0 )
							{
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground( true );
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Actions of the local broadcasts this service sends. Every intent it broadcasts also adds
	 * CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev468896.app499259.AudioCache.broadcast.ERROR";

	public static final String BROADCAST_SAVED_ACTION = "com.mivorio.dev468896.app499259.AudioCache.broadcast.SAVED";

	public static final String BROADCAST_LOADED_ACTION = "com.mivorio.dev468896.app499259.AudioCache.broadcast.LOADED";

	public static final String BROADCAST_CANCELLED_ACTION = "com.mivorio.dev468896.app499259.AudioCache.broadcast.CANCELLED";

	public static final String BROADCAST_DOWNLOADED_ACTION = "com.mivorio.dev468896.app499259.AudioCache.broadcast.DOWNLOADED";

	public static final String BROADCAST_DOWNLOADING_ACTION = "com.mivorio.dev468896.app499259.AudioCache.broadcast.DOWNLOADING";

	/**
	 * Carries EXTRA_STATUS with the enum constant name and FILE with the uri.
	 */
	public static final String BROADCAST_STATUS_CHANGE_ACTION = "com.mivorio.dev468896.app499259.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Sent by startDownload when the uri is cached and its file still exists.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE_ACTION = "com.mivorio.dev468896.app499259.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Start actions read by onStartCommand; START and SET_ITEM are accepted but do nothing.
	 */
	public static final String ACTION_START = "com.mivorio.dev468896.app499259.AudioCache.action.START";

	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev468896.app499259.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev468896.app499259.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_SET_ITEM = "com.mivorio.dev468896.app499259.AudioCache.action.SET_ITEM";

	public static final String ACTION_DOWNLOAD = "com.mivorio.dev468896.app499259.AudioCache.action.DOWNLOAD";

	public static final String ACTION_DELETE = "com.mivorio.dev468896.app499259.AudioCache.action.DELETE";

	public static final String EXTRA_STATUS = "com.mivorio.dev468896.app499259.extra.STATUS";

	/**
	 * Boolean extra for ACTION_SAVE_CACHE: when true, the save runs only if hasPendingChanges.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev468896.app499259.extra.ONLY_IF_CHANGED";

	/**
	 * Static, so shared by all instances and by static callers of registerMap and getCacheMap. It
	 * is created lazily as a ConcurrentHashMap on the first registration and is null before that.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	//
	// AudioCacheMap listener that reports the result of deleting a cached file.
	//
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		//
		// Called when an AudioCacheMap has tried to delete a file.
		//
		@Override
		public final void onDeleted( String uri, String path, boolean success )
		{
			// On success a DELETED broadcast goes out; on failure an error with a formatted
			// message naming the path is sent for the uri.
			if ( success )
				AudioCacheService.this.broadcastDeleted( uri, path );
			else
			{
				String errMsg = AudioCacheService.this.getString( R.string.unable_to_delete_file, path );
				AudioCacheService.this.broadcastErrorFor(  uri, errMsg );
			}
		}
	};

	/**
	 * Package-private current map. It starts with the delete listener only, and onCreate adds the
	 * status listener. After onDestroy it is null, which the query methods below check.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap( this.mapListener );
	/**
	 * Empty means no cache file is selected; selectFile then merges the current map into the next
	 * file's registered map rather than saving it.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the save in flight ends; empty means none. It is cleared when a load for
	 * it starts or completes.
	 */
	private String pendingFilename = "";
	/**
	 * Name of the save in flight, empty when none; onCreate sets it to empty. startSaver ignores a
	 * second save of the same name while it is set.
	 */
	private String savingFilename;
	/**
	 * Name of the plain load in flight, empty when none. startLoad ignores a repeat request while
	 * it is set, and loader cancel, not-found and error results for other names are ignored.
	 */
	private String loadingFilename;
	/**
	 * Downloads started by startDownload and not yet finished; the receivers clamp it at zero.
	 */
	private int activeDownloads;
	/**
	 * Uris counted as downloading. Null stands for empty, so every read checks for null first.
	 */
	private Set<String> downloadingNames;

	/**
	 * Wall-clock milliseconds. hasPendingChanges compares lastChangeTime against lastSaveTime;
	 * both start at 0, so nothing is pending until a change is stamped.
	 */
	private long lastSaveTime;
	/**
	 * When the save in flight started; copied to lastSaveTime only on SAVED.
	 */
	private long saveStartTime;
	private long lastChangeTime;

	// Status listener to watch for map status changes
	private AudioCacheControl.StatusListener listener;
	/**
	 * Installed on each map that becomes current. Each status change stamps lastChangeTime, which
	 * marks the map as changed, then is broadcast locally and forwarded to listener when one is
	 * set.
	 */
	private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener()
	{
		@Override
		public final void setStatus( String key, CacheItem.Status status )
		{
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange( key, status );
			if ( AudioCacheService.this.listener != null )
				AudioCacheService.this.listener.setStatus( key, status );
		}
	};

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * In-process broadcast manager used both for every result this service sends and for its four
	 * receivers.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	//
	// Make sure the cache is saved if changes have been made.
	//
	static void requestSave( Context context, AudioCacheService service )
	{
		// With no context nothing happens. A live service instance saves directly; otherwise a
		// SAVE_CACHE start request with only-if-changed set lets the service decide.
		if ( context == null )
			return;
		if ( service != null )
			service.saveIfChanged();
		else
		{
			Intent intent = new Intent( ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class );
			intent.putExtra( EXTRA_ONLY_IF_CHANGED, true );
			context.startService( intent );
		}
	}

	//
	// Register a map for a file name, or remove the registration if the map is null.
	//
	public static void registerMap( String filename, AudioCacheMap map )
	{
		// Empty or null names are ignored. A null map removes the entry, so registerMap(name,
		// null) unregisters the name.
		if ( filename != null && filename.length() > 0 )
		{
			if ( cacheRegistry == null )
				cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
			if ( cacheRegistry != null )
			{
				if ( map != null )
					cacheRegistry.put( filename, map );
				else
					cacheRegistry.remove( filename );
			}
		}
	}

	//
	// Save the cache if any changes have been made since the last save.
	//
	private void saveIfChanged()
	{
		// Saves only the current file; startSaver ignores an empty name, so with no file selected
		// nothing is written.
		if ( this.hasPendingChanges() )
		{
			this.startSaver( this.currentFilename, this.cacheMap );
		}
	}

	//
	// Broadcast an error with no explicit error message.
	//
	final void broadcastError()
	{
		// FILE is set to empty, so receivers reading it get no uri.
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FILE", "" );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Broadcast an error with an explicit message.
	//
	final void broadcastErrorFor( String uri, String errMsg )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE", errMsg );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FILE", uri );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Broadcast that the cache file was saved.
	//
	void broadcastSaved( final String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_SAVED_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FILENAME", filename );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Broadcast that the cache file was loaded.
	//
	final void broadcastLoaded( final String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_LOADED_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FILENAME", filename );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Broadcast that saving or loading the cache file was cancelled.
	//
	final void broadcastCancelled( final String filename )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_CANCELLED_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FILENAME", filename );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Broadcast the cache status change (statusListener).
	//
	void broadcastStatusChange( String uri, CacheItem.Status status )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_STATUS_CHANGE_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status is sent as its enum constant name; receivers can rebuild it with
		// Status.valueOf.
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FILE", uri );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Broadcast that a cached file was deleted.
	//
	final void broadcastDeleted( String uri, String path )
	{
		Intent intent = new Intent();
		// The DELETED action has no public constant, so receivers must use this literal string.
		intent.setAction( "com.mivorio.dev468896.app499259.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI", uri );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.TO_PATH", path );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Broadcast that we are starting to download the file.
	//
	void broadcastDownloading( String uri, String output )
	{
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.BROADCAST_DOWNLOADING_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI", uri );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.TO_PATH", output );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Broadcast that the file was downloaded.
	//
	final void broadcastDownloaded( String uri, String output )
	{
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.BROADCAST_DOWNLOADED_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI", uri );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.TO_PATH", output );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Broadcast that we already have the file in the cache.
	//
	void broadcastAlreadyInCache( String uri, String output )
	{
		Intent intent = new Intent();
		intent.setAction( AudioCacheService.BROADCAST_ALREADY_IN_CACHE_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI", uri );
		intent.putExtra( "com.mivorio.dev468896.app499259.extra.TO_PATH", output );
		this.broadcastManager.sendBroadcast( intent );
	}

	//
	// Mark a file as not found or not present.
	//
	private static void markNotFound( final Context context, final String fileName )
	{
		// Writes a flag keyed notfound_ plus the file name into the private preferences file
		// AudioCacheService, the same key that loadAndMerge reads; a null or empty name is
		// ignored, and apply writes asynchronously.
		if ( fileName != null && fileName.length() > 0 )
		{
			final String prefsName = "AudioCacheService";
			SharedPreferences prefs = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					final String prefKey = "notfound_" + fileName;
					editor.putBoolean( prefKey, true );
					editor.apply();
				}
			}
		}
	}

	//
	// Start loading the cache from the specified file.
	//
	final void startLoad( String fileName )
	{
		// loadingFilename is set before the loader starts so its results can be matched to it; a
		// request for the name already loading is ignored.
		if ( fileName != null && fileName.length() > 0 ) 
		{
			if ( !fileName.equals( this.loadingFilename ) )
			{
				Intent serviceIntent = new Intent( this, AudioCacheLoader.class );
				serviceIntent.putExtra( "com.mivorio.dev468896.app499259.extra.FILENAME", fileName );
				this.loadingFilename = fileName;
				this.startService( serviceIntent );
				
				// Starting a load satisfies a pending request for the same name.
				if ( fileName.equals( this.pendingFilename ) )
					this.pendingFilename = "";
			}
		}
	}

	//
	// Start saving the cache to the specified file.
	//
	private void startSaver( final String fileName, final AudioCacheMap map )
	{
		// Registering the map first makes getCacheMap(fileName) return it while the save runs. A
		// second request for the name already saving is ignored; the changes it would cover stay
		// pending because lastSaveTime will be the first save's start time.
		if ( fileName != null && fileName.length() > 0 && map != null )
		{
			if ( !fileName.equals( this.savingFilename ) )
			{
				Intent serviceIntent = new Intent( this, AudioCacheSaver.class );
				AudioCacheService.registerMap( fileName, map );
				serviceIntent.putExtra( "com.mivorio.dev468896.app499259.extra.FILENAME", fileName );
				this.savingFilename = fileName;
				// Recorded here and copied to lastSaveTime by the SAVED handler.
				this.saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService( this, serviceIntent );
			}
		}
	}

	//
	// Make the map registered for the file the current one, creating and loading it if there is none.
	//
	private void activateMap( final String fileName, final boolean mergeCurrent )
	{
		// With no map registered, a new empty map is made current and registered and a load is
		// started for the name; the old current map is not merged in this case. With a registered
		// map, that map gets the service listeners and, if mergeCurrent is set, absorbs the old
		// current map.
		AudioCacheMap newMap = getCacheMap( fileName );
		if ( newMap == null )
		{
			newMap = new AudioCacheMap( this.mapListener );
			newMap.statusListener = this.statusListener;
			this.cacheMap = newMap;
			AudioCacheService.registerMap( fileName, newMap );
			this.startLoad( fileName );
		}
		else
		{				
			newMap.deleteListener = this.mapListener;
			newMap.statusListener = this.statusListener;
			// Merge the current map into the new one.
			if ( mergeCurrent && this.cacheMap != null && newMap != this.cacheMap )
				newMap.merge( this.cacheMap );
			this.cacheMap = newMap;
		}
		// currentFilename changes last, after the map switch, so results tagged with the new name
		// count as current from here on.
		this.currentFilename = fileName;
	}

	private boolean hasPendingChanges()
	{
		// Strictly greater, so a change stamped in the same millisecond as the save start counts
		// as saved.
		return this.lastChangeTime > this.lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused by startDownload and the progress handler; the channel id matches
		// the one onCreate creates on API 26 and later.
		if ( this.notificationBuilder == null )
			this.notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
					.setContentTitle( getString( R.string.status_downloading ) )
					.setCategory( NotificationCompat.CATEGORY_SERVICE  )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false )
					;
		return this.notificationBuilder;
	}

	//
	// Get the cache map for the specified file name.
	//
	public static AudioCacheMap getCacheMap( final String fileName )
	{
		// Null for an empty name, before any registration, or when nothing is registered under the
		// name.
		if ( fileName != null && fileName.length() > 0 && cacheRegistry != null )
			return cacheRegistry.get( fileName );
		return null;
	}

	//
	// Return a binder so that clients can call the service directly.
	//
	@Override
	public IBinder onBind( Intent intent )
	{
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<AudioCacheService>( this );
	}

	//
	// Save the current cache to the specified file. 
	//
	private void saveFile( final String fileName )
	{
		// Saves the current map under the given name, which may differ from currentFilename.
		startSaver( fileName, this.cacheMap );
	}

    //
    // Service.onCreate() Set up the notification channel, the cache map and the broadcast receivers.
    //
	@Override
    public void onCreate()
	{
		// always call the superclass.
        super.onCreate();
        
        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance( this );

	    notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
	    
		// 26+ Requires a notification channel.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// The channel has low importance and is hidden on the lock screen, with no badge,
			// lights or vibration; the download notifications are posted to it.
			NotificationChannel channel = new NotificationChannel
			(
				"audio_cache",
				getString( R.string.audio_manager_notification_channel ),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}

	    // Make sure we have a cache map.
        if ( this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY )
        	this.cacheMap = new AudioCacheMap( this.mapListener );
        // A null map or the EMPTY sentinel has just been replaced, so the status listener is not
        // attached to EMPTY.
        this.cacheMap.statusListener = this.statusListener;
        
		// Register broadcast receiver that receives messages from FileDownloader.
        if ( this.downloaderReceiver == null )
        {
			// Each receiver is registered at most once, guarded by its field, and onDestroy
			// unregisters it.
			IntentFilter receiverFilter = new IntentFilter( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.DOWNLOADED" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.DOWNLOADING" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.PROGRESS" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.CANCELLED" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.FileDownloader.broadcast.ERROR" );
			receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null )
				broadcastManager.registerReceiver( downloaderReceiver, receiverFilter );
        }

		// Register broadcast receiver that receives messages from AudioCacheSaver.
        if ( this.saverReceiver == null )
        {
			IntentFilter receiverFilter = new IntentFilter( "com.mivorio.dev468896.app499259.AudioCacheSaver.broadcast.SAVED" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.AudioCacheSaver.broadcast.CANCELLED" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.AudioCacheSaver.broadcast.ERROR" );
			receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.saverReceiver = new AudioCacheSaverReceiver();
			if ( this.saverReceiver != null )
			{
				broadcastManager.registerReceiver( this.saverReceiver, receiverFilter );
				// Set to empty so the in-flight equals checks compare against a non-null name.
				this.savingFilename = "";
			}
        }

		// Register broadcast receiver that receives messages from AudioCacheLoader.
        if ( this.loaderReceiver == null )
        {
			IntentFilter receiverFilter = new IntentFilter( "com.mivorio.dev468896.app499259.AudioCacheLoader.broadcast.LOADED" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.AudioCacheLoader.broadcast.CANCELLED" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.AudioCacheLoader.broadcast.ERROR" );
			receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if ( this.loaderReceiver != null )
			{
				broadcastManager.registerReceiver( this.loaderReceiver, receiverFilter );
				this.loadingFilename = "";
			}
        }

		// Register broadcast receiver that receives messages from AudioCacheUpdater.
        if ( this.updaterReceiver == null )
        {
			IntentFilter receiverFilter = new IntentFilter( "com.mivorio.dev468896.app499259.AudioCacheUpdater.broadcast.SAVED" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.AudioCacheUpdater.broadcast.CANCELLED" );
			receiverFilter.addAction( "com.mivorio.dev468896.app499259.AudioCacheUpdater.broadcast.ERROR" );
			receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( this.updaterReceiver != null )
				broadcastManager.registerReceiver( this.updaterReceiver, receiverFilter );
        }
    }

    //
    // Stop receiving download completion notices when our service is destroyed.
    //
	@Override
	public void onDestroy()
    {
		// Clean up broadcast receivers so they don't leak.
        if ( this.downloaderReceiver != null )
        {
			// The receivers are removed first, so no result reaches this instance after the map is
			// dropped below.
			broadcastManager.unregisterReceiver( this.downloaderReceiver );
			this.downloaderReceiver = null;
        }
        if ( this.saverReceiver != null )
        {
			broadcastManager.unregisterReceiver( this.saverReceiver );
			this.saverReceiver = null;
			this.savingFilename = "";
        }
        if ( this.loaderReceiver != null )
        {
			broadcastManager.unregisterReceiver( this.loaderReceiver );
			this.loaderReceiver = null;
			this.loadingFilename = "";
        }
        if ( this.updaterReceiver != null )
        {
			broadcastManager.unregisterReceiver( this.updaterReceiver );
			this.updaterReceiver = null;
        }
        
        // Save any changes immediately if needed.
        this.saveIfChanged();

        // Remove listeners
        if ( this.cacheMap != null )
        {
	        // The save above starts after the saver receiver is removed, so this instance gets no
	        // result for it. Detaching the callbacks stops the map, which the registry may still
	        // hold, from calling into this service.
	        this.cacheMap.statusListener = null;
	        this.cacheMap.deleteListener = null;
        }
        
        // Drop the map and call the superclass.
        this.cacheMap = null;
        super.onDestroy();
    }

	//
	// Called when low on memory.
	//
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	//
    // Called when the service is started to handle cache requests.
    //
	@Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
		// Dispatches on the intent action; START_NOT_STICKY tells the system not to restart the
		// service after killing it.
		final String action = intent.getAction();
    	if ( action.equals( ACTION_START ) )
    	{
    	}
    	else if ( action.equals( ACTION_SAVE_CACHE ) )
    	{
			String fileToUpdate = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
			// With no file name the request falls back to currentFilename; if both are empty,
			// startSaver ignores it.
			if ( ( fileToUpdate == null || fileToUpdate.length() == 0 ) && this.currentFilename != null && this.currentFilename.length() > 0 )
				fileToUpdate = this.currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra( EXTRA_ONLY_IF_CHANGED, false );
			// With onlyIfChanged false, a save is forced even without pending changes.
			if ( !onlyIfChanged || this.hasPendingChanges() )
				this.saveFile( fileToUpdate );
	}
    	else if ( action.equals( ACTION_LOAD_CACHE ) )
		{
			String fileToLoad = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FILENAME" );
			// Same fallback as for saving; an empty name makes startLoad do nothing.
			if ( ( fileToLoad == null || fileToLoad.length() == 0 ) && this.currentFilename != null && this.currentFilename.length() > 0 )
				fileToLoad = this.currentFilename;
			this.startLoad( fileToLoad );
		}
    	else if ( action.equals( ACTION_SET_ITEM ) )
		{
		}
    	else if ( action.equals( ACTION_DOWNLOAD ) )
    	{
			final String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI" );
			final boolean allowOverwrite = intent.getBooleanExtra( "com.mivorio.dev468896.app499259.extra.OVERWRITE", false );
			final boolean autoPlay = intent.getBooleanExtra( "com.mivorio.dev468896.app499259.extra.AUTOPLAY", false );
			final PendingIntent pendingIntent = intent.getParcelableExtra( "com.mivorio.dev468896.app499259.extra.AUTOPLAY_INTENT" );
			// The result of startDownload is not passed back to the sender; outcomes arrive as
			// broadcasts.
			this.startDownload( uri, allowOverwrite, autoPlay, pendingIntent );
    	}
    	else if ( action.equals( ACTION_DELETE ) )
    	{
			final String uri = intent.getStringExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI" );
			// Deletion outcomes likewise arrive only as broadcasts.
			this.deleteCachedFile( uri );
    	}
    	
		return Service.START_NOT_STICKY;
    }

	//
	// Called when a task of the app is removed.
	//
	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}

	//
	// Called when all clients have unbound from the service.
	//
	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	//
	// Get the status of a cache file.
	//
	@Override
	public final CacheItem.Status getStatus( String uri )
	{
		// With no map the status is NONE; getProgress likewise returns -1.
		if ( this.cacheMap != null )
			return this.cacheMap.getStatus( uri );
		return CacheItem.Status.NONE;
	}

	//
	// Requests the progress for a cache file.
	//
	@Override
	public final int getProgress( String uri )
	{
		if ( this.cacheMap != null )
			return this.cacheMap.getProgress( uri );
		return -1;
	}

	//
	// Set the status of a file.
	//
	public final void setStatus( String uri, CacheItem.Status status )
	{
		if ( this.cacheMap != null )
			this.cacheMap.setStatus( uri, status );
	}

	//
	// Set the progress and status of a file.
	//
	public final void updateProgress( String uri, int progress, CacheItem.Status status )
	{
		if ( this.cacheMap !=  null )
			this.cacheMap.updateProgress( uri, progress, status );
	}

	//
	// Set the progress of a file.
	//
	public final void setProgress( String uri, int progress )
	{
		if ( this.cacheMap != null )
			this.cacheMap.setProgress( uri, progress );
	}

	//
	// Delete the file specified by uri.
	//
	public final boolean deleteCachedFile( String uri )
	{
		// Returns false when there is no map or uri, no connectivity, or the uri is not cached.
		// True means the entry was handled or a background delete has started, whose outcome is
		// broadcast later.
		if ( this.cacheMap == null || uri == null || uri.length() <= 0 )
			return false;
		if ( !ConnectivityChecker.isConnected() )
			return false;
		if ( !this.cacheMap.isCached( uri ))
			return false;
		final String path = this.cacheMap.getPath( uri );
		// A cached entry without a path counts as handled and is left unchanged.
		if ( path == null || path.length() <= 0 )
			return true;
		boolean exists = new File( path ).exists();
		if ( !exists )
		{
			// The file is already gone, so just mark the entry as not cached.
			this.cacheMap.setCached( uri, false );
			this.cacheMap.setStatus( uri, CacheItem.Status.READY );
			return true;
		}
		// The file is deleted off the calling thread. On success the entry becomes not cached and
		// READY and DELETED is broadcast; otherwise an error naming the path is sent.
		new FileDeleteTask( new FileDeleteTask.Callback()
		{
			@Override
			public final void onResult( boolean success )
			{
				if ( success )
				{
					AudioCacheService.this.cacheMap.setCached( uri, false );
					AudioCacheService.this.cacheMap.setStatus( uri, CacheItem.Status.READY );
					AudioCacheService.this.broadcastDeleted( uri, path );
				}
				else
				{
					final String errMsg = AudioCacheService.this.getString( R.string.unable_to_delete_file, path );
					AudioCacheService.this.broadcastErrorFor( uri, errMsg );
				}
			}
		} ).execute( path );
		return true;
	}

	//
	// Download a file into the cache, if needed.  Return true if downloading or already present. 
	//
	public final boolean download( final String uri, final boolean autoPlay )
	{
		// A plain download, with no overwrite and no autoplay intent.
		return this.startDownload( uri, false, autoPlay, null );
	}

	//
	// Start downloading a file into the cache. Return true if downloading or already present.
	//
	public final boolean startDownload( final String uri, final boolean allowOverwrite, final boolean autoPlay, final PendingIntent pendingIntent )
	{
		// A uri already in the tracking set is reported as downloading without a second request.
		if ( this.isDownloading( uri ) )
		{
			return true;
		}
		
		if ( this.cacheMap != null && uri != null && uri.length() > 0 )
		{
			// If it's already downloaded, try to broadcast that fact. 
			if ( !allowOverwrite && this.cacheMap.isCached( uri ) )
			{
				// Reached only when allowOverwrite is false and the uri is cached. The entry is
				// reused only if its file still exists; a missing file falls through to a fresh
				// download.
				String outputPath = this.cacheMap.getPath( uri );
				File file = new File( outputPath );
				if ( file.exists() )
				{
					this.cacheMap.setStatus( uri, CacheItem.Status.READY );					
					broadcastAlreadyInCache( uri, outputPath );
					return true;
				}
			}

			// Without connectivity nothing starts and false is returned, so a cached entry whose
			// file is gone keeps its old status.
			if ( ConnectivityChecker.isConnected() )
			{
				this.cacheMap.setStatus( uri, CacheItem.Status.QUEUED );
				// Creates the cache directory; the result of mkdirs is not checked, and a
				// directory that already exists is fine.
				new File( this.cacheMap.getDirectory() ).mkdirs();
				String outputName = this.cacheMap.makeFileName( uri );
				// The generated name is stored in the map before the request, so getPath below
				// gives the full output path.
				this.cacheMap.setFileName( uri, outputName );
				Intent intent = new Intent( this, FileDownloader.class );
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI", uri );
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.TO_PATH", this.cacheMap.getPath( uri ) );
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.AUTOPLAY", autoPlay );
				// Tags the request with the current cache file, so the receiver can tell whether
				// the result belongs to the current map.
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.AUDIO_CACHE_FILENAME", this.currentFilename );
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.TIMESTAMP", System.currentTimeMillis() );
				if ( pendingIntent != null )
					intent.putExtra( "com.mivorio.dev468896.app499259.extra.AUTOPLAY_INTENT", pendingIntent );
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.OVERWRITE", false );
				// Responses of type text/html are listed as unacceptable in the request.
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add( "text/html" );
				intent.putStringArrayListExtra( "com.mivorio.dev468896.app499259.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes );
			    final NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
			    // Clears any file label left from earlier progress updates.
			    notificationBuilder.setContentText( "" );
			    final Notification notification = notificationBuilder.build();
				// The counter is raised and foreground started only for a download that starts. It
				// is lowered only by download result broadcasts for tracked uris.
				++this.activeDownloads;
				// Each start enters the foreground again with the same id, so one notification
				// covers all downloads.
				this.startForeground( R.id.audio_download_notification, notification );
				this.startService( intent );
				// The uri is tracked after the request is sent; the receivers remove it when its
				// result arrives.
				this.addDownloading( uri );
				return true;
			}
		}
		
		return false;
	}

	//
	// Load a cache file and merge it into the current map, unless it is known to be missing.
	//
	public final void loadAndMerge( String fileName )
	{
		// Nothing to do
		if ( fileName.length() <= 0 )
			return;
		
		// Don't try to merge a file in that's not found or already current.
	    boolean notFound = false;
		// The flag is read from the same preferences file and key that markNotFound writes; a
		// missing key reads as false.
		if ( fileName != null && fileName.length() > 0 )
		{
		    final String prefsName = "AudioCacheService";
			SharedPreferences prefs = this.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				final String prefKey = "notfound_" + fileName;
				notFound = prefs.getBoolean( prefKey, false );
			}
		}
		if ( notFound )
			return;
		// The current file is not merged into itself.
		if ( fileName.equals( this.currentFilename ) )
			return;
		
		// The load callback will merge the data into the current map.
		Intent serviceIntent = new Intent( this, AudioCacheLoader.class );
		serviceIntent.putExtra( "com.mivorio.dev468896.app499259.extra.FILENAME", fileName );
		// MERGE_AND_DELETE routes the result to the merge branch of the loader receiver, which
		// folds it into the current map and deletes the file. loadingFilename is left alone, so a
		// plain load in flight is not disturbed.
		serviceIntent.putExtra( "com.mivorio.dev468896.app499259.extra.MERGE_AND_DELETE", true );
		this.startService( serviceIntent );
	}

	//
	// Load or select the current file (saving the old one, if needed)
	//
	public final void selectFile( String fileName )
	{
		// Nothing to do
		if ( fileName.length() <= 0 )
			return;
		
		// Don't re-select a currently selected file.
		if ( this.cacheMap != null && fileName.equals( this.currentFilename ) )
			return;

		// If there is an active file, register and save its map; otherwise merge the current map into the new one.
		boolean doMerge = false;
		// When a map exists there are two cases. A named current file is registered and saved
		// before switching, so its data is written out; an unnamed current map is merged into the
		// new file's map if one is registered.
		if ( this.cacheMap != null )
		{
			// Only save if the current map has a file name.
			if ( this.currentFilename != null && this.currentFilename.length() > 0 )
			{
				registerMap( this.currentFilename, this.cacheMap );
				saveFile( this.currentFilename );
				doMerge = false;
			}				
			else
				doMerge = true;
		}

		// Activate the new map.
		this.activateMap( fileName, doMerge );
	}


	//
	// Get the cache item for a uri.
	//
	public final CacheItem getItem( final String uri )
	{
		// Falls back to an empty item once the map is gone.
		if ( this.cacheMap != null )
			return this.cacheMap.getItem( uri );
		return CacheItem.empty();
	}

	//
	// Check cache for the existence of a particular item (regardless of the download status).
	//
	public final boolean hasTrackedItem( final String uri )
	{
		if ( this.cacheMap != null )
			return this.cacheMap.hasItem( uri );
		return false;
	}

	//
	// Check cache for the specified item.
	//
	public final boolean isCached( final String uri )
	{
		if ( this.cacheMap != null )
			return this.cacheMap.isCached( uri );
		return false;
	}

	//
	// Get the path of the cached file.
	//
	public final String getPath( final String uri )
	{
		// Returns an empty path once the map is gone.
		if ( this.cacheMap != null )
			return this.cacheMap.getPath( uri );
		return "";
	}

	//
	// Cancel downloading the file.
	//
	public final void cancelDownload( String uri )
	{
		// Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast
		// then updates the status and the counter.
		if ( this.cacheMap != null && uri != null && uri.length() > 0 )
		{
			CacheItem.Status status = this.cacheMap.getStatus( uri );
			if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING )
			{
				Intent intent = new Intent(  "com.mivorio.dev468896.app499259.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class );
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.FROM_URI", uri );
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.TIMESTAMP", System.currentTimeMillis() );
				intent.putExtra( "com.mivorio.dev468896.app499259.extra.AUDIO_CACHE_FILENAME", this.currentFilename );
				this.startService( intent );
			}
		}
	}

	//
	// Mark an item as cached, or not.
	//
	public final void setPersistent( String uri, boolean enabled )
	{
		// Sets only the cached flag; the status and files are left as they are.
		if ( this.cacheMap != null )
			this.cacheMap.setCached( uri, enabled );
	}

	//
	// Returns true if we are already downloading the file.
	//
	final boolean isDownloading( String uri )
	{
		// A null set or a null uri both mean not downloading.
		return this.downloadingNames != null && uri != null && this.downloadingNames.contains( uri );
	}

	//
	// Add a downloading file.
	//
	private void addDownloading( String uri )
	{
		// The set is created on first use, and the receivers return it to null once it is empty.
		if ( this.downloadingNames == null )
			this.downloadingNames = new ArraySet<>();
		this.downloadingNames.add( uri );
	}
}
