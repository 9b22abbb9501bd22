package com.mivorio.dev850235.app1031699;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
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
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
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

/**
 * The jobs of screen Audio592227 (two assets and a remote .m3u, so the list comes through
 * Audio592227_PlaylistManager), with AudioService and AudioCacheService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio592227Test {

    private static final String TONE = "http://localhost:8088/tone.wav";
    private static final String NL = System.getProperty("line.separator");

    private ScreenHarness screen;

    @Before
    public void setUp() throws Exception {
        // Under Robolectric every source plays for 10 s and an asset's descriptor is known by its offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (MediaServer host = mediaHost()) {
            screen = new ScreenHarness(Audio592227.class);
        }
    }

    @After
    public void tearDown() {
        screen.close();
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private Audio592227 activity() {
        return (Audio592227) screen.activity();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity().findViewById(id).performClick();
        screen.idle();
    }

    private static String dialogText(int id) {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    private void showTrackInfo(int row) {
        screen.select(row, 6);
        screen.waitFor(() -> activity().showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The stand-in media host on port 8088; other test runs may hold the port for a while. */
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
    public void opensWithTheExpandedPlaylistAndLaterLoadsTheSavedOne() {
        assertEquals("Playlist 592227", activity().getTitle().toString());
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Bell", text(screen.row(0), R.id.title));
        assertEquals("Remote tone", text(screen.row(2), R.id.title));
        assertEquals("Live radio", text(screen.row(3), R.id.title));
        assertEquals(1, screen.list().getItemDecorationCount());
        assertEquals(4, screen.audioService().getPlaylist().size());
        assertTrue(activity().getFileStreamPath("Audio592227_playlist.json").exists());
        assertNotNull(screen.optionsMenu().findItem(R.id.refresh));

        screen.close();
        screen = new ScreenHarness(Audio592227.class);   // no media host now: the saved list
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Live radio", text(screen.row(3), R.id.title));
    }

    @Test
    public void tappingARowPlaysIt() {
        AudioService service = screen.audioService();
        screen.tap(1);
        screen.waitFor(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(text(activity().getWindow().getDecorView(), R.id.track_title).startsWith("Chime"));
        assertTrue(screen.row(1).isActivated());
        assertEquals(View.VISIBLE, activity().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseNextAndPrevious() {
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
    }

    @Test
    public void shuffleAndRepeatPersist() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService().getRepeatMode());
        SharedPreferences prefs = activity().getSharedPreferences(
                "com.mivorio.dev850235.app1031699.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        screen.recreate();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException {
        AssetFileDescriptor afd = activity().getAssets().openFd("Audio592227/playlist_1031699_850235_592227/track2.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");

        showTrackInfo(1);
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_text).getVisibility());
        assertEquals("A short chime.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfTheExpandedLiveStreamShowsItsStatusPage() throws Exception {
        try (MediaServer host = mediaHost()) {
            showTrackInfo(3);
            assertEquals(1, host.requests("live/7.html"));
        }
        assertEquals("Live radio" + NL + NL + "Test song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online" + NL + "Listeners: 1 (2 unique)"));
    }

    @Test
    public void setAsNotificationSoundAsksForBothPermissionsThenSetsIt() {
        setWriteSettingsAllowed(false);
        screen.select(0, 2);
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
    public void shareSendsTheTitleAndUrl() {
        screen.select(2, 4);
        Intent share = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone " + TONE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayUsesTheCacheAndDeleteRemovesTheFile() throws Exception {
        AudioCacheService cache = screen.cacheService();
        AudioService service = screen.audioService();
        try (MediaServer host = mediaHost()) {
            screen.select(2, 11);
            screen.waitFor(() -> cache.hasFile(TONE) && service.isPlaying());
        }
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertFalse(service.isStreaming());
        File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        assertEquals(View.VISIBLE, screen.row(2).findViewById(R.id.cache_status).getVisibility());
        assertNull(ScreenHarness.item(screen.contextMenu(2), 12));

        screen.select(2, 19);
        screen.waitFor(() -> !file.exists() && !cache.hasFile(TONE));
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() throws Exception {
        try (MediaServer host = mediaHost()) {
            screen.option(R.id.refresh);
            assertEquals(1, host.requests("playlist.m3u"));
        }
        assertEquals(PlaylistStatus.SAVED, Audio592227_PlaylistManager.getStatus(activity()));
        assertEquals(4, screen.list().getAdapter().getItemCount());
        assertEquals("Remote tone", text(screen.row(2), R.id.title));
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
