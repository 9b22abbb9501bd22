package com.mivorio.dev850235.app1031699;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screen Audio593160, through the screen with AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio593160Test {

    private static final String TONE = "http://localhost:8088/tone.wav";
    private static final String NL = System.getProperty("line.separator");
    // The screen's context-menu groups (private constants of Audio593160).
    private static final int NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, QUEUE = 15,
            PAUSE = 16, STOP = 17, RESET_POSITION = 18, DELETE = 19;

    private ScreenHarness screen;

    @Before
    public void setUp() {
        // Every source "plays" 10 s under Robolectric; an asset's descriptor is known by its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        screen = new ScreenHarness(Audio593160.class);
    }

    @After
    public void tearDown() {
        screen.close();
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private Audio593160 activity() {
        return (Audio593160) screen.activity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity().getWindow().getDecorView(), id);
    }

    private void click(int id) {
        activity().findViewById(id).performClick();
        screen.idle();
    }

    private static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    private void showTrackInfo(int row) {
        screen.list().scrollToPosition(row);
        screen.select(row, INFO);
        screen.waitFor(() -> activity().showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private boolean hasItem(int row, int group) {
        return ScreenHarness.item(screen.contextMenu(row), group) != null;
    }

    /** The stand-in media host on port 8088; another test run may hold the port for a while. */
    private static MediaServer mediaHost() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new MediaServer(8088);
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private void setWriteSettingsAllowed(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) activity().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }


    @Test
    public void opensWithTheTracksOfTheArrays() {
        assertEquals("Playlist 593160", activity().getTitle().toString());
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Bell", text(screen.row(0), R.id.title));
        screen.list().scrollToPosition(3);
        assertEquals("Live radio", text(screen.row(3), R.id.title));
        assertEquals(1, screen.list().getItemDecorationCount());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(4, screen.audioService().getPlaylist().size());
        assertNull(screen.optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysIt() {
        AudioService service = screen.audioService();
        screen.tap(1);
        screen.waitFor(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.track_title).startsWith("Chime"));
        assertTrue(screen.row(1).isActivated());
    }

    @Test
    public void transportControls() {
        AudioService service = screen.audioService();
        click(R.id.play);
        screen.waitFor(service::isPlaying);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        screen.waitFor(service::isPaused);
        assertEquals(View.VISIBLE, activity().findViewById(R.id.play).getVisibility());
        click(R.id.next);
        screen.waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        click(R.id.prev);
        screen.waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);
        SeekBar bar = (SeekBar) activity().findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        screen.idle();
        assertEquals(2, service.getPosition() / 1000);
    }

    @Test
    public void theTrackMenuFollowsPlayback() {
        AudioService service = screen.audioService();
        screen.tap(1);
        screen.waitFor(service::isPlaying);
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
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService().getRepeatMode());
        SharedPreferences prefs = activity().getSharedPreferences(
                "com.mivorio.dev850235.app1031699.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        screen.recreate();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        AssetFileDescriptor afd = activity().getAssets().openFd("Audio593160/playlist_1031699_850235_593160/track2.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

        showTrackInfo(1);
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
        assertEquals("A short chime.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusPage() throws Exception {
        try (MediaServer host = mediaHost()) {
            showTrackInfo(3);
            assertEquals(1, host.requests("live/7.html"));
        }
        assertEquals("Live radio" + NL + NL + "Test song", dialogText(R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 1 (2 unique)" + NL + "Peak listeners: 3" + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aStatusPageThatFailedIsNotFetchedAgain() throws Exception {
        try (MediaServer host = mediaHost()) {
            host.answer("live/7.html", 404, "text/plain", "gone".getBytes("UTF-8"));
            showTrackInfo(3);
            assertEquals("Live radio", dialogText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            screen.idle();
            assertFalse(activity().showingTrackInfo);
            showTrackInfo(3);
            assertEquals(1, host.requests("live/7.html"));
        }
    }

    @Test
    public void setAsNotificationSoundThroughThePermissionFlow() {
        setWriteSettingsAllowed(false);
        screen.select(0, NOTIFICATION);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        setWriteSettingsAllowed(true);
        shadowOf(activity()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.waitFor(() -> Settings.System.getString(activity().getContentResolver(),
                Settings.System.NOTIFICATION_SOUND) != null);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        setWriteSettingsAllowed(true);
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.list().scrollToPosition(3);
        screen.select(3, ALARM);
        assertEquals("A live stream cannot be used as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(screen.runner().get(SetRingtoneService.class));
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        screen.select(0, SHARE);
        assertEquals("Listening to Bell", shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.tap(2);
        screen.waitFor(screen.audioService()::isPlaying);
        screen.option(R.id.share);
        assertEquals("Listening to Remote tone " + TONE,
                shadowOf(activity()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadThenDeleteTheRemoteFile() throws Exception {
        AudioCacheService cache = screen.cacheService();
        assertFalse(hasItem(0, DOWNLOAD));
        try (MediaServer host = mediaHost()) {
            screen.select(2, DOWNLOAD);
            screen.waitFor(() -> cache.hasFile(TONE));
        }
        File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        assertTrue(screen.audioService().isStopped());
        assertEquals(View.VISIBLE, screen.row(2).findViewById(R.id.cache_status).getVisibility());
        assertFalse(hasItem(2, DOWNLOAD));

        screen.select(2, DELETE);
        screen.waitFor(() -> !file.exists() && !cache.hasFile(TONE));
        assertEquals(View.GONE, screen.row(2).findViewById(R.id.cache_status).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        AudioCacheService cache = screen.cacheService();
        AudioService service = screen.audioService();
        try (MediaServer host = mediaHost()) {
            screen.select(2, DOWNLOAD_AND_PLAY);
            screen.waitFor(() -> cache.hasFile(TONE) && service.isPlaying());
        }
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertFalse(service.isStreaming());
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        AudioCacheService cache = screen.cacheService();
        try (MediaServer host = mediaHost()) {
            host.delay("tone.wav", 400);
            // Started without idling, which would wait for the whole download.
            activity().onContextItemSelected(ScreenHarness.item(screen.contextMenu(2), DOWNLOAD));
            screen.runner().deliverStarted();
            long end = System.currentTimeMillis() + 20000;
            while (cache.getItem(TONE).status != CacheItem.CacheItemStatus.DOWNLOADING) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            screen.select(2, CANCEL_DOWNLOAD);
            screen.waitFor(() -> cache.getItem(TONE).status == CacheItem.CacheItemStatus.CANCELLED);
        }
        assertFalse(cache.hasFile(TONE));
        assertFalse(new File(cache.getFilePath(TONE) + ".part").exists());
    }

    @Test
    public void cacheSyncOnStartFixesStaleMarks() throws Exception {
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        File file = new File(map.buildFilePath(TONE));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setFilePath(TONE, file.getAbsolutePath());
        map.setStatus(TONE, CacheItem.CacheItemStatus.DOWNLOADED);

        screen.recreate();
        screen.waitFor(() -> screen.cacheService().hasFile(TONE));
        assertNotNull(ScreenHarness.item(screen.contextMenu(2), DELETE));

        assertTrue(file.delete());
        screen.recreate();
        screen.waitFor(() -> !screen.cacheService().hasFile(TONE));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        showTrackInfo(0);
        screen.recreate();
        assertTrue(activity().showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bell", dialogText(R.id.title_text));
        assertEquals("A short bell.", dialogText(R.id.description_text));
    }
}
