/*
 * Drives screen Audio593161, whose list expands a remote M3U playlist behind two asset rows,
 * through a ScreenHarness. The MediaServer is opened in setUp before the screen, because the
 * screen fetches the playlist as it starts, and stays open for the whole test. setUp then waits
 * for the four expanded rows. Tests cover playback, the persisted modes, track info, sound
 * setting, sharing, caching, cache sync by broadcast, refresh and rotation. tearDown closes the
 * server and the harness and clears the static current playlist so the next test starts without
 * one.
 */
package com.mivorio.dev850235.app1031699;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.mivorio.dev850235.app1031699.ScreenHarness.DELETE;
import static com.mivorio.dev850235.app1031699.ScreenHarness.DOWNLOAD_AND_PLAY;
import static com.mivorio.dev850235.app1031699.ScreenHarness.RINGTONE;
import static com.mivorio.dev850235.app1031699.ScreenHarness.SHARE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of screen Audio593161, through the screen with AudioService and AudioCacheService bound.
 * Its list is expandable: two assets and http://localhost:8088/playlist.m3u (Remote tone, Live radio).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio593161Test {

    /**
     * The remote file from the playlist, row 2.
     */
    private static final String TONE = "http://localhost:8088/tone.wav";
    /**
     * The live stream's URL, used here only as a second cache key in the sync test.
     */
    private static final String LIVE = "http://localhost:8088/live/stream.wav";
    private static final String NL = System.getProperty("line.separator");

    /**
     * Kept for the whole test, since every row past the assets depends on it.
     */
    private MediaServer host;
    private ScreenHarness screen;

    @Before
    public void setUp() throws Exception {
        // Started before the screen so the playlist fetch at start finds it.
        host = new MediaServer(8088);
        screen = new ScreenHarness(Audio593161.class);
        // Two asset rows and two rows from playlist.m3u must be in the adapter before any test
        // runs.
        screen.waitFor(() -> screen.list().getAdapter() != null && screen.list().getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() {
        // The fields are null-checked because tearDown still runs when setUp fails partway.
        if (host != null) {
            host.close();
        }
        if (screen != null) {
            screen.close();
        }
        // Set through a static method, so the value outlives the activity; clearing it keeps tests
        // apart.
        Audio593161_PlaylistManager.setCurrentPlaylist(null);
    }

    private Audio593161 activity() {
        return (Audio593161) screen.activity();
    }

    @Test
    public void opensWithTheExpandedPlaylistAndReloadsTheSavedOne() {
        assertEquals("Playlist 593161", activity().getTitle().toString());
        assertEquals("Bell", screen.text(screen.row(0), R.id.title));
        assertEquals("Remote tone", screen.text(screen.row(2), R.id.title));
        assertEquals("Live radio", screen.text(screen.row(3), R.id.title));
        assertEquals(1, screen.list().getItemDecorationCount());
        assertEquals(4, screen.audioService().getPlaylist().size());
        // The expanded playlist is saved to a JSON file in private storage.
        assertTrue(activity().getFileStreamPath("Audio593161_playlist.json").exists());
        // Refresh is offered only for a list that expands a remote playlist.
        assertNotNull(screen.optionsMenu().findItem(R.id.refresh));

        // After recreation the four rows come back, but the server still saw only one playlist
        // request, so the saved copy was used.
        screen.recreate();
        screen.waitFor(() -> screen.list().getAdapter() != null && screen.list().getAdapter().getItemCount() == 4);
        assertEquals("Live radio", screen.text(screen.row(3), R.id.title));
        assertEquals(1, host.requests("playlist.m3u"));
    }

    @Test
    public void tappingARowPlaysIt() {
        AudioService service = screen.audioService();
        screen.tap(1);
        screen.waitFor(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(screen.text(R.id.track_title).startsWith("Chime"));
        assertTrue(screen.row(1).isActivated());
        // While playing, the pause button is shown in place of play.
        assertEquals(View.VISIBLE, activity().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseNextPreviousAndSeek() {
        AudioService service = screen.audioService();
        screen.click(R.id.play);
        screen.waitFor(service::isPlaying);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        screen.click(R.id.pause);
        screen.waitFor(service::isPaused);
        assertEquals(View.VISIBLE, activity().findViewById(R.id.play).getVisibility());

        screen.click(R.id.next);
        screen.waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        screen.click(R.id.prev);
        screen.waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);

        SeekBar bar = (SeekBar) activity().findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        screen.idle();
        // Unlike Audio593160Test, the exact position is checked here, and the label shows whole
        // seconds: 1500 ms reads "0:01".
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatTogglesPersistThroughAReload() {
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        // One click on repeat gives the one-track mode.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = activity().getSharedPreferences(
                "com.mivorio.dev850235.app1031699.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        screen.recreate();
        // After recreation, the service, not just the menu, is back in the stored modes.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService().getShuffleMode());
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        // Track 1 is row 0, Bell.
        AssetFileDescriptor afd = activity().getAssets().openFd("Audio593161/playlist_1031699_850235_593161/track1.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2012");

        screen.showTrackInfo(0);
        assertEquals("Bell", screen.dialogText(R.id.title_text));
        assertEquals("Artist", screen.dialogText(R.id.artist_text));
        assertEquals("Album", screen.dialogText(R.id.album_text));
        assertEquals("2012", screen.dialogText(R.id.year_text));
        assertEquals("A short bell.", screen.dialogText(R.id.description_text));
        // An asset has no status page, so that heading is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusPage() {
        // Uses the default status page that the server from setUp serves.
        screen.showTrackInfo(3);
        assertEquals("Live radio" + NL + NL + "Test song", screen.dialogText(R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 1 (2 unique)" + NL + "Peak listeners: 3" + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", screen.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedAgain() {
        // The status page fails with an empty 404 body.
        host.answer("live/7.html", 404, "text/plain", new byte[0]);
        screen.showTrackInfo(3);
        assertEquals("Live radio", screen.dialogText(R.id.title_text));
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity().showingTrackInfo);

        screen.showTrackInfo(3);
        assertEquals("Live radio", screen.dialogText(R.id.title_text));
        // One request over both openings: the failure is remembered.
        assertEquals(1, host.requests("live/7.html"));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheSound() {
        // Robolectric's telephony shadow is set to a GSM phone before the ringtone flow runs.
        shadowOf((TelephonyManager) activity().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        screen.setSoundThroughPermissions(0, RINGTONE, Settings.System.RINGTONE);
    }

    @Test
    public void shareSendsTheTitleAndUrl() {
        screen.select(2, SHARE);
        Intent share = shadowOf(activity()).getNextStartedActivity();
        // Shares through a send intent with title and URL as text.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone " + TONE, share.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing playing, the options share falls back to a general text without a track.
        screen.option(R.id.share);
        assertEquals("Listening to Mivorio Audio",
                shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayUsesTheCacheAndDeleteRemovesTheFile() {
        AudioCacheService cache = screen.cacheService();
        AudioService service = screen.audioService();
        // Asset rows offer no download-and-play.
        assertNull(ScreenHarness.item(screen.contextMenu(0), DOWNLOAD_AND_PLAY));
        // No try block is needed here: the server from setUp serves the file.
        screen.select(2, DOWNLOAD_AND_PLAY);
        screen.waitFor(() -> cache.hasFile(TONE) && service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertFalse(service.isStreaming());
        File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        assertEquals(View.VISIBLE, screen.row(2).findViewById(R.id.cache_status).getVisibility());
        // Once the file is cached, download-and-play is no longer offered.
        assertNull(ScreenHarness.item(screen.contextMenu(2), DOWNLOAD_AND_PLAY));

        screen.select(2, DELETE);
        screen.waitFor(() -> !file.exists() && !cache.hasFile(TONE));
    }

    @Test
    public void cacheSyncKeepsFilesOnDiskAndUnmarksMissingOnes() throws IOException {
        AudioCacheService cache = screen.cacheService();
        // Two entries are marked available: TONE points to a file that exists, LIVE to gone.wav,
        // which is never created.
        File kept = new File(activity().getFilesDir(), "kept.wav");
        assertTrue(kept.createNewFile());
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        map.setFilePath(TONE, kept.getAbsolutePath());
        map.setAvailable(TONE, true);
        map.setFilePath(LIVE, new File(activity().getFilesDir(), "gone.wav").getAbsolutePath());
        map.setAvailable(LIVE, true);

        // Sending the cache's LOADED broadcast by hand makes the screen check the seeded entries
        // without a restart.
        LocalBroadcastManager.getInstance(activity()).sendBroadcast(
                new Intent("com.mivorio.dev850235.app1031699.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        // Only the entry whose file is missing is unmarked; the other stays.
        screen.waitFor(() -> !cache.hasFile(LIVE));
        assertTrue(cache.hasFile(TONE));
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() {
        // The refreshed playlist has one entry, so the list becomes two assets plus one row, three
        // in all.
        host.answer("playlist.m3u", 200, "audio/x-mpegurl",
                ("#EXTM3U\n#EXTINF:2,New tone\n" + TONE + "\n").getBytes(StandardCharsets.UTF_8));
        screen.option(R.id.refresh);
        // Refresh must fetch the playlist again; the wait ends once the new count shows.
        screen.waitFor(() -> screen.list().getAdapter().getItemCount() == 3);
        assertEquals("New tone", screen.text(screen.row(2), R.id.title));
        assertEquals(3, screen.audioService().getPlaylist().size());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        // Rotation is tested on row 1 here; the rebuilt dialog must show Chime, not a default.
        screen.showTrackInfo(1);
        screen.recreate();
        assertTrue(activity().showingTrackInfo);
        // Robolectric's ShadowActivity keeps its own dialog map, so the framework's restore of
        // managed dialogs does not run: show dialog 2 as that restore would.
        activity().showDialog(2);
        assertEquals("Chime", screen.dialogText(R.id.title_text));
        assertEquals("A short chime.", screen.dialogText(R.id.description_text));
    }
}
