/*
 * Shows one podcast episode from a shared playlist: its title, date, description, play and pause
 * controls, a seek bar and menu items for downloading, cancelling or deleting a cached copy. In
 * onStart it binds to the audio playback service and the download cache service and registers
 * three local broadcast receivers, and onStop undoes all of it, so every service reference can be
 * null between those calls. The playlist and trackIndex fields together pick the episode, and
 * getCurrentFile turns them into the URL that each receiver compares against before reacting.
 * loadTrack fills the views for an index, startPlayback and pausePlayback send intents to the
 * audio service, and refreshSeekBar keeps the seek bar in step with whatever the service is
 * playing.
 */
package com.mivorio.dev468896.app499259;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode detail page.
 */
public class Podcast14341_Episode extends MivorioActivity {
    /**
     * Static flag read by the context menu and by onPrepareOptionsMenu; while it is false, neither
     * menu offers a download, and onPrepareOptionsMenu also hides cancel and delete.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance because it is static; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Position of the parent activity's class name in the parent class array, or -1 while not
     * found; onCreate fills it, and loadTrack passes it to NavIndexResolver.
     */
    int parentIndex = -1;
    /**
     * Index into playlist of the episode on screen, -1 until loadTrack accepts an index;
     * getCurrentFile, the receivers and the menus all key off it, and it is saved under "Track" in
     * the instance state.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context "play" item; onStart replaces this STREAM
     * default with the user's preference each time the activity becomes visible.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created when the activity instance is built, so delayed runnables posted here run on that
     * thread; only the delayed status restore after a deletion uses it.
     */
    private final Handler handler = new Handler();
    /**
     * Set only when onToolbarSwatchReady gets a color other than -1, then painted onto the
     * controls strip and the episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the time, status, track and date texts;
     * applyThemeColor replaces it when a color is given or the toolbar theme supplies one.
     */
    private int iconColor = 0xdfffffff;
    private Podcast14341_Episode.PlayClickListener playClickListener = new Podcast14341_Episode.PlayClickListener();
    private Podcast14341_Episode.PauseClickListener pauseClickListener = new Podcast14341_Episode.PauseClickListener();
    /**
     * Set just before bindService so that onStart does not bind a second time while the connection
     * is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceBindRequested;
    private boolean audioServiceBound;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop, so every use
     * checks it first.
     */
    private AudioService audioService;
    /**
     * Reconciles this activity's playlist with the one held by the audio service once the binding
     * completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /**
         * Called when a connection to the Service has been established.
         *
         * @param className The concrete component name of the service that has
         *                  been connected.
         * @param service   The IBinder of the Service's communication channel.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceReference, whose get() can return
            // null, which the next check handles.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Without a service object the activity stays unbound, so audioServiceBound remains
            // false and later code treats the service as absent.
            if (audioService == null)
                return;

            audioServiceBound = true;
            // Duration and position can only be read now that the service is known, so the seek
            // bar is refreshed before the playlists are compared.
            refreshSeekBar();

            // does current player have a playlist attached?
            if (playlist != null) {
                // Three cases: an empty service gets this activity's list; a list holding the same
                // tracks replaces ours so the index and order match the service; a different list
                // is overwritten only when the service is not preparing, playing or paused.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // audio/music/etc player is not playing anything, so set list
                    // and start activity player
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this activity sends in PLAYER_TYPE extras
                    // and checks for in STATE_CHANGED broadcasts and when adopting a playlist
                    // below.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(newPlaylist)) {
                    // new list has same tracks as the old, possibly in a different
                    // order (sorted ascending/descending)
                    playlist = newPlaylist;
                }
                else {
                    // Another list that is preparing, playing or paused is left alone, so opening
                    // this page never interrupts playback started elsewhere.
                    if (newPlaylist.playerState != AudioService.PlaybackState.Preparing &&
                            newPlaylist.playerState != AudioService.PlaybackState.Playing &&
                            newPlaylist.playerState != AudioService.PlaybackState.Paused) {
                        // player has a different list with different tracks,
                        // so overwrite with our list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The goto-current-track item depends on whether both sides now share a playlist,
                // so the options menu is rebuilt.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the service is paused on the very track this page shows, the blinking
                    // of the current time text is stopped.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        AudioItem pausedTrack = playlist.getCurrentItem();
                        if (pausedTrack != null && pausedTrack.isSameTrack(audioService.getCurrentItem()))
                            stopBlink();
                    }
                }
            }
            else {
                // no playlist of our own yet; adopt the service's playlist if it belongs to this activity
                Playlist newPlaylist = audioService.getPlaylist();
                // The service's list is adopted only when it is non-empty, was set with player
                // type 2, and names this activity either by exact class name or by a suffix found
                // in the class name.
                if (newPlaylist != null && newPlaylist.size() > 0 &&
                        audioService.playerType == 2) {
                    String activityClassName = Podcast14341_Episode.this.getClass().getName();
                    if (activityClassName.equals(newPlaylist.activityName) ||
                            activityClassName.contains(newPlaylist.activitySuffix)) {
                        // same episode as the music/audio/etc service. So let's sync
                        // to its playback status.
                        playlist = newPlaylist;
                        // Shows the track the service is positioned on, which also moves
                        // trackIndex to that index.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * Called when a connection to the Service has been lost.
         *
         * @param name The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioServiceBindRequested is left set, so onStart will not bind again, and onStop
            // still unbinds this connection.
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop for the cache service
     * connection.
     */
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service, so a pending bind is not repeated;
     * onStop clears it and unbinds.
     */
    private boolean cacheStarted;
    /**
     * Non-null only while the cache service is connected; most menu and status logic falls back to
     * intents or hides items when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; the null
     * check in onStart prevents double registration.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Turns file downloader broadcasts into progress bar, status text and menu updates, for the
     * episode on screen only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev468896.app499259.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");
                // getCurrentFile returns an empty string when no track is loaded, and empty or
                // missing URIs are rejected first, so broadcasts for other files are dropped here.
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;

                long progress = intent.getLongExtra("com.mivorio.dev468896.app499259.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.mivorio.dev468896.app499259.extra.TOTAL_BYTES", 0);

                // A positive total lets the bar show a fraction: if progress and total convert to
                // 500 and 1000 the bar is half full, and at 1000 of 1000 it is hidden; both values
                // go through the same conversion so the ratio is kept.
                if (max > 0) {
                    String msg = TimeFormat.formatDownloadProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));
                    setStatusMessage(msg);

                    int progressKb = TimeFormat.toKilobytes(progress);
                    int maxKb = TimeFormat.toKilobytes(max);

                    // The progress bar view is looked up lazily and kept, as it may not have been
                    // needed before the first broadcast.
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null) {
                        downloadProgress.setMax(maxKb);
                        downloadProgress.setProgress(progressKb);
                        // The bar is shown only while progress is below the total, so it
                        // disappears by itself when the last chunk arrives.
                        downloadProgress.setVisibility(progressKb < maxKb ? View.VISIBLE : View.GONE);
                    }
                }
                else {
                    // total size unknown, so just display bytes downloaded so far
                    String msg = TimeFormat.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                    setStatusMessage(msg);
                }
                // Progress may change whether download or cancel should be offered, so the options
                // menu items are re-evaluated.
                updateDownloadMenuItems();
            }
            else if ("com.mivorio.dev468896.app499259.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;

                // A cancelled download clears the bar and shows the CANCELLED label instead of the
                // last progress text.
                setStatusText(CacheItem.Status.CANCELLED);
                hideDownloadProgress();
                updateDownloadMenuItems();
            }
            else if ("com.mivorio.dev468896.app499259.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        !fromUri.equals(getCurrentFile()))
                    return;

                // A non-empty error message from the sender is shown inside the error_message
                // string; without one the generic ERROR label is used.
                String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    String msg = context.getString(R.string.error_message, errorMessage);
                    setStatusMessage(msg);
                }
                else
                    setStatusText(CacheItem.Status.ERROR);
                hideDownloadProgress();
                updateDownloadMenuItems();
            }
        }
    }

    /**
     * Created and registered in onStart, unregistered and cleared in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Reacts to cache service broadcasts; every branch except LOADED and STATUS_CHANGE checks
     * FROM_URI against the current episode before touching the views.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.LOADED".equals(action)) {
                // cache file loaded - update audio menu items
                String cacheFilename = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FILENAME");
                if (cacheFilename != null) {
                    // These are the two cache files that the cache connection selects and merges,
                    // so only their loading affects the menu.
                    if (cacheFilename.equals("audio_cache.dat") ||
                            cacheFilename.equals("Podcast14341_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // download progress updated - update audio menu items
                String cacheUri = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");

                if (cacheUri != null && cacheUri.length() > 0 &&
                        cacheUri.equals(getCurrentFile())) {
                    // The menu is refreshed on every DOWNLOADING broadcast so the cancel item
                    // follows the download state.
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev468896.app499259.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // file downloaded, update cache menu items
                String cacheUri = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");

                if (cacheUri != null && cacheUri.length() > 0 &&
                        cacheUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheItem.Status.DOWNLOADED);
                    // The downloaded status is stored together with the player's position when an
                    // audio service is bound; with no service the position is -1 and only the
                    // status is stored.
                    if (audioCacheService != null && playlist != null) {
                        int position = audioService != null ? audioService.getPosition() : -1;
                        if (position != -1)
                            audioCacheService.updateProgress(cacheUri, position, CacheItem.Status.DOWNLOADED);
                        else
                            audioCacheService.setStatus(cacheUri, CacheItem.Status.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.DELETED".equals(action)) {
                // file deleted, update cache menu items
                String cacheUri = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");

                if (cacheUri != null && cacheUri.length() > 0 &&
                        cacheUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The "deleted" message stays for 4500 ms, then is replaced by the
                        // playback label when the service is playing or paused, otherwise by the
                        // cache status of the current file.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.Status.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.Status.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                // Deletion makes the delete item obsolete and may re-enable
                                // download, so the menu is checked after the delay as well.
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, independent of the delayed status restore.
                    Toast toast = Toast.makeText(Podcast14341_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.CANCELLED".equals(action)) {
                // download cancelled, update cache menu items
                String cacheUri = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");

                if (cacheUri != null && cacheUri.length() > 0 &&
                        cacheUri.equals(getCurrentFile())) {
                    // Cancellation from the cache service only changes the label and menu; the
                    // progress bar is left as the file downloader receiver set it.
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.ERROR".equals(action)) {
                // download failed, update cache menu items
                String cacheUri = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");

                if (cacheUri != null && cacheUri.length() > 0 &&
                        cacheUri.equals(getCurrentFile())) {
                    // Same rule as the file downloader error: a supplied message wins over the
                    // generic ERROR label.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String msg = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(msg);
                    }
                    else
                        setStatusText(CacheItem.Status.ERROR);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE identifies the file through the FILE extra rather than FROM_URI.
                String filename = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FILE");
                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFile())) {
                    String statusAsString = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.STATUS");
                    if (statusAsString != null) {
                        // valueOf needs the exact name of a Status constant; any other string
                        // makes it throw IllegalArgumentException.
                        CacheItem.Status status = CacheItem.Status.valueOf(statusAsString);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
    /**
     * Prepares the cache service for this page once bound: loads the cache files, then shows
     * status and saved position for the current track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The bound flag is set even when the reference comes back null, so onStart will not
            // start and bind again until onStop resets it.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and the podcast-specific one merged into
                // it; onStart repeats the same pair of calls when the service is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast14341_cache.dat");
                // set status and saved progress for the current track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateStatusFor(track.url);
                        // When the audio service is on this playlist at this index, the seek bar
                        // follows the live player, so the saved cache position must not overwrite
                        // it.
                        boolean adjusted = false;
                        if (audioService != null) {
                            // if playing the same track, the seek bar follows the audio service
                            adjusted =
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentIndex == trackIndex;
                        }
                        if (!adjusted)
                            restoreSavedProgress(track.url);
                    }
                    // The menu was built before the cache service existed, so download, cancel and
                    // delete visibility is recomputed now.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Reads playbackMode at click time, so a preference change picked up in onStart applies to the
     * next tap.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            startPlayback(playbackMode);
        }
    }

    /**
     * Delegates to pausePlayback, which does nothing unless the service is on this exact track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * The episode list shared with the playlist manager and the audio service; it stays null until
     * onStart, onNewIntent or the audio connection supplies one.
     */
    private Playlist playlist;
    /**
     * Looked up lazily by the receivers and hideDownloadProgress, then reused.
     */
    private ProgressBar downloadProgress;

    //region MivorioActivity overrides
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Whether navigation up to the parent is possible is decided by the shared helper, passing
        // "material" as its second argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the title reported to analytics.
        return getString(R.string.Podcast14341_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail page for the base activity.
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        // The same string array is searched in onCreate to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before onStart registers the receivers and before onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14341_activity_title);

        // The stub is replaced by the episode controls layout; with NO_ID as inflated id the new
        // view keeps the id from its own layout.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.episode_controls);
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null)
                playerStub.setVisibility(View.GONE);
        }

        // The buttons only exist after the stub is inflated, so they are looked up here;
        // registering them for a context menu makes a long press open the menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // Long-pressing the whole button area also opens the context menu; updateControls later
        // gives it a click listener too.
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            registerForContextMenu(controlsView);

        // Each entry of the parent class array is prefixed with the package name and compared with
        // the parent class; if, say, the third entry names it, parentIndex becomes 2. The labelled
        // break stops both loops at the first match.
        if (parentIndex == -1) {
            // find the position of the parent activity in the class name arrays
            int[] classArrays = {R.array.activity_000_classes};
            search:
            for (int n = 0; n <= 0; n++) {
                String[] classNames = getResources().getStringArray(classArrays[n]);
                String prefix = getPackageName() + ".";
                for (int k = 0; k < classNames.length; k++) {
                    if ("com.mivorio.dev468896.app499259.Podcast14341".equals(prefix + classNames[k])) {
                        parentIndex = k;
                        break search;
                    }
                }
            }
        }

        if (savedInstanceState != null) {
            // Reads back the index written under "Track" in onSaveInstanceState; onStart then
            // loads it once a playlist is available.
            trackIndex = savedInstanceState.getInt("Track");
            // if we have a playlist, use it. Otherwise, it will be retrieved in onStart
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast14341_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        // The content ad is requested right away; onDelayedAdLoad repeats the same request for the
        // same layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout, AdSettings.AdPosition.CONTENT);

        // Hardware volume keys adjust the music stream while this page is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyThemeColor fall back to the toolbar theme's primary color before
        // any palette color arrives.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to supply the layout for this page.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The menu items are kept in fields so updateDownloadMenuItems and updateGotoCurrentItem
        // can toggle them later without re-inflating the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Sharing is pinned to the action bar with its own icon when enabled, or removed from the
        // menu otherwise.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base class is handed the inflater and menu, with true as its third argument, to
        // finish building the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        Intent intent;
        String title;

        switch (i.getItemId()) {
            // Builds "title (author, subtitle, date) url" from the episode, dropping missing
            // parts; for title "Episode 5", author "Host", no subtitle and an unparseable date the
            // text is "Episode 5 (Host) url".
            case R.id.share:
                String shareText = "";
                title = getTitle().toString();

                // use audio item data for share link
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String episodeTitle = item.title;
                        String itemAuthor = item.author;
                        String itemSubtitle = item.subtitle;
                        String itemDate = item.dateText;
                        boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
                        boolean hasSubtitle = itemSubtitle != null && itemSubtitle.length() > 0;
                        boolean hasDate = itemDate != null && itemDate.length() > 0;
                        if (hasAuthor || hasSubtitle || hasDate) {
                            episodeTitle = episodeTitle + " (";
                            if (hasAuthor) {
                                episodeTitle = episodeTitle + itemAuthor;
                                if (hasSubtitle)
                                    episodeTitle = episodeTitle + ", " + itemSubtitle;
                                if (hasDate) {
                                    // DateParser may fail to read the stored date text, in which
                                    // case the date is simply left out.
                                    java.util.Date d = DateParser.parse(itemDate);
                                    if (d != null)
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasSubtitle) {
                                episodeTitle = episodeTitle + itemSubtitle;
                                if (hasDate) {
                                    java.util.Date d = DateParser.parse(itemDate);
                                    if (d != null)
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasDate) {
                                java.util.Date d = DateParser.parse(itemDate);
                                if (d != null)
                                    episodeTitle += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                            }
                            episodeTitle = episodeTitle + ")";
                        }
                        shareText = episodeTitle + " " + item.url;
                    }
                    // When a playlist exists, the composed episode text replaces the activity
                    // title as the shared content.
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string and sent through a
                // plain-text ACTION_SEND intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;

            case R.id.preferences:
                // Opens the podcast preferences; a changed default play mode takes effect in the
                // next onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:
                // Rewind acts only when the service holds this playlist: it seeks to 0 and zeroes
                // the saved progress for the service's current item, which may be a different
                // episode of the same list.
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.url, 0);
                        }
                    }
                    // if playing this track, adjust the seek bar
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                // Jumps the page to whatever track the playlist marks as current; an index of -1
                // means nothing is current and a toast says so.
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                    else {
                        trackIndex = R.string.no_current_track;
                        Toast.makeText(this, trackIndex, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.stop:
                // Stop is sent as a STOP action intent to the audio service, and only when it is
                // on this playlist, so other playback is untouched.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent("com.mivorio.dev468896.app499259.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // When bound, the cache service is called directly; otherwise the download is
                // requested through a DOWNLOAD intent that starts the service, with autoplay
                // turned off.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Cancelling needs the bound service; without it the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                // Like download, deletion falls back to a DELETE intent when the cache service is
                // not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DELETE", null, getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(i);
    }

    /**
     * Adds an item only when its id is absent, so an id already added by the base class or an
     * earlier call is not duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Items use the ids 11 to 19 handled in onContextItemSelected; no items are added unless
        // both the cache service and a playlist exist. The first branch covers downloadable
        // episodes not yet cached, the others everything else.
        if (audioCacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null && track.isDownloadable() && !audioCacheService.isCached(getCurrentFile())) {
                // downloadable track that is not cached yet
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String filename = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.Status status = audioCacheService.getStatus(filename);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused; for example a QUEUED or
                    // CANCELLED file can be streamed.
                    canStream = status != CacheItem.Status.STREAMING &&
                            status != CacheItem.Status.DOWNLOADING &&
                            status != CacheItem.Status.DOWNLOADED &&
                            status != CacheItem.Status.PLAYING &&
                            status != CacheItem.Status.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause and stop are offered only when the service is on this track, and the
                // checks short-circuit before audioService is used.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                // With no audio service, isPlayingCurrentTrack is false, so the play item is
                // always added here.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only once the seek bar shows a position past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the current file is in the cache, whichever branch ran
            // above.
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A fresh request code keeps this pending intent from matching and
                        // replacing one created for another download.
                        int requestCode = IdGenerator.next();
                        // The pending intent replays this episode once the download finishes; it
                        // is passed straight to the service or sent inside the DOWNLOAD intent
                        // with autoplay enabled.
                        PendingIntent playIntent = Podcast14341.buildPlayPendingIntent(this, playlist, trackIndex,
                                track.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;

            case 12:
                // download
                if (audioCacheService != null) {
                    // Plain download, without autoplay; the intent fallback mirrors the options
                    // menu's download item.
                    audioCacheService.download(getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case 13:
                // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 14:
                // stream
                startPlayback(PlayerType.STREAM);
                return true;

            case 15:
                // play
                startPlayback(playbackMode);
                return true;

            case 16:
                // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // stop
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent("com.mivorio.dev468896.app499259.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // rewind
                if (isPlayingCurrentPlaylist()) {
                    // Same steps as the options menu rewind: seek to 0, zero the saved progress
                    // for the service's current item, and reset the seek bar only if that item is
                    // this track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19:
                // delete
                if (audioCacheService != null) {
                    // Direct call when bound; otherwise the DELETE intent starts the cache service
                    // with the file URI.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                    return true;
                }
                intent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected void onStart() {
        // The order matters: the playlist and track are loaded first, then the play mode, the
        // service bindings and the receivers, and the seek bar last; since binding is
        // asynchronous, onServiceConnected refreshes the seek bar again.
        super.onStart();
        if (playlist == null) {
            // A playlist restored earlier in this instance is kept; only a missing one is fetched
            // from the playlist manager.
            playlist = Podcast14341_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored or previously loaded index wins over the TRACK_INDEX extra of the
            // launching intent.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        loadTrack(index);
                }
            }
        }

        // Re-read on every start so a preference changed in the settings screen is applied after
        // returning.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (!audioServiceBound && !audioServiceBindRequested) {
            // Set before the bind so a second onStart before the connection completes does not
            // bind again.
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev468896.app499259.audio.action.START", null, getApplicationContext(),
                AudioService.class);
            intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // start up the download cache service and bind to it
        if (!cacheServiceBound && !cacheStarted) {
            // The service is both started and bound; being started lets it keep running after
            // onStop unbinds, which downloads in progress rely on.
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            // reload the cached file list if already bound
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast14341_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, which keeps exactly one registration per visible period.
        if (audioServiceReceiver == null) {
            // create and register audio service broadcast listeners
            IntentFilter audioServiceReceiverFilter = new IntentFilter(
                "com.mivorio.dev468896.app499259.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.broadcast.ERROR");
            // The default category added to each filter matches intents that carry no categories,
            // so local broadcasts without categories still get through.
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    audioServiceReceiverFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderReceiverFilter = new IntentFilter(
                "com.mivorio.dev468896.app499259.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderReceiverFilter.addAction("com.mivorio.dev468896.app499259.FileDownloader.broadcast.PROGRESS");
            fileDownloaderReceiverFilter.addAction("com.mivorio.dev468896.app499259.FileDownloader.broadcast.CANCELLED");
            fileDownloaderReceiverFilter.addAction("com.mivorio.dev468896.app499259.FileDownloader.broadcast.ERROR");
            fileDownloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                    fileDownloaderReceiverFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceReceiverFilter = new IntentFilter(
                "com.mivorio.dev468896.app499259.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.DELETED");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.CANCELLED");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.ERROR");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.LOADED");
            audioCacheServiceReceiverFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                    audioCacheServiceReceiverFilter);
        }

        // Shows the saved or live position with whatever is available so far; the service
        // connections refresh it again when they complete.
        refreshSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save is requested before unbinding, while the cache service reference is still held.
        AudioCacheService.requestSave(this, audioCacheService);
        // A bind still on its way is released too.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        // Cache binding is undone under the same rule: a connection started but not yet completed
        // is unbound as well.
        if (cacheServiceBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached view references are dropped; the lazy lookups find them again on the next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // set incoming intent as our current one just in case any methods
            // get called again
            setIntent(intent);

            // playlist is kept by the playlist manager
            Playlist newPlaylist = Podcast14341_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            // Without a TRACK_INDEX extra the index is -1 and the episode on screen stays, though
            // a new playlist from the manager has already been taken.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Stored under "Track", the key onCreate reads back.
        savedState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate, for ads whose loading the base
        // class deferred.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout, AdSettings.AdPosition.CONTENT);
    }
    //endregion

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
        // -1 means no palette color was found, so the toolbar color and backgrounds stay
        // unchanged.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        // The vibrant color is always passed on; -1 there makes applyThemeColor use the toolbar
        // theme instead.
        applyThemeColor(vibrantColor);
    }

    private void applyThemeColor(int vibrantColor) {
        // When no color is given and the theme attribute resolves to 0, iconColor keeps its
        // current value and that is what gets applied.
        if (vibrantColor == -1) {
            // no color given, so take it from the toolbar theme if one is specified
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                vibrantColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                iconColor = vibrantColor;
            }
        }
        else {
            iconColor = vibrantColor;
        }

        // Tinting with SRC_IN keeps each icon's shape and replaces its colors with iconColor.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(iconColor);

        txt = (TextView) findViewById(R.id.status_text);
        if (txt != null)
            txt.setTextColor(iconColor);

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(iconColor);

        txt = (TextView) findViewById(R.id.track_text);
        if (txt != null)
            txt.setTextColor(iconColor);

        txt = (TextView) findViewById(R.id.date_text);
        if (txt != null)
            txt.setTextColor(iconColor);

    }

    /**
     * Also toggled by the blinker, which flips its visibility on each run.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Visibility the blinker will apply on its next tick, flipped after each run.
     */
    private boolean blinkVisible;
    /**
     * Mirrors the live position into the seek bar once a second while the service plays this
     * track; it reschedules itself only while playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // A service playing another track of the same list does not move this page's seek
                // bar, but the loop keeps running so it resumes if the track changes back.
                isCurrentTrack = isCurrentTrack && audioService.currentIndex == trackIndex;
                if (isCurrentTrack) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.formatPosition(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // keep refreshing if audio service still playing
                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the callback to that view's message queue;
                    // nulling seekBar in onStop makes the next run return without rescheduling.
                    seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    /**
     * Each blinker tick shows or hides the current time text, making it flash while playback is
     * stopped or preparing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            // The time text is made visible as the blinker starts, so the flashing begins from a
            // shown state.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinker != null) {
            // Only the blinker is stopped; the time text keeps the visibility left by the last
            // toggle.
            blinker.stop();
        }
    }

    /**
     * Shows free text such as progress or error messages, where setStatusText shows a status
     * label.
     */
    private void setStatusMessage(String status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }

    /**
     * The cache status wins unless it is NONE or the service is missing; for example DOWNLOADED
     * with default PLAYING gives DOWNLOADED, while NONE with default PLAYING gives PLAYING.
     */
    private CacheItem.Status getCacheStatus(String key, CacheItem.Status defaultValue) {
        // cache file info takes priority over the given status
        CacheItem.Status cacheStatus = audioCacheService != null ? audioCacheService.getStatus(key) : CacheItem.Status.NONE;
        if (cacheStatus == CacheItem.Status.NONE)
            cacheStatus = defaultValue;
        return cacheStatus;
    }

    private TextView statusText;

    private void setStatusText(CacheItem.Status status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY display as empty text; every other status shows its own label.
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Plays the current episode: local files and resources are sent to the service directly, while
     * remote downloadable non-live episodes play from the cache when cached, stream in STREAM
     * mode, or otherwise download first and start playing once done.
     */
    private void startPlayback(PlayerType playWhen) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service receives this playlist with autoplay before any PLAY intent, so the
        // TRACK_INDEX extra refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        if (!item.isLocalFile() && !item.isResource()) {
            if (!item.type.isLiveStream() && item.isDownloadable()) {
                // Remote downloadable episodes need the cache service to tell cached from
                // uncached, so playback is refused with a toast when it is not bound.
                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                if (audioCacheService.isCached(item.url)) {
                    // play the downloaded copy
                    Intent intent = new Intent("com.mivorio.dev468896.app499259.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", 2);
                    // The seek bar position is both the start point for playback and the new saved
                    // progress, so a user who dragged the bar before playing starts from there.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.url, seekPosition);
                    // The label becomes STREAMING only when the service's current item is this
                    // file and is being streamed; otherwise PLAYING.
                    setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) &&
                            audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                    startAudioService(intent);
                    return;
                }
                if (playWhen == PlayerType.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev468896.app499259.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(item.url, seekPosition);
                    // The opposite choice from the cached case: PLAYING when the service's current
                    // item is this file and plays from the cache, STREAMING otherwise.
                    setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) &&
                            audioService.isPlayingFromCache() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                    startAudioService(intent);
                    return;
                }
                // download first, then play
                if (isDownloadable(item.url)) {
                    String url = item.url;
                    if (url != null && url.length() > 0) {
                        if (StorageHelper.isExternalStorageAvailable()) {
                            audioCacheService.setProgress(item.url, getSeekPosition());
                            // The pending intent replays this track after the download; a false
                            // result from startDownload means nothing was queued, which the toast
                            // reports.
                            if (!audioCacheService.startDownload(url, false, true, Podcast14341.buildPlayPendingIntent(
                                    this, playlist, trackIndex, item.title, IdGenerator.next()))) {
                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                    Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        Toast.makeText(this, R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else {
            // Local files and resources skip every cache check, though the start position is still
            // recorded when the cache service is bound.
            Intent intent = new Intent("com.mivorio.dev468896.app499259.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev468896.app499259.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setProgress(item.url, seekPosition);
            setStatusText(CacheItem.Status.PLAYING);
            startAudioService(intent);
        }
    }

    /**
     * Starts the service with the given intent; when not yet bound it also binds, and
     * onServiceConnected then refreshes the seek bar, otherwise the seek bar is refreshed
     * immediately.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshSeekBar();
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, so the stored status changes even
     * before the service reports its new state.
     */
    private void pausePlayback() {
        // are we still playing the same list of tracks, at the same track?
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }
            startService(new Intent("com.mivorio.dev468896.app499259.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Reacts to playback broadcasts from the audio service, updating controls, seek bar, status
     * and track for this page.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * This method is called when the BroadcastReceiver is receiving an Intent
         * broadcast.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev468896.app499259.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateAsString =
                        intent.getStringExtra("com.mivorio.dev468896.app499259.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", 0);
                AudioItem currentItem =
                        intent.getParcelableExtra("com.mivorio.dev468896.app499259.extra.CURRENT_ITEM");

                // only update this activity if the service player type is audio
                // and matches this activity
                if (playerType == 2 && playlist != null &&
                        currentItem != null && playlist != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameTrack(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant for
                    // valueOf to succeed.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(playbackStateAsString);

                    updateControls(playbackState == AudioService.PlaybackState.Playing);

                    CacheItem.Status cacheStatus;
                    String currentFilename;
                    // Playing refreshes the seek bar, which starts the once-a-second updater, and
                    // shows the cache status ahead of the PLAYING label.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlink();

                        currentFilename = getCurrentFile();
                        cacheStatus = getCacheStatus(currentFilename, CacheItem.Status.PLAYING);
                        setStatusText(cacheStatus);
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusText(CacheItem.Status.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // A stopped player puts the bar back at 0:00 and flashes the time, with
                        // the cache status ahead of STOPPED, which itself shows as blank.
                        resetSeekBar();
                        startBlink();

                        currentFilename = getCurrentFile();
                        cacheStatus = getCacheStatus(currentFilename, CacheItem.Status.STOPPED);
                        setStatusText(cacheStatus);
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // Buffering is shown only for downloadable episodes that are not
                            // cached, since cached files play locally.
                            if (item != null && item.isDownloadable() &&
                                    (audioCacheService == null || ! audioCacheService.isCached(item.url)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(playbackStateAsString) ==
                            AudioService.PlaybackState.Playing) {
                        // Once playback really starts, the goto-current-track item may need to
                        // appear or vanish.
                        updateGotoCurrentItem();
                    }
                }
                else {
                    // State for a different track or player: the seek bar and buttons return to
                    // their idle look.
                    resetSeekBar();
                    updateControls(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev468896.app499259.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored; the accepted position moves the seek bar
                // and is also saved as progress in the cache.
                String filename = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FILE");
                if (! isCurrentFile(filename))
                    return;

                int position = intent.getIntExtra("com.mivorio.dev468896.app499259.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatPosition(position));
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress(filename, position);
                }
            }
            else if ("com.mivorio.dev468896.app499259.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update here
            }
            else if ("com.mivorio.dev468896.app499259.broadcast.TRACK_CHANGED".equals(action)) {
                // The new index comes from the service; the page follows it only when it differs
                // from the episode shown.
                int newTrack = intent.getIntExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", -1);

                // is this a different track than this activity?
                if (newTrack != trackIndex) {
                    loadTrack(newTrack);
                }
            }
            else if ("com.mivorio.dev468896.app499259.broadcast.ERROR".equals(action)) {
                // Errors are shown only while an audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop like the other receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private SeekBar seekBar;

    /**
     * Looks the seek bar up only when the cached reference is null, which happens at first use and
     * after onStop clears it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the current episode's URL, or an empty string when there is no playlist or no item
     * at trackIndex; comparisons elsewhere reject empty strings, so nothing matches in that case.
     */
    private String getCurrentFile() {
        String filename = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
                filename = track.url;
        }
        return filename;
    }

    /**
     * True only for a non-empty name equal to the current episode's URL.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 &&
                filename.equals(getCurrentFile());
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Returns 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();
        return seekPosition;
    }

    /**
     * Shows whatever status the cache holds for the file; without the cache service the status
     * text is left as is.
     */
    private void updateStatusFor(String filename) {
        // update CANCELLED, DOWNLOADED, DELETED, QUEUED, etc.
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(filename));
        }
    }

    private void restoreSavedProgress(String filename) {
        if (audioCacheService != null) {
            // restore saved position
            int position = audioCacheService.getProgress(filename);
            // A saved position of 0 or less leaves the seek bar untouched rather than resetting
            // it.
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatPosition(position));
                }
            }
        }
    }

    /**
     * Shows either the play or the pause button, never both, and points the whole button area at
     * the listener that does the opposite of the current state.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        // always update click listener
        if (controlsView != null)
            controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null)
            return false;

        CacheItem.Status status = audioCacheService.getStatus(filename);
        // Backs the cancel item in the context menu and onPrepareOptionsMenu; without the cache
        // service nothing counts as queued.
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    private boolean isDownloadable(String filename) {
        if (audioCacheService == null)
            return false;

        CacheItem.Status status = audioCacheService.getStatus(filename);
        // Any status other than queued, downloading, downloaded or playing allows a download;
        // CANCELLED, ERROR and PAUSED all qualify, while a missing cache service answers false.
        return status != CacheItem.Status.QUEUED &&
            status != CacheItem.Status.DOWNLOADING &&
            status != CacheItem.Status.DOWNLOADED &&
            status != CacheItem.Status.PLAYING;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist with the same tracks as this page's, whatever
        // track it is on.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack() {
        // Narrows isPlayingCurrentPlaylist to the service being positioned on this page's track
        // index.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only when at
     * least one item actually changed, avoiding redraws on every progress broadcast.
     */
    private void updateDownloadMenuItems() {
        boolean menuChanged = false;

        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();

            // is this track allowed to be downloaded and not cached yet?
            AudioItem track = playlist.getItem(trackIndex);
            // An episode can be downloaded only if the item allows it and its file is not cached
            // yet; both the download and cancel items depend on this.
            boolean isDownloadable = track != null && track.isDownloadable() &&
                ! audioCacheService.isCached(filename);

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloadable(filename);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = isDownloadable && audioCacheService != null &&
                    audioCacheService.getStatus(filename) == CacheItem.Status.DOWNLOADING;
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                // Delete is shown for downloadable episodes whose file is in the cache.
                boolean newVisible = track != null && track.isDownloadable() &&
                        audioCacheService.isCached(getCurrentFile());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuChanged = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist none of the three items can work, so all are
            // hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        // don't force redrawing unless an item actually changed visibility
        if (menuChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * Shows the goto-current-track item only when a track is loaded, the service holds this
     * playlist and the playlist's current track is a different one; for example viewing track 3
     * while track 5 plays shows it.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = (audioService != null && trackIndex != -1);
            if (newVisible)
                newVisible = isPlayingCurrentPlaylist() &&
                        (playlist != null && playlist.getCurrentIndex() != trackIndex);
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu is prepared, so these visibilities override anything set
        // earlier by the update methods.
        if (gotoCurrentTrackItem != null) {
            // enable correct menu item base on playlist status
            if (playlist != null && audioService != null) {
                // should we be able to see button?
                boolean stateOK = playlist.isSamePlaylist(audioService.getPlaylist());
                // need valid playlist
                int currentTrack = playlist.getCurrentIndex();
                // should we be able to click it?
                boolean trackOK = currentTrack != -1 && currentTrack != trackIndex;
                // Visible only when the service shares this playlist and some other track, not -1,
                // is current.
                gotoCurrentTrackItem.setVisible(stateOK && trackOK);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download features are hidden whenever they are disabled, the cache service is missing or
        // there is no playlist.
        if (! downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        else {
            String filename = getCurrentFile();
            AudioItem track = playlist.getItem(trackIndex);
            // is this track allowed to be downloaded and not cached yet?
            boolean isDownloadable = track != null && track.isDownloadable() &&
                ! audioCacheService.isCached(filename);

            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && isDownloadable(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            if (deleteItem != null)
                deleteItem.setVisible(track != null && track.isDownloadable() && audioCacheService != null &&
                    audioCacheService.isCached(getCurrentFile()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The current time view is found lazily; blinking needs the field to be set, which happens
     * here or when startBlink runs after it was set.
     */
    private void setCurrentTimeText(String position) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(position);
    }

    /**
     * Looked up lazily like the current time text and cached for later calls.
     */
    private void setTotalTimeText(String duration) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(duration);
    }

    /**
     * Always looks the seek bar up again, then shows live position and duration when the service
     * is on this track, else the position saved in the cache, and finally installs the drag
     * listener and matches the buttons; without a seek bar or a service nothing changes.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // does current player have this track loaded?
            boolean setPosition = (playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()));
            setPosition = setPosition && audioService.currentIndex == trackIndex;
            if (audioService.hasTrack() && setPosition) {
                // The service's duration sets the bar's range, replacing the range loadTrack
                // derived from the episode's own duration.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatPosition(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormat.formatPosition(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the periodic updater only while playing; it stops itself once
                    // playback pauses.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else {
                // else use the position saved in the cache
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatPosition(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else seekBar.setProgress(0);
            }
            // seeking by touch moves the player (if on this track) and saves the position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
                    // Only user drags seek the player, so setProgress calls made by this code
                    // never feed back into a seek; the dragged position is saved even when another
                    // track is playing.
                    if (fromTouch && audioService != null) {
                        boolean setPosition = (playlist != null && playlist.isSamePlaylist(
                                audioService.getPlaylist()));
                        setPosition = setPosition && audioService.currentIndex == trackIndex;
                        if (setPosition) {
                            audioService.seekTo(i);
                        }
                        setCurrentTimeText(TimeFormat.formatPosition(i));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), i);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown only when the service plays this very track; a player busy with
            // another track leaves the play button visible.
            updateControls(audioService.isPlaying() && setPosition);
        }
    }

    /**
     * Puts the bar and the time text back to the start without touching the player or the saved
     * progress.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Loads the episode at index into the views and syncs controls with the service; an index with
     * no item changes nothing, including trackIndex.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;

        AudioItem track = playlist.getItem(index);
        if (track != null) {
            trackIndex = index;

            String titleString = track.title;
            String descriptionString = track.description;
            String dateString = "";

            String dateTextAttr = track.dateText;
            if (dateTextAttr != null && dateTextAttr.length() > 0) {
                Date parsedDate = DateParser.parse(dateTextAttr);
                Date d = new Date();
                if (parsedDate != null) {
                    // Parsed dates become a relative phrase measured against now at minute
                    // resolution; text the parser cannot read is shown unchanged.
                    dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), d.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else {
                    // already in some formatted date/time style
                    dateString = dateTextAttr;
                }
            }

            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(titleString);

            TextView trackLabelView = (TextView) findViewById(R.id.track_text);
            String trackText = "";
            if (trackIndex != -1 && playlist != null) {
                // The label is 1-based: index 0 in a list of 12 passes 1 and 12 to the x_of_y
                // string.
                trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackLabelView != null) {
                    trackLabelView.setText(trackText);
                    trackLabelView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackLabelView != null)
                    trackLabelView.setVisibility(View.GONE);
            }

            TextView dateView = (TextView) findViewById(R.id.date_text);
            if (dateString != null && dateString.length() > 0) {
                if (dateView != null) {
                    dateView.setText(dateString);
                    dateView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (dateView != null)
                    dateView.setVisibility(View.GONE);
            }

            TextView text = (TextView) findViewById(R.id.description_text);
            if (text != null) {
                // Episodes without a description show the no_description string rather than an
                // empty area.
                if (descriptionString == null)
                    descriptionString = getString(R.string.no_description);
                text.setText(descriptionString);
            }

            // artist info (none for podcast episodes)
            String artistText = "";
            TextView artistLabelView = (TextView) findViewById(R.id.artist_heading);
            View artistSeparatorLine = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
            if (artistText != null && artistText.length() > 0) {
                if (artistLabelView != null)
                    artistLabelView.setVisibility(View.VISIBLE);
                if (artistSeparatorLine != null)
                    artistSeparatorLine.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(artistText);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistLabelView != null)
                    artistLabelView.setVisibility(View.GONE);
                if (artistSeparatorLine != null)
                    artistSeparatorLine.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }

            // The cache status is shown first; the playback state below may replace it when the
            // service is bound.
            updateStatusFor(track.url);

            // if file isn't downloading, hide the download progress bar
            CacheItem.Status status = audioCacheService != null ?
                audioCacheService.getStatus(track.url) : CacheItem.Status.NONE;
            // The progress bar stays only for a file that is still downloading, so switching
            // episodes does not leave another file's progress on screen.
            if (status != CacheItem.Status.DOWNLOADING)
                hideDownloadProgress();

            // Restores the saved position before the bar's range is set below; refreshSeekBar
            // replaces it with the live position when the service plays this track.
            restoreSavedProgress(track.url);

            if (track.duration > 0) {
                setTotalTimeText(TimeFormat.formatDuration(track.duration));
                // The episode duration is multiplied by 1000 for the bar's maximum, so a duration
                // of 90 gives 90000.
                if (getSeekBar() != null)
                    seekBar.setMax(track.duration * 1000);
            }

            // new track being loaded, update goto current track button
            updateGotoCurrentItem();
            // Both the goto and the download items depend on the track just loaded, so both are
            // recomputed.
            updateDownloadMenuItems();

            // Applies the same state handling as the STATE_CHANGED broadcast, so a newly loaded
            // page matches the service without waiting for the next broadcast.
            if (audioService != null) {
                updateControls(audioService.isPlaying());

                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Playing) {
                    refreshSeekBar();
                    startBlink();

                    String currentFilename = getCurrentFile();
                    CacheItem.Status s = getCacheStatus(currentFilename, CacheItem.Status.PLAYING);
                    setStatusText(s);
                }
                else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    setStatusText(CacheItem.Status.PAUSED);
                }
                else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();

                    String currentFilename = getCurrentFile();
                    CacheItem.Status s = getCacheStatus(currentFilename, CacheItem.Status.STOPPED);
                    setStatusText(s);
                }
                else if (playbackState == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() &&
                                    (audioCacheService == null || ! audioCacheService.isCached(item.url)))
                                setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

            String analyticsActivityName = getActivityTitleForAnalytics();
            String analyticsActivityType = "Podcast (" +
                    NavIndexResolver.resolve(this, parentIndex) + ")";
        }
    }

}
