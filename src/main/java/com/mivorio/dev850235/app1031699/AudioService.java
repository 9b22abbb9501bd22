/*
 * Drives one media player through a playlist in response to intent actions from onStartCommand and
 * direct calls from bound screens, all on the main thread. Each start goes through startTrack,
 * which requests audio focus, picks the track's source and prepares the player; the player then
 * calls back onPrepared, onCompletion or onError, which play on, move to another track or stop.
 * Every state change goes through setPlaybackState, which mirrors it onto the held playlist and
 * broadcasts it. A play request for a playlist the service does not hold is parked in the pending
 * fields while a load PendingIntent runs; onPlaylistLoaded later hands the loaded playlist back on
 * the main thread. The static instance lets manager threads reach the live service.
 */
package com.mivorio.dev850235.app1031699;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist: bundled assets from the playlist's folder, else a file of the
 * download cache, else the track's URL. Commands arrive as intents (or direct calls from bound
 * screens) on the main thread; state changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Mirrored into the held playlist's playerState by setPlaybackState and broadcast by name in
     * EXTRA_STATE.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * requestAudioFocus moves to Focused only on a granted request, and abandonAudioFocus returns
     * to NoFocus only when abandoning succeeds.
     */
    enum FocusState { NoFocus, NoFocusCanDuck, Focused }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.mivorio.dev850235.app1031699.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    private static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    private static final String ACTION_URL = PREFIX + "audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The download cache shared by the screens, the player and SetRingtoneService. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * onError increments retryCount before comparing, so with 3 the first two errors skip to the
     * next track and the third stops playback. The count is reset only when a new playlist comes
     * in through handleUrl or adoptPendingPlaylist.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Set in onCreate and cleared in onDestroy, but only while it still points at this service, so
     * a newer service that replaced it is not cleared by an older one.
     */
    static volatile AudioService instance;

    /**
     * Written only through setPlaybackState, so the playlist mirror and the broadcast stay in step
     * with it.
     */
    volatile PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusState audioFocus = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;
    volatile int retryCount;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * Id of the playlist whose item startTrack last started; isPausedTrack compares it so the same
     * uri in another playlist does not count as the paused track.
     */
    private String currentPlaylistId;
    private volatile boolean streaming;
    private boolean autoStart;
    /**
     * Set only by a non-explicit pause while autoStart is on, and cleared by an explicit pause,
     * stop, startTrack and setAutoStart(false); playIfPaused with a null intent resumes only while
     * it is true.
     */
    private boolean resumeOnFocusGain;
    private String notificationText = "";
    private AudioAttributes audioAttributes;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Main-thread handler used to report an asset that failed to open after startTrack has
     * returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A play request for a playlist this service does not hold yet (download-and-play). */
    private String pendingPlaylistId;
    /**
     * -1 means the request named no track, so adoptPendingPlaylist falls back to the playlist's
     * current index or 0.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Registered only when the play intent names a manager prefix; clearPendingPlaylist
     * unregisters it.
     */
    private BroadcastReceiver pendingReceiver;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    int getServiceType() {
        return 0;
    }

    int getPlaybackType() {
        return 0;
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track comes from the network (neither an asset nor a cached file). */
    boolean isStreaming() {
        // Reports false once stopped, even though a paused stream keeps the flag set.
        return streaming && playbackState != PlaybackState.Stopped;
    }

    boolean hasTrack() {
        AudioPlayer p = player;
        // A player that exists but is not prepared yet (Preparing) does not count as having a
        // track.
        return currentItem != null && p != null && p.isPrepared();
    }

    int getPosition() {
        AudioPlayer p = player;
        return p != null ? p.getPosition() : -1;
    }

    int getDuration() {
        AudioPlayer p = player;
        return p != null ? p.getDuration() : -1;
    }

    String getNowPlayingText() {
        // While a playlist load is pending, its title wins over the item that is still held.
        if (pendingPlaylistId != null && pendingTitle != null) {
            return pendingTitle;
        }
        AudioItem item = currentItem;
        if (item != null) {
            return titleOf(item);
        }
        return getString(R.string.no_track);
    }

    String getCurrentTitle() {
        AudioItem item = currentItem;
        return item != null && item.title != null ? item.title : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very instance (the screens adopt it); null stops and clears. */
    void setPlaylist(Playlist p) {
        if (p == null) {
            stop();
            playlist = null;
            return;
        }
        // The incoming playlist takes over the current playback state, so anything reading its
        // playerState sees the state of the player right away.
        p.playerState = playbackState;
        playlist = p;
    }

    void setAutoStart(boolean b) {
        autoStart = b;
        if (!b) {
            // Turning auto-start off also cancels a resume queued by an earlier non-explicit
            // pause.
            resumeOnFocusGain = false;
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void seekTo(int ms) {
        // The broadcast and the hook carry the requested ms, not a position read back from the
        // player.
        if (player != null && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
            AudioItem item = currentItem;
            onPositionChanged(item != null ? item.uri : null, ms);
        }
    }

    void play(Intent i) {
        // -1 stands for "no track named"; it is resolved further down.
        int index = i != null ? i.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        String playlistId = i != null ? i.getStringExtra(EXTRA_PLAYLIST_ID) : null;
        Playlist p = playlist;
        // A playlist id that differs from the held playlist, or arrives when none is held, defers
        // to waitForPlaylist instead of playing anything held.
        if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
            waitForPlaylist(i, playlistId, index);
            return;
        }
        // Any earlier pending load is dropped, because this request for the held playlist
        // supersedes it.
        clearPendingPlaylist();
        if (p == null) {
            return;
        }
        // Resumes instead of restarting only when paused, the request names no track or the
        // current one, the player is prepared, and the paused item is that same track of this
        // playlist. Example: paused on index 2, a play for index 2 resumes, while a play for index
        // 3 goes to startTrack(3) from the start.
        if (playbackState == PlaybackState.Paused && (index == -1 || p.isCurrentIndex(index)) && hasTrack()
                && isPausedTrack(p, p.getCurrentIndex())) {
            resume();
            return;
        }
        if (index == -1) {
            // With no index named, the current index is used when valid, else the first track.
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        startTrack(index);
    }

    void pause(boolean explicit) {
        // An explicit pause cancels any queued focus resume even when nothing is playing.
        if (explicit) {
            resumeOnFocusGain = false;
        }
        if (playbackState != PlaybackState.Playing || player == null) {
            return;
        }
        // A non-explicit pause remembers autoStart, so a later playIfPaused(null) can resume.
        if (!explicit) {
            resumeOnFocusGain = autoStart;
        }
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        // Read after pausing so the broadcast and the hook get the position the player stopped at.
        int position = player.getPosition();
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        AudioItem item = currentItem;
        onPositionChanged(item != null ? item.uri : null, position);
        onPause();
        updateNotification();
    }

    void skip() {
        Playlist p = playlist;
        // next(MANUAL) returning false, or no playlist held, ends playback.
        if (p != null && p.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(p.getCurrentIndex());
        } else {
            stop();
        }
    }

    void rewind() {
        Playlist p = playlist;
        // previous() is applied unconditionally; only an empty playlist or none held stops
        // instead.
        if (p != null && p.size() > 0) {
            p.previous();
            startTrack(p.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * The playlist stays held and the player object is kept, released only, so startTrack can
     * reuse it.
     */
    void stop() {
        resumeOnFocusGain = false;
        if (player != null) {
            player.release();
        }
        abandonAudioFocus();
        // Removes the notification along with foreground status.
        stopForeground(true);
        streaming = false;
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        onStop();
    }

    /** Plays the intent's data URL as a one-item playlist. */
    void handleUrl(Intent i) {
        Uri data = i != null ? i.getData() : null;
        if (data == null) {
            return;
        }
        String url = data.toString();
        String title = i.getStringExtra(EXTRA_TITLE);
        if (title == null) {
            // Without a title extra, a URL whose path ends in /radio.mp3 gets the title radio.mp3;
            // one with no path segment uses the whole URL.
            title = data.getLastPathSegment() != null ? data.getLastPathSegment() : url;
        }
        // Each array holds one entry for the single track: its URL, title, an empty string and the
        // "stream" value.
        Playlist p = new Playlist.PlaylistExpander(null, title)
                .expand(new String[] {url}, new String[] {title}, new String[] {""}, new String[] {"stream"})
                .build();
        // Cleared first so a pending load cannot later replace this one-track playlist.
        clearPendingPlaylist();
        setPlaylist(p);
        retryCount = 0;
        startTrack(0);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /** Resumes when paused; a null intent (focus regained) only when a resume is still wanted. */
    void playIfPaused(Intent i) {
        // An explicit intent always resumes a paused track; the null intent resumes only when
        // resumeOnFocusGain is set.
        if (!isPaused() || (i == null && !resumeOnFocusGain)) {
            return;
        }
        resume();
    }

    /**
     * Empty hooks for subclasses: onPlay runs after prepare or resume, onStop at the end of stop,
     * onPause after a pause, onComplete before advancing on track end, onPositionChanged after a
     * seek or pause, and onSourceChanged with the chosen path or URL before preparing.
     */
    protected void onPlay() {
    }

    protected void onStop() {
    }

    protected void onPause() {
    }

    protected void onComplete() {
    }

    protected void onPositionChanged(String key, long ms) {
    }

    protected void onSourceChanged(String src) {
    }

    /**
     * Broadcasts even when the state does not change, so repeated calls each reach the screens.
     */
    void setPlaybackState(PlaybackState s) {
        playbackState = s;
        Playlist p = playlist;
        if (p != null) {
            p.playerState = s;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, s.name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlaybackType()));
    }

    void setNotificationText(String text) {
        notificationText = text != null ? text : "";
    }

    /** Foreground while preparing or playing; the notification stays (not foreground) when paused. */
    void updateNotification() {
        PlaybackState s = playbackState;
        if (s == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setOngoing(s != PlaybackState.Paused)
                .build();
        // stopForeground(false) keeps the current notification, and notify then replaces it with
        // the paused text.
        if (s == PlaybackState.Paused) {
            stopForeground(false);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(R.id.audio_playback_notification, notification);
            }
        } else {
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    AudioAttributes getAudioAttributes() {
        // Built once and reused, so the focus request on API 26+ always carries the same
        // attributes object.
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        return audioAttributes;
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Built once with audioFocusHelper as listener; abandonAudioFocus must pass this same
            // request, and the helper must exist (onCreate) before the first call.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Skips repeat requests and calls made before onCreate created the helper.
        if (audioFocus == FocusState.Focused || audioFocusHelper == null) {
            return;
        }
        // API 26+ requests focus with the request object; older versions by music stream type.
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
        // A denied request leaves audioFocus unchanged, and startTrack and resume still go on to
        // play.
        if (granted) {
            audioFocus = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        if (audioFocusHelper == null) {
            return;
        }
        boolean done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus();
        if (done) {
            audioFocus = FocusState.NoFocus;
        }
    }

    /** The player has already started the track. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The title gets the "playing" suffix here, once the player reports the track prepared.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
        onPlay();
    }

    /** From AudioPlayer: the track ended; play the next one by the playlist's rules. */
    void onCompletion(MediaPlayer mp) {
        // The hook runs before the advance, while currentItem still names the track that ended.
        onComplete();
        Playlist p = playlist;
        if (p != null && p.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack(p.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** From AudioPlayer: the track cannot be played; skip it unless errors keep coming. */
    boolean onError(MediaPlayer mp, int what, int extra) {
        // Counted before the check, so MAX_RETRIES bounds the errors seen since the last new
        // playlist, not per track.
        retryCount++;
        AudioItem item = currentItem;
        Log.w(TAG, "Player error " + what + "/" + extra + " for " + (item != null ? item.uri : null));
        String title = item != null ? titleOf(item) : "";
        // Released before moving on so the next startTrack begins with an idle player.
        if (player != null) {
            player.release();
        }
        Playlist p = playlist;
        // Skipping uses MANUAL advance, the same reason a user skip passes to next().
        if (retryCount < MAX_RETRIES && p != null && p.next(Playlist.AdvanceReason.MANUAL)) {
            sendError(title);
            startTrack(p.getCurrentIndex());
        } else {
            // Stopped first: the screens blank the title on Stopped, so the error stays shown.
            stop();
            sendError(title);
        }
        // Returns true in every case.
        return true;
    }

    /** Manager worker thread: a loaded playlist; plays the track of a request waiting for it. */
    static void onPlaylistLoaded(final Playlist p) {
        // Posted to the main thread because the pending fields and the player are used only there;
        // instance is read inside the runnable, so a service destroyed meanwhile is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService s = instance;
                if (s != null && p != null) {
                    s.adoptPendingPlaylist(p);
                }
            }
        });
    }

    /**
     * Manager worker thread: a playlist was expanded. The service takes the expanded list in place
     * of the one it holds with the same id, keeping its modes; the current track plays on.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService s = instance;
                Playlist held = s != null ? s.playlist : null;
                // Replaced only when both ids are non-null and equal; currentItem and the player
                // are left untouched, so the track in progress keeps playing.
                if (held != null && expanded != null && held.id != null && held.id.equals(expanded.id)) {
                    expanded.repeatMode = held.repeatMode;
                    expanded.shuffleMode = held.shuffleMode;
                    s.setPlaylist(expanded);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // API 26+ needs the channel before any notification using CHANNEL_ID is posted; low
        // importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // The helper exists before instance is published, so focus requests from static callbacks
        // find it.
        audioFocusHelper = new AudioFocusHelper(this, this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        clearPendingPlaylist();
        // Clearing pending first unregisters the receiver before stop broadcasts the Stopped
        // state.
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                clearPendingPlaylist();
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                handleUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system will not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** Prepares the track at index: asset, else cached file, else its URL. */
    private void startTrack(int index) {
        Playlist p = playlist;
        // An index with no item stops playback instead of preparing anything.
        final AudioItem item = p != null ? p.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        p.setCurrentIndex(index);
        currentItem = item;
        currentPlaylistId = p.id;
        // A new track cancels any resume queued by a non-explicit pause.
        resumeOnFocusGain = false;
        requestAudioFocus();
        // The player is created once and then released before each new source, so only one source
        // is ever prepared.
        if (player == null) {
            player = new AudioPlayer(this);
        } else {
            player.release();
        }
        String source;
        AssetFileDescriptor afd = null;
        String cached = null;
        if (item.isAsset()) {
            // A playlist folder is joined to the item's path: folder "rock" and uri "a.mp3" open
            // "rock/a.mp3" from the assets.
            source = p.folder != null && p.folder.length() > 0 ? p.folder + "/" + item.uri : item.uri;
            try {
                afd = getAssets().openFd(source);
            } catch (IOException e) {
                Log.w(TAG, "Unable to open asset " + source + ": " + e);
            }
        } else {
            cached = cachedFile(item.uri);
            source = cached != null ? cached : item.uri;
        }
        // Only a non-asset item with no cached copy counts as streaming.
        streaming = !item.isAsset() && cached == null;
        setNotificationText(titleOf(item));
        // Preparing is set before the title and track broadcasts, so screens see the new state
        // along with the new title.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, titleOf(item)));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        updateNotification();
        onSourceChanged(source);
        if (afd != null) {
            player.prepare(afd);
        } else if (item.isAsset()) {
            // An asset that failed to open is reported as an error after startTrack returns, and
            // only if the same item is still preparing, so a newer start cancels the report.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentItem == item && playbackState == PlaybackState.Preparing) {
                        onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        } else {
            // The live-stream flag passes only for items played from their URL; a cached file
            // never gets it.
            player.prepare(source, cached == null && item.type.isLiveStream());
        }
    }

    /** The paused track is the item at index of p (not an equal uri of another playlist). */
    private boolean isPausedTrack(Playlist p, int index) {
        String id = currentPlaylistId;
        // Two null playlist ids also match.
        return (id == null ? p.id == null : id.equals(p.id)) && AudioItem.areSameTrack(currentItem, p.getItem(index));
    }

    private void resume() {
        requestAudioFocus();
        player.resume();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
        onPlay();
    }

    /** Absolute path of the cached copy of uri in the shared cache, or null. */
    private static String cachedFile(String uri) {
        AudioCacheMap map = AudioCacheService.getCache(SHARED_CACHE_FILE);
        if (map == null || uri == null || !map.hasFile(uri)) {
            return null;
        }
        String path = map.getFilePath(uri);
        // An empty recorded path or a file that no longer exists falls back to the URL.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void waitForPlaylist(Intent i, String playlistId, int index) {
        clearPendingPlaylist();
        // Without a load intent the request fails at once with an error; the pending fields stay
        // cleared.
        PendingIntent load = i.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String title = i.getStringExtra(EXTRA_TITLE);
        if (load == null) {
            sendError(title != null ? title : "");
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        // The pending title is broadcast so screens show it while the playlist loads.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, title != null ? title : ""));
        String managerPrefix = i.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            final String errorAction = managerPrefix + "broadcast.ERROR";
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String id = intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
                    // An error for a different playlist id is ignored; an error without an id, or
                    // the not-loaded broadcast, drops the request. Example: waiting for "jazz", an
                    // error for "rock" is ignored, one for "jazz" drops it.
                    if (errorAction.equals(intent.getAction()) && id != null && !id.equals(pendingPlaylistId)) {
                        return;
                    }
                    dropPendingPlaylist();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(errorAction);
            // The category is needed for the filter to match broadcasts that carry
            // CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(pendingReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent fails the request the same way a manager error does.
            dropPendingPlaylist();
        }
    }

    private void adoptPendingPlaylist(Playlist p) {
        // A loaded playlist other than the one awaited is ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(p.id)) {
            return;
        }
        // Captured before clearPendingPlaylist resets it to -1.
        int index = pendingTrackIndex;
        clearPendingPlaylist();
        setPlaylist(p);
        retryCount = 0;
        if (index < 0) {
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        startTrack(index);
    }

    private void dropPendingPlaylist() {
        // Captured before clearPendingPlaylist nulls it, so the error names the requested
        // playlist.
        String title = pendingTitle;
        clearPendingPlaylist();
        sendError(title != null ? title : "");
    }

    private void clearPendingPlaylist() {
        if (pendingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
    }

    private void sendError(String title) {
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
    }

    /** Local broadcast (CATEGORY_DEFAULT) to the screens. */
    private void broadcast(Intent intent) {
        // Screens' filters must include CATEGORY_DEFAULT to receive these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String titleOf(AudioItem item) {
        // An empty title falls back to the uri, and a missing uri to "".
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }
}
