/*
 * Robolectric tests of AudioService cover playing a playlist built from resource arrays. They
 * check play, pause, stop, skip and rewind, completion under each repeat mode, error handling,
 * cached files, audio focus and loading another playlist by intent. setUp makes every
 * ShadowMediaPlayer source report a 1000 ms duration with no preparation delay and keeps each
 * created player's shadow in players. It also registers a receiver that writes each local
 * broadcast into events as "NAME:extra". Commands go out as start intents through send, and the
 * runner then runs to idle. elapse moves the main looper clock forward so playback position and
 * completion advance.
 */
package com.mivorio.dev850235.app1031699;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev850235.app1031699.";
    /**
     * Asset folder that holds the playlist's local tracks.
     */
    private static final String FOLDER = "Audio593160/playlist_1031699_850235_593160";
    /**
     * The streamed track at index 2, as the streaming checks in these tests show.
     */
    private static final String TONE = "http://localhost:8088/tone.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private final List<String> events = new ArrayList<String>();
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The name drops the "broadcast." prefix and appends any of the four extras present,
            // in this fixed order. A state change to Playing becomes "STATE_CHANGED:Playing".
            String name = intent.getAction().substring((P + "broadcast.").length());
            String[] extras = {"extra.STATE", "extra.NOW_PLAYING_TEXT", "extra.SEEK_POSITION", "extra.ERROR_MESSAGE"};
            for (String extra : extras) {
                if (intent.hasExtra(P + extra)) {
                    name += ":" + intent.getExtras().get(P + extra);
                }
            }
            events.add(name);
        }
    };
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // MediaInfo takes a duration of 1000 ms and a preparation delay of 0, so preparing ends at
        // once and a track completes after 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String name : asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = runner.bind(AudioService.class);
        list = screenList("Audio593160");
        service.setPlaylist(list);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clears the cache that aCachedFilePlaysLocally registers, so later tests stream the
        // remote track again.
        AudioCacheService.putCache("audio_cache.dat", null);
        service.onDestroy();
    }

    /**
     * Builds the playlist from the four resource arrays, with FOLDER as the path and the given id.
     */
    private Playlist screenList(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = FOLDER;
        expander = expander.fromResources(app, R.array.Audio593160_track_files, R.array.Audio593160_track_titles,
                R.array.Audio593160_track_descriptions, R.array.Audio593160_track_types);
        expander.id = id;
        return expander.build();
    }

    /**
     * A null trackIndex sends no TRACK_INDEX extra, as PAUSE, STOP, SKIP and REWIND need.
     */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex.intValue());
        }
        app.startService(intent);
        runner.runUntilIdle();
    }

    /**
     * idleFor moves the shadow player's clock, so 300 ms of elapse puts the position at 300.
     */
    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runner.runUntilIdle();
    }

    private DataSource lastSource() {
        return players.get(players.size() - 1).getDataSource();
    }

    @Test
    public void playsATrackOfThePlaylist() throws IOException {
        send("PLAY", 1);
        // Preparing comes first, then the title and the track change, and Playing once preparing
        // is done.
        assertEquals(asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Chime", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events);
        assertTrue(service.isPlaying());
        assertSame(list, service.getPlaylist());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals("Chime", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        // Index 1 is an asset file, so it is opened through an asset descriptor instead of being
        // streamed.
        assertEquals(DataSource.toDataSource(app.getAssets().openFd(FOLDER + "/track2.wav")), lastSource());
        assertEquals(1000, service.getDuration());
        elapse(300);
        assertEquals(300, service.getPosition());
        // The foreground notification text is the title followed by the state in brackets.
        assertEquals("Chime (Playing)",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void pausesResumesAndStops() {
        send("PLAY", 0);
        elapse(200);
        events.clear();
        send("PAUSE", null);
        assertTrue(service.isPaused());
        // PAUSE reports the position reached, 200 ms after the start.
        assertEquals(asList("STATE_CHANGED:Paused", "POSITION_CHANGED:200"), events);
        events.clear();
        // Index -1 resumes the current track, so only Playing is sent, with no Preparing.
        send("PLAY", -1);
        assertEquals(asList("STATE_CHANGED:Playing"), events);
        send("STOP", null);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // After STOP the position is -1 and the now-playing text is the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void skipAndRewindMoveThroughThePlaylist() {
        send("PLAY", 1);
        send("SKIP", null);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(TONE), lastSource());
        send("REWIND", null);
        assertEquals(1, list.getCurrentIndex());
        assertFalse(service.isStreaming());
        // Skipping from the last index, 3, has no next track, so playback stops.
        send("PLAY", 3);
        send("SKIP", null);
        assertTrue(service.isStopped());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // With the default mode a finished track moves on to the next, and the last one stops the
        // service.
        send("PLAY", 0);
        elapse(1000);
        assertEquals(1, list.getCurrentIndex());
        send("PLAY", 3);
        elapse(1000);
        assertTrue(service.isStopped());

        // ONE_TRACK prepares index 3 again when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 3);
        events.clear();
        elapse(1000);
        assertEquals(3, list.getCurrentIndex());
        assertTrue(events.contains("STATE_CHANGED:Preparing"));
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last index back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        elapse(1000);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anErrorIsReportedAndSkippedUntilThreeInARow() {
        // The stream throws, the error names the track title, and playback skips to index 3.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TONE), new IOException("unreachable"));
        send("PLAY", 2);
        assertTrue(events.contains("ERROR:Unable to play Remote tone"));
        assertEquals(3, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With no media info, every source fails. Starting from 0 under ALL_TRACKS, indexes 0, 1
        // and 2 fail and retryCount reaches 3, which stops playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        events.clear();
        service.retryCount = 0;
        send("PLAY", 0);
        assertTrue(service.isStopped());
        assertEquals(3, service.retryCount);
        assertEquals(asList("ERROR:Unable to play Bell", "ERROR:Unable to play Chime",
                "ERROR:Unable to play Remote tone"), errors());
        // stopped before the last error, so the screens keep it as the title
        assertEquals(asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Remote tone"),
                events.subList(events.size() - 2, events.size()));
    }

    private List<String> errors() {
        List<String> errors = new ArrayList<String>();
        for (String event : events) {
            if (event.startsWith("ERROR")) {
                errors.add(event);
            }
        }
        return errors;
    }

    @Test
    public void aCachedFilePlaysLocally() throws IOException {
        // A four-byte file is registered as the cached copy of TONE under audio_cache.dat, so
        // index 2 must play from that path without streaming.
        File file = new File(app.getFilesDir(), "tone.wav");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {'R', 'I', 'F', 'F'});
        out.close();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(TONE, file.getAbsolutePath());
        map.setAvailable(TONE, true);
        AudioCacheService.putCache("audio_cache.dat", map);
        send("PLAY", 2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), lastSource());
    }

    @Test
    public void focusLossPausesAndDuckingLowersTheVolume() {
        send("PLAY", 0);
        // The listener comes from the service's last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking sets the volume to 0.2, and regaining focus restores 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, players.get(players.size() - 1).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, players.get(players.size() - 1).getLeftVolume(), 0.001f);

        // With autoStart on, a transient loss pauses and a gain resumes. A permanent loss pauses,
        // and a later gain does not resume.
        service.setAutoStart(true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        runner.runUntilIdle();
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItFirst() throws IOException {
        String id = P + "Audio592227";
        // The playlist is saved under the file name that the load intent names, with a new id.
        new Playlist.PlaylistLoader(screenList(id)).save(app, "Audio592227_playlist.json");
        // The PLAY intent names a playlist that is not current, so its load PendingIntent is used
        // first and track 1 of the loaded playlist plays.
        app.startService(playFromDownload(id));
        runner.waitFor(() -> service.isPlaying());
        assertEquals(id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(FOLDER, service.getPlaylist().folder);

        // Without the file the load fails. The error uses the TITLE extra, the old playlist stays,
        // and no track is set.
        app.deleteFile("Audio592227_playlist.json");
        send("STOP", null);
        service.setPlaylist(list);
        events.clear();
        app.startService(playFromDownload(id));
        runner.waitFor(() -> !errors().isEmpty());
        assertEquals(asList("ERROR:Unable to play Chime"), errors());
        assertSame(list, service.getPlaylist());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    /** The download-and-play intent of a screen for track 1 of playlist id. */
    private Intent playFromDownload(String id) {
        // A LOAD intent for the manager class, with the file name and a max age of 0. It is
        // wrapped below as a PendingIntent for a service.
        Intent load = new Intent(P + "Audio592227.PlaylistManager.action.LOAD")
                .setClassName(app, P + "Audio592227_PlaylistManager")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio592227_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio592227.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "Chime")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    }
}
