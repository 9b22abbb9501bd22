/*
 * Runs soundboard playback on top of AudioService. It supplies its own action strings, sends each
 * start intent by action to the inherited playback methods, and takes or drops audio focus with
 * the call that suits the device's API level. It also turns an "audio becoming noisy" broadcast,
 * such as headphones being unplugged, into a pause. onCreate registers that receiver on the
 * application context and onDestroy unregisters it. Playing again while already playing first
 * seeks the current player back to the start.
 */
package com.mivorio.dev850235.app1031699;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * These action strings are matched in onStartCommand, and the pause one is reused by the noisy
     * receiver.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev850235.app1031699.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev850235.app1031699.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev850235.app1031699.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev850235.app1031699.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev850235.app1031699.soundboard.action.REWIND";
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getPlaybackType() {
        return 2;
    }

    @Override
    final void play(Intent i) {
        // When a sound is already playing and the player can seek, it is moved back to 0 before
        // the base play runs.
        if (playbackState == AudioService.PlaybackState.Playing && player != null
                && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) {
            player.seekTo(0);
        }

        super.play(i);
    }

    @Override
    protected final void onPlay() {

    }

    @Override
    protected final void onStop() {

    }

    @Override
    protected final void onPause() {

    }

    @Override
    protected final void onComplete() {

    }

    @Override
    protected final void onPositionChanged(String key, long newPosition)
    {
    }

    @Override
    protected final void onSourceChanged(String newSource) {
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached in focusRequest, so the same instance is passed when focus is
        // later abandoned. AudioFocusRequest exists from API 26, and the shown callers reach this
        // only under the O check.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // API 26+ requests focus with the request object, older versions with the music stream
        // type. State becomes Focused only when the helper reports success, and a call while
        // already Focused does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != FocusState.Focused && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(getAudioFocusRequest()))
                audioFocus = FocusState.Focused;
        }
        else {
            if (audioFocus != FocusState.Focused && audioFocusHelper != null &&
               audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
                audioFocus = FocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is marked lost only if the helper reports the abandon succeeded; otherwise the
            // state stays Focused.
            if (audioFocus == FocusState.Focused && audioFocusHelper != null &&
                    audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocus = FocusState.NoFocus;
            }
        }
        else {
            if (audioFocus == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                audioFocus = FocusState.NoFocus;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Null until the first getAudioFocusRequest call fills it.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // This code is executed when the user's headphones are disconnected
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is handed straight to onStartCommand in this process rather than
                // started through the system, so only its action matters for routing, which leads
                // to pause(true).
                Intent pauseIntent = new Intent(getPauseAction(),
                        null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev850235.app1031699.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Register a BroadcastReceiver on this service for ACTION_AUDIO_BECOMING_NOISY events
        try {
            // Registered on the application context, so onDestroy must unregister from that same
            // context; any failure here is swallowed and the service runs without noisy handling.
            IntentFilter intentFilter= new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            getApplicationContext().registerReceiver(noisyReceiver, intentFilter);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the BroadcastReceiver on this service for ACTION_AUDIO_BECOMING_NOISY events
        try {
            // unregisterReceiver throws if the receiver was never registered, for example after a
            // failed onCreate registration; that exception is swallowed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action matching none of the branches, does nothing. The last three
        // actions use fixed strings rather than overridable getters.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev850235.app1031699.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev850235.app1031699.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev850235.app1031699.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return Service.START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    /**
     * Runs once the MediaPlayer is prepared: playback is marked as Playing and the notification
     * text becomes the current title followed by the playing label in parentheses. Both are set
     * before updateNotification so the refreshed notification shows them.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }
}
