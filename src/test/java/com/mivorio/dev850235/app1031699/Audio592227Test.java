/*
 * Robolectric tests that drive screen Audio592227 through ScreenHarness. They check the list,
 * playback controls, persisted shuffle and repeat modes, track-info dialogs, sharing, the
 * set-sound flow, cache download and delete, refresh, and rotation. Tests that need remote files
 * open a MediaServer on port 8088 only around the steps that fetch, and some count its requests.
 * Other steps run with no host, so they rely on what was expanded, saved or cached earlier.
 * Playback and caching finish asynchronously, so those assertions come after screen.waitFor on a
 * condition.
 */
package com.mivorio.dev850235.app1031699;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static com.mivorio.dev850235.app1031699.ScreenHarness.DELETE;
import static com.mivorio.dev850235.app1031699.ScreenHarness.DOWNLOAD;
import static com.mivorio.dev850235.app1031699.ScreenHarness.DOWNLOAD_AND_PLAY;
import static com.mivorio.dev850235.app1031699.ScreenHarness.NOTIFICATION;
import static com.mivorio.dev850235.app1031699.ScreenHarness.SHARE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import java.io.File;
import java.io.IOException;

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
 * The jobs of screen Audio592227 (two assets and a remote .m3u, so the list comes through
 * Audio592227_PlaylistManager), with AudioService and AudioCacheService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio592227Test {

    /**
     * The remote track's uri as the cache service keys it and as the share text carries it.
     */
    private static final String TONE = "http://localhost:8088/tone.wav";
    /**
     * The dialog texts join their parts with the platform line separator, so expected strings are
     * built with it.
     */
    private static final String NL = System.getProperty("line.separator");

    private ScreenHarness screen;

    @Before
    public void setUp() throws Exception {
        // The host is open only while the first screen is built, so the remote .m3u can be
        // expanded into the list, and it is closed before each test body runs.
        try (MediaServer host = new MediaServer(8088)) {
            screen = new ScreenHarness(Audio592227.class);
        }
    }

    @After
    public void tearDown() {
        // In the first test the screen is closed and rebuilt, so this closes the rebuilt one.
        screen.close();
    }

    private Audio592227 activity() {
        return (Audio592227) screen.activity();
    }

    @Test
    public void opensWithTheExpandedPlaylistAndLaterLoadsTheSavedOne() {
        assertEquals("Playlist 592227", activity().getTitle().toString());
        // Four rows: the two assets plus the entries the remote .m3u expanded to.
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Bell", screen.text(screen.row(0), R.id.title));
        assertEquals("Remote tone", screen.text(screen.row(2), R.id.title));
        assertEquals("Live radio", screen.text(screen.row(3), R.id.title));
        // The list carries exactly one item decoration.
        assertEquals(1, screen.list().getItemDecorationCount());
        assertEquals(4, screen.audioService().getPlaylist().size());
        // The expanded list is written to this file, which the rebuilt screen below reads.
        assertTrue(activity().getFileStreamPath("Audio592227_playlist.json").exists());
        assertNotNull(screen.optionsMenu().findItem(R.id.refresh));

        screen.close();
        screen = new ScreenHarness(Audio592227.class);   // no media host now: the saved list
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Live radio", screen.text(screen.row(3), R.id.title));
    }

    @Test
    public void tappingARowPlaysIt() {
        AudioService service = screen.audioService();
        screen.tap(1);
        // Playback starts asynchronously, so the test waits on the service before checking the
        // index and the views.
        screen.waitFor(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(screen.text(R.id.track_title).startsWith("Chime"));
        // The adapter marks the current track's row activated.
        assertTrue(screen.row(1).isActivated());
        assertEquals(View.VISIBLE, activity().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseNextAndPrevious() {
        AudioService service = screen.audioService();
        screen.click(R.id.play);
        screen.waitFor(service::isPlaying);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        screen.click(R.id.pause);
        screen.waitFor(service::isPaused);
        assertEquals(View.VISIBLE, activity().findViewById(R.id.play).getVisibility());
        screen.click(R.id.next);
        // Both conditions are awaited together so the check does not pass while track 0 is still
        // playing.
        screen.waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        screen.click(R.id.prev);
        screen.waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);
    }

    @Test
    public void shuffleAndRepeatPersist() {
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService().getRepeatMode());
        // Both modes are stored as enum names in AudioActivity's preferences, which is where the
        // recreated screen reads them from.
        SharedPreferences prefs = activity().getSharedPreferences(
                "com.mivorio.dev850235.app1031699.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // After recreation the checked menu items must come from the stored modes.
        screen.recreate();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        // The metadata is registered for the asset's exact descriptor, offset and length, so the
        // retriever finds it for track2.wav. No year is added, which is why year_text must be
        // GONE.
        AssetFileDescriptor afd = activity().getAssets().openFd("Audio592227/playlist_1031699_850235_592227/track2.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");

        screen.showTrackInfo(1);
        assertEquals("Chime", screen.dialogText(R.id.title_text));
        assertEquals("Artist", screen.dialogText(R.id.artist_text));
        assertEquals("Album", screen.dialogText(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_text).getVisibility());
        assertEquals("A short chime.", screen.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheExpandedLiveStreamShowsItsStatusPage() throws Exception {
        // The host is opened again just for this dialog, and exactly one request for the status
        // page is expected.
        try (MediaServer host = new MediaServer(8088)) {
            screen.showTrackInfo(3);
            assertEquals(1, host.requests("live/7.html"));
        }
        // The stream's title and the current song are joined by a blank line.
        assertEquals("Live radio" + NL + NL + "Test song", screen.dialogText(R.id.title_text));
        assertTrue(screen.dialogText(R.id.shoutcast_text).startsWith("Stream is online" + NL + "Listeners: 1 (2 unique)"));
    }

    @Test
    public void setAsNotificationSoundAsksForBothPermissionsThenSetsIt() {
        // The permission prompts and the check on the notification sound setting are run by the
        // harness.
        screen.setSoundThroughPermissions(0, NOTIFICATION, Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void shareSendsTheTitleAndUrl() {
        screen.select(2, SHARE);
        Intent share = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the prefix, the track title and the track's uri, separated by spaces.
        assertEquals("Listening to Remote tone " + TONE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayUsesTheCacheAndDeleteRemovesTheFile() throws Exception {
        AudioCacheService cache = screen.cacheService();
        AudioService service = screen.audioService();
        // The host is open only during the download, so the playback awaited afterwards uses the
        // cached file, and isStreaming must be false.
        try (MediaServer host = new MediaServer(8088)) {
            screen.select(2, DOWNLOAD_AND_PLAY);
            screen.waitFor(() -> cache.hasFile(TONE) && service.isPlaying());
        }
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertFalse(service.isStreaming());
        File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        // A cached track shows a cache-status icon in its row.
        assertEquals(View.VISIBLE, screen.row(2).findViewById(R.id.cache_status).getVisibility());
        // Once the track is cached, its context menu no longer offers DOWNLOAD.
        assertNull(ScreenHarness.item(screen.contextMenu(2), DOWNLOAD));

        screen.select(2, DELETE);
        // Deletion is asynchronous, so the test waits until the file is gone and the cache no
        // longer lists it.
        screen.waitFor(() -> !file.exists() && !cache.hasFile(TONE));
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() throws Exception {
        try (MediaServer host = new MediaServer(8088)) {
            screen.option(R.id.refresh);
            // Refresh fetches the .m3u exactly once, and afterwards the manager's status is SAVED
            // and the list still has four rows.
            assertEquals(1, host.requests("playlist.m3u"));
        }
        assertEquals(PlaylistStatus.SAVED, Audio592227_PlaylistManager.getStatus(activity()));
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Remote tone", screen.text(screen.row(2), R.id.title));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        screen.showTrackInfo(0);
        screen.recreate();
        // The flag survives recreation, which is what the manual showDialog below relies on.
        assertTrue(activity().showingTrackInfo);
        // Robolectric's ShadowActivity keeps its own dialog map, so the framework's restore of
        // managed dialogs does not run: show dialog 2 as that restore would.
        activity().showDialog(2);
        // The restored dialog shows the data of row 0, the track it was opened for.
        assertEquals("Bell", screen.dialogText(R.id.title_text));
        assertEquals("A short bell.", screen.dialogText(R.id.description_text));
    }
}
