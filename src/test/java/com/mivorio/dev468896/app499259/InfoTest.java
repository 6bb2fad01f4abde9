package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info loaders, run as the screens' progress dialog runs them. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    private static final String LIVE = "http://localhost:" + Host.PORT + "/live.mp3";

    private final List<TrackMetadata> delivered = new ArrayList<>();
    private final InfoLoaderTask.Callback callback = new InfoLoaderTask.Callback() {
        @Override
        public void onInfoLoaded(TrackMetadata metadata) {
            // The screens touch their dialogs here: it must be the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            delivered.add(metadata);
        }
    };

    /** Executes the loader as the screen does, waits for its work and runs the main looper. */
    @SafeVarargs
    private final <P> TrackMetadata run(InfoLoaderTask<P> loader, P... params) throws Exception {
        loader.execute(params);
        loader.get(10, TimeUnit.SECONDS);
        Host.settle();
        assertEquals(1, delivered.size());
        return delivered.remove(0);
    }

    private static void assertTags(TrackMetadata m, String title, String artist, String album, String year) {
        assertEquals(title, m.getSongTitle());
        assertEquals(artist, m.artist);
        assertEquals(album, m.album);
        assertEquals(year, m.year);
    }

    @Test
    public void assetClipDeliversItsTags() throws Exception {
        // The audio screen opens its bundled track as playlist.folder + "/" + item.url.
        AssetFileDescriptor clip = RuntimeEnvironment.getApplication().getAssets().openFd("Audio72920/bell.wav");
        Host.tags(DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength()),
                "Clip", "Band", "Record", "2019");
        assertTags(run(new AssetInfoLoader(callback), clip), "Clip", "Band", "Record", "2019");
    }

    @Test
    public void remoteFileDeliversItsTags() throws Exception {
        String url = "http://localhost:" + Host.PORT + "/podcast/episode1.mp3";
        Host.tags(DataSource.toDataSource(url), "Episode", "Speaker", "Series", "2021");
        assertTags(run(new StreamInfoLoader(callback), url), "Episode", "Speaker", "Series", "2021");
    }

    @Test
    public void unreadableOrUntaggedFiles() throws Exception {
        // Missing tags read as "", which the dialogs measure; a file the decoder refuses gives the empty metadata.
        String untagged = "http://localhost:" + Host.PORT + "/untagged.mp3";
        String broken = "http://localhost:" + Host.PORT + "/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        assertTags(run(new StreamInfoLoader(callback), untagged), "", "", "", "");
        assertSame(TrackMetadata.empty(), run(new StreamInfoLoader(callback), broken));
    }

    @Test
    public void liveStreamDeliversItsStatusPage() throws Exception {
        Host.serve();
        TrackMetadata m = run(new RemoteInfoLoader(callback), LIVE);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(30, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(25, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Stand-in Live Song", m.getSongTitle());
    }

    @Test
    public void unreachableStreamGivesTheEmptyMetadata() throws Exception {
        assertSame(TrackMetadata.empty(), run(new RemoteInfoLoader(callback), "http://localhost:1/live"));
    }

    @Test
    public void statusPageRules() {
        TrackMetadata m = RemoteInfoLoader.parse("<HTML><BODY>1,0,2,3,4,64,Artist, Song, Live</BODY></HTML>");
        assertEquals("Artist, Song, Live", m.getSongTitle());
        assertEquals(0, m.status);
        assertEquals(64, m.bitrate);
        assertSame(TrackMetadata.empty(), RemoteInfoLoader.parse("<html><body>1,1,2,3,4,64</body></html>"));
        assertSame(TrackMetadata.empty(), RemoteInfoLoader.parse("<html><body>x,1,2,3,4,64,Song</body></html>"));
        assertSame(TrackMetadata.empty(), RemoteInfoLoader.parse("ICY 200 OK"));
    }

    @Test
    public void cancelledLoaderDeliversNothing() throws Exception {
        Host.serve();
        RemoteInfoLoader loader = new RemoteInfoLoader(callback);
        loader.execute(LIVE);
        // The page is read; its result waits for the main thread when the user cancels the dialog.
        loader.get(10, TimeUnit.SECONDS);
        loader.cancel(true);
        Host.settle();
        assertTrue(delivered.isEmpty());
    }
}
