/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Each
 * stage goes through setStatus, which writes it both to the volatile field and to a private
 * SharedPreferences file, so static helpers such as isLoading read the stored value without
 * needing a service instance. A successful load or expansion replaces the static currentPlaylist,
 * and SAVE and EXPAND use that playlist as their source. CANCEL is handled in onStartCommand on
 * the main thread, where it sets the cancelled flag, cancels the active loader and builder, and
 * stops the service; the worker checks those flags after its long steps.
 */
package com.mivorio.dev468896.app499259;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves the current playlist.
 * <p>
 * Progress and results are reported through local broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR).
 */
public class Podcast14341_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used for every broadcast, so results reach only receivers registered
     * with this app's LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The PlaylistFile of the most recent load or save; volatile because onStartCommand and
     * onDestroy change its state on the main thread while onHandleIntent uses it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the most recent expansion, kept so a CANCEL or onDestroy can cancel it mid-build;
     * volatile for the same cross-thread reason as loader.
     */
    private volatile Playlist.PlaylistBuilder expansionBuilder;
    /**
     * Set by a CANCEL intent in onStartCommand and never cleared in this instance; the worker
     * tests it before expanding and after loading.
     */
    private volatile boolean cancelled;

    /** Current playlist. */
    private static Playlist currentPlaylist;

    /** Status of current playlist. Marked volatile just to be sure. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast14341_PlaylistManager() {
        super("Podcast14341_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose MAX_AGE_MILLISECS is 0, which loadPlaylist treats as "ignore
     * age", so the saved file is accepted however old it is; without that extra, onHandleIntent
     * would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(context, Podcast14341_PlaylistManager.class);
        loadIntent.setAction(Podcast14341_PlaylistManager.getActionPrefix() + "action.LOAD");
        loadIntent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist from a file.
     * If the playlist was saved no more than maxPlaylistAgeMs ago, the playlist will be returned
     * as fresh.
     *
     * @param filename on internal storage to load the playlist from
     * @param maxPlaylistAgeMs longest amount of time since the playlist was last saved. Zero (0)
     *                         or a negative number indicates that the playlist age should not be
     *                         considered (i.e. always FRESH).
     * @return the loaded playlist, or null if the playlist could not be loaded or it was stale
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMs) {
        Playlist playlist = null;
        // Stored in the field before loading so that a concurrent CANCEL or onDestroy can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before load() runs, so the time spent reading the file does
                // not count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Returns null without changing the status, which leaves LOADING in place; the
                    // caller then reports CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
                    return playlist;
                }
                long diff = now - loader.timestamp;
                // Example: saved at T, now is T + 7,200,000 (two hours), limit 86,400,000 (one
                // day): diff is between 0 and the limit, so FRESH. A timestamp later than now
                // gives a negative diff and STALE unless the limit is 0 or negative.
                if (maxPlaylistAgeMs <= 0 || diff >= 0 && diff <= maxPlaylistAgeMs) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before the caller stores it as
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file becomes NOT_FOUND and any other read error becomes ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of the playlist.
     *
     * @param context context used to read the playlist manager status
     * @return the status, or PlaylistStatus.UNKNOWN if not set before
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        // Same file name and key that setStatus writes, so any component with a ContextWrapper
        // reads the last status the service stored, even while no instance is running.
        SharedPreferences sp = context.getSharedPreferences(
                "com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf needs the stored string to be an exact constant name; setStatus stores only
            // status.name(), so its values round-trip.
            returnStatus = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    /**
     * @return the prefix of this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        // Shared by the actions (action.LOAD, action.EXPAND, action.SAVE, action.CANCEL) and the
        // broadcasts (broadcast.PLAYLIST_LOADED, broadcast.ERROR and the rest).
        return "com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager.";
    }

    /**
     * Set the current global current playlist.
     *
     * @param playlist that just got loaded
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives each service instance and stays available to later SAVE
        // and EXPAND requests and to getCurrentPlaylist for as long as the process lives.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;
        // A null playlist or a null or empty filename skips the save and falls through to the
        // ERROR_SAVING branch below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to loader so that CANCEL can reach it; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            Intent savedIntent;
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);

                    savedIntent = new Intent();
                    savedIntent.setAction(
                            Podcast14341_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Set only after both the save and the broadcast succeed; an IOException skips
                    // it and leads to ERROR_SAVING.
                    playlistSaved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here; broadcastError then leaves out the FILENAME extra.
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(
                "com.mivorio.dev468896.app499259.Podcast14341.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                Podcast14341_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so receivers of this one action can tell ERROR_LOADING,
        // ERROR_SAVING, ERROR_EXPANDING and the cancelled states apart.
        errorIntent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev468896.app499259.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param cw caller
     * @return true if the manager is reading or expanding the playlist
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = Podcast14341_PlaylistManager.getStatus(cw);
        // Counts EXPANDING as well as LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param cw caller
     * @return true if the service is saving or expanding the playlist
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = Podcast14341_PlaylistManager.getStatus(cw);
        // Counts EXPANDING as well as SAVING, so during an expansion both isLoading and isSaving
        // return true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path broadcasts through this field; onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a load in progress unless the current playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // The state is forced to CANCELLED only while the loader reports that it is loading or
            // saving; an idle loader is left unchanged.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // Cancel any expansion in progress
        if (expansionBuilder != null && (expansionBuilder.isAddingTracks() || expansionBuilder.isBuilding())) {
            // The builder is cancelled only while it is adding tracks or building.
            expansionBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents arrive here one at a time, in the order they were started, on the worker
            // thread.
            if ((Podcast14341_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadFilename = intent.getStringExtra(
                        "com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the limit is one day (DAY_IN_MILLIS); createLoadIntent
                // passes 0 explicitly.
                long maxAgeOfPlaylistMs = intent.getLongExtra(
                        "com.mivorio.dev468896.app499259.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // If the load filename wasn't supplied
                if (loadFilename == null || "".equals(loadFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // loadFilename may be null here, and the error broadcast then has no FILENAME
                    // extra.
                    broadcastError(loadFilename, null);
                    return;
                }
                // Else, load the playlist
                final Playlist playlist = loadPlaylist(loadFilename, maxAgeOfPlaylistMs);
                // If the service was cancelled or the loader or builder was cancelled
                if (cancelled || loader != null && loader.isCancelled() ||
                        expansionBuilder != null && expansionBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                } else if (playlist != null) {
                    // If the loaded data is fresh
                    if (playlist != null) {
                        // Notify the UI the service finished loading a playlist
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(
                                Podcast14341_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update the global playlist before broadcasting the load
                        Podcast14341_PlaylistManager.setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(
                                "com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME", loadFilename);
                        loadedIntent.putExtra(
                                "com.mivorio.dev468896.app499259.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                    // if the loader failed without cancelling.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(
                            Podcast14341_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(
                            "com.mivorio.dev468896.app499259.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra(
                            "com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME", loadFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ((Podcast14341_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                final Resources res;
                Intent expandedIntent;
                // A local copy of the static field, so this expansion works on one playlist even
                // if currentPlaylist changes meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev468896.app499259.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev468896.app499259.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev468896.app499259.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev468896.app499259.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savePlaylistFilename = intent.getStringExtra(
                            "com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME");
                    // !"".equals(null) is true, so a null FILENAME with the flag set still asks
                    // for a save, which savePlaylist rejects with ERROR_SAVING; an empty filename
                    // turns the save off.
                    final boolean saveAfterExpanding =
                            !"".equals(savePlaylistFilename)
                                    && intent.getBooleanExtra(
                                    "com.mivorio.dev468896.app499259.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null &&
                                (res = getResources()) != null &&
                               (expansionBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                        sourcePlaylist.name)) != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypeOrdinals = res.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = expansionBuilder;
                        // The builder takes its metadata from the source playlist; only the tracks
                        // come from the four resource arrays.
                        builder.description = sourcePlaylist.description;
                        builder.author = sourcePlaylist.author;
                        builder.imageUrl = sourcePlaylist.imageUrl;
                        builder.link = sourcePlaylist.link;
                        newPlaylist = builder.addTracks(files, titles, descriptions, trackTypeOrdinals)
                                .build();
                    }
                    // Checked before newPlaylist, so a cancelled build is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expansionBuilder != null && expansionBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before currentPlaylist is
                        // replaced and the UI is notified.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            // Notify the UI about the just-expanded playlist
                            expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    Podcast14341_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(
                                    "com.mivorio.dev468896.app499259.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast; the status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING, replacing EXPANDED.
                            savePlaylist(newPlaylist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand; the error
                    // broadcast has neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Podcast14341_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra(
                        "com.mivorio.dev468896.app499259.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist is at this moment; a null playlist gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFilename);
            } else if ((Podcast14341_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing, this is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Podcast14341_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // onStartCommand runs on the main thread as soon as the intent arrives, while
                // onHandleIntent would wait behind the request in progress, so the cancel takes
                // effect during a running load or expansion.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expansionBuilder != null) {
                    expansionBuilder.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation of any
                // active loader or builder.
                this.stopSelf();
            }
        }
        // super still queues every intent for onHandleIntent, including CANCEL, which it ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
