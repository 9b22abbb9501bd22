/*
 * Tests Playlist navigation under its repeat and shuffle modes, its JSON round trip through
 * Playlist.PlaylistLoader, and list building with Playlist.PlaylistExpander. Lists come either
 * from the Audio593160 resource arrays or from explicit arrays whose playlist entries are fetched
 * from a local MediaServer. fromArrays builds a fresh four-track list on every call, so two calls
 * with one id give equal but separate lists.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String PATH = "Audio593160/playlist_1031699_850235_593160";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * fromResources returns the expander used from then on, so the id is set on that returned
     * object.
     */
    private Playlist fromArrays(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = PATH;
        expander = expander.fromResources(context, R.array.Audio593160_track_files, R.array.Audio593160_track_titles,
                R.array.Audio593160_track_descriptions, R.array.Audio593160_track_types);
        expander.id = id;
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = fromArrays("screen");
        // A fresh list's first manual next reports a move and leaves index 0 current; previous at
        // index 0 stays at 0.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(3);
        // At the last track, index 3 of four, an automatic next with no repeat returns false and
        // keeps the index.
        assertFalse(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index on an automatic advance, yet a manual next past the end
        // still fails.
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 3 goes to 0, and previous from 0 goes back to 3.
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEveryOther() {
        Playlist list = fromArrays("screen");
        Playlist same = fromArrays("screen");
        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle keeps index 2 current; the manual next loop then visits each other index,
        // {0, 1, 3}, and stops when none is left.
        list.shuffle();
        assertEquals(2, list.getCurrentIndex());
        Set<Integer> visited = new HashSet<Integer>();
        while (list.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(list.getCurrentIndex());
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 3)), visited);

        // Equal items and id make the lists the same list, but after the shuffle their order
        // differs; the same content under another id is not the same list.
        assertTrue(list.isSameList(same));
        assertFalse(list.hasSameOrder(same));
        assertTrue(list.hasSameOrder(list));
        assertFalse(list.isSameList(fromArrays("other screen")));
    }

    @Test
    public void saveThenLoadRestoresTheList() throws IOException {
        Playlist list = fromArrays("screen");
        list.setCurrentIndex(2);
        list.section = "news";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        // before is read just ahead of the save, so the stored timestamp must be at least this
        // value.
        new Playlist.PlaylistLoader(list).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        // Folder, section, current index, repeat mode and item types all have to survive the save
        // and load.
        Playlist loaded = loader.createPlaylist(context);
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before);
        assertTrue(loaded.isSameList(list));
        assertEquals(PATH, loaded.folder);
        assertEquals("news", loaded.section);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Remote tone", loaded.getItem(2).title);
        assertEquals(AudioItem.Type.STREAM, loaded.getItem(3).type);
    }

    @Test
    public void loadingAMissingOrBadFileFails() throws IOException {
        try {
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail("missing file loaded");
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND
        }
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // Truncated JSON whose items array is never closed, so parsing fails and the loader must
        // report that it failed.
        out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail("bad content loaded");
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void expandReplacesAPlaylistEntryByItsRemoteTracks() throws IOException {
        try (MediaServer server = new MediaServer(0)) {
            Playlist.PlaylistExpander first = new Playlist.PlaylistExpander(context);
            first.id = "expanding screen";
            first.path = PATH;
            // Builds an empty list under the same id with PATH; the expanded list below must then
            // report PATH as its folder, not anything from 'Remote'.
            first.build();

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("expanding screen", "Remote");
            assertTrue(expander.isPending());
            // Two entries in and three tracks out: the asset stays first and the remote m3u is
            // replaced by the two tracks it lists, the first of which carries the entry's
            // description.
            Playlist list = expander.expand(new String[] {"track1.wav", server.url("playlist.m3u")},
                    new String[] {"Bell", "Remote playlist"}, new String[] {"A short bell.", "From the server."},
                    new String[] {"asset", "playlist"}).build();
            assertFalse(expander.isRunning());
            assertEquals(3, list.size());
            assertEquals(PATH, list.folder);
            assertEquals("Bell", list.getItem(0).title);
            assertEquals("http://localhost:8088/tone.wav", list.getUri(1));
            assertEquals("Remote tone", list.getItem(1).title);
            assertEquals("From the server.", list.getItem(1).description);
            assertEquals(AudioItem.Type.FILE, list.getItem(1).type);
            assertEquals("Live radio", list.getItem(2).title);
            assertEquals(AudioItem.Type.STREAM, list.getItem(2).type);
        }
    }

    @Test
    public void aFailedFetchGivesNoPlaylistAndCancelStops() throws IOException {
        try (MediaServer server = new MediaServer(0)) {
            server.answer("gone.m3u", 404, "text/plain", "gone".getBytes("UTF-8"));
            Playlist list = new Playlist.PlaylistExpander("failing", null)
                    .expand(new String[] {server.url("gone.m3u"), "track2.wav"}, new String[] {"Gone", "Chime"},
                            new String[] {"", ""}, new String[] {"playlist", "asset"})
                    .build();
            // The failing entry is requested exactly once, and the whole build gives null rather
            // than a partial list.
            assertEquals(1, server.requests("gone.m3u"));
            assertNull(list);

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("cancelled", null);
            // Cancelling before expand makes it fetch nothing, so the server sees no request and
            // build gives an empty list rather than null.
            cancelled.cancel();
            cancelled.expand(new String[] {server.url("playlist.m3u")}, new String[] {"Remote"}, new String[] {""},
                    new String[] {"playlist"});
            assertTrue(cancelled.isCancelled());
            assertEquals(0, cancelled.build().size());
            assertEquals(0, server.requests("playlist.m3u"));
        }
    }
}
