package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model: the screens' arrays, feed expansion, the saved file and the play rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FEED = "http://localhost:8468/podcast/feed.xml";
    private static final String EPISODE = "com.mivorio.dev468896.app499259.Podcast14341_Episode";

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist plain(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "0";
        }
        return new Playlist.PlaylistBuilder("Audio72920/test", "test").addTracks(files, titles, titles, types).build();
    }

    private static void assertEpisode(AudioItem item, int number, String dateText) {
        assertEquals(AudioItem.Type.REMOTE_FILE, item.type);
        assertEquals("http://localhost:8468/podcast/episode" + number + ".mp3", item.url);
        assertTrue(item.title.startsWith("Episode " + number + ": "));
        assertTrue(item.description.length() > 100);
        assertEquals("Ana Lind", item.author);
        assertEquals("Part " + number, item.subtitle);
        assertEquals(dateText, item.dateText);
        assertEquals(2, item.duration);
        assertTrue(item.isDownloadable());
    }

    @Test
    public void screensArraysGiveTheirItemsWithTheFeedsEpisodes() throws IOException {
        Host.serve();
        // The audio screen: its arrays name a feed, which addTracks expands.
        assertTrue(Playlist.isExpandable(context, R.array.Audio72920_track_types, R.array.Audio72920_track_files));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio72920/playlist_499259_468896_72920";
        Playlist audio = builder.addTracks(context, R.array.Audio72920_track_files, R.array.Audio72920_track_titles,
                R.array.Audio72920_track_descriptions, R.array.Audio72920_track_types).build();

        assertEquals(5, audio.size());
        AudioItem bell = audio.getItem(0);
        assertTrue(bell.isAsset());
        assertEquals("Bell", bell.title);
        // The screens open an asset under the playlist's folder.
        assertEquals("Audio72920", audio.folder);
        assertEquals(4844, context.getAssets().openFd(audio.folder + "/" + bell.url).getLength());
        AudioItem live = audio.getItem(1);
        assertTrue(live.type.isLiveStream() && live.isStream() && !live.isDownloadable());
        assertEquals("http://localhost:8468/live.mp3", live.url);
        assertEpisode(audio.getItem(2), 3, "Mon, 15 Jan 2024 09:30:00 GMT");
        assertEpisode(audio.getItem(3), 2, "Mon, 08 Jan 2024 09:30:00 +0100");
        assertEpisode(audio.getItem(4), 1, "Mon, 01 Jan 2024 09:30:00 GMT");
        assertEquals("Short talks about sound, recorded for the Mivorio app.", audio.description);
        assertEquals("Mivorio Studio", audio.author);
        assertEquals("http://localhost:8468/podcast/cover.png", audio.imageUrl);
        assertEquals("http://localhost:8468/podcast/", audio.link);

        // The podcast screen: the same through its own builder names.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(context);
        pb.key = "Podcast14341/podcast_playlist_499259_468896_14341";
        Playlist podcast = pb.addTracks(context, R.array.Podcast14341_track_files, R.array.Podcast14341_track_titles,
                R.array.Podcast14341_track_descriptions, R.array.Podcast14341_track_types).build();
        assertEquals(3, podcast.size());
        assertEpisode(podcast.getItem(2), 1, "Mon, 01 Jan 2024 09:30:00 GMT");
        // The episode page adopts the service's playlist when its class name holds the playlist's suffix.
        assertTrue(EPISODE.contains(podcast.activitySuffix));
        assertFalse(EPISODE.contains(audio.activitySuffix));
    }

    @Test
    public void feedExpansionFailsWithTheServerDownAndStopsOnCancel() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Playlist.PlaylistBuilder down = new Playlist.PlaylistBuilder("Podcast14341/p", "p");
        assertNull(down.addTracks(new String[] {"http://localhost:" + port + "/podcast/feed.xml"},
                new String[] {"t"}, new String[] {"d"}, new String[] {"6"}).build());

        Host.serve();
        final Playlist.PlaylistBuilder slow = new Playlist.PlaylistBuilder("Podcast14341/p", "p");
        Thread worker = new Thread(() -> slow.addTracks(new String[] {"http://localhost:8468/slow/podcast/feed.xml"},
                new String[] {"t"}, new String[] {"d"}, new String[] {"6"}));
        worker.start();
        while (!slow.isAddingTracks() && worker.isAlive()) {
            Thread.sleep(1);
        }
        slow.cancel();
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertTrue(slow.isCancelled());
        assertNull(slow.build());
    }

    @Test
    public void playlistFileLoadsWhatWasSavedWithItsTime() throws Exception {
        Host.serve();
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(context);
        pb.key = "Podcast14341/podcast_playlist_499259_468896_14341";
        pb.className = EPISODE;
        Playlist playlist = pb.addTracks(context, R.array.Podcast14341_track_files, R.array.Podcast14341_track_titles,
                R.array.Podcast14341_track_descriptions, R.array.Podcast14341_track_types).build();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "Podcast14341_playlist.json");
        long after = System.currentTimeMillis();
        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        loader.load(context, "Podcast14341_playlist.json");
        assertTrue(before <= loader.timestamp && loader.timestamp <= after);
        Playlist loaded = loader.getPlaylist(context);

        assertTrue(loaded.isEqualTo(playlist));
        assertEquals("Podcast14341", loaded.folder);
        assertEquals(EPISODE, loaded.activityName);
        assertEquals("Mivorio Studio", loaded.author);
        assertEquals(playlist.link, loaded.link);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEpisode(loaded.getItem(1), 2, "Mon, 08 Jan 2024 09:30:00 +0100");

        try {
            new Playlist.PlaylistFile().load(context, "Audio72920_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            // Nothing saved yet: the managers report NOT_FOUND.
        }
        // A manager's cancel sets the state; the load then gives no playlist.
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        cancelled.state = Playlist.PlaylistFile.State.CANCELLED;
        cancelled.load(context, "Podcast14341_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist p = plain(4);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(3);
        assertEquals(-1, p.advance(Playlist.TrackAdvanceType.AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        assertEquals(1, p.advance(Playlist.TrackAdvanceType.AUTOMATIC));
        assertEquals(2, p.advance(Playlist.TrackAdvanceType.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        assertEquals(0, p.advance(Playlist.TrackAdvanceType.AUTOMATIC));
        assertEquals(3, p.previous());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertEquals(0, p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryItemOnce() {
        Playlist p = plain(6);
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        assertEquals(2, (int) order.get(0));
        Collections.sort(order);
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5), order);

        Set<Integer> played = new HashSet<>(Collections.singleton(2));
        for (int index = p.advance(Playlist.TrackAdvanceType.AUTOMATIC); index != -1;
                index = p.advance(Playlist.TrackAdvanceType.AUTOMATIC)) {
            assertTrue(played.add(index));
        }
        assertEquals(6, played.size());
    }

    @Test
    public void indexesOutOfRange() {
        Playlist p = plain(3);
        for (int index : new int[] {-1, 3}) {
            assertFalse(p.isValidIndex(index));
            assertNull(p.getItem(index));
            assertNull(p.getUrl(index));
            assertFalse(p.isCurrentIndex(index));
        }
        p.setCurrentIndex(3);
        assertEquals(0, p.getCurrentIndex());
        assertEquals(-1, p.indexOfUri("missing.wav"));
        assertEquals(2, p.indexOf(p.getItem(2)));
        Playlist empty = new Playlist.PlaylistBuilder("Audio72920/empty", null).build();
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getCurrentItem());
        assertEquals(-1, empty.advance(Playlist.TrackAdvanceType.MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem(AudioItem.Type.REMOTE_FILE, "Episode 1", FEED, "About tones");
        item.author = "Ana Lind";
        item.subtitle = "Part 1";
        item.dateText = "Mon, 01 Jan 2024 09:30:00 GMT";
        item.duration = 2;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(back.isSameTrack(item) && AudioItem.isSameTrack(item, back));
        assertArrayEquals(new Object[] {"About tones", "Ana Lind", "Part 1", item.dateText, 2},
                new Object[] {back.description, back.author, back.subtitle, back.dateText, back.duration});
        assertFalse(AudioItem.isSameTrack(null, item) || item.isSameTrack(AudioItem.empty()));
    }

    @Test
    public void dateParserReadsRfc822Dates() {
        assertEquals(1705311000000L, DateParser.parse("Mon, 15 Jan 2024 09:30:00 GMT").getTime());
        assertEquals(1704702600000L, DateParser.parse("Mon, 08 Jan 2024 09:30:00 +0100").getTime());
        assertEquals(1704724200000L, DateParser.parse("8 Jan 2024 09:30 EST").getTime());
        assertEquals(1704101400000L, DateParser.parse("Mon, 1 Jan 24 09:30:00 GMT").getTime());
        assertNull(DateParser.parse("2024-01-01"));
        assertNull(DateParser.parse("Mon, 01 Jan 2024 09:30:00 GMT and more"));
        assertNull(DateParser.parse(null));
    }
}
