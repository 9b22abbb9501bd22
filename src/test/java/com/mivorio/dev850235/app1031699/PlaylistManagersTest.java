/*
 * Runs one set of tests per playlist manager service, with the screen name as the parameter, and
 * drives each manager only through its action intents while watching its local broadcasts. setUp
 * binds the chosen manager's static accessors and derives its action prefix and save file from the
 * screen name. It then installs an empty template as the manager's current playlist and registers
 * a receiver for the five broadcast actions. Tests start services, wait until a named broadcast
 * arrives and compare the manager's status and current playlist with what was sent.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The four playlist managers, one shared shape run per manager, driven through their intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Package prefix shared by class names, actions and extras.
     */
    private static final String P = "com.mivorio.dev850235.app1031699.";
    /**
     * Extra keys share one PlaylistManager.extra. namespace across managers, while actions and
     * broadcasts use the per-screen prefix built in setUp.
     */
    private static final String X = P + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one run of every test; the name pattern {0} puts the screen in the report.
        return Arrays.asList(new Object[][] {{"Audio592227"}, {"Audio593160"}, {"Audio593161"}, {"Audio593164"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Broadcasts in arrival order; send and the tests clear it before each step they check.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Class<? extends Service> type;
    private Function<ContextWrapper, PlaylistStatus> status;
    private Consumer<Playlist> setPlaylist;
    private Supplier<Playlist> getPlaylist;
    private String prefix;
    private String file;
    private Playlist template;

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        switch (screen) {
            case "Audio592227":
                manager(Audio592227_PlaylistManager.class, Audio592227_PlaylistManager::getStatus,
                        Audio592227_PlaylistManager::setCurrentPlaylist, Audio592227_PlaylistManager::getCurrentPlaylist);
                break;
            case "Audio593160":
                manager(Audio593160_PlaylistManager.class, Audio593160_PlaylistManager::getStatus,
                        Audio593160_PlaylistManager::setCurrentPlaylist, Audio593160_PlaylistManager::getCurrentPlaylist);
                break;
            case "Audio593161":
                manager(Audio593161_PlaylistManager.class, Audio593161_PlaylistManager::getStatus,
                        Audio593161_PlaylistManager::setCurrentPlaylist, Audio593161_PlaylistManager::getCurrentPlaylist);
                break;
            default:
                // Audio593164's manager is read through readStatus instead of getStatus; the rest
                // of the wiring is the same.
                manager(Audio593164_PlaylistManager.class, Audio593164_PlaylistManager::readStatus,
                        Audio593164_PlaylistManager::setCurrentPlaylist, Audio593164_PlaylistManager::getCurrentPlaylist);
        }
        // For Audio593160 this gives the prefix
        // com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager. and the file
        // Audio593160_playlist.json.
        prefix = P + screen + ".PlaylistManager.";
        file = screen + "_playlist.json";
        // the screens' template: id and asset folder, no items
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + screen, screen);
        // substring(5) drops 'Audio', so Audio593161 gives the folder
        // Audio593161/playlist_1031699_850235_593161.
        expander.path = screen + "/playlist_1031699_850235_" + screen.substring(5);
        template = expander.build();
        // Installed as the current playlist so that tests can assert by identity that a failed,
        // stale or cancelled run left it in place.
        setPlaylist.accept(template);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Every category on an intent must appear in the filter, so broadcasts carrying the
        // default category match only with it listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Gives every data source a 10000 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandsSavesAndLoadsForTheAudioService() throws Exception {
        // Binds the fixed port 8088; the test fails if that port is already in use.
        try (MediaServer server = new MediaServer(8088)) {
            // The bound service is given the template and a repeat mode first, so the test can
            // check that the expanded list reaches it and keeps that mode.
            AudioService audio = runner.bind(AudioService.class);
            audio.setPlaylist(template);
            audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
            Intent done = send(expandIntent(screen), "PLAYLIST_SAVED");
            // Exactly EXPANDED then SAVED arrive, since expandIntent sets SAVE_AFTER_EXPANDING.
            assertEquals(Arrays.asList(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED"), actions());
            assertEquals(P + screen, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertEquals(file, done.getStringExtra(X + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, status.apply(app));
            Playlist expanded = getPlaylist.get();
            assertEquals(Arrays.asList("Bell", "Chime", "Remote tone", "Live radio"), titles(expanded));
            assertEquals(template.path, expanded.folder);
            // the service holding the template takes the expanded list, keeping its modes
            assertSame(expanded, audio.getPlaylist());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

            // LOAD as the AudioService asks for a playlist it does not hold (default max age: one day)
            setPlaylist.accept(null);
            audio.setPlaylist(null);
            received.clear();
            // The LOAD intent goes to PLAY inside an immutable PendingIntent, with the playlist id
            // and the manager prefix, and the test only waits for LOADED rather than calling the
            // manager.
            Intent load = new Intent(prefix + "action.LOAD", null, app, type).putExtra(X + "FILENAME", file);
            app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                    .putExtra(P + "extra.PLAYLIST_ID", P + screen)
                    .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix)
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
            runner.waitFor(() -> actions().contains(prefix + "broadcast.PLAYLIST_LOADED"));
            assertEquals(file, received.get(0).getStringExtra(X + "FILENAME"));
            assertEquals(P + screen, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
            // A file saved moments earlier is within the default maximum age, hence FRESH.
            assertEquals(PlaylistStatus.FRESH, status.apply(app));
            Playlist loaded = getPlaylist.get();
            assertEquals(titles(expanded), titles(loaded));
            assertEquals(template.path, loaded.folder);
            assertSame(loaded, audio.getPlaylist());
        }
    }

    @Test
    public void staleMissingAndBrokenFilesAreNotLoaded() throws Exception {
        // Saves the template so that a real file exists to go stale.
        send(new Intent(prefix + "action.SAVE", null, app, type).putExtra(X + "FILENAME", file), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        // The 5 ms sleep makes the saved file older than the 1 ms maximum age given below, so it
        // is reported STALE.
        Thread.sleep(5);
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Each row pairs a file with the status expected both in the broadcast extra and, through
        // valueOf, in the manager's PlaylistStatus, so the two must share names.
        String[][] cases = {{file, "STALE"}, {"missing.json", "NOT_FOUND"}, {"broken.json", "ERROR_LOADING"}};
        for (String[] c : cases) {
            Intent result = send(new Intent(prefix + "action.LOAD", null, app, type)
                    .putExtra(X + "FILENAME", c[0]).putExtra(X + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
            assertEquals(c[1], result.getStringExtra(X + "STATUS"));
            assertEquals(c[0], result.getStringExtra(X + "FILENAME"));
            assertEquals(PlaylistStatus.valueOf(c[1]), status.apply(app));
        }
        // None of the three failed loads replaced the current playlist.
        assertSame(template, getPlaylist.get());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        try (MediaServer server = new MediaServer(8088)) {
            // over one 1024-byte chunk, so the expander waits inside the body
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            while (m3u.length() < 2000) {
                m3u.append("#\n");
            }
            server.answer("playlist.m3u", 200, "audio/x-mpegurl",
                    m3u.append("http://localhost:8088/tone.wav\n").toString().getBytes("UTF-8"));
            server.delay("playlist.m3u", 2000);
            app.startService(expandIntent("Audio592227"));
            runner.deliverStarted();
            long end = System.currentTimeMillis() + 10000;
            // Polls for up to 10 seconds until the server has seen the m3u request, so EXPANDING
            // is checked while the fetch is in flight.
            while (server.requests("playlist.m3u") == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(PlaylistStatus.EXPANDING, status.apply(app));
            app.startService(new Intent(prefix + "action.CANCEL", null, app, type));
            runner.deliverStarted();
            // Waits for the first broadcast and then runs to idle, so any later broadcast would
            // break the single-element assert.
            runner.waitFor(() -> !received.isEmpty());
            runner.runUntilIdle();
            assertEquals(Arrays.asList(prefix + "broadcast.ERROR"), actions());
            assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
            assertEquals(P + screen, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
            assertSame(template, getPlaylist.get());
            // Nothing was saved for the cancelled run.
            assertFalse(app.getFileStreamPath(file).exists());
        }
    }

    @Test
    public void anExpandAfterACancelEndsCancelledOnce() {
        // CANCEL is started before EXPAND with no delivery in between; the pending cancel must
        // turn the following expansion into exactly one CANCELLED_EXPANDING error.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, type));
        app.startService(expandIntent(screen));
        runner.deliverStarted();
        runner.runUntilIdle();
        assertEquals(Arrays.asList(prefix + "broadcast.ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
        assertSame(template, getPlaylist.get());
    }

    @Test
    public void aPlaylistEntryThatCannotBeFetchedIsAnExpandingError() throws Exception {
        try (MediaServer server = new MediaServer(8088)) {
            // Expanding Audio592227's arrays requests playlist.m3u, as the cancel test's request
            // count shows; a 404 there must end in ERROR_EXPANDING.
            server.answer("playlist.m3u", 404, "text/plain", "not found".getBytes("UTF-8"));
            Intent error = send(expandIntent("Audio592227"), "ERROR");
            // Runs to idle after ERROR so that any extra broadcast would show up in actions.
            runner.runUntilIdle();
            assertEquals(Arrays.asList(prefix + "broadcast.ERROR"), actions());
            assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(app));
            assertSame(template, getPlaylist.get());
            assertFalse(app.getFileStreamPath(file).exists());
        }
    }

    private void manager(Class<? extends Service> type, Function<ContextWrapper, PlaylistStatus> status,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.type = type;
        this.status = status;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    /** EXPAND from the arrays of the given screen, saving to this manager's file afterwards. */
    private Intent expandIntent(String arrays) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, type)
                .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        String[][] extras = {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}};
        for (String[] e : extras) {
            // Arrays are looked up by name, e.g. Audio592227_track_files; a missing one gives id 0
            // and fails with the array's suffix as the message.
            int id = app.getResources().getIdentifier(arrays + "_track_" + e[1], "array", app.getPackageName());
            assertTrue(e[1], id != 0);
            intent.putExtra(X + e[0], id);
        }
        return intent;
    }

    /** Starts the manager with the intent and returns the broadcast it ends with. */
    private Intent send(Intent intent, String broadcast) {
        received.clear();
        app.startService(intent);
        runner.waitFor(() -> actions().contains(prefix + "broadcast." + broadcast));
        // Returns the latest broadcast, which the callers use as the one they waited for.
        return received.get(received.size() - 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            actions.add(i.getAction());
        }
        return actions;
    }

    private static List<String> titles(Playlist p) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            titles.add(p.getItem(i).title);
        }
        return titles;
    }
}
