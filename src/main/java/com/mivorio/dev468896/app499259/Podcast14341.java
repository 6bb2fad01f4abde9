/*
 * Activity that lists the episodes of one podcast playlist and drives their playback, downloading
 * and sound setting through three services: an audio player, an audio cache and a playlist
 * manager. Asynchronous service events reach it as local broadcasts, registered in onStart and
 * unregistered in onStop, and four inner receivers turn them into list refreshes, seek-bar
 * updates, status text and playlist swaps. The playlist is either built at once from resource
 * arrays or, when those arrays are expandable, loaded from a JSON file by the manager, which
 * answers LOADED, NOT_LOADED (which triggers an expand) or EXPANDED. Whenever the playlist or a
 * service connection changes, CacheSyncTask walks every track in the background to reconcile cache
 * entries with files on disk and with the player. Sound-setting permission requests keep their
 * request code and list position in two fields that each path resets to -1 when it finishes or is
 * declined.
 */
package com.mivorio.dev468896.app499259;

import android.Manifest;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity serves as its own click listener and as the listener objects handed to AudioAdapter
 * in refreshAdapter, so row taps and context-menu builds arrive at the overridden
 * onEpisodeSelected and onBuildContextMenu.
 */
public class Podcast14341 extends MivorioActivity
        implements View.OnClickListener, AudioListCallbacks.ItemSelectedListener,
            AudioListCallbacks.ContextMenuListener, AudioAdapter.PlaybackListener,
            AudioAdapter.PlaylistStateListener
{
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the four
     * receivers; every broadcast handled here travels inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reacts to player broadcasts only while the service holds this screen's playlist, so playback
     * of some other playlist does not move this seek bar or redraw this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isCurrentPlaylistPlaying is true whenever the service holds this playlist, whether
            // playing, paused or stopped, so stopped and paused transitions still reach the list.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev468896.app499259.broadcast.STATE_CHANGED".equals(action))
            {
                // Redraws every row so each reflects the new playback state; the adapter stays
                // null until refreshAdapter first runs, hence the check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev468896.app499259.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while seekBar is null, as it is after onStop.
                if (seekBar != null)
                {
                    // The value goes to formatTime, whose parameter is in milliseconds; a missing
                    // extra yields 0 and the time shows the start of the track.
                    int position = intent.getIntExtra("com.mivorio.dev468896.app499259.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrentText(formatTime(position));
                }
            }

            else if ("com.mivorio.dev468896.app499259.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev468896.app499259.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mivorio.dev468896.app499259.broadcast.ERROR".equals(action))
            {
                // showStatusText also stores the message in statusText, so onSaveInstanceState
                // keeps it and onCreate shows it again after recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts; unlike AudioServiceReceiver it does not check which
     * playlist the player holds, because cache state is kept per URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // A status change on any single track redraws the whole list so every row's cache
                // indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev468896.app499259.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String from = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(from);
                    }
                }
            }

            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast appears only when indexOfUri finds the deleted URI in this
                // playlist, that is when it does not return -1, so deletions made for other
                // screens stay silent.
                String from = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(from);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast14341.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.LOADED".equals(action))
            {
                // Both the shared cache file and this podcast's own file count, matching the two
                // names passed to selectFile and loadAndMerge in onStart and cacheConnection.
                String filename = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast14341_cache.dat")))
                {
                    // Once the cache index is loaded the sync pass can compare its entries against
                    // disk and the player; the redraw that follows shows the loaded state even
                    // before the pass ends.
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }

            else if ("com.mivorio.dev468896.app499259.AudioCache.broadcast.ERROR".equals(action))
            {
                // A null or empty message is ignored so no blank toast appears.
                String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app499259.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast14341.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. The new list is not in the intent; it is read from
     * Podcast14341_PlaylistManager.getCurrentPlaylist, a shared slot that savePlaylist,
     * expandPlaylist and onEpisodeSelected also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tells whether the player was on the
                // old list or had none; only in that case is the new instance pushed to the
                // service below.
                boolean serviceOnThisPlaylist = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceOnThisPlaylist = true;
                }

                // The repeat mode is the one the user chose (see setRepeatMode) and the shuffle mode
                // the activity default, not the loaded file's, so any mode stored with the playlist
                // is overwritten here.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // When the shared slot is empty nothing changes, the list is not saved and the
                // menu is not rebuilt.
                Playlist pl = Podcast14341_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the list to the service unless the service holds a different playlist,
                    // carrying over its current track and player state.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded list is saved straight back with the chosen modes written
                    // over it; the expanded case below does not call this because its expand
                    // intent already asks the manager to save.
                    savePlaylist();
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_NATIVE;
                    }

                    // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether
                    // goto_current_track is visible for the new list.
                    supportInvalidateOptionsMenu();
                }
            }

            else if ("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so the list is rebuilt from resources through
                // the manager; the answer comes back as PLAYLIST_EXPANDED or as ERROR with
                // ERROR_EXPANDING.
                expandPlaylist();
            }

            else if ("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as for PLAYLIST_LOADED, minus the save, which the manager
                // performs itself after expanding.
                boolean serviceOnThisPlaylist = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceOnThisPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast14341_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (serviceOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_NATIVE;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the spinner that expandPlaylist started, even when the shared slot was
                // empty and nothing else changed.
                hideRefreshProgress();
            }

            else if ("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException if the extra holds a name that is
                    // not a PlaylistStatus constant, so the manager must send constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expand failure stops the refresh spinner, since only
                            // expandPlaylist starts it; load and save failures leave the screen as
                            // it is.
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev468896.app499259.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }

            else if ("com.mivorio.dev468896.app499259.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk, the network
     * state and the player, and returns true when it changed or re-marked any entry so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {}

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Read once: onStop clears the services' fields on the main thread while this pass runs.
            final AudioCacheService audioCacheService = Podcast14341.this.audioCacheService;
            final AudioService audioService = Podcast14341.this.audioService;
            boolean cacheWasModified = false;
            // With no playlist or no bound cache service the pass does nothing and returns false,
            // so the list is not redrawn.
            if (playlist != null && audioCacheService != null) {
                // networkOk decides below whether a cached file counts as present at all, and
                // autoDownload, taken from ConnectivityChecker.isWifi, decides whether queued
                // entries start downloading.
                boolean networkOk = ConnectivityChecker.isConnected();
                boolean autoDownload = ConnectivityChecker.isWifi();

                if (audioService != null) {
                    // If this is the playing playlist, the current item's cache status follows the player.
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player is on another playlist, items are compared with
                    // AudioItem.empty() instead, and the isThisPlaylist checks below keep them
                    // from being treated as the current track.
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();

                    // trackCount is read once before the loop, and isCancelled is checked for each
                    // track so the cancel(true) issued in onStop ends the pass between items.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (audioCacheService.hasTrackedItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A persistent entry keeps the flag only while the network is up
                                // and its file exists, otherwise the flag is cleared; a downloaded
                                // entry that is not persistent is promoted when both hold and
                                // reset to NONE when either fails. Example: offline with the file
                                // present, a persistent entry loses the flag and a downloaded one
                                // drops to NONE.
                                if (cacheItem.persistent) {
                                    if (!(networkOk && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setPersistent(uri, false);
                                        cacheWasModified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (networkOk && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPersistent(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    cacheWasModified = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued entries start downloading only on Wi-Fi and only for
                                // network items that are not live streams; an entry left PLAYING
                                // or STREAMING on a track that is not the player's current one is
                                // marked STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isNetworkItem() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.url, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                            status == CacheItem.Status.STREAMING) &&
                                           (!isThisPlaylist || !isCurrentItem))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    cacheWasModified = true;
                                }
                            }

                            // This runs whether or not the cache tracks the URI, so the current
                            // track's entry follows the player: STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and untouched in any other state.
                            if (isThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    cacheWasModified = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    cacheWasModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only persistent and downloaded items are checked.
                    int trackCount = playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null) continue;

                        String uri = item.url;

                        if (audioCacheService.hasTrackedItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);

                            // Same persistence rules as in the branch above: keep the flag only
                            // with network and file, promote a downloaded entry or reset it to
                            // NONE, and skip every other status.
                            if (cacheItem.persistent) {
                                if (networkOk && cacheFileExists(cacheItem.fileName)) continue;

                                audioCacheService.setPersistent(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }

                                if (networkOk && cacheFileExists(cacheItem.fileName)) {
                                    audioCacheService.setPersistent(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            // Reached only when an entry was changed, because each untouched case
                            // leaves the iteration through continue.
                            cacheWasModified = true;
                        }
                    }
                }
            }

            return cacheWasModified;
        }

        @Override
        protected final void onPostExecute(Boolean cacheWasModified) {
            // A cancelled pass, or one finishing after recyclerView was cleared, does not touch
            // the adapter; an unchanged cache also skips the redraw.
            if (!isCancelled() && cacheWasModified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request codes for the storage permission; each also selects the RingtoneManager type passed
     * to setAsSound, and they differ from REQUEST_CODE_WRITE_SETTINGS so onActivityResult and
     * onRequestPermissionsResult do not confuse them.
     */
    private static final int REQUEST_CODE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_STORAGE_ALARM = 3;

    /**
     * Asks for external-storage write permission and then sets the track as the sound that
     * requestCode selects. When permission is already granted setAsSound runs at once; otherwise
     * the answer arrives in onRequestPermissionsResult, which reads the saved pendingTrackIndex.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        // The list position passed from onContextItemSelected; setAsSound later uses it.
        pendingTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog comes first and
            // the request is sent only from its OK button; declining or cancelling it clears both
            // pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);

                showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast14341.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int ringtoneType;

            // With permission already granted the pending index is used and cleared at once; a
            // request code outside the three storage codes sets nothing.
            switch (requestCode) {
                case REQUEST_CODE_STORAGE_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, ringtoneType);
                    break;

                case REQUEST_CODE_STORAGE_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, ringtoneType);
                    break;

                case REQUEST_CODE_STORAGE_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, ringtoneType);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener that switches on which; dismissing by back or by tapping
     * outside goes to cancelListener, so both callers clear the pending fields there as well.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Each storage request code maps to a ringtone type; an empty or denied grant result, as when
     * the request is interrupted, only clears the pending state. Codes not owned here are passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int type;

        switch (requestCode) {
            case REQUEST_CODE_STORAGE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            }

            case REQUEST_CODE_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            }

            case REQUEST_CODE_STORAGE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed to the superclass, so a later
        // request starts from -1.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Used when canWriteSettings is false. It records the pending sound request, explains why, and
     * on OK opens the system screen; onActivityResult then re-checks canWriteSettings and
     * continues with requestStoragePermission using the saved code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        String explanation = getString(R.string.write_settings_permission_request);

        showPermissionDialog(explanation,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen for this app's own entry
                            // instead of the full list of apps.
                            intent.setData(Uri.parse("package:com.mivorio.dev468896.app499259"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Builds a PendingIntent asking AudioService to play track index of pl with
     * PLAYER_TYPE_NATIVE, carrying the playlist id, the manager's action prefix and an optional
     * title; onContextItemSelected hands it to the cache service so playback starts after a
     * download.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist pl, int index,
                                                String title, int requestCode)
    {
        Intent intent = new Intent("com.mivorio.dev468896.app499259.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", PLAYER_TYPE_NATIVE);

        if (pl != null) {
            intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYLIST_ID", pl.id);
        }

        intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast14341_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev468896.app499259.extra.TITLE", title);
        }

        // Intent to be used to perform a playlist load if the playlist is no longer
        // in memory when handling this intent.
        Intent loadIntent = Podcast14341_PlaylistManager.createLoadIntent(context,
            "Podcast14341_playlist.json");
        // IdGenerator.next gives the nested load PendingIntent a fresh request code, so it is not
        // merged with an earlier one built from an identical intent, which flags 0 would otherwise
        // return unchanged.
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.next(),
                loadIntent, 0);
        intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        // The caller's requestCode sets the identity of the outer PendingIntent; with flags 0 a
        // repeated code and matching intent would return an earlier PendingIntent with its older
        // extras, which is why callers pass a fresh id.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS; onCreate passes one day on a plain start and 0 when track info was
     * showing or pending, and onRestart passes one day. The result arrives in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.action.LOAD",
                null, this, Podcast14341_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME",
            "Podcast14341_playlist.json");
        intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's shared slot before the SAVE intent goes out, since
     * the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.action.SAVE",
                null, this, Podcast14341_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME",
            "Podcast14341_playlist.json");
        Podcast14341_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the list from the four resource arrays through the manager: an empty builder
     * playlist with the shared key and modes goes into the shared slot first, then the EXPAND
     * intent names the arrays and the JSON file and asks for a save afterwards. The spinner stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast14341_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.key = PLAYLIST_SOURCE;
        pb.createMode = Playlist.CreateMode.MANUAL;
        pb.shuffleMode = getShuffleMode();
        // Repeat starts OFF here; the receiver overwrites it with getRepeatMode when the expanded
        // list comes back.
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.className = "com.mivorio.dev468896.app499259.Podcast14341_Episode";
        Podcast14341_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast14341_track_files);
        intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast14341_track_titles);
        intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast14341_track_descriptions);
        intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast14341_track_types);

        intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME",
                "Podcast14341_playlist.json");
        intent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // If the refresh menu item does not exist yet, showRefreshProgress only sets
        // progressPending and onCreateOptionsMenu starts the spinner once the item is made.
        showRefreshProgress();
    }

    /**
     * Opens the episode screen for the tapped row after the interstitial ad step; negative indices
     * are ignored, the playlist goes into the manager's shared slot, and the intent carries only
     * the index.
     */
    @Override
    public final void onEpisodeSelected(int episodeIndex) {
        if (episodeIndex < 0) return;
        Intent intent = new Intent(this, Podcast14341_Episode.class);
        // CLEAR_TOP closes anything above an episode screen already in the task instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);

        Podcast14341_PlaylistManager.setCurrentPlaylist(playlist);
        ChosenIntentHandler runner = new ChosenIntentHandler(this, intent);
        AdHelper.showInterstitial(this, runner);
    }

    /**
     * Fills one row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back as the track index. Network items not yet
     * cached get download, cancel, stream, pause, stop and rewind entries; other items get play,
     * pause, stop, rewind and delete; share is added in both cases.
     */
    @Override
    public final void onBuildContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service the menu holds at most the share entry.
        if (audioCacheService != null) {
            if (item != null &&
                item.isNetworkItem() && !item.isLocalFile() &&
                !audioCacheService.isCached(item.url))
            {
                if (downloadAllowed)
                {
                    // Downloadable unless already queued, downloading, downloaded or playing.
                    CacheItem.Status status;
                    boolean canDownload = audioCacheService != null
                            && (status = audioCacheService.getStatus(item.url)) != CacheItem.Status.QUEUED
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING;

                    if (canDownload) {
                        // While the item is STREAMING only the plain download entry is offered,
                        // not download-and-play.
                        if (audioCacheService.getStatus(item.url) != CacheItem.Status.STREAMING) {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService != null
                        && audioCacheService.getStatus(item.url) == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Streamable unless already streaming, downloading, downloaded or playing.
                CacheItem.Status streamStatus;
                boolean canStream = audioCacheService != null
                        && (streamStatus = audioCacheService.getStatus(item.url)) != CacheItem.Status.STREAMING
                        && streamStatus != CacheItem.Status.DOWNLOADING
                        && streamStatus != CacheItem.Status.DOWNLOADED
                        && streamStatus != CacheItem.Status.PLAYING;

                if (canStream) {
                    menu.add(14, position, 0,
                            R.string.audio_context_menu_stream);
                }

                // Pause and stop here follow the live player state, while the other branch uses
                // the playlist's stored playerState.
                boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0,
                            R.string.audio_context_menu_pause);
                }
                // Rewind on the current track needs a player position above 0; on any other row it
                // needs saved cache progress above 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0,
                            R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(position);
                // The playlist's stored playerState is the copy syncServicePlaylist takes from the
                // service, so it can lag until the next sync.
                AudioService.PlaybackState status = playlist.playerState;
                // Play is hidden only when this row is the current track and is Playing. Example:
                // the current row while Paused offers Play and Stop, plus Rewind when the position
                // is above 0, but not Pause.
                if (!isCurrentTrack || status != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (status == AudioService.PlaybackState.Playing ||
                        status == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (status != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items the cache service reports as cached.
                if (item != null && audioCacheService.isCached(item.url)) {
                    menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast14341_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returning from the write-settings screen: if the permission is now granted and a sound
     * request is still pending, the storage step runs with the saved code and index; if not, the
     * pending request is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop go through AudioService intents;
     * previous and next go to the service only when it holds this playlist, and otherwise move
     * this playlist's cursor and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is pointed at this playlist first, so Play starts this screen's list
                // at its current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_NATIVE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", PLAYER_TYPE_NATIVE);
                startService(intent);

            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev) {
                // When the service holds this list it moves the track itself; otherwise only the
                // local cursor moves and nothing is played.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        }

        else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        }

        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }

        else if (id == R.id.indicator_repeat) {
            // Example: from ONE_TRACK a tap moves to ALL_TRACKS and shows the repeating-all
            // message through setRepeatMode's reused toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id set in onBuildContextMenu, with the item id as the track index.
     * Groups 1 to 3 start the sound-setting chain, first the write-settings screen if needed and
     * then the storage permission; 4 shares; 6 fetches track info; 11 to 19 drive downloads and
     * playback. Unlisted groups go to the superclass, and listed ones return true even when their
     * guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // An item id of -1 cannot be a row position, so such items are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_STORAGE_RINGTONE, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_STORAGE_NOTIFICATION, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_CODE_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_STORAGE_ALARM, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);

                            String shareText = (description.length() == 0 ?
                                    getString(R.string.listening_to,
                                            NavIndexResolver.resolve(this, navIndex)) : description);

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is kept for onPrepareDialog, which starts the matching metadata
                        // loader when the progress dialog is shown.
                        fetchingItem = audioItem;
                        showDialog(DIALOG_FETCH_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isNetworkItem() && !audioItem.type.isLiveStream()) {
                        // A fresh id per request keeps each play PendingIntent distinct, so it
                        // carries this track's index and title rather than those of an earlier
                        // request.
                        int pendingIntentId = IdGenerator.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist,
                                index, audioItem.title, pendingIntentId);
                        if (playIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (audioCacheService != null) {
                            // When bound, the service is called directly with autoplay; when
                            // unbound, the same request goes out as a started-service DOWNLOAD
                            // intent carrying the play PendingIntent.
                            audioCacheService.startDownload(audioItem.url, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }

                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isNetworkItem() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download without autoplay; the unbound path sends AUTOPLAY
                            // false and no play intent.
                            audioCacheService.download(audioItem.url, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev468896.app499259.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            // Stream and Play both go through playTrack, which sets the index, seeks to saved
            // progress and sends the play intent.
            case 15:
                playTrack(index);
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, the same condition under which the live-state menu offers them.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_NATIVE;
                    audioService.setUseCache(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_NATIVE;
                    audioService.setUseCache(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean done = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // The selected item is the current item of the playing playlist.
                        audioService.playerType = PLAYER_TYPE_NATIVE;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        done = true;
                    } else if (audioCacheService != null) {
                        // For any other track only the saved progress is reset to 0, so its next
                        // play starts at the beginning, as playTrack sends this progress as
                        // SEEK_TO.
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev468896.app499259.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list and decides where the playlist comes from. An expandable list is loaded by
     * the manager, unless a load is already running, whose broadcast will deliver it; otherwise it
     * is built at once from the four resource arrays and shown. Saved state restores the
     * track-info data, status text and refresh-action flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14341_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at its initial -1.
        if (navIndex == -1) {
            navIndex = NavIndexResolver.resolve(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A saved in-progress fetch counts as pending track info, which changes the maximum
            // age passed to startPlaylistLoad below.
            fetchingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (fetchingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track requested by the launching intent is played once the service is bound and
            // the playlist is ready, in audioConnection or refreshAdapter; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // When a load is already running its broadcast will bring the list, so no new load starts;
        // the expandable flag is recomputed only on a fresh start, as saved state already holds
        // it.
        if (Podcast14341_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast14341_track_types,
                    R.array.Podcast14341_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast14341_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast14341_track_types,
                R.array.Podcast14341_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a plain launch passes one day as the maximum age; if the track-info
                // dialog was showing or fetching, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists skip the manager entirely and are built synchronously from
                // resources with repeat OFF, then shown through refreshAdapter.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.key = PLAYLIST_SOURCE;
                pb = pb.addTracks(this,
                        R.array.Podcast14341_track_files,
                        R.array.Podcast14341_track_titles,
                        R.array.Podcast14341_track_descriptions,
                        R.array.Podcast14341_track_types);
                pb.createMode = Playlist.CreateMode.MANUAL;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.className = "com.mivorio.dev468896.app499259.Podcast14341_Episode";
                playlist = pb.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it, and closing that dialog by OK or cancel clears
     * showingTrackInfo; cancelling the fetch dialog stops the loader and removes the dialog so it
     * is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_FETCH_TRACK_INFO:
                ProgressDialog fetchProgress = new ProgressDialog(this);
                fetchProgress.setMessage(getString(R.string.getting_track_info));
                fetchProgress.setIndeterminate(true);
                fetchProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Acts only while a loader is running; once a fetch has finished,
                        // showTrackInfo has already removed this dialog itself.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            fetchingItem = null;
                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                });
                return fetchProgress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options and removes share or refresh when they are disabled. refreshItem is
     * kept only while the refresh action is needed, and a spinner requested before the menu
     * existed, recorded in progressPending, is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout, AdSettings.AdPosition.CONTENT);
    }

    /**
     * Cancels any running track-info loader with interruption and drops the item and service
     * references; both service bindings are released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        fetchingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies the repeat mode to the service and to the shown playlist and stores its enum name
     * under REPEAT_MODE, which getRepeatMode reads back and the playlist receiver applies to each
     * loaded list. A non-empty message goes to one reused Toast, so quick taps replace its text
     * instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev468896.app499259.SoundBoardActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously; the stored value must stay an enum name because
                // getRepeatMode parses it with valueOf.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Handles the options menu. Repeat items act only with a playlist, refresh saves the scroll
     * position and re-expands, and goto_current_track opens the episode screen only when the
     * player holds this list. Items that set intent without marking handled start that activity
     * after the switch; everything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.refresh:
                // The scroll position is saved first because expansion swaps the adapter's
                // playlist and refreshAdapter then scrolls to the stored listIndex.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (isCurrentList && trackIndex != -1) {
                        intent = new Intent(this, Podcast14341_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast14341_PlaylistManager.setCurrentPlaylist(playlist);
                        // break skips the toast; because handled stays false, the intent is
                        // started after the switch.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Example: with the service active on a titled track, the text is the listening-to
                // string with that title, a space and the item URL; with no active service the
                // current playlist item is described; failing both, the navigation name is used.
                String shareText = "";

                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getTitle();

                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            NavIndexResolver.resolve(this, navIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (intent != null) {
                startActivity(intent);
                handled = true;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves list scroll and player state each time the screen leaves the foreground, so
     * refreshAdapter can restore the scroll after recreation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Fills managed dialogs each time they are shown. For track info each optional field's
     * heading, divider and text appear only when the field is non-empty; for the fetch dialog it
     * starts the loader that fits the item, remote info for live streams, asset metadata for
     * bundled files and stream metadata otherwise, each reporting through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing or empty title falls back to the no-title string instead of hiding
                    // the row.
                    String title = (trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                            getString(R.string.track_has_no_title));
                    tv.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, restoring the offset saved
                        // in onSaveInstanceState; showTrackInfo resets it to 0 for a new result.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCH_TRACK_INFO) {
            final AudioItem item = fetchingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams report their metadata from the server.
                    if (isNewHtml(item.url)) {
                        fetchingItem = item;

                        InfoLoaderTask.Callback callback = new InfoLoaderTask.Callback() {
                            @Override
                            public void onInfoLoaded(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        RemoteInfoLoader loader = new RemoteInfoLoader(callback);
                        infoTask = loader;
                        loader.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    fetchingItem = item;

                    InfoLoaderTask.Callback callback = new InfoLoaderTask.Callback() {
                        @Override
                        public void onInfoLoaded(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        infoTask = loader;

                        try {
                            String uri = item.url;
                            String folder = playlist.folder;
                            // Example: folder "audio" and url "ep1.mp3" open "audio/ep1.mp3" from
                            // the assets; a null or empty folder uses the url as it is.
                            String filePath = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            fetchingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoLoader loader = new StreamInfoLoader(callback);
                        infoTask = loader;
                        loader.execute(new String[]{item.url});
                    }
                }
            }

            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_FETCH_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * True whenever the bound service holds a playlist that isSamePlaylist matches with this one,
     * regardless of whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows goto_current_track only when the service holds this playlist and its current index is
     * not -1, the same test onOptionsItemSelected applies before opening the episode screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;

            Playlist pl = playlist;
            if (pl != null && audioService != null) {
                boolean isCurrentList = pl.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = pl.getCurrentIndex();

                if (isCurrentList && trackIndex != -1) {
                    enabled = true;
                }
            }

            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * After returning from the background, an expandable list is refreshed: re-expanded when the
     * manager's last status is EXPANDED, or reloaded when it is SAVED and older than a day; other
     * statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Podcast14341_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, as listIndex for refreshAdapter to
     * scroll back to, plus the playlist's player state name and current index. It uses this
     * activity's own preferences, not the file that holds the repeat mode.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION) {
                trackIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean configRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields, any fetch in progress, the status text and the refresh flags
     * under the keys onCreate reads; the dialog's scroll offset is read from the live view only
     * while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (fetchingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", fetchingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, then registers the four local
     * receivers. The requested flags stop repeated onStart calls from binding twice and tell
     * onStop which bindings to release; when the cache service is still bound, its files are
     * selected and merged here, since cacheConnection's callback will not run again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioStartRequested) {
            audioStartRequested = true;
            // Bound with BIND_AUTO_CREATE but not started here, unlike the cache service below;
            // play requests start it.
            Intent intent = new Intent("com.mivorio.dev468896.app499259.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev468896.app499259.extra.PLAYER_TYPE", PLAYER_TYPE_NATIVE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev468896.app499259.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            // BIND_ADJUST_WITH_ACTIVITY lets the service process's importance follow whether this
            // activity is visible.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast14341_cache.dat");
        }

        // Each receiver is created once per start; onStop unregisters it and sets the field back
        // to null, so the next onStart registers a fresh one.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev468896.app499259.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev468896.app499259.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev468896.app499259.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev468896.app499259.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Releases what onStart acquired: saves an expandable list unless a save is already running,
     * cancels the sync pass, unbinds both services, asks the cache to save and unregisters the
     * receivers. requestSave is called before audioCacheService is cleared so it still receives
     * the bound instance.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast14341_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still on its way is released too.
        if (audioBound || audioStartRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioStartRequested = false;
        }

        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter drops its cache reference before the cache service is unbound.
            adapter.setCacheControl(null);
        }

        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // trackTitleView is looked up again lazily by showStatusText after the next start.
        trackTitleView = null;
        seekBar = null;
        // Removes the spinner's action view and clears progressPending.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
        // -1 means no colour was supplied, so the previous toolbarColor is kept.
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so the value is shared by every instance; it gates the two download entries of the
     * context menu.
     */
    private static boolean downloadAllowed = true;
    private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; most callers check it for
     * null first.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection and cleared in onStop; background code copies it into a local once
     * before use.
     */
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    /**
     * Scroll offset of the track-info dialog, saved and restored with the instance and reset to 0
     * for each new result.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Contents of the track-info dialog, written by fillTrackInfo, shown by onPrepareDialog and
     * saved across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched; set before the fetch dialog shows and cleared by
     * showTrackInfo, by cancelling the dialog or by onDestroy.
     */
    AudioItem fetchingItem;
    InfoLoaderTask infoTask;
    boolean showingTrackInfo;
    volatile String lastHtml;

    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
     * the instance.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a list the manager must expand; set in onCreate and
     * saved with the instance.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private CacheSyncTask cacheTask;

    /**
     * The list shown; replaced by manager broadcasts and by the service's own instance in
     * audioConnection, and null until the first load or build, so callers check it.
     */
    private Playlist playlist;

    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_FETCH_TRACK_INFO = 3;

    /**
     * Written to audioService.playerType and to the PLAYER_TYPE extra of each play request made
     * from this screen.
     */
    private static final int PLAYER_TYPE_NATIVE = 2;

    /**
     * Key given to both the resource-built and the expanded playlist builders.
     */
    private static final String PLAYLIST_SOURCE = "Podcast14341/podcast_playlist_499259_468896_14341";

    /**
     * On connect it adopts the service's instance when the service already plays this list, so
     * index and state are shared, or hands this list to a service holding no or an empty playlist;
     * a service on a different list is left alone. It then starts a sync pass and runs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder obj) {
            audioService = (AudioService) ((ServiceBinder) obj).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // The service already plays this playlist; use its instance.
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE_NATIVE;
                        audioService.setUseCache(isAudioCacheEnabled());

                        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_NATIVE;
                    audioService.setUseCache(isAudioCacheEnabled());
                }

                startCacheSync();

                // autoPlayTrack takes priority over pendingAutoPlay, and both are cleared once
                // used so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file and merges this podcast's file into it, turns on
     * cache use for a player holding this list, gives the adapter the service and starts a sync
     * pass; a later LOADED broadcast for either file starts another.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder obj) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast14341_cache.dat");

            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingSource = null;

            AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };

    /**
     * Toggles the elapsed-time view between visible and invisible on each run; blinkOn holds the
     * visibility that the next run applies.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    // It reschedules itself through the seek bar only while playing, so the
                    // updates stop on pause or stop and when seekBar is null.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast14341.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                    return;
                }
            }
        }
    };

    private boolean pendingAutoPlay;

    /**
     * -1 means no permission request is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position paired with pendingPermissionRequest; every path that clears one clears the
     * other.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheControl pendingSource;
    private Toast toast = null;
    private int savedPosition = -0x20000001;
    private int savedDuration = -0x20000001;

    /**
     * audioStartRequested is set as soon as bindService is called, before the callback sets
     * audioBound, so onStart does not bind twice and onStop also unbinds a bind still in progress.
     */
    private boolean audioBound = false, audioStartRequested = false;
    /**
     * Same pairing for the cache service: cacheStarted is set when it is started and bound,
     * cacheBound when the connection arrives.
     */
    private boolean cacheBound = false, cacheStarted = false;

    /**
     * Feature switches for the menus; the three sound-setting groups act only when their switch is
     * true, and share is on by default.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false,
        alarmEnabled = false, shareEnabled = true, shareMenuVisible = true;

    private SeekBar seekBar;
    private TextView timeCurrentView;

    private boolean blinkOn = false;
    /**
     * Created on the main thread, so every runnable posted to it runs there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    int navIndex = -1;
    private int toolbarColor;
    private String statusText;

    private static boolean isAudioCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /** The repeat mode setRepeatMode saved, or the default until one is chosen. */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws if the stored string is not a RepeatMode name, so setRepeatMode must keep
        // writing mode.name().
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev468896.app499259.SoundBoardActivity",
                MODE_PRIVATE).getString("REPEAT_MODE", getDefaultRepeatMode().name()));
    }

    private static String formatTime(int millis) {
        return TimeFormat.formatPosition(millis);
    }

    private boolean cacheFileExists(String fileName) {
        // False for an empty or null name and while the cache service is unbound, so the sync
        // treats those entries as having no file. The field is read once, as onStop may clear it meanwhile.
        final AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getPath(fileName)).exists();
    }

    /**
     * Starts a new pass on each call; the field keeps only the latest task, which onStop cancels.
     * execute uses AsyncTask's default serial executor, so passes queue one after another instead
     * of overlapping.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Finds the elapsed-time view on first use and keeps it; nothing is shown if the layout lacks
     * it.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is set even when the view cannot be found, so the message is still saved with the
     * instance.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * progressPending means progress was requested before the refresh item existed. It is true only
     * when refreshItem is null, and it is saved as StartProgressWhenActionReady so a recreated
     * activity resumes the spinner.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist and cache service, then
     * scrolls to the listIndex saved by savePlaybackState and runs any pending autoplay. Autoplay
     * fires only when the service is stopped, or is paused on another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioAdapter(this, this, this, playlist, audioCacheService));
        } else {
            AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheControl(audioCacheService);
                }
            }
        }

        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another list.
                // Example: paused on this list leaves playback alone and only clears
                // autoPlayTrack.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentList) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track if the
    // service was already playing the same playlist.
    private void syncServicePlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.init();
                // Compares the service's list with the playlist field, which callers set to pl
                // first; an equal list gets only the player state copied. For the same playlist
                // the current index is carried over, for a different one the method returns
                // without touching the service.
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.isSamePlaylist(pl)) {
                        return;
                    }
                    int trackIndex = currentList.getCurrentIndex();
                    // Example: the service's list has index 4 but now plays item X; X found at 6
                    // in the new list makes 6 current, and if neither indexOf nor indexOfUri finds
                    // it, -1 fails isValidIndex and the index is left unchanged.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = pl.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = pl.indexOfUri(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (pl.isValidIndex(trackIndex)) {
                        pl.setCurrentIndex(trackIndex);
                    }
                }

                // Copied even when the index was not, so the context menu's stored-state checks
                // match the player.
                pl.playerState = audioService.getState();
            }

            audioService.setPlaylist(pl);
            audioService.playerType = PLAYER_TYPE_NATIVE;
        }
    }

    /**
     * Moves this playlist to trackIndex and asks the service to play it, seeking to the cache's
     * saved progress. The item comes from the adapter's playlist, so nothing plays before the
     * adapter exists or while the service is unbound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioAdapter adapter = (AudioAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
        {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_NATIVE;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev468896.app499259.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int savedProgress = audioCacheService.getProgress(item.url);
                // Progress 0 is sent too, so a rewound track starts at the beginning explicitly; a
                // negative value sends no seek.
                if (savedProgress >= 0) {
                    intent.putExtra("com.mivorio.dev468896.app499259.extra.SEEK_TO", savedProgress);
                }
            }
            startService(intent);

            trackTitleView = null;
            if (!audioBound) {
                audioStartRequested = true;
                // If the binding was lost while audioService still holds a reference, the play
                // intent itself is used to bind again, which reruns audioConnection.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int titleResId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    titleResId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    titleResId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            titleResId = R.string.alarm_sound;
        }

        return getString(titleResId);
    }

    /**
     * Checks before handing the item to SetRingtoneService: external storage must be mounted, the
     * index valid, the item not a live stream, and a ringtone needs a phone radio. Each failed
     * check shows a toast naming the sound type or the problem instead.
     */
    private void setAsSound(int trackIndex, int type)
    {
        boolean storageWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (storageWritable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    TelephonyManager telephony = (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone, so only a device
                    // reporting PHONE_TYPE_NONE blocks a ringtone; notification and alarm sounds
                    // pass either way.
                    boolean hasPhone = (telephony == null
                            || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                    if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent data = new Intent(this, SetRingtoneService.class);
                    data.putExtra("com.mivorio.dev468896.app499259.SetRingtoneService.AUDIO_ITEM", item);
                    data.putExtra("com.mivorio.dev468896.app499259.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    data.putExtra("com.mivorio.dev468896.app499259.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(data);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions return true and go
     * straight to the storage step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Builds the share text: the title, with author, subtitle and parsed date in parentheses when
     * present, then a space and the URL; without a title the URL alone. Example: title "Ep 5",
     * author "A" and no other fields give "Ep 5 (A)" plus a space and the URL, wrapped in the
     * listening-to string.
     */
    private String describeItem(AudioItem playItem)
    {
        String playText = "";

        if (playItem != null) {
            String title = playItem.title;

            if (title != null && title.length() > 0) {
                String speaker = playItem.author;
                boolean haveSpeaker = (speaker != null && speaker.length() > 0);
                String series = playItem.subtitle;
                boolean haveSeries = (series != null && series.length() > 0);
                String date = playItem.dateText;
                boolean haveDate = (date != null && date.length() > 0);
                if (haveSpeaker || haveSeries || haveDate) {
                    String text = title + " (";

                    if (haveSpeaker) {
                        text = text + speaker;
                        if (haveSeries) {
                            text = text + ", " + series;
                        }
                        if (haveDate) {
                            Date itemDate = DateParser.parse(date);
                            // A date that DateParser cannot parse is left out of the text.
                            if (itemDate != null)
                                text = text + ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveSeries) {
                        text = text + series;
                        if (haveDate) {
                            Date itemDate = DateParser.parse(date);
                            if (itemDate != null)
                                text = text + ", " + DateUtils.formatDateTime(this, itemDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date itemDate = DateParser.parse(date);
                        if (itemDate != null)
                            text = text + DateUtils.formatDateTime(this, itemDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = text + ")";
                }

                playText = (title.length() > 0 ? title + " " : title) + playItem.url;
            } else if (playItem.url != null && playItem.url.length() > 0) {
                // For example, could be a URL to a stream
                playText = playItem.url;
            }
        }

        return getString(R.string.listening_to, playText);
    }

    /**
     * Fills the dialog fields from metadata. With real metadata the title gains the current song
     * after a blank line and the listener text lists online state, listeners, peak, maximum and
     * bitrate; with null or the TrackMetadata.empty() instance, compared by reference, that text
     * is empty. Artist, album and year are cleared, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            trackTitle = (metadata.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getSongTitle() : item.title);

            // A status of 0 reads as offline, any other value as online.
            int statusId = (metadata.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            shoutcastText = getString(statusId) +
                    newLine +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * A null URL is never new, so live streams without a URL show empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Clears the fetch fields at once so a late cancel of the progress dialog finds no task, then
     * posts the dialog switch to the main-thread handler whatever thread the loader callback runs
     * on.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        fetchingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCH_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // A new result starts at the top of the dialog; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }
}
