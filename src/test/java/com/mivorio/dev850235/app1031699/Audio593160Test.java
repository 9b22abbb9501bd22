/*
 * Drives screen Audio593160 end to end through a ScreenHarness, checking playback, the track menu,
 * shuffle and repeat modes, track info dialogs, sound setting, sharing and the download cache.
 * Each test gets a fresh harness in setUp and closes it in tearDown. Tests that need the remote
 * host open a MediaServer on port 8088 in try-with-resources, matching the host in TONE, and close
 * it before the remaining asserts. Service states are awaited with waitFor rather than asserted at
 * once, because they are reached only after the click or tap returns.
 */
package com.mivorio.dev850235.app1031699;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.mivorio.dev850235.app1031699.ScreenHarness.ALARM;
import static com.mivorio.dev850235.app1031699.ScreenHarness.CANCEL_DOWNLOAD;
import static com.mivorio.dev850235.app1031699.ScreenHarness.DELETE;
import static com.mivorio.dev850235.app1031699.ScreenHarness.DOWNLOAD;
import static com.mivorio.dev850235.app1031699.ScreenHarness.DOWNLOAD_AND_PLAY;
import static com.mivorio.dev850235.app1031699.ScreenHarness.NOTIFICATION;
import static com.mivorio.dev850235.app1031699.ScreenHarness.PAUSE;
import static com.mivorio.dev850235.app1031699.ScreenHarness.PLAY;
import static com.mivorio.dev850235.app1031699.ScreenHarness.QUEUE;
import static com.mivorio.dev850235.app1031699.ScreenHarness.RESET_POSITION;
import static com.mivorio.dev850235.app1031699.ScreenHarness.SHARE;
import static com.mivorio.dev850235.app1031699.ScreenHarness.STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screen Audio593160, through the screen with AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio593160Test {

    /**
     * The remote track at row 2: tapping row 2 puts this URL into the share text, and the download
     * tests key the cache on it.
     */
    private static final String TONE = "http://localhost:8088/tone.wav";
    /**
     * Dialog texts are joined with the platform line separator, so the expected strings use it
     * too; a literal "\n" would fail where the separator is "\r\n".
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Replaced for every test, so no screen or bound service carries over from one test to the
     * next.
     */
    private ScreenHarness screen;

    @Before
    public void setUp() {
        screen = new ScreenHarness(Audio593160.class);
    }

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, as @After always does.
        screen.close();
    }

    /**
     * Cast to the concrete screen so tests can read its showingTrackInfo field and call its
     * callbacks directly.
     */
    private Audio593160 activity() {
        return (Audio593160) screen.activity();
    }

    /**
     * Builds the context menu for the row and looks up the item in the given group; null means the
     * menu leaves it out, as for DOWNLOAD on asset row 0.
     */
    private boolean hasItem(int row, int group) {
        return ScreenHarness.item(screen.contextMenu(row), group) != null;
    }

    @Test
    public void opensWithTheTracksOfTheArrays() {
        assertEquals("Playlist 593160", activity().getTitle().toString());
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Bell", screen.text(screen.row(0), R.id.title));
        assertEquals("Live radio", screen.text(screen.row(3), R.id.title));
        assertEquals(1, screen.list().getItemDecorationCount());
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals(4, screen.audioService().getPlaylist().size());
        // The screen fills its list from fixed arrays, so it offers no refresh option, unlike the
        // expandable list of Audio593161.
        assertNull(screen.optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysIt() {
        AudioService service = screen.audioService();
        screen.tap(1);
        screen.waitFor(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(screen.text(R.id.track_title).startsWith("Chime"));
        // The row of the current track is marked activated.
        assertTrue(screen.row(1).isActivated());
    }

    @Test
    public void transportControls() {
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
        // Calls the listener directly with fromUser true, as a drag would; the test idles before
        // reading the position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        screen.idle();
        // Only whole seconds are compared, so any position from 2000 to 2999 ms passes: 2500 /
        // 1000 is 2.
        assertEquals(2, service.getPosition() / 1000);
    }

    @Test
    public void theTrackMenuFollowsPlayback() {
        AudioService service = screen.audioService();
        screen.tap(1);
        screen.waitFor(service::isPlaying);
        // The playing row offers RESET_POSITION but not PLAY, while an idle row offers QUEUE but
        // not PAUSE.
        assertFalse(hasItem(1, PLAY));
        assertTrue(hasItem(1, RESET_POSITION));
        assertTrue(hasItem(0, QUEUE));
        assertFalse(hasItem(0, PAUSE));
        screen.select(1, PAUSE);
        screen.waitFor(service::isPaused);
        screen.select(1, STOP);
        screen.waitFor(service::isStopped);
    }

    @Test
    public void shuffleAndRepeatPersist() {
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles per click: the first click gives one track (see Audio593161Test), so it
        // takes a second click to reach all tracks.
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService().getRepeatMode());
        // The modes are stored as enum names in the preferences file named after AudioActivity,
        // not after this screen.
        SharedPreferences prefs = activity().getSharedPreferences(
                "com.mivorio.dev850235.app1031699.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // After recreation, the menu check marks must come back from the stored modes.
        screen.recreate();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Track 2 is row 1, Chime. The DataSource is built from the same descriptor, offset and
        // length the screen will use, since the shadow retriever matches metadata by DataSource.
        AssetFileDescriptor afd = activity().getAssets().openFd("Audio593160/playlist_1031699_850235_593160/track2.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

        screen.showTrackInfo(1);
        assertEquals("Chime", screen.dialogText(R.id.title_text));
        assertEquals("Artist", screen.dialogText(R.id.artist_text));
        assertEquals("1999", screen.dialogText(R.id.year_text));
        // No album tag is registered, so the album heading is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
        assertEquals("A short chime.", screen.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusPage() throws Exception {
        // The request count is read while the server is open; the dialog text is checked after it
        // closes, so it must already be filled in.
        try (MediaServer host = new MediaServer(8088)) {
            screen.showTrackInfo(3);
            assertEquals(1, host.requests("live/7.html"));
        }
        // For the stream, the title is followed by a blank line and the song named by the status
        // page.
        assertEquals("Live radio" + NL + NL + "Test song", screen.dialogText(R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 1 (2 unique)" + NL + "Peak listeners: 3" + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", screen.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedAgain() throws Exception {
        try (MediaServer host = new MediaServer(8088)) {
            // The status page answers 404, so the dialog shows the bare title and hides the status
            // section.
            host.answer("live/7.html", 404, "text/plain", "gone".getBytes("UTF-8"));
            screen.showTrackInfo(3);
            assertEquals("Live radio", screen.dialogText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());
            // The dialog is dismissed and shown again; the request count stays 1, so the failure
            // is remembered and the page is not fetched again.
            screen.dialogButton(DialogInterface.BUTTON_POSITIVE);
            assertFalse(activity().showingTrackInfo);
            screen.showTrackInfo(3);
            assertEquals(1, host.requests("live/7.html"));
        }
    }

    @Test
    public void setAsNotificationSoundThroughThePermissionFlow() {
        // The harness runs the whole permission flow for row 0 and checks that the notification
        // sound setting ends up set.
        screen.setSoundThroughPermissions(0, NOTIFICATION, Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        // Both permissions are granted up front, so the refusal can come only from the track being
        // a live stream.
        screen.setWriteSettingsAllowed(true);
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.select(3, ALARM);
        assertEquals("A live stream cannot be used as alarm sound", ShadowToast.getTextOfLatestToast());
        // No SetRingtoneService start is recorded.
        assertNull(screen.runner().get(SetRingtoneService.class));
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        // Before anything plays, sharing a row from its menu sends that track's title; asset row 0
        // adds no URL.
        screen.select(0, SHARE);
        assertEquals("Listening to Bell", shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.tap(2);
        screen.waitFor(screen.audioService()::isPlaying);
        // Once row 2 plays, the options share sends the current track, with the URL of the remote
        // file.
        screen.option(R.id.share);
        assertEquals("Listening to Remote tone " + TONE,
                shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadThenDeleteTheRemoteFile() throws Exception {
        AudioCacheService cache = screen.cacheService();
        // Asset rows offer no download.
        assertFalse(hasItem(0, DOWNLOAD));
        try (MediaServer host = new MediaServer(8088)) {
            screen.select(2, DOWNLOAD);
            screen.waitFor(() -> cache.hasFile(TONE));
        }
        File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        // A plain download leaves playback stopped.
        assertTrue(screen.audioService().isStopped());
        assertEquals(View.VISIBLE, screen.row(2).findViewById(R.id.cache_status).getVisibility());
        // Once the file is cached, the row shows the cache mark and DOWNLOAD is no longer offered.
        assertFalse(hasItem(2, DOWNLOAD));

        screen.select(2, DELETE);
        // Delete must remove both the file on disk and the cache entry.
        screen.waitFor(() -> !file.exists() && !cache.hasFile(TONE));
        assertEquals(View.GONE, screen.row(2).findViewById(R.id.cache_status).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        AudioCacheService cache = screen.cacheService();
        AudioService service = screen.audioService();
        try (MediaServer host = new MediaServer(8088)) {
            screen.select(2, DOWNLOAD_AND_PLAY);
            screen.waitFor(() -> cache.hasFile(TONE) && service.isPlaying());
        }
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // The playing track is the cached local copy, not the stream.
        assertFalse(service.isStreaming());
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        AudioCacheService cache = screen.cacheService();
        try (MediaServer host = new MediaServer(8088)) {
            // The 400 ms delay keeps the download running long enough to be cancelled.
            host.delay("tone.wav", 400);
            // Started without idling, which would wait for the whole download.
            activity().onContextItemSelected(ScreenHarness.item(screen.contextMenu(2), DOWNLOAD));
            // select is bypassed here, so the runner's pending service starts are delivered by
            // hand.
            screen.runner().deliverStarted();
            // Polls up to 20 s for DOWNLOADING, idling the main looper every 10 ms so posted
            // status updates are applied; the assert fails the test if the limit passes.
            long end = System.currentTimeMillis() + 20000;
            while (cache.getItem(TONE).status != CacheItem.CacheItemStatus.DOWNLOADING) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            screen.select(2, CANCEL_DOWNLOAD);
            screen.waitFor(() -> cache.getItem(TONE).status == CacheItem.CacheItemStatus.CANCELLED);
        }
        // Cancelling leaves neither a cached file nor a ".part" file.
        assertFalse(cache.hasFile(TONE));
        assertFalse(new File(cache.getFilePath(TONE) + ".part").exists());
    }

    @Test
    public void cacheSyncOnStartFixesStaleMarks() throws Exception {
        // Seeds the cache map directly with an empty file marked DOWNLOADED before the screen
        // starts over.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(map.buildFilePath(TONE));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setFilePath(TONE, file.getAbsolutePath());
        map.setStatus(TONE, CacheItem.CacheItemStatus.DOWNLOADED);

        // The sync at start keeps the mark because the file exists, so DELETE is offered.
        screen.recreate();
        screen.waitFor(() -> screen.cacheService().hasFile(TONE));
        assertNotNull(ScreenHarness.item(screen.contextMenu(2), DELETE));

        // With the file gone, the next start clears the stale mark and hides the row's cache
        // status.
        assertTrue(file.delete());
        screen.recreate();
        screen.waitFor(() -> !screen.cacheService().hasFile(TONE));
        assertEquals(View.GONE, screen.row(2).findViewById(R.id.cache_status).getVisibility());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        screen.showTrackInfo(0);
        screen.recreate();
        // The flag that the info dialog was open survives recreation.
        assertTrue(activity().showingTrackInfo);
        // Robolectric's ShadowActivity keeps its own dialog map, so the framework's restore of
        // managed dialogs does not run: show dialog 2 as that restore would.
        activity().showDialog(2);
        // The rebuilt dialog shows row 0 again, tags and description included.
        assertEquals("Bell", screen.dialogText(R.id.title_text));
        assertEquals("A short bell.", screen.dialogText(R.id.description_text));
    }
}
