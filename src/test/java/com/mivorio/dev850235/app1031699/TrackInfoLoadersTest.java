/*
 * Tests the two AsyncTask loaders that read a track's tags and hand a TrackInfo, or null, to a
 * TrackInfoListener. run() blocks on a loader's background work, then idles the main looper so the
 * result reaches the listener, and takes the single delivered value. Tags come from
 * ShadowMediaMetadataRetriever, seeded per data source. A source with no seeded tags is expected
 * to yield null.
 */
package com.mivorio.dev850235.app1031699;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {

    /**
     * Trailing slash so file names can be appended directly.
     */
    private static final String FOLDER = "Audio593164/playlist_1031699_850235_593164/";

    /**
     * Filled by the listener and emptied by run, one value per loader.
     */
    private final List<TrackInfo> delivered = new ArrayList<>();
    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            delivered.add(info);
        }
    };

    private TrackInfo run(AsyncTask<?, ?, ?> loader) throws Exception {
        // Waits up to 20 s for the background work; delivery to the listener then waits on the
        // main looper, idled next.
        loader.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Each loader must deliver exactly once; removing the value leaves the list empty for the
        // next run in the same test.
        assertEquals(1, delivered.size());
        return delivered.remove(0);
    }

    /**
     * Seeds artist, album and year for one data source; the key must be built the same way the
     * loader sets its source.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2012");
    }

    private static void assertTags(TrackInfo info) {
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2012", info.year);
    }

    @Test
    public void assetInfoLoaderGivesNullForAnUntaggedTrackAndClosesIt() throws Exception {
        AssetFileDescriptor untagged = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "track2.wav");
        assertNull(run(new AssetInfoLoader(listener).execute(untagged)));
        // The loader must close the descriptor it was handed, leaving the underlying
        // FileDescriptor invalid.
        assertTrue(!untagged.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void metadataLoaderReadsRemoteAndLocalFiles() throws Exception {
        String remote = "http://127.0.0.1:8088/tone.wav";
        // The URL's key is built with an empty header map, while the local path below is keyed by
        // the path alone.
        tag(DataSource.toDataSource(remote, new HashMap<String, String>()));
        assertTags(run(new MetadataLoader(listener).execute(remote)));

        String local = "/sdcard/Android/data/com.mivorio.dev850235.app1031699/files/audio_cache/a.wav";
        tag(DataSource.toDataSource(local));
        assertTags(run(new MetadataLoader(listener).execute(local)));

        // A path with no seeded tags must yield null rather than a TrackInfo with empty fields.
        assertNull(run(new MetadataLoader(listener).execute("/sdcard/untagged.wav")));
    }
}
