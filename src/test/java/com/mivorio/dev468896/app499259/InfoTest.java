/*
 * Runs the stream and remote track-info loaders under Robolectric and checks the metadata each
 * hands to its callback. The callback asserts that it runs on the main looper and appends to the
 * shared delivered list. run starts a loader, waits on its result, settles the host, then requires
 * exactly one delivery and removes it, so every test finds the list empty again. statusPageRules
 * calls the remote loader's static parser directly, with no task.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info loaders, run as the screens' progress dialog runs them. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    /**
     * Only the callback fills this list, and run takes each entry out, so after a successful run
     * it is empty again.
     */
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
        // Waits at most ten seconds for the background work and rethrows its failure. The callback
        // is counted only after Host.settle, below.
        loader.get(10, TimeUnit.SECONDS);
        Host.settle();
        // Exactly one delivery per execute is required: a loader that calls back twice, or never,
        // fails here.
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
    public void unreadableOrUntaggedFiles() throws Exception {
        // Missing tags read as "", which the dialogs measure; a file the decoder refuses gives the empty metadata.
        String untagged = "http://localhost:" + Host.PORT + "/untagged.mp3";
        String broken = "http://localhost:" + Host.PORT + "/broken.mp3";
        // The shadow retriever throws only for this data source, so the untagged URL still
        // decodes.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        assertTags(run(new StreamInfoLoader(callback), untagged), "", "", "", "");
        // assertSame means the refused file must yield the shared empty instance, not an equal
        // copy.
        assertSame(TrackMetadata.empty(), run(new StreamInfoLoader(callback), broken));
    }

    @Test
    public void unreachableStreamGivesTheEmptyMetadata() throws Exception {
        assertSame(TrackMetadata.empty(), run(new RemoteInfoLoader(callback), "http://localhost:1/live"));
    }

    @Test
    public void statusPageRules() {
        // Traced: the second field (0) is read as status, the sixth (64) as bitrate, and
        // everything from the seventh field on is kept whole as the title, commas included.
        // Upper-case tags are accepted.
        TrackMetadata m = RemoteInfoLoader.parse("<HTML><BODY>1,0,2,3,4,64,Artist, Song, Live</BODY></HTML>");
        assertEquals("Artist, Song, Live", m.getSongTitle());
        assertEquals(0, m.status);
        assertEquals(64, m.bitrate);
        // Each of these gives the shared empty metadata: six fields with status 1 and no title, a
        // first field that is not a number, and a reply with no HTML body.
        assertSame(TrackMetadata.empty(), RemoteInfoLoader.parse("<html><body>1,1,2,3,4,64</body></html>"));
        assertSame(TrackMetadata.empty(), RemoteInfoLoader.parse("<html><body>x,1,2,3,4,64,Song</body></html>"));
        assertSame(TrackMetadata.empty(), RemoteInfoLoader.parse("ICY 200 OK"));
    }
}
