/*
 * Drives AudioService and the playlist managers with the same intents and binding the screens use,
 * and checks the outcome through the service's getters and the local broadcasts it sends. Before
 * each test, listen calls Host.serve and Host.decoder, gives each of the three episode URLs a 2000
 * ms length, and registers one receiver that appends every matching broadcast to got. A test binds
 * first, since only the connection callback sets service. It then builds a playlist from
 * string-array resources, hands it over with play, advances the clock with playFor, and reads
 * broadcasts with take or last. take empties got, so each call sees only what arrived since the
 * previous take or clear.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Playback, the playlist managers and the ringtone service, started and bound as the screens do it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action and extra name starts with P; take, last and the filter prepend it, so callers
     * pass only the suffix.
     */
    static final String P = "com.mivorio.dev468896.app499259.";
    /**
     * EP + n + ".mp3" gives the episode URLs, e.g. n = 3 gives ".../podcast/episode3.mp3" on
     * localhost at Host.PORT.
     */
    static final String EP = "http://localhost:" + Host.PORT + "/podcast/episode";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; take clears the whole list, while last only reads it.
     */
    final List<Intent> got = new ArrayList<>();
    /**
     * Stays null until a bind in the current test has run its connection callback.
     */
    AudioService service;

    @Before
    public void listen() throws Exception {
        Host.serve();
        Host.decoder();
        // Each episode is given a length of 2000 ms, which getDuration reports when streaming and
        // which playFor(2000) reaches to end a track.
        for (int n = 1; n <= 3; n++) {
            Host.media(EP + n + ".mp3", 2000);
        }
        IntentFilter filter = new IntentFilter();
        // A filter matches an intent only if it lists every category the intent carries, so this
        // admits broadcasts tagged CATEGORY_DEFAULT; intents without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"broadcast.STATE_CHANGED", "broadcast.POSITION_CHANGED", "broadcast.ERROR",
                "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.PAUSED",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(P + action);
        }
        // The manager actions are built as P + manager + ".PlaylistManager.broadcast." + action,
        // so tests name them by the manager prefix, e.g.
        // "Audio72920.PlaylistManager.broadcast.ERROR".
        for (String manager : new String[] {"Audio72920", "Podcast14341"}) {
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + manager + ".PlaylistManager.broadcast." + action);
            }
        }
        // Registered through LocalBroadcastManager, so only in-process local broadcasts reach got.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /** Binds as the screens' onStart does. */
    AudioService bind() {
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // PLAYER_TYPE 0 goes with the START action.
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceReference is dereferenced to
                // reach the running AudioService.
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is what sets service, so the value is read only after
        // Host.settle; reading it straight after bindService may give null.
        Host.settle();
        return service;
    }

    /**
     * The key is screen + "/" + key, e.g. "Audio72920/playlist_499259_468896_72920"; the four ids
     * are string arrays that addTracks reads for paths, titles, descriptions and types.
     */
    Playlist playlist(String screen, String key, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = screen + "/" + key;
        return builder.addTracks(app, files, titles, descriptions, types).build();
    }

    /** The audio screen's list: bell (asset), live stream, episodes 3, 2 and 1. */
    Playlist audioList() {
        return playlist("Audio72920", "playlist_499259_468896_72920", R.array.Audio72920_track_files,
                R.array.Audio72920_track_titles, R.array.Audio72920_track_descriptions, R.array.Audio72920_track_types);
    }

    /** Hands the playlist over and sends PLAY, as the screens' playTrack does. */
    void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // queueIndex is reset and auto-play turned off, so the track that plays comes only from
        // the TRACK_INDEX extra.
        service.queueIndex = 0;
        service.setAutoPlay(false);
        send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    void send(Intent intent) {
        // setClass makes the intent explicit, so startService delivers it to AudioService whatever
        // the action.
        intent.setClass(app, AudioService.class);
        app.startService(intent);
        Host.settle();
    }

    void playFor(int millis) {
        // Moves the main looper's clock on by millis and runs the delayed tasks that fall due,
        // e.g. playFor(1000) leaves a 2000 ms track at position 1000.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Host.settle();
    }

    /** The values of an extra in the broadcasts of an action so far, then forgets them. */
    List<Object> take(String action, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(P + action)) {
                values.add(intent.getExtras().get(P + extra));
            }
        }
        // Every entry is cleared, matching or not, so broadcasts of other actions gathered so far
        // are lost too.
        got.clear();
        return values;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : got) {
            // The latest matching intent wins; the result is null when none matched.
            found = intent.getAction().equals(P + action) ? intent : found;
        }
        return found;
    }

    @Test
    public void playsATrackAndFollowsPausePlayStopNextPreviousAndSeek() {
        bind();
        Playlist list = audioList();
        // Index 2 of the audio list is episode 3, so a remote stream of 2000 ms starts, first
        // preparing and then playing.
        play(list, 2);
        assertEquals(Arrays.asList("Preparing", "Playing"), take("broadcast.STATE_CHANGED", "extra.STATE"));
        assertEquals("Episode 3: Silence", service.getTitle());
        assertEquals(EP + "3.mp3", service.getCurrentItem().url);
        assertEquals(2000, service.getDuration());
        assertTrue(service.isStreaming() && service.hasTrack() && list.playerState == AudioService.PlaybackState.Playing);
        // After one second the position is 1000, and the POSITION_CHANGED broadcast carries that
        // position and the file's URL.
        playFor(1000);
        assertEquals(1000, service.getPosition());
        Intent position = last("broadcast.POSITION_CHANGED");
        assertEquals(1000, position.getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(EP + "3.mp3", position.getStringExtra(P + "extra.FILE"));

        send(new Intent(service.getPauseAction()));
        // Half a second more while paused leaves the position at 1000.
        playFor(500);
        assertTrue(service.isPaused());
        assertEquals(1000, service.getPosition());
        // got is cleared so that the state list read next holds only the replayed track: resuming
        // the same index skips Preparing.
        got.clear();
        play(list, 2);
        assertEquals(Arrays.asList("Playing"), take("broadcast.STATE_CHANGED", "extra.STATE"));
        // seekTo is a direct call, not an intent, so Host.settle follows it before position and
        // broadcast are read.
        service.seekTo(1500);
        Host.settle();
        assertEquals(1500, service.getPosition());
        assertEquals(1500, last("broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        // Next from index 2 goes to index 3, which is episode 2; previous then returns to 2.
        send(new Intent(service.getNextAction()));
        assertEquals(Arrays.asList(3), take("broadcast.TRACK_CHANGED", "extra.TRACK_INDEX"));
        assertEquals("Episode 2: Echoes", service.getTitle());
        assertTrue(service.isPlaying());
        send(new Intent(service.getPrevAction()));
        assertEquals(2, service.currentIndex);
        send(new Intent(service.getStopAction()));
        // After stop there is no track and getPosition reports -1.
        assertTrue(service.isStopped() && !service.isActive() && !service.hasTrack());
        assertEquals(-1, service.getPosition());

        // The bundled asset plays from the playlist's folder.
        got.clear();
        // Index 0 is the bundled bell, announced as "Bell" and played without streaming.
        play(list, 0);
        assertEquals(Arrays.asList("Bell"), take("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void trackEndStopsRepeatsOrWrapsByRepeatMode() {
        bind();
        Playlist list = audioList();
        // Index 4, episode 1, is the list's last item; with the default repeat mode, playing out
        // its 2000 ms leaves the service stopped.
        play(list, 4);
        playFor(2000);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(list, 3);
        got.clear();
        // With ONE_TRACK, the end of index 3 broadcasts a change to index 3 again and playback
        // goes on.
        playFor(2000);
        assertEquals(Arrays.asList(3), take("broadcast.TRACK_CHANGED", "extra.TRACK_INDEX"));
        assertTrue(service.isPlaying());
        // The user's next still moves on.
        send(new Intent(service.getNextAction()));
        assertEquals(4, service.currentIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(list, 4);
        got.clear();
        // With ALL_TRACKS, the end of the last item, index 4, wraps round to index 0.
        playFor(2000);
        assertEquals(Arrays.asList(0), take("broadcast.TRACK_CHANGED", "extra.TRACK_INDEX"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Previous at the first track wraps to the last only when repeating all.
        send(new Intent(service.getPrevAction()));
        assertEquals(4, service.currentIndex);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, previous at index 0 stays at 0 instead of wrapping to 4.
        play(list, 0);
        send(new Intent(service.getPrevAction()));
        assertEquals(0, service.currentIndex);
    }

    @Test
    public void shufflePlaysEachItemOnceThenStops() {
        bind();
        // The podcast list holds three items, so its indexes are 0, 1 and 2.
        Playlist list = playlist("Podcast14341", "podcast_playlist_499259_468896_14341", R.array.Podcast14341_track_files,
                R.array.Podcast14341_track_titles, R.array.Podcast14341_track_descriptions, R.array.Podcast14341_track_types);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle fills shuffleOrder, and getCurrentIndex gives the first index of that order to
        // play.
        list.shuffle();
        play(list, list.getCurrentIndex());
        // Three track lengths of 2000 ms play each item through to its end.
        for (int n = 0; n < 3; n++) {
            playFor(2000);
        }
        List<Object> order = new ArrayList<>(take("broadcast.TRACK_CHANGED", "extra.TRACK_INDEX"));
        // One TRACK_CHANGED per item, the first one included, arrives in exactly the shuffled
        // order; sorted, the order covers every index once.
        assertEquals(list.shuffleOrder, order);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), order);
        assertTrue(service.isStopped());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void cachedItemPlaysFromItsFileOthersStream() {
        // A null map for each cache file empties the static registry, so what an earlier test
        // cached cannot leak into this one.
        for (String name : new String[] {"audio_cache.dat", "Audio72920_cache.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        bind();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        cache.download(EP + "3.mp3", false);
        Host.settle();
        assertTrue(cache.isCached(EP + "3.mp3"));
        // The cached copy is given a length of 7000 ms against the stream's 2000, so getDuration
        // shows which source is playing.
        Host.media(cache.getPath(EP + "3.mp3"), 7000);

        Playlist list = audioList();
        play(list, 2);
        assertTrue(service.isPlayingFromCache() && !service.isStreaming());
        assertEquals(7000, service.getDuration());
        // Index 3 is episode 2, which was never downloaded, so it streams.
        play(list, 3);
        assertTrue(service.isStreaming() && !service.isPlayingFromCache());
        // A screen with the cache turned off streams even a cached item.
        service.setUseCache(false);
        // With the cache off, index 2 streams and the duration is back to 2000.
        play(list, 2);
        assertTrue(service.isStreaming());
        assertEquals(2000, service.getDuration());
    }

    /** The PLAY PendingIntent of Audio72920's download-and-play, fired once the download is done. */
    PendingIntent playAfterDownload(Playlist list, int index) {
        // The PLAY intent names the playlist by id and carries the manager prefix and the track's
        // title, so the service can find the list again.
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        intent.putExtra(P + "extra.PLAYLIST_ID", list.id);
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio72920_PlaylistManager.getIntentPrefix());
        intent.putExtra(P + "extra.TITLE", list.getItem(index).title);
        // The nested PendingIntent asks the manager to load Audio72920_playlist.json; the service
        // uses it when it holds no playlist with that id.
        Intent load = Audio72920_PlaylistManager.createLoadIntent(app, "Audio72920_playlist.json");
        // Request codes 1 and 2 keep the two PendingIntents apart, since both target AudioService.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        return PendingIntent.getService(app, 2, intent, 0);
    }

    @Test
    public void playPendingIntentLoadsTheLostPlaylistThroughItsManager() throws Exception {
        Playlist list = audioList();
        // Nothing saved: the service gives up with an error.
        playAfterDownload(list, 3).send();
        Host.settle();
        // Sending the PendingIntent starts AudioService without any bind, so the running instance
        // is fetched from Host.
        service = Host.service(AudioService.class);
        assertTrue(service.isStopped());
        assertNotNull(last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // The playlist is set as the manager's current one and saved to the file that the load
        // intent names.
        Audio72920_PlaylistManager.setCurrentPlaylist(list);
        app.startService(new Intent(Audio72920_PlaylistManager.ACTION_SAVE, null, app, Audio72920_PlaylistManager.class)
                .putExtra(Audio72920_PlaylistManager.EXTRA_FILENAME, "Audio72920_playlist.json"));
        Host.settle();
        got.clear();
        playAfterDownload(list, 3).send();
        Host.settle();
        assertEquals(Arrays.asList("Episode 2: Echoes", "Episode 2: Echoes"),
                take("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT"));
        // The service now plays a playlist that was loaded from the file: the same playlist by
        // identity check, but a different object from the one the test built.
        assertTrue(service.getPlaylist().isSamePlaylist(list) && service.getPlaylist() != list);
        assertTrue(service.isPlaying());
        // The TRACK_INDEX extra of 3 is honoured once the load has finished, so episode 2 plays.
        assertEquals(3, service.currentIndex);
    }

    @Test
    public void managerLoadsExpandsSavesAndCancels() throws Exception {
        String file = "Audio72920_playlist.json";
        String status = Audio72920_PlaylistManager.EXTRA_STATUS;
        Intent load = new Intent(Audio72920_PlaylistManager.ACTION_LOAD, null, app, Audio72920_PlaylistManager.class)
                .putExtra(Audio72920_PlaylistManager.EXTRA_FILENAME, file);
        Intent expand = new Intent(Audio72920_PlaylistManager.ACTION_EXPAND, null, app, Audio72920_PlaylistManager.class)
                .putExtra(Audio72920_PlaylistManager.EXTRA_FILENAME, file)
                .putExtra(Audio72920_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audio72920_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio72920_track_files)
                .putExtra(Audio72920_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio72920_track_titles)
                .putExtra(Audio72920_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio72920_track_descriptions)
                .putExtra(Audio72920_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio72920_track_types);

        // A load before any save finds no file and reports NOT_FOUND.
        app.startService(load);
        Host.settle();
        assertEquals(Arrays.asList("NOT_FOUND"), take("Audio72920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", "PlaylistManager.extra.STATUS"));
        // With no current playlist, a save has nothing to write and fails with ERROR_SAVING.
        Audio72920_PlaylistManager.setCurrentPlaylist(null);
        app.startService(new Intent(Audio72920_PlaylistManager.ACTION_SAVE, null, app, Audio72920_PlaylistManager.class)
                .putExtra(Audio72920_PlaylistManager.EXTRA_FILENAME, file));
        Host.settle();
        assertEquals("ERROR_SAVING", last("Audio72920.PlaylistManager.broadcast.ERROR").getStringExtra(status));

        // The screen hands a track-less playlist over and asks for its expansion and a save.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio72920/playlist_499259_468896_72920";
        Audio72920_PlaylistManager.setCurrentPlaylist(builder.build());
        got.clear();
        app.startService(expand);
        Host.settle();
        // EXPAND fills the empty playlist from the resource arrays and, because of
        // EXTRA_SAVE_AFTER_EXPANDING, saves it as well.
        assertNotNull(last("Audio72920.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertNotNull(last("Audio72920.PlaylistManager.broadcast.PLAYLIST_SAVED"));
        Audio72920_PlaylistManager.setCurrentPlaylist(null);
        app.startService(load);
        Host.settle();
        // The loaded playlist's id is the builder's key.
        assertEquals(builder.key, last("Audio72920.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        // The saved file gives the feed's episodes and channel back, after the bundled and live tracks.
        Playlist loaded = Audio72920_PlaylistManager.getCurrentPlaylist();
        // Five items: the bundled bell, the live stream and the three episodes.
        assertEquals(5, loaded.size());
        assertTrue(loaded.getItem(1).type.isLiveStream());
        AudioItem episode = loaded.getItem(3);
        // The episode at index 3 keeps the URL, author, subtitle, date text and duration taken
        // from the feed.
        assertEquals(Arrays.asList(EP + "2.mp3", "Ana Lind", "Part 2", "Mon, 08 Jan 2024 09:30:00 +0100", 2),
                Arrays.asList(episode.url, episode.author, episode.subtitle, episode.dateText, episode.duration));
        assertEquals("Mivorio Studio", loaded.author);
        // A file older than the age the screen allows is stale.
        Thread.sleep(10);
        got.clear();
        app.startService(load.putExtra(Audio72920_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        Host.settle();
        assertEquals(Arrays.asList("STALE"), take("Audio72920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", "PlaylistManager.extra.STATUS"));

        // With Host no longer serving, nothing listens on the port and the expansion fails with
        // ERROR_EXPANDING.
        Host.stopServing();
        try (ServerSocket hung = new ServerSocket()) {
            app.startService(expand);
            Host.settle();
            assertEquals("ERROR_EXPANDING", last("Audio72920.PlaylistManager.broadcast.ERROR").getStringExtra(status));

            // A server that takes the request and never answers: the cancel breaks the transfer off
            // once the manager waits for the answer.
            hung.setReuseAddress(true);
            // This socket is bound but never accepts, so the manager's request is written while no
            // answer ever comes back.
            hung.bind(new InetSocketAddress("localhost", Host.PORT));
            app.startService(expand);
            // The cancel is sent only once the worker sits in the read of the answer, which is the
            // point the cancel must interrupt.
            Host.runUntil(AudioServiceTest::managerAwaitsTheAnswer);
            got.clear();
            app.startService(new Intent(Audio72920_PlaylistManager.ACTION_CANCEL, null, app, Audio72920_PlaylistManager.class));
            Host.settle();
            assertEquals("CANCELLED_EXPANDING", last("Audio72920.PlaylistManager.broadcast.ERROR").getStringExtra(status));
        } finally {
            // Serving starts again even when an assertion fails, so later tests find the server
            // up.
            Host.serve();
        }
    }

    /**
     * Whether the manager's worker waits in the read of the feed server's answer. The JDK's
     * HttpURLConnection fails with a NullPointerException when it is disconnected between writing
     * the request and that read.
     */
    private static boolean managerAwaitsTheAnswer() {
        // Takes a snapshot of every live thread's stack and looks for the manager's worker by
        // thread name.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().equals("IntentService[Audio72920_PlaylistManager]")) {
                for (StackTraceElement frame : thread.getValue()) {
                    // True as soon as one frame of that worker is parseHTTP; a worker still
                    // connecting or writing gives false.
                    if (frame.getMethodName().equals("parseHTTP")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
