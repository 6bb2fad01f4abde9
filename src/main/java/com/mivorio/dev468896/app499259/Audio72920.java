/*
 * Shows one playlist of audio tracks with play, pause, next, previous, shuffle and repeat
 * controls, and drives a bound AudioService that does the playing. The playlist is built at once
 * from resource arrays or, when expandable, loaded and expanded by Audio72920_PlaylistManager,
 * whose results come back as local broadcasts and are handed over through its static current
 * playlist. The service's state, position and now-playing text also arrive as local broadcasts and
 * drive the seek bar, times and title, but only while the service plays this screen's playlist.
 * onStart binds the service and registers the receivers, and onStop undoes both, so the UI follows
 * playback only between those calls. A row's context menu offers track info, sharing and setting
 * the track as ringtone, notification or alarm sound, the last three after the needed permissions;
 * shuffle and repeat choices persist in a named SharedPreferences file.
 */
package com.mivorio.dev468896.app499259;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for the controls, as row, context-menu and playback listener for
 * PlaylistAdapter, and as playlist-state listener; playlist, service and statusText are the state
 * that nearly every method reads or changes.
 */
public class Audio72920 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistListeners.PlaybackListener, PlaylistListeners.PlaylistStateListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio72920_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means not yet resolved; onCreate fills it once through NavIndexResolver, and the share
	 * actions turn it into a title when there is no track text.
	 */
	int navIndex = -1;
	/**
	 * Holds the toolbar title color once onToolbarSwatchReady reports one; it becomes the
	 * background of the music_controls bar.
	 */
	private int swatchColor;

	// Colors the music controls from the toolbar theme, or from the given swatch color when there is one
	private void applyToolbarTheme(int swatchWindowColor) {

		// -1 is the no-swatch marker that onCreate passes. Then iconColor takes the toolbar
		// theme's primary color, and keeps its previous value (the field's starting value at
		// first) when the theme has no toolbar_theme attribute.
		if(swatchWindowColor==-1)
		{
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				this.iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attr));
			}
		}
		else
		{
			this.iconColor = swatchWindowColor;
		}

		// inactiveIconColor starts equal to iconColor and only changes when the theme attribute
		// resolves, so without a toolbar theme the shuffle and repeat indicators look the same as
		// the other controls.
		inactiveIconColor = iconColor;

		// Calculate icon colors
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            // The accent color is computed from the resolved theme with iconColor passed along; it
            // colors only the shuffle and repeat indicators, here and in their update methods.
            inactiveIconColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, attr), iconColor);
        }

		// Apply colors
		ImageView button = (ImageView)findViewById(R.id.play);
		// Each control may be missing from the inflated layout, so every lookup is null-checked
		// and a missing view is skipped.
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackInfo = (TextView)findViewById(R.id.track_title);
		if (trackInfo != null) {
			trackInfo.setTextColor(iconColor);
		}

		trackInfo = (TextView)findViewById(R.id.time_current);
		if (trackInfo != null) {
			trackInfo.setTextColor(iconColor);
		}

		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		trackInfo = (TextView)findViewById(R.id.time_total);
		if (trackInfo != null) {
			trackInfo.setTextColor(iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int windowColor) {
        // -1 from the swatch means no title color, and the controls bar keeps its background;
        // windowColor is passed on either way, where -1 makes applyToolbarTheme fall back to the
        // theme.
        if(titleColor!=-1) {
            swatchColor = titleColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

		applyToolbarTheme(windowColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Empty and without a super call, so whatever the superclass does on this hint is not run for
	 * this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	// Receiver reacting to SetRingtoneService result
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService
		 * and unregistered in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!"com.mivorio.dev468896.app499259.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev468896.app499259.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	private static boolean enabled = true;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; a disconnect leaves it as
	 * it is, so most uses test it for null rather than serviceBound.
	 */
	private AudioService service = null;
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call made but not yet connected, so onStart does not bind twice and
	 * onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retaining = false;

	// Receiver for Audio Broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist other than this screen's are ignored, so another
			// screen's playback never moves this seek bar or title.
			if(!isPlayingPlaylist())
			{
				return;
			}

			if("com.mivorio.dev468896.app499259.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.STATE");
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
				// and NullPointerException when the STATE extra is missing.
				switch(AudioService.PlaybackState.valueOf(value))
				{
				// Preparing shows the pause button and the new title at once and resets progress
				// and time to zero, before any position has arrived.
				case Preparing:
					if(service!=null) {
                        setTitleText(service.getTitle());
					}

					updatePlayPauseVisibility(true);
                    stopBlinking();

					if(seekBar!=null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
                    // onStop nulls seekBar, so it is looked up again here before the reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

					if(seekBar!=null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					updatePlayPauseVisibility(false);
                    stopBlinking();

					// A stop blanks the title, except when it already shows the no_track text,
					// which is kept.
					if(statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }

					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
                    stopBlinking();
					break;

				// Paused keeps the play button and starts the blinker, whose runnable flips the
				// current-time view between visible and invisible on each run.
				case Paused:
					updatePlayPauseVisibility(false);
                    if (blinker != null) {
                        blinker.start();
                    }
					break;

				default:
					break;
                }

				// Every state change redraws the list so rows can show the new playback state;
				// recyclerView is set in onCreate and assumed present here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev468896.app499259.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar!=null)
				{
					// A missing extra counts as 0; the value shares its unit with the seek bar's
					// max, which updatePlaybackUi sets from service.getDuration().
					int seekPosition = intent.getIntExtra("com.mivorio.dev468896.app499259.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.formatPosition(seekPosition));
				}
			}
			else if("com.mivorio.dev468896.app499259.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no_track string. Otherwise, while the service
                // is stopped and the title shows something other than no_track, the new text is
                // replaced by "", so a stopped player keeps a blank title.
                if(value==null || value.length()==0)
				{
					value = getString(R.string.no_track);
				}
				else
				{
					if(service!=null && service.getState()== AudioService.PlaybackState.Stopped)
					{
						if(statusText!=null && !statusText.equals(getString(R.string.no_track)))
						{
							value = "";
						}
					}
				}

				setTitleText(value);
			}
			else if("com.mivorio.dev468896.app499259.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev468896.app499259.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if(message!=null) {
                    setTitleText(message);
				}
			}
		}
	}

	private AudioServiceReceiver serviceReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	/**
	 * Obtained in onCreate; every receiver of this screen is registered and unregistered through
	 * it, so they only get broadcasts sent locally within the app.
	 */
	private LocalBroadcastManager broadcastManager;

	// Service Connection for AudioService
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service object; from here on service is what the
			// controls and receivers talk to.
			service = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

            // A track of this playlist left paused resumes the blinking current time right after
            // the bind.
            if (service != null && isPlayingPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
                    blinker.start();
                }
			}

            // Reconciles the two playlists: an empty service playlist receives this screen's. If
            // the service already holds the same playlist, the screen and adapter switch to the
            // service's object so both share one instance. A different non-empty playlist in the
            // service is left as it is.
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.queueIndex = 0;
                    service.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.queueIndex = 0;
                    service.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track asked for through the AutoPlayTrack intent extra plays once the service
                // exists, and -1 marks the request as used; otherwise refreshPending asks for
                // track 0. Both requests are cleared, so each plays at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; service keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * cacheService is only set when cacheConnection connects; until then the context-menu
	 * download, download-and-play and delete actions fall back to starting AudioCacheService with
	 * a command intent.
	 */
	private boolean cacheBound = false;
	private AudioCacheService cacheService = null;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// The service is told to use "audio_cache.dat" first, and entries from this screen's
			// own cache file are then merged in.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio72920_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops pendingCacheHandle.
			pendingCacheHandle = null;
		}
	};

	// Whether the cached file of an item is present on storage
	private boolean isCachedFileAvailable(String cacheFilename) {
		// No cache service, a null name or an empty name all count as missing; otherwise the file
		// at the path the service gives for that name must exist.
		return cacheService != null && cacheFilename != null && cacheFilename.length() > 0 && new File(cacheService.getPath(cacheFilename)).exists();
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with connectivity,
	 * presence of the cached file and the service's playback, returning true when the list should
	 * be redrawn. Its audio field must be set before execute, since doInBackground reads it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio72920 audio;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateList = false;

			// Without a playlist or a cache service the pass does nothing and returns false.
			if (audio.playlist != null && audio.cacheService != null) {
				boolean online = ConnectivityChecker.isConnected();
				boolean hasWifi = ConnectivityChecker.isWifi();
				if (audio.service != null) {
					// Get service playlist and current track
					boolean playlistMatch = audio.playlist.isSamePlaylist(audio.service.getPlaylist());
					// Only when both playlists match is the service's current item used; otherwise
					// AudioItem.empty() stands in, so no row is taken as the playing one.
					AudioItem servicePlayingItem = playlistMatch ? audio.service.getCurrentItem() : AudioItem.empty();
					int itemCount = audio.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); ++index) {
						AudioItem item = audio.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String uri = item.url;
						boolean playingItem = item.isSameTrack(servicePlayingItem);

						if (audio.cacheService.hasTrackedItem(uri)) {
							CacheItem ci = audio.cacheService.getItem(uri);
							// A persistent entry stays persistent only while online with its file
							// present; offline or with the file gone it loses persistence and the
							// list is redrawn.
							if (ci.persistent) {
								if (!(online && audio.isCachedFileAvailable(ci.fileName))) {
									audio.cacheService.setPersistent(uri, false);
									updateList = true;
								}
							}
							else if (ci.status == CacheItem.Status.DOWNLOADED) {
								if (online && audio.isCachedFileAvailable(ci.fileName)) {
									audio.cacheService.setPersistent(uri, true);
								}
								else {
									audio.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}

								updateList = true;
							}

							// state is read from ci, the record fetched at the top of this item's
							// pass.
							CacheItem.Status state = ci.status;

							// Queued items start downloading only on Wi-Fi, and only for network
							// items that are not live streams.
							if (hasWifi && state == CacheItem.Status.QUEUED) {
								if (item.isNetworkItem() && !item.type.isLiveStream())
								{
									audio.cacheService.download(item.url, false);
								}
							}
							else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playlistMatch || !playingItem)) {
								// We should be stopped if service is not playing it
								audio.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
								updateList = true;
							}
						}

						// The row the service plays takes STREAMING, PLAYING or PAUSED from the
						// service's live state; this runs whether or not the cache already tracks
						// that url.
						if (playlistMatch && playingItem) {
							if (audio.service.isPlaying()) {
								if (audio.service.isStreaming()) {
									audio.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
								}
								else {
									audio.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
								}
								updateList = true;
							}
							else if (audio.service.isPaused()) {
								audio.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
								updateList = true;
							}
						}
					}
				}
				else {
					// Without a service only the persistence rules run, and no playback status is
					// touched.
					int itemCount = audio.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); ++index) {
						AudioItem item = audio.playlist.getItem(index);
						if (item == null) {
							continue;
						}

						String uri = item.url;
						if (audio.cacheService.hasTrackedItem(uri)) {
							CacheItem ci = audio.cacheService.getItem(uri);
							if (ci.persistent) {
								if (online && audio.isCachedFileAvailable(ci.fileName)) {
									// Persistent, online and with its file present means nothing
									// changes, and continue skips the redraw flag for this item.
									continue;
								}
								audio.cacheService.setPersistent(uri, false);
							}
							else {
								// Entries neither persistent nor downloaded are left alone.
								if (ci.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (online && audio.isCachedFileAvailable(ci.fileName)) {
									audio.cacheService.setPersistent(uri, true);
								}
								else {
									audio.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
							}
							updateList = true;
						}
					}
				}
			}

            return updateList;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean upd = (Boolean)result;
			// A cancelled task leaves the list as it is.
			if (isCancelled()) {
				return;
			}

			// The list is redrawn only when the pass changed at least one cache record.
			if (upd) {
				if (audio.recyclerView != null) {
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private CacheSyncTask cacheSyncTask = null;
	private AudioCacheControl pendingCacheHandle = null;

	// UI state
	private TextView titleView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private SeekBar seekBar = null;
	private TextView currentTimeView = null;
	private TextView totalTimeView = null;

    /**
     * -1 means no pending action. Together with pendingTrackIndex it carries the chosen sound type
     * and row across the permission dialogs and the system settings screen, so the result handlers
     * can resume the set-as action.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

	/**
	 * One Toast is kept and reused, so each new message replaces the text of the previous one.
	 */
	private Toast toast = null;

	/**
	 * All start true and are never changed here; they decide which context-menu entries are added
	 * and whether their handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkState = false;

	// Blinker and timer tasks
	private Blinker blinker = new Blinker(new Runnable() {
		// Shows the current time when blinkState is true and hides it otherwise, then flips the
		// flag; stopBlinking forces the view visible again.
		public void run() {
			if(currentTimeView!=null)
			{
				currentTimeView.setVisibility(blinkState ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkState = !blinkState;
			}
		}
	});
	
	/**
	 * Copies the service position into the seek bar and time, then posts itself again one second
	 * later only while the service plays, so the ticking ends by itself when playback stops. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if(service!=null)
			{
				if(seekBar!=null)
				{
					int position = service.getPosition();
					if(position!=-1)
					{
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormat.formatPosition(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if(service.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	// Seekbar
	private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from the code also land here with fromUser false, so only user
            // drags are acted on and service-driven updates never echo back as seeks. The seek
            // reaches the service only when it plays this playlist, but the time text follows the
            // thumb in every case.
            if(fromUser && service!=null)
            {
                if(isPlayingPlaylist())
                {
                    service.seekTo(progress);
                }

                setCurrentTimeText(TimeFormat.formatPosition(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Contents and scroll offset of the track info dialog (id 2); onSaveInstanceState stores them
	 * and onCreate restores them after recreation.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoYear;

	/**
	 * The item whose info is being fetched behind the progress dialog (id 3); saved as
	 * "GettingTrackInfo" so the fetch can start again after recreation.
	 */
	AudioItem pendingItem;
	InfoLoaderTask infoTask;
	/**
	 * The last live-stream url whose fetch gave no metadata; hasNewHtml compares against it so the
	 * same url is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it selects
	 * the load-and-expand path and the refresh menu item.
	 */
	private boolean playlistExpandable;

	/**
	 * Remembers that the refresh animation was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it then.
	 */
	private boolean refreshAnimationPending;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean refreshActionNeeded;
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	/**
	 * Track to start once the service is available, taken from the AutoPlayTrack intent extra; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if(message==null || message.length()==0) {
			return;
		}

		if(toast==null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if(toast!=null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * OFF and any other mode show the plain repeat icon in the inactive color; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}

		switch (mode) {
			case OFF: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
			}

			case ONE_TRACK: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
			}

			case ALL_TRACKS: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
			}

			default: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sends the mode to the service and the screen playlist, redraws the icon and stores the mode
	 * name under "REPEAT_MODE", which getRepeatMode reads back. commit writes the file
	 * synchronously before returning. A non-empty message is also shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(service!=null)
		{
			service.setRepeatMode(mode);
		}
		if(playlist!=null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences preferences = getPrefs();
		if(preferences!=null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor!=null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message!=null && message.length()>0)
		{
			showToast(message);
		}
	}

	/**
	 * Starting values used until applyToolbarTheme sets theme or swatch colors.
	 */
	int iconColor = 0xDFFFFFFF;
	int inactiveIconColor = 0xDFFFFFFF;

	/**
	 * SEQUENTIAL and any other mode show the shuffle icon in the inactive color; SHUFFLE keeps the
	 * current drawable and only switches to the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView == null) {
			return;
		}

		switch (mode) {
			case SEQUENTIAL: {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case SHUFFLE: {
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default:
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The screen playlist takes the mode and is reshuffled when it turns on. The service playlist
	 * then copies the screen's shuffle order when the sizes match or the service list is empty, so
	 * both walk the same order; otherwise it shuffles on its own. Example: 10 items on both sides
	 * copies the order, 10 against 12 reshuffles the service. The name is stored under
	 * "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist!=null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = service!=null ? service.getPlaylist() : null;
		if (servicePlaylist!=null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean created = false;
				if (playlist != null) {
					Playlist p = playlist;
					if (p != null && p.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || p.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(p.shuffleOrder);
						created = true;
					}
				}

				if (!created) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences preferences = getPrefs();
		if(preferences!=null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor!=null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message!=null && message.length()>0)
		{
			showToast(message);
		}
	}

	/**
	 * Codes 1 to 3 also serve as WRITE_EXTERNAL_STORAGE request codes and pick the sound type in
	 * requestStorageThenSet and onRequestPermissionsResult; 50 marks the return from the system
	 * write-settings screen.
	 */
	private static final int REQUEST_CODE_SETTINGS_PERMISSIONS = 50;
	private static final int REQUEST_CODE_ALARM_PERMISSIONS = 3;
	private static final int REQUEST_CODE_NOTIFICATION_PERMISSIONS = 2;
	private static final int REQUEST_CODE_RINGTONE_PERMISSIONS = 1;

	/**
	 * Display rotation read once in onCreate; -1 if no display was returned.
	 */
	private int rotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio72920_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the music_controls layout on the inflated root. Code elsewhere
			// looks up R.id.music_controls, play, pause and the other controls after inflation.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Initial UI state
		if(playButton==null) {
            // The play and pause buttons are kept in fields because updatePlayPauseVisibility
            // switches between them; prev, next, shuffle and repeat only need onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if(playButton!=null) {
            playButton.setOnClickListener(this);
        }

		if(pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if(pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }

		ImageButton buttonView = (ImageButton)findViewById(R.id.prev);
		if(buttonView!=null) buttonView.setOnClickListener(this);
		
		buttonView = (ImageButton)findViewById(R.id.next);
		if(buttonView!=null) buttonView.setOnClickListener(this);

		buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(buttonView!=null) buttonView.setOnClickListener(this);

		buttonView = (ImageButton)findViewById(R.id.indicator_repeat);
		if(buttonView!=null) buttonView.setOnClickListener(this);

		// The layout must contain R.id.recycler; later code calls recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(navIndex==-1)
		{
			navIndex = NavIndexResolver.resolve(this);
		}

		// Restore state if remaining
		boolean trackInfoActive;
		// Restores what onSaveInstanceState wrote, under the same keys; a pending fetch counts as
		// active track info as well.
		if(savedInstanceState!=null)
		{
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoActive = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last title text is shown again at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if(intent!=null)
		{
			// Missing extra gives -1, meaning no automatic start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		refreshPending = false;

		// When the manager is already loading, for example for an earlier instance of this screen,
		// no second load starts; only expandability and the refresh animation are picked up, and
		// the result arrives through PlaylistManagerReceiver.
		boolean isPlaylistLoading = Audio72920_PlaylistManager.isLoading(this);
		if (!isPlaylistLoading) {
			// Load it now
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio72920_track_types, R.array.Audio72920_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;

				// The load allows a saved playlist up to one day old when no track info was shown
				// or fetched, and passes 0 otherwise.
				boolean noExpiry = !showingTrackInfo && !trackInfoActive;
				loadPlaylist(noExpiry ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else {
				// A non-expandable playlist is built directly from the resource arrays under a
				// fixed key, with the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio72920/playlist_499259_468896_72920";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.addTracks(this, R.array.Audio72920_track_files, R.array.Audio72920_track_titles, R.array.Audio72920_track_descriptions, R.array.Audio72920_track_types);
				resourceBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();

				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation playlistExpandable and refreshActionNeeded already came from the
			// saved state, so they are only computed afresh on a first start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio72920_track_types, R.array.Audio72920_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			if (Audio72920_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

		// -1 asks for theme colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
	}

	@Override
	protected void onDestroy() {
		// An info fetch still running is cancelled; unbinding and unregistering already happened
		// in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		service = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog and id 3 the progress dialog shown while info loads;
		// onPrepareDialog fills the first and starts the fetch for the second.
		switch (id) {
			case 2: {
				LayoutInflater inflater=LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView=inflater.inflate(R.layout.audio_track_info,null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			}

			case 3: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
				// builds a fresh dialog.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return dlg;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on each showDialog call, so dialog 2 is refilled from the fields and dialog 3
		// starts a new fetch every time it appears.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each optional section, artist, album, year, stream status and description, is
				// shown with its heading and divider only when its text is non-empty, and hidden
				// as a whole otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView!=null)
					{
						String text = trackInfoTitle;
						if (text == null || text.length() == 0) {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist!=null && trackInfoArtist.length()>0)
					{
						if(heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if(line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if(textView!=null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
						if(line!=null) {
                            line.setVisibility(View.GONE);
                        }
						if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum!=null && trackInfoAlbum.length()>0)
					{
						if(heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if(line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if(textView!=null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
						if(line!=null) {
                            line.setVisibility(View.GONE);
                        }
						if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear!=null && trackInfoYear.length()>0)
					{
						if(heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if(line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if(textView!=null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
						if(line!=null) {
                            line.setVisibility(View.GONE);
                        }
						if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0)
					{
						if(heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if(line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if(textView!=null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
						if(line!=null) {
                            line.setVisibility(View.GONE);
                        }
						if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription!=null && trackInfoDescription.length()>0)
					{
						if(heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
						if(line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
						if(textView!=null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView!=null)
							{
								// Posted so the scroll happens after the dialog has laid out the
								// new text, which restores the offset saved across recreation.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
						if(line!=null) {
                            line.setVisibility(View.GONE);
                        }
						if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
					}
				}
				break;
			}

			case 3: {
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// For a live stream the url is fetched remotely unless it equals the last url
					// that gave no metadata; then empty info is shown at once without a fetch.
					if (item.type.isLiveStream()) {
						String html = item.url;
						boolean newHtml = hasNewHtml(html);
						if (newHtml) {
							pendingItem = item;

							InfoLoaderTask.Callback callback = new InfoLoaderTask.Callback() {
								@Override
								public void onInfoLoaded(TrackMetadata meta) {
									// A null or empty result records the url as bad, and a real
									// result clears that record.
									if (meta == null || meta == TrackMetadata.empty()) {
										lastBadHtml = html;
									}
									else {
										lastBadHtml = null;
									}
									showTrackInfo(item, meta);
								}
							};

							RemoteInfoLoader loader = new RemoteInfoLoader(callback);
							infoTask = loader;
							loader.execute(new String[]{item.url});
						}
						else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						pendingItem = item;

						// A file's tags go to the artist, album and year fields, not the stream status.
						InfoLoaderTask.Callback callback = new TrackMetadataCallback(this, item);

						// Asset items are opened from the app's assets, with the playlist folder
						// put before the url when set. Example: folder "music" and url "a.mp3"
						// open "music/a.mp3".
						if (item.isAsset()) {
							AssetInfoLoader loader = new AssetInfoLoader(callback);
							infoTask = loader;

							try {
								String path = item.url;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								AssetFileDescriptor input = getAssets().openFd(path);
								loader.execute(new AssetFileDescriptor[]{input});
							} catch (IOException e) {
								// When the asset cannot be opened, the dialog still closes and
								// shows the item's own title and description, posted to the
								// handler.
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						}
						else {
							StreamInfoLoader loader = new StreamInfoLoader(callback);
							infoTask = loader;
							loader.execute(new String[]{item.url});
						}
					}
				}
				else {
					// Without a pending item the progress dialog is dismissed, posted so it runs
					// after showDialog returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismissDialog(3);
							}
						});
					}
				}
			}

		}
	}

	/**
	 * Clears the fetch state, then on the handler removes the progress dialog, fills the info
	 * fields and shows dialog 2. With metadata the title becomes item title, a blank line and the
	 * song title, for example "Radio" and "Song" give "Radio", empty line, "Song", and the stream
	 * status lines give online or offline (status 0 is offline), listeners, peak, maximum and
	 * bitrate. Artist, album and year are always set to "".
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast;
					if (meta == null || meta == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");

						trackInfoTitle = meta.getSongTitle().length() > 0 ? item.title + separator + separator + meta.getSongTitle() : item.title;

						shoutcast = getString(meta.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + separator
								+ getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, meta.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, meta.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, meta.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	// Forgets the last track info and any fetch under way; the callbacks then fill the fields anew.
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
		showingTrackInfo = false;
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	// Empties the info dialog's texts, so the kept dialog shows nothing of the last track until
	// onPrepareDialog fills it from the fields.
	void clearTextViews() {
		if (trackInfoView == null) {
			return;
		}

		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		// Each of these ids must exist in the info layout, since the result of findViewById is
		// used without a check.
		for (int id : ids) {
			((TextView)trackInfoView.findViewById(id)).setText("");
		}
	}

	// The live stream's song title, which showTrackInfo puts under the track title after a blank
	// line; "" when the track info has none.
	String getShoutcastStreamTitle() {
		String separator = System.getProperty("line.separator");
		int at = trackInfoTitle != null ? trackInfoTitle.indexOf(separator + separator) : -1;
		// Example with a one-character separator: "Radio\n\nSong" finds the pair at 5 and returns
		// the text from 5 + 2 = 7, which is "Song".
		return at < 0 ? "" : trackInfoTitle.substring(at + 2 * separator.length());
	}

	/**
	 * null never counts as new, and a url equal to the last failed one is not fetched again.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis; the
	 * result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.action.LOAD", null, this, Audio72920_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME", "Audio72920_playlist.json");
		intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands the manager, through its static current playlist, a playlist built without tracks but
	 * with the fixed key and stored modes, plus the resource array ids to fill it from. The
	 * manager expands it, saves it as the JSON file and answers with PLAYLIST_EXPANDED or ERROR;
	 * the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio72920_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio72920/playlist_499259_468896_72920";
		builder.createMode = Playlist.CreateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio72920_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72920_track_files);
		intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72920_track_titles);
		intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72920_track_descriptions);
		intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72920_track_types);
		intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME", "Audio72920_playlist.json");
		intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The playlist goes through the manager's static current playlist, so it must be set before
	 * startService for the SAVE command to find it.
	 */
	private void savePlaylist() {
		Intent intent;
		intent = new Intent("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.action.SAVE", null, this, Audio72920_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME", "Audio72920_playlist.json");
		Audio72920_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Receiver reacting to PlaylistManager results
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * All results come back through the manager's static current playlist rather than in the
		 * intents, so each branch reads Audio72920_PlaylistManager.getCurrentPlaylist().
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced; a service without any
				// playlist also counts as being on this one.
				boolean serviceOnThisPlaylist = service!=null && (service.getPlaylist()==null || service.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio72920_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					// The stored shuffle and repeat modes override whatever the loaded playlist
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylists(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The merged playlist is written back to the JSON file.
					savePlaylist();

					if (serviceOnThisPlaylist) {
						service.setPlaylist(playlist);
						service.queueIndex = 0;
					}

					updatePlaybackUi();

                    if (service != null && isPlayingPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
                            blinker.start();
                        }
					}
				}

				return;
			}

			if ("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist yet, so it is built afresh from the resources.
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving here, since the expand request already
				// asked the manager to save; the animation stops even when no playlist came back.
				boolean serviceOnThisPlaylist = service!=null && (service.getPlaylist() == null|| service.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio72920_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylists(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceOnThisPlaylist) {
						service.setPlaylist(playlist);
						service.queueIndex = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			if ("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws for a status name that is not a PlaylistStatus; only an
					// expanding error stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	// Carries the service's current track over into a newly loaded playlist and hands it to the service
	private void mergePlaylists(Playlist loaded) {
		// Needs the service; without it the loaded playlist reaches the service later, in
		// onServiceConnected.
		if (service == null || loaded == null) {
			return;
		}

		Playlist other = service.getPlaylist();
		if (other != null) {
			Playlist.init();
			// When the service holds a different playlist object, it must have the same identity
			// as the loaded one or nothing is handed over. The loaded copy then takes the
			// service's position: the index the service playlist reports if it still points at the
			// service's item, else the item found in the loaded list by item and then by url.
			// Example: service at index 4 while its item now sits at row 6 gives index 6.
			if (!other.isEqualTo(playlist)) {
				if (!other.isSamePlaylist(loaded)) {
					return;
				}

				int otherTrack = other.getCurrentIndex();
				if (otherTrack == -1 || !AudioItem.isSameTrack(other.getItem(otherTrack), service.getCurrentItem())) {
					AudioItem tryItem = service.getCurrentItem();
					if (tryItem != null) {
						otherTrack = loaded.indexOf(tryItem);
						if (otherTrack == -1) {
							otherTrack = loaded.indexOfUri(tryItem.url);
						}
					} else {
						otherTrack = -1;
					}
				}

				if (loaded.isValidIndex(otherTrack)) {
					loaded.setCurrentIndex(otherTrack);
				}
			}

            // The loaded playlist also takes the service's playback state, which savePlaybackState
            // stores later.
            loaded.playerState = service.getState();
		}

		service.setPlaylist(loaded);
		service.queueIndex = 0;
	}

	/**
	 * The first call creates the adapter with this screen as all three listeners; later calls swap
	 * the playlist in the existing adapter. The list then scrolls to the "listIndex" saved by
	 * savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if(recyclerView==null) {
            return;
        }

		if(recyclerView.getAdapter()==null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(Audio72920.this, Audio72920.this, Audio72920.this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter!=null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences!=null)
		{
            int lastPosition = preferences.getInt("listIndex", 0);
			if(layoutManager!=null) {
                layoutManager.scrollToPosition(lastPosition);
            }
		}

		if (playlist != null && service != null) {
			boolean isCurrent;
			// A requested track, or track 0 when refreshPending asks for a restart, plays only
			// when the service is preparing or is paused on another playlist; the request is
			// consumed either way.
			if (autoPlayTrack >= 0) {
				isCurrent = playlist.isSamePlaylist(service.getPlaylist());
				if (service.isPreparing() || (service.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!refreshPending) {
					return;
				}
				isCurrent = playlist.isSamePlaylist(service.getPlaylist());
				if (service.isPreparing() || (service.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A named file, unlike getPreferences(MODE_PRIVATE), which belongs to this activity class alone.
		return getSharedPreferences("com.mivorio.dev468896.app499259.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored "PLAYLIST_MODE" name wins, defaulting to SEQUENTIAL; the playlist and service are
	 * consulted only when no preferences object is returned. valueOf throws for a stored name that
	 * is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (service != null) {
				return service.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode with the "REPEAT_MODE" key and OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (service != null) {
				return service.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private void startRefreshAnimation() {
		// Before the options menu exists, the request is only remembered in refreshAnimationPending.
		// onCreateOptionsMenu starts the animation later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshAnimationPending = false;
		}
		else {
			refreshAnimationPending = true;
		}
	}

	/**
	 * Also drops a pending request, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshAnimationPending = false;
	}

	/**
	 * Stores in this activity's own preferences the first fully visible row, which
	 * refreshPlaylistView scrolls back to, and the playlist's player state and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastPosition == RecyclerView.NO_POSITION) {
				// No item is completely visible
				lastPosition = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastPosition);

					if(playlist!=null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The test most UI updates hang on: the service exists and holds the same playlist as this
	 * screen.
	 */
	private boolean isPlayingPlaylist()
	{
		return service!=null && playlist!=null && playlist.isSamePlaylist(service.getPlaylist());
	}

	/**
	 * statusText mirrors the title; it is saved across recreation and compared with the no_track
	 * text to decide whether a title may be replaced.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if(titleView==null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
		if(titleView!=null) {
            titleView.setText(title);
        }
	}

	private void setTotalTimeText(String value) {
		if(totalTimeView==null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
		if(totalTimeView!=null) {
            totalTimeView.setText(value);
        }
	}

	private void setCurrentTimeText(String value) {
		if(currentTimeView==null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
		if(currentTimeView!=null) {
            currentTimeView.setText(value);
        }
	}
	
	/**
	 * Does nothing until currentTimeView has been looked up, since there is no view to make
	 * visible yet.
	 */
	private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * The playlist this screen shows; it may be replaced by a loaded, expanded or service-held
	 * copy, and is null until one is built or loaded.
	 */
	private Playlist playlist;

	/**
	 * Below Android 6.0 writing system settings needs no runtime grant, so it always counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Without a TelephonyManager the device counts as having a phone; only PHONE_TYPE_NONE rules
	 * out ringtones.
	 */
	private boolean hasPhoneService() {
		TelephonyManager man = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return man == null || man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types have a name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and a
	 * phone for ringtones, each failure ending with a toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType) {
		String status = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(status))
		{
			if(playlist!=null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item!=null)
				{
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev468896.app499259.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.mivorio.dev468896.app499259.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev468896.app499259.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Remembers the action and row, then explains the need. OK opens the system write-settings
	 * screen for this package, whose return onActivityResult handles under code 50; any other
	 * button or a cancel clears the pending action.
	 */
	private void requestSettingsPermission(final int request, final int trackIndex) {
		pendingRequestCode = request;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev468896.app499259"));
						startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSIONS);
						break;
					}

					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} });
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button value it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void requestStorageThenSet(final int request, final int trackIndex) {
		// Check for run-time write permission
		pendingRequestCode = request;
		// The switch below and onRequestPermissionsResult pass the track position to setAudioAs,
		// and the request code decides the sound type.
		pendingTrackIndex = trackIndex;
		// With the rationale dialog, OK requests the permission with pendingRequestCode as the
		// request code; without it the request goes out directly, and onRequestPermissionsResult
		// finishes the action.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio72920.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					} });
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
			}
		}
		else {
			// Permission available
			switch (request) {
				case REQUEST_CODE_RINGTONE_PERMISSIONS: {
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_CODE_NOTIFICATION_PERMISSIONS: {
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_CODE_ALARM_PERMISSIONS: {
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE_PERMISSIONS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_CODE_NOTIFICATION_PERMISSIONS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_CODE_ALARM_PERMISSIONS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from the settings screen with write access continues with the storage step
		// for the remembered action; both pending values must still be set.
		switch (requestCode) {
			case REQUEST_CODE_SETTINGS_PERMISSIONS: {
				boolean allow = canWriteSettings();
				if (allow) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					// Permission denied
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Rows put their position in the item id and the action in the group id; an id of -1 goes
		// to the superclass.
		int index = item.getItemId();
		if(index==-1)
		{
			return super.onContextItemSelected(item);
		}

		int id = item.getGroupId();

		// A break out of any case still reaches the final return true, so a disabled or
		// unavailable action is consumed rather than passed to the superclass.
		switch(id)
		{
		case 1:
		{
			if(!ringtoneEnabled)
			{
				break;
			}

			// Writing system settings is checked first, and storage permission second, before the
			// track is set as a sound.
			if (canWriteSettings()) {
				requestStorageThenSet(REQUEST_CODE_RINGTONE_PERMISSIONS, index);
			}
			else
			{
				requestSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSIONS, index);
			}

			return true;
		}

		case 2:
		{
			if(!notificationEnabled)
			{
				break;
			}

			if (canWriteSettings()) {
				requestStorageThenSet(REQUEST_CODE_NOTIFICATION_PERMISSIONS, index);
			}
			else
			{
				requestSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSIONS, index);
			}

			return true;
		}

		case 3:
		{
			if(!alarmEnabled)
			{
				break;
			}

			if (canWriteSettings()) {
				requestStorageThenSet(REQUEST_CODE_ALARM_PERMISSIONS, index);
			}
			else
			{
				requestSettingsPermission(REQUEST_CODE_ALARM_PERMISSIONS, index);
			}

			return true;
		}

		case 4:
		{
			if(!shareEnabled)
			{
				break;
			}

			Intent intent = null;
			String text;

			if(playlist!=null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem!=null)
				{
					// Shares the row's now-playing text, or the screen's resolved navigation title
					// when that text is empty.
					text = getNowPlayingText(audioItem);

					if(text.length()==0)
					{
						String title = NavIndexResolver.resolve(this, navIndex);
						text = getString(R.string.listening_to, title);
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (intent != null) {
				startActivity(intent);
				return true;
			}

			break;
		}

		case 6: {
			if(playlist!=null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					pendingItem = audioItem;

					// Showing dialog 3 starts the fetch in onPrepareDialog.
					showDialog(3);
				}
			}

			break;
		}

		case 11: {
			if(playlist!=null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if(audioItem!=null && audioItem.isNetworkItem() && !audioItem.type.isLiveStream())
				{
					// Builds a PLAY command for the service and wraps it in a PendingIntent that
					// the cache service fires after the download, together with a PendingIntent
					// that reloads the playlist file. Separate request codes from IdGenerator keep
					// the two PendingIntents from being treated as the same one. Only network
					// items that are not live streams qualify.
					int requestCode = IdGenerator.next();

					Playlist p = playlist;
					String title = audioItem.title;

					Intent intent = new Intent("com.mivorio.dev468896.app499259.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", 0);
					if(p!=null) {
						intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYLIST_ID", p.id);
					}

					intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYLIST_MANAGER_PREFIX", Audio72920_PlaylistManager.getIntentPrefix());

					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev468896.app499259.extra.TITLE", title);
					}

					Intent loadIntent = Audio72920_PlaylistManager.createLoadIntent(this, "Audio72920_playlist.json");
					intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if(pendingIntent!=null)
					{
						// A bound cache service gets the download directly; otherwise a DOWNLOAD
						// command intent carries the same url and autoplay intent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.url, false, true, pendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}

					return true;
				}
			}

			break;
		}

		case 12: {
			if(playlist!=null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if(audioItem!=null && audioItem.isNetworkItem() && !audioItem.type.isLiveStream())
				{
					if (cacheService != null) {
						cacheService.download(audioItem.url, false);
					}
					else {
						Intent downloadIntent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}

					return true;
				}
			}

			break;
		}

		case 13:
		{
			if(playlist!=null && cacheService!=null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if(audioItem!=null)
				{
					cacheService.cancelDownload(audioItem.url);
					return true;
				}
			}

			break;
		}

		case 14:
		case 15: {
			playTrack(index);


			return true;
		}

		case 16: {
			// Pause and stop act only on this playlist's current track while the service plays
			// it.
			if (service!=null && playlist!=null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
				// Queue position and autoplay are reset before the pause command goes out.
				service.queueIndex = 0;
				service.setAutoPlay(false);

				Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
				startService(intent);

				return true;
			}

			break;
		}

		case 17: {
			if (service!=null && playlist!=null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
				service.queueIndex = 0;
				service.setAutoPlay(false);

				Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
				startService(intent);

				return true;
			}

			break;
		}

		case 18:
		{
			// Restarting a row resets its stored progress to 0, and when it is the service's
			// current track the service also seeks to 0; the list is redrawn only after a change.
			if(service!=null && playlist!=null)
			{
				boolean changed = false;
				if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(index)) {
					service.queueIndex = 0;
					service.setAutoPlay(false);

					service.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(index), 0);
					}
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUrl(index), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}

			break;
		}

		case 19: {
			if(playlist!=null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if(audioItem!=null)
				{
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.url);
					}
					else {
						Intent deleteIntent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", audioItem.url);
						startService(deleteIntent);
					}

					return true;
				}
			}

			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Created with the activity, so its posted runnables run on the main thread.
	 */
	private Handler handler = new Handler();

	/**
	 * No title gives the url; a title gets its artist, album and year appended in parentheses as
	 * far as present, and streams add the url after a space. Example: "Song", artist "A", year
	 * "2001" gives "Song (A, 2001)". The result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String itemDescription = "";
		if (item != null) {
			String itemTitle = item.title;
			if(itemTitle==null || itemTitle.length()==0) {
				if (item.url != null && item.url.length() > 0) {
					itemDescription = item.url;
				}
            }
			else
			{
				// TITLE (ARTIST, ALBUM, YEAR)
				String itemAuthor = item.author;
				String itemAlbum = item.subtitle;
				String itemYear = item.dateText;

				boolean hasAuthor = itemAuthor!=null && itemAuthor.length()>0;
				boolean hasAlbum = itemAlbum!=null && itemAlbum.length()>0;
				boolean hasYear = itemYear!=null && itemYear.length()>0;
				if(hasAuthor || hasAlbum || hasYear)
				{
					String text = itemTitle + " (";
					if(hasAuthor)
					{
						text += itemAuthor;
						if(hasAlbum) {
                            text += ", " + itemAlbum;
                        }

						if(hasYear) {
                            text += ", " + itemYear;
                        }
					}
					else if(hasAlbum)
					{
						text += itemAlbum;
						if(hasYear) {
                            text += ", " + itemYear;
                        }
					}
					else if(hasYear)
					{
						text += itemYear;
					}

					itemTitle = text + ")";
				}

				if(item.isStream()) {
                    itemDescription = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.url;
                } else {
					itemDescription = itemTitle;
				}
			}
		}

		return getString(R.string.listening_to, itemDescription);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playback state are saved each time the screen leaves the
		// foreground.
		savePlaybackState();
		retaining = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist the manager's status decides the path: EXPANDED
		// expands again, SAVED reloads the saved file allowing one day of age, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio72920_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate; the scroll offset is read from the live dialog
	 * view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv!=null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start from the podcast preferences.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds at most once per start with the START action; onStop clears both flags, so the
		// next onStart binds again.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent bindIntent = new Intent("com.mivorio.dev468896.app499259.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, matching onStop, which
		// unregisters and nulls all three.
		if(serviceReceiver==null) {
            // Register for broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app499259.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev468896.app499259.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev468896.app499259.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev468896.app499259.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev468896.app499259.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app499259.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev468896.app499259.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev468896.app499259.Audio72920.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the controls from whatever is known now; if the service is not yet connected they
		// show the stopped state until onServiceConnected redraws them.
		updatePlaybackUi();
	}

	private void updatePlaybackUi() {
		// Looked up on every call, since onStop nulls seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar==null) {
            return;
        }

		if(service!=null && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);

			if (service.hasTrack()) {
				seekBar.setMax(service.getDuration());
				// The service title replaces the title only when nothing is shown yet or it shows
				// the no_track text, so an error or stream text already there is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(service.getTitle());
				}
				int position = service.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatPosition(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = service.getDuration();
				// A duration of -1 shows 0:00; a playing service also starts the one-second
				// progress ticks.
				setTotalTimeText(duration != -1 ? TimeFormat.formatPosition(duration) : "0:00");
				if (service.isPlaying()) {
					seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(seekChangeListener);

			updatePlayPauseVisibility(service.isPlaying());
		}
		else
		{
			// Any state other than playing this playlist disables seeking and shows zero times,
			// the no_track title and a steady current time.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseVisibility(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));

            stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter!=null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// The pause button shows only while this playlist plays; every other case shows play.
		boolean matches = playing && isPlayingPlaylist();
		if(playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
		if(playButton!=null) {
            playButton.setVisibility(matches ? View.GONE : View.VISIBLE);
        }

		if(pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
		if(pauseButton!=null) {
            pauseButton.setVisibility(matches ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Sets the playlist index first, then takes the item from the adapter's playlist; without an
	 * item or a service nothing is sent. Otherwise the service gets this playlist and a play
	 * command for the row, and is bound with that intent if not yet bound, or else the controls
	 * are redrawn.
	 */
	private void playTrack(int position) {
		if(playlist!=null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = adapter!=null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
		if(item==null)
		{
			return;
		}

		if (service != null) {
			service.setPlaylist(playlist);
			service.queueIndex = 0;
			service.setAutoPlay(false);

			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", position);

			startService(intent);

			// Nulled so the next setTitleText looks the title view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if(playlistExpandable && !Audio72920_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if(cacheSyncTask!=null)
		{
			// The cache sync pass is cancelled so it does not touch the list after the screen
			// stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Unbind, also a bind still on its way
        if(serviceBound || serviceBindRequested)
        {
        	unbindService(audioConnection);
        	serviceBound = false;
            serviceBindRequested = false;
        }

		if(serviceReceiver!=null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulled so the next use finds the views again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

    @Override
    public void playTrackAt(int index) {
		// Negative positions are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Group ids match the cases in onContextItemSelected and the item id is the row position.
		// The info entry needs a real item, and the ringtone entry also needs a phone.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if(ringtoneEnabled && hasPhoneService()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if(notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if(alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private String statusText;

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: repeatId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatId = R.id.repeat_mode_all; break;
					default: break;
				}

				item = sub.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item!=null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item stays only for expandable playlists, and a refresh animation asked for
		// before the menu existed starts now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Items left unhandled, including both shuffle entries, also go to the superclass; the repeat
	 * entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled;

		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track: {
				// Scrolls to the row the service plays when this screen's playlist is its own.
				if (playlist != null && service != null && playlist.isSamePlaylist(service.getPlaylist())
						&& playlist.getCurrentIndex() != -1 && layoutManager != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				handled = true;
				break;
			}

			// Shares the service's title with the stream url appended for streams; without a track
			// in the service, the current playlist item's text; and the navigation title when both
			// give nothing.
			case R.id.share: {
				String value = "";
				if (service != null && service.hasTrack()) {
					value = service.getTitle();
					if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track))) {
						value = getString(R.string.listening_to, value);
					} else {
						value = "";
					}

					AudioItem audioItem = service.getCurrentItem();
					if (audioItem != null && audioItem.isStream()) {
						if (value.length() > 0) {
							value += " ";
						}

						value = value + audioItem.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						value = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (value.length() == 0) {
					String title = NavIndexResolver.resolve(this, navIndex);
					value = getString(R.string.listening_to, title);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, value);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop: {
				if (service != null) {
					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}

			default: handled = false; break;
		}

		if(!handled) {
            return super.onOptionsItemSelected(item);
        }
		
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if(view==null) {
            return;
        }

		int clicked = view.getId();
		// Play hands this screen's playlist to the service and plays its current index, or 0
		// without a playlist.
		if(clicked==R.id.play)
		{
			if(service!=null)
			{
				service.setPlaylist(playlist);
				service.queueIndex = 0;

				Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				intent.putExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", 0);

				startService(intent);

			}
		}
		else if(clicked==R.id.pause)
		{
			if(service!=null)
			{
				Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
				startService(intent);
			}
		}
		else if(clicked==R.id.stop)
		{
			if(service!=null)
			{
				Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
				startService(intent);
			}
		}
		else if(clicked==R.id.next)
		{
			// Next and previous go to the service when it plays this playlist; otherwise only the
			// screen's selection moves and the list is redrawn.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.TrackAdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(clicked==R.id.prev)
		{
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(clicked==R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(clicked==R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
			// step; shuffle toggles between SEQUENTIAL and SHUFFLE.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * onReceive has an empty body, so any intent this receiver gets changes nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
