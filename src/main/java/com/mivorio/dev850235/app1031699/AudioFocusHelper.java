package com.mivorio.dev850235.app1031699;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService and applies focus changes to it: a loss
 * pauses, a transient loss pauses until focus comes back, ducking lowers the volume.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Volume while another app has focus but lets us duck: one fifth of full.
     */
    private static final float DUCK_VOLUME = 0.2f;

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context c, AudioService s) {
        audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        service = s;
    }

    /** API 26: true only when the focus is granted at once. */
    boolean requestFocus(AudioFocusRequest r) {
        return audioManager != null
                && audioManager.requestAudioFocus(r) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Pre-API 26 form with this helper as the listener; release it with abandonFocus().
     */
    boolean requestFocus(int streamType) {
        return audioManager != null
                && audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Must be given the same request that was passed to requestFocus.
     */
    boolean abandonFocus(AudioFocusRequest r) {
        return audioManager != null
                && audioManager.abandonAudioFocusRequest(r) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager != null
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses as the user would: focus coming back does not resume.
                service.pause(true);
                service.audioFocus = AudioService.FocusState.NoFocus;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Unlike a permanent loss, this pause is not marked as the user's, so a later gain
                // may resume.
                service.pause(false);
                service.audioFocus = AudioService.FocusState.NoFocus;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Playback continues at reduced volume; the gain case restores full volume.
                if (service.player != null) {
                    service.player.setVolume(DUCK_VOLUME);
                }
                service.audioFocus = AudioService.FocusState.NoFocusCanDuck;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (service.player != null) {
                    service.player.setVolume(1.0f);
                }
                service.audioFocus = AudioService.FocusState.Focused;
                // A null intent marks a resume after focus loss: the service honours it only
                // with auto start on and no explicit pause since.
                service.playIfPaused(null);
                break;
            default:
                break;
        }
    }
}
