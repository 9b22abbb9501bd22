package com.mivorio.dev850235.app1031699;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

/**
 * Wraps one android.media.MediaPlayer per track for AudioService: prepares asynchronously, starts
 * when prepared, and forwards prepared, completion and error events to its owner on the main thread.
 */
class AudioPlayer {

    enum PlayerCommand { SEEK_TO }

    private static final String TAG = "AudioPlayer";

    private final AudioService owner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean live;
    private float volume = 1.0f;

    AudioPlayer(AudioService owner) {
        this.owner = owner;
    }

    /** Plays a bundled asset; the descriptor is closed once handed to the player. */
    void prepare(AssetFileDescriptor afd) {
        MediaPlayer mp = newPlayer(false);
        try {
            // The AssetFileDescriptor overload exists from API 24; before that, offset and length
            // select the asset's bytes within the descriptor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mp.setDataSource(afd);
            } else {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(mp, e);
        } finally {
            try {
                afd.close();
            } catch (Exception e) {
                // the player keeps its own copy of the descriptor
            }
        }
    }

    /** Plays a local file path or an http(s) URL; a live stream has no duration and cannot seek. */
    void prepare(String pathOrUrl, boolean live) {
        MediaPlayer mp = newPlayer(live);
        try {
            mp.setDataSource(pathOrUrl);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(mp, e);
        }
    }

    boolean supports(PlayerCommand c) {
        // Seeking needs a prepared, non-live player; callers check this before every seek.
        return c == PlayerCommand.SEEK_TO && prepared && !live;
    }

    void seekTo(int ms) {
        if (supports(PlayerCommand.SEEK_TO)) {
            mediaPlayer.seekTo(ms);
        }
    }

    void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void resume() {
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /** Volume of the current and later tracks (lowered while another app may duck us). */
    void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                // applied when the next track is prepared
            }
        }
    }

    void release() {
        MediaPlayer mp = mediaPlayer;
        // The field is cleared before release so that a late callback from mp fails the p !=
        // mediaPlayer checks.
        mediaPlayer = null;
        prepared = false;
        if (mp != null) {
            mp.release();
        }
    }

    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        if (!prepared || live) {
            return -1;
        }
        int duration = mediaPlayer.getDuration();
        // MediaPlayer can report a negative duration when it is unknown; every negative value
        // becomes -1.
        return duration >= 0 ? duration : -1;
    }

    boolean isPrepared() {
        return prepared;
    }

    private MediaPlayer newPlayer(boolean live) {
        // At most one MediaPlayer exists: the previous one is released before a new one is made.
        release();
        this.live = live;
        final MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setAudioAttributes(owner.getAudioAttributes());
        mp.setWakeMode(owner.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // The stored volume carries a ducked level over to the next track.
        mp.setVolume(volume, volume);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                // Events from a player that was already replaced are dropped.
                if (p != mediaPlayer) {
                    return;
                }
                // Set before start and before the owner is told, so hasTrack and getPosition are
                // valid inside owner.onPrepared.
                prepared = true;
                p.start();
                // Reset here: SoundboardService overrides onPrepared without calling super.
                owner.retryCount = 0;
                owner.onPrepared(p);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p == mediaPlayer) {
                    owner.onCompletion(p);
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                if (p != mediaPlayer) {
                    // true marks the error as handled, so MediaPlayer does not follow it with
                    // onCompletion for the stale player.
                    return true;
                }
                prepared = false;
                return owner.onError(p, what, extra);
            }
        });
        return mp;
    }

    /** A source that cannot be set is reported like a player error, after the current command. */
    private void failed(final MediaPlayer mp, Exception e) {
        Log.w(TAG, "Unable to prepare: " + e);
        // Posted, so owner.onError never runs inside the prepare call that startTrack is still
        // executing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dropped if another track was prepared before the post ran.
                if (mp == mediaPlayer) {
                    prepared = false;
                    owner.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            }
        });
    }
}
