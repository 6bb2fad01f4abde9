/*
 * Holds one MediaPlayer and the playlist it plays from, and moves through Stopped, Preparing,
 * Playing and Paused as start commands arrive. A PLAY either resumes the loaded track or calls
 * load, which releases the old player, broadcasts the new track and title, and prepares
 * asynchronously until onPrepared starts or pauses it. When the requested playlist is not held,
 * the PLAY waits for its manager and continues in onPlaylistLoaded. Every state change is
 * broadcast locally, a one-second runnable reports the position while playing, and remote items
 * play from the cache's file when the bound cache service holds one.
 */
package com.mivorio.dev468896.app499259;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's playback service. The screens bind it (START) to ask it and to hand it their playlist,
 * and start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS. It plays the playlist's items with a
 * MediaPlayer and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Action strings the screens put on start intents; the get*Action methods hand out the main
	 * five.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev468896.app499259.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";
	private static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";

	private static final String EXTRA_PREFIX = "com.mivorio.dev468896.app499259.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
	private static final String EXTRA_AUDIO_ITEM = EXTRA_PREFIX + "AUDIO_ITEM";
	/**
	 * STATE carries the PlaybackState name, so receivers turn it back into a state with valueOf.
	 */
	private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	private static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	/**
	 * These are sent through LocalBroadcastManager with the default category, so a receiver's
	 * filter must include that category to match.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev468896.app499259.broadcast.";
	private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/** Tells the interstitial helper that PAUSE_IF_PLAYING paused a track, with the item. */
	private static final String BROADCAST_PAUSED = BROADCAST_PREFIX + "PAUSED";

	private static final String CHANNEL_ID = "audio";
	/**
	 * A single notification id, so each start replaces the previous playing notification.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	// The running service: the playlist managers hand their playlists over from their worker thread.
	private static volatile AudioService instance;

	/** The screen's player type, sent back with each state change. */
	public int playerType;
	/** The playlist index of the loaded track; -1 before the first. */
	public int currentIndex = -1;
	/** The screens reset it with each playlist they hand over; the service queues nothing else. */
	public int queueIndex;

	private Playlist playlist;
	/**
	 * Written only by setState, which also copies it into the playlist and broadcasts it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; it guards duration, position and seek, which
	 * MediaPlayer rejects before preparing.
	 */
	private boolean prepared;
	private AudioItem item;
	private String title = "";
	/**
	 * Set by setSource for the track being loaded, and cleared together with the player.
	 */
	private boolean streaming;
	private boolean fromCache;
	// Whether a prepared track starts at once: PLAY sets it, PAUSE during preparing clears it.
	private boolean autoPlay = true;
	private boolean useCache = true;
	/**
	 * -1 means no seek; it also holds the seek of a PLAY that is waiting for its playlist.
	 */
	private int pendingSeek = -1;

	// A PLAY for a playlist the service does not hold waits here until its manager loads it.
	private String pendingPlaylistId;
	private int pendingIndex;
	private BroadcastReceiver managerReceiver;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	private AudioCacheService cacheService;
	/**
	 * The cache service may bind only after the first track has loaded; until then, remote items
	 * stream from their URL.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while playing, so a pause or stop ends the loop without an
			// explicit cancel.
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// A main-looper handler: worker-thread calls such as onPlaylistLoaded are posted here, so
		// all player and state changes happen on the main thread.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The cache tells which remote items can play from a downloaded file.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Published last, so a playlist manager never sees a service whose handler is still null.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// The playlist's advance and previous choose the index, and skipTo loads it as a fresh
			// PLAY would.
			skipTo(playlist.advance(Playlist.TrackAdvanceType.MANUAL));
		} else if (ACTION_PREVIOUS.equals(action)) {
			skipTo(playlist.previous());
		} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
			// Pauses only when playing, and sends the item so that PLAY_IF_PAUSED can later check
			// it is still the same track.
			if (state == PlaybackState.Playing) {
				pause();
				Intent paused = new Intent(BROADCAST_PAUSED);
				paused.putExtra(EXTRA_AUDIO_ITEM, item);
				send(paused);
			}
		} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
			AudioItem pausedItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			// Resumes only the track that was paused, so a track changed in the meantime is not
			// started.
			if (state == PlaybackState.Paused && AudioItem.isSameTrack(item, pausedItem)) {
				start();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so a playlist that finishes loading during shutdown is not posted to this
		// service.
		instance = null;
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		unregisterManagerReceiver();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** Called by a playlist manager's worker when it has loaded a playlist: a PLAY waiting for it plays now. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		// Does nothing when no service is running, or when a failed load passes null.
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playlistLoaded(loaded);
				}
			});
		}
	}

	/**
	 * Called by a playlist manager's worker after an expand, with the expanded playlist: a PLAY waiting for
	 * it plays now, as after a load. The screens hand it over themselves (setPlaylist on PLAYLIST_EXPANDED).
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	private void playlistLoaded(Playlist loaded) {
		// A playlist other than the awaited one is ignored. Once the wait has ended, a later load
		// of the same id is ignored too, because pendingPlaylistId is then null.
		if (loaded.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			unregisterManagerReceiver();
			playlist = loaded;
			// pendingSeek was stored by awaitPlaylist and is passed in again as the new track's
			// seek.
			load(pendingIndex, pendingSeek);
		}
	}

	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Every PLAY turns auto play back on, undoing a pause made while preparing.
		autoPlay = true;
		// Without PLAYLIST_ID, the held playlist is used as it is. An id that differs from the
		// held one, or any id while no playlist is held, starts the wait.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			awaitPlaylist(intent, playlistId, index, seek);
			return;
		}
		if (playlist == null) {
			fail(getString(R.string.error_no_playlist));
			return;
		}
		if (index == -1) {
			// Without TRACK_INDEX, playback resumes from the playlist's own current position.
			index = playlist.getCurrentIndex();
		}
		// The loaded track goes on where it is (or at SEEK_TO); any other is loaded.
		if (player != null && AudioItem.isSameTrack(item, playlist.getItem(index))) {
			// The index is still updated, because the same track may sit at another index.
			playlist.setCurrentIndex(index);
			currentIndex = index;
			// A track that is already playing or still preparing is left alone; only a paused one
			// is resumed, and only then is SEEK_TO applied.
			if (state == PlaybackState.Paused) {
				if (seek >= 0) {
					player.seekTo(seek);
				}
				start();
			}
			return;
		}
		load(index, seek);
	}

	// The PendingIntent came after the playlist was gone: its manager loads it, onPlaylistLoaded plays it.
	private void awaitPlaylist(Intent intent, String playlistId, int index, int seek) {
		// The old track is released and item cleared, so broadcasts sent during the wait report
		// the empty item.
		releasePlayer();
		item = null;
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		pendingSeek = seek;
		String text = intent.getStringExtra(EXTRA_TITLE);
		setTitle(text != null ? text : "");
		// Preparing tells the screens about the wait, using the title taken from the intent.
		setState(PlaybackState.Preparing);

		// A playlist its manager cannot load ends the wait with an error.
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		unregisterManagerReceiver();
		// The manager's broadcast names are built from the prefix the intent carries; with prefix
		// "p." it listens for p.broadcast.PLAYLIST_NOT_LOADED and p.broadcast.ERROR.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		managerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// fail stops the service, and stop unregisters this receiver.
				fail(getString(R.string.error_no_playlist));
			}
		};
		broadcastManager.registerReceiver(managerReceiver, filter);

		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			fail(getString(R.string.error_no_playlist));
		}
	}

	private void unregisterManagerReceiver() {
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void skipTo(int index) {
		autoPlay = true;
		// A skip resets the seek to -1, so the new track starts from its beginning.
		load(index, -1);
	}

	// Loads a track into a new player; onPrepared starts it.
	private void load(int index, int seek) {
		AudioItem next = playlist.getItem(index);
		// With no item at the index nothing changes, and the current player keeps going.
		if (next == null) {
			return;
		}
		// Released first, so the old player and its position loop end before the new track is
		// announced.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentIndex = index;
		item = next;
		pendingSeek = seek;
		// TRACK_CHANGED goes out before preparing, so screens can mark the row while the track
		// loads.
		Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
		changed.putExtra(EXTRA_TRACK_INDEX, index);
		send(changed);
		setTitle(next.title);
		setState(PlaybackState.Preparing);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			setSource(next);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A source that can't be set, such as a missing asset, ends playback with the
			// exception's message.
			fail(getString(R.string.error_message, e.getMessage()));
		}
	}

	// A bundled asset, a local file or resource, the cached file when the cache holds it, else the URL.
	private void setSource(AudioItem source) throws IOException {
		if (source.isAsset()) {
			// Assets of a foldered playlist live under that folder, as the screens open them.
			String folder = playlist.folder;
			AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + source.url : source.url);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// Closing here is enough, because MediaPlayer does not need the descriptor once
				// setDataSource has returned.
				afd.close();
			}
		} else if (source.isResource()) {
			// The url names a raw resource, and its id is looked up by that name at run time.
			int id = getResources().getIdentifier(source.url, "raw", getPackageName());
			player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + id));
		} else if (source.isLocalFile()) {
			player.setDataSource(source.url);
		} else if (useCache && cacheService != null && cacheService.isCached(source.url)) {
			player.setDataSource(cacheService.getPath(source.url));
			fromCache = true;
		} else {
			player.setDataSource(source.url);
			streaming = true;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Only a positive seek is applied: 0 is the start anyway, and -1 means no seek.
		if (pendingSeek > 0) {
			mp.seekTo(pendingSeek);
		}
		pendingSeek = -1;
		if (autoPlay) {
			start();
		} else {
			// A pause that arrived during preparing leaves the track prepared and paused at its
			// start or seek point.
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist's repeat and shuffle modes pick the next track; none left stops.
		int next = playlist.advance(Playlist.TrackAdvanceType.AUTOMATIC);
		// isValidIndex decides whether advance found a track; any other value ends playback.
		if (playlist.isValidIndex(next)) {
			skipTo(next);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_message, what + "/" + extra));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastPosition();
	}

	private void start() {
		player.start();
		setState(PlaybackState.Playing);
		// Foreground from the moment playback starts, showing the title at that time in the
		// notification.
		startForeground(NOTIFICATION_ID, buildNotification());
		// Removed before posting, so repeated starts never run two position loops.
		handler.removeCallbacks(positionUpdater);
		handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition();
			// false keeps the notification on screen while paused, even though the service is no
			// longer in the foreground.
			stopForeground(false);
		} else if (state == PlaybackState.Preparing) {
			// The track is kept paused once it is prepared.
			autoPlay = false;
		}
	}

	private void stop() {
		// A stop also ends any wait for a playlist, so a late load does not restart playback.
		pendingPlaylistId = null;
		unregisterManagerReceiver();
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		// This stops the service as a started service; while screens remain bound, it stays alive.
		stopSelf();
	}

	// An error ends playback and tells the screens why.
	private void fail(String message) {
		// stop runs first, so the Stopped state reaches the screens before the error message.
		stop();
		Intent error = new Intent(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(error);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared, streaming and fromCache describe the released player, so they are reset
		// together with it.
		prepared = false;
		streaming = false;
		fromCache = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Copied into the playlist, so a screen holding the same playlist object can read the
			// state without a broadcast.
			playlist.playerState = newState;
		}
		Intent changed = new Intent(BROADCAST_STATE_CHANGED);
		changed.putExtra(EXTRA_STATE, newState.name());
		changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// Receivers get the track with each state change, or the empty item when none is loaded.
		changed.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		send(changed);
	}

	private void setTitle(String text) {
		title = text;
		Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		send(changed);
	}

	private void broadcastPosition() {
		Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
		// Reached only with a player and an item in place: the position loop runs only while
		// playing, and seeks need a prepared player.
		changed.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
		changed.putExtra(EXTRA_FILE, item.url);
		send(changed);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private Notification buildNotification() {
		// Channels exist only from Android O on; creating a channel that already exists again
		// keeps it, so this can run on every start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setOngoing(true)
				.build();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The screen's playlist becomes the one the service plays from. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The loaded track, or the empty item. */
	public AudioItem getCurrentItem() {
		return item != null ? item : AudioItem.empty();
	}

	public String getTitle() {
		return title;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Preparing, playing or paused. */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	/** The loaded track plays from its URL over the network. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The loaded track plays from the cache's downloaded file. */
	public boolean isPlayingFromCache() {
		return fromCache;
	}

	/** A prepared track, with a duration and a position. */
	public boolean hasTrack() {
		return prepared;
	}

	/** In milliseconds, as MediaPlayer reports it; -1 without a prepared track. */
	public int getDuration() {
		// Asking MediaPlayer for a duration before preparing is an invalid call, so -1 is returned
		// instead.
		return prepared ? player.getDuration() : -1;
	}

	/** In milliseconds, as MediaPlayer reports it; -1 without a prepared track. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Seeks the prepared track. */
	public void seekTo(int millis) {
		if (prepared) {
			// A seek on an unprepared track is dropped, not queued; only PLAY's SEEK_TO is kept
			// for onPrepared.
			player.seekTo(millis);
		}
	}

	/** Whether a prepared track starts at once (PLAY sets it again). */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** Whether remote items play from the cache's file when it holds one. */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, OFF is reported and setRepeatMode has nothing to change.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
