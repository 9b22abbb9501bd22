/*
 * Tests SoundboardService through started intents. Each action goes out as startService with a
 * track-index extra and is run to idle by a ServiceRunner. The bound instance is then asked for
 * its state, current item and position. setUp binds the service and gives it a two-track playlist
 * of remote URLs. It also makes the shadow player report every source as 10 s long. The cases
 * cover the full action sequence, a restart on a repeated PLAY, pausing when audio becomes noisy,
 * and the retry counter after a first track that fails.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Prefix for the soundboard actions and the track-index extra.
     */
    private static final String P = "com.mivorio.dev850235.app1031699.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner();
    private SoundboardService service;

    @Before
    public void setUp() {
        // Every source reports a duration of 10 000 ms with no preparation delay, so preparing
        // succeeds and the position can advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Binding creates the instance the tests inspect; later startService intents reach this
        // same instance.
        service = runner.bind(SoundboardService.class);
        // remote files: the shadow player takes any URL (assets need FileDescriptor access)
        service.setPlaylist(new Playlist.PlaylistExpander("soundboard", "Soundboard")
                .expand(new String[] {"http://localhost:8088/tone.wav", "http://localhost:8088/live/stream.wav"},
                        new String[] {"Bell", "Chime"}, new String[] {"", ""}, new String[] {"file", "file"})
                .build());
    }

    @Test
    public void soundboardActionsDriveThePlayer() {
        // Only the first send picks track 0; later sends pass -1 rather than an index.
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // PLAY is expected to request full audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY_IF_PAUSED", -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send("SKIP", -1);
        // SKIP moves from Bell to Chime, and REWIND moves back.
        assertEquals("Chime", service.getCurrentItem().title);
        send("REWIND", -1);
        assertEquals("Bell", service.getCurrentItem().title);
        send("PAUSE_IF_PLAYING", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY", -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The URL action carries the stream as the intent's data and is expected to start playing
        // that exact URI.
        app.startService(new Intent(P + "soundboard.action.URL", Uri.parse("http://localhost:8088/live/stream.wav"),
                app, SoundboardService.class));
        runner.runUntilIdle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8088/live/stream.wav", service.getCurrentItem().uri);
    }

    @Test
    public void playWhilePlayingRestartsFromZero() {
        send("PLAY", 0);
        // Advancing the main looper's clock by 3 s moves the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(service.getPosition() >= 3000);
        send("PLAY", -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Bell", service.getCurrentItem().title);
        // Under 100 ms shows the repeated PLAY restarted the track instead of continuing from
        // about 3000 ms.
        assertTrue(service.getPosition() < 100);
    }

    @Test
    public void headphonesUnpluggedPause() {
        send("PLAY", 0);
        // Sent as an ordinary app broadcast; the service must react by pausing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runner.runUntilIdle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void aTrackThatPlaysAfterAnErrorResetsTheRetries() {
        // Setting Bell's source throws, so PLAY on track 0 fails and the service is expected to
        // move on to Chime.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8088/tone.wav"),
                new IOException("unreachable"));
        send("PLAY", 0);
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Once Chime plays, the retry count is expected back at zero.
        assertEquals(0, service.retryCount);
    }

    private void send(String action, int track) {
        // The action name is appended to the prefix, and the index travels as an int extra.
        app.startService(new Intent(P + "soundboard.action." + action, null, app, SoundboardService.class)
                .putExtra(P + "extra.TRACK_INDEX", track));
        runner.runUntilIdle();
    }
}
