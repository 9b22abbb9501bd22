/*
 * Shows a fixed list of audio tracks and drives playback through a bound AudioService. It tracks
 * each track's download state through a bound AudioCacheService, and it can hand a track to
 * SetRingtoneService to become the ringtone, notification sound or alarm sound. The playlist is
 * built directly from string-array resources, or, when it is expandable, it is loaded or expanded
 * by Audio593164_PlaylistManager, whose results come back as local broadcasts. onStart binds both
 * services and registers four local receivers, and onStop undoes all of it, so code outside that
 * window must allow for null service fields. Service broadcasts keep the seek bar, times, title
 * and play/pause buttons current, while PlaylistCacheTask reconciles cache entries with the list
 * in the background. Track info is fetched asynchronously behind progress dialog 3, shown in
 * dialog 2, and its fields survive activity recreation through the saved-state bundle.
 */
package com.mivorio.dev850235.app1031699;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-tap and long-press
 * listener, so all list interaction comes back into this activity.
 */
public class Audio593164 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Group ids for the track context menu. Each entry uses its group id to choose the action, and
     * its item id carries the track index that onContextItemSelected reads back.
     */
    public static final int MENU_TYPE_RINGTONE = 1;
    public static final int MENU_TYPE_NOTIFICATION = 2;
    public static final int MENU_TYPE_ALARM = 3;
    public static final int MENU_TYPE_SHARE = 4;

    /**
     * Group id of the track-info entry. Choosing it sets pendingItem and opens progress dialog 3.
     */
    static final int MENU_TYPE_VIEW_TRACK_INFO = 6;

    /**
     * Request codes for the storage-permission request. Each is kept in pendingRequestCode and is
     * mapped to a RingtoneManager sound type once the permission result arrives.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    /**
     * Playlist file name that the playlist manager uses for load, save and expand, and inside the
     * pending load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio593164_playlist.json";
    /**
     * The cache service is first switched to DEFAULT_CACHE_FILENAME, and CACHE_FILENAME is then
     * merged into it when the service connects.
     */
    private static final String CACHE_FILENAME = "Audio593164_cache.dat";
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Preference file holding the shuffle and repeat modes, stored as enum names under the two
     * keys below.
     */
    private static final String PREFS_NAME = "com.mivorio.dev850235.app1031699.AudioActivity";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    private static boolean ENABLE_TRACK_MENU = true;

    /**
     * Shared by every instance because it is static. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Most methods check it for null, because
     * broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true as soon as bindService reports that a bind was requested, before the connection
     * exists. onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is tracked. startCacheSync cancels the old task before replacing it,
     * and onStop cancels it and clears it.
     */
    private PlaylistCacheTask syncTask;
    private View trackInfoView;
    /**
     * Track-info values shown by dialog 2. They are written to the saved-state bundle and restored
     * in onCreate, so an open dialog comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 is up. It is saved as a parcelable; when
     * onCreate restores it, the playlist is loaded with a maximum age of zero.
     */
    AudioItem pendingItem;
    /**
     * Running loader for the pending item. Cancelling the progress dialog or destroying the
     * activity cancels it and clears it.
     */
    TrackInfoLoader pendingInfoTask;
    /**
     * Last URL recorded as having bad HTML. isNewUrl compares against it to decide whether a
     * live stream's info page must be fetched again.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand, rather than one built in place.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean activityRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when needRefreshAction is set. A progress request that
     * arrives before the menu exists sets refreshProgressPending instead, and onCreateOptionsMenu
     * replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and cancel listener reset it.
     */
    boolean showingTrackInfo;
    /**
     * Current list. When the service already holds a list that isSameList reports as equal, this
     * field is replaced by the service's instance, so index and mode changes made here are seen by
     * the service.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id for the app name, used in the fallback share text. -1 means it has not been
     * resolved yet.
     */
    int appNameId = -1;
    /**
     * Carries a sound-setting request across the write-settings screen and the permission dialogs.
     * -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Starting colors only; applyThemeColors replaces both during onCreate and again whenever a
     * toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created when the activity is constructed, so posted work runs on the thread that created the
     * activity, whichever thread posts it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent, or -1. It is used once, in onServiceConnected
     * or refreshList, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, it reconciles playlists. If the service already has a non-empty list equal to
     * ours, the service's instance is adopted; if it has none, ours is handed over. Any pending
     * auto play then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object. The checks below allow for
            // audioService still being null after this line.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this same list shows the paused state by blinking the
            // current-time view.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty service list is treated like no list, so ours replaces it.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    // Service already has a playlist.  See if it's the same as ours
                    if (playlist.isSameList(oldPlaylist)) {
                        // Adopts the service's object, so both sides share one index and one set
                        // of modes; the adapter is pointed at the same object.
                        playlist = oldPlaylist;
                        // Every hand-off to the service clears its retry count and turns auto
                        // start off, the same pattern used in playTrackAt and the context-menu
                        // actions.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // Service does not have a playlist.  Set it to ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track index takes precedence over autoPlayPending. Both are cleared,
                // so auto play happens at most once for each launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn after connecting because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            updateModeIndicators();
        }

        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, its file is switched and merged, and a cache sync starts;
     * PlaylistCacheTask does nothing without this service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The switch comes first and the merge second; this order decides which file is active
            // while the merge runs.
            audioCacheService.switchFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.mergeCache(CACHE_FILENAME);
            startCacheSync();
        }

        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The controller depends on the cache service, so it is dropped when the service goes away.
            cacheController = null;
        }
    };

    /**
     * Despite the name, it blinks the current-time view, not the title. Each tick flips that
     * view's visibility, and the tick is skipped until the view has been looked up.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }

    });

    /**
     * Polls the playback position once a second. It posts itself again only while the service
     * reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // onStop nulls seekBar, which also ends the loop.
            if (seekBar == null) {
                return;
            }
            int seek = audioService.getPosition();
            // -1 means the position is unknown, so the label shows 0:00. ProgressBar clamps the -1
            // progress to its minimum.
            if (seek != -1) {
                seekBar.setProgress(seek);
                setCurrentTime(TimeFormatter.format(seek));
            }
            else {
                seekBar.setProgress(seek);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the controls and the list, restores saved state, then chooses where the playlist
     * comes from: storage through the playlist manager, direct construction from resources, or
     * waiting for a manager broadcast that is already on its way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593164_activity_title);

        // The controls are inflated from a stub. NO_ID keeps the inflated root's own id instead of
        // giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
        // lazily. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Not null-checked; the layout set by setContentView must contain this list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

        // Resolved only once, because -1 marks the value as not yet known.
        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameId(this);
        }

        // Records that a track-info request was cut off by recreation, so the playlist is reloaded
        // without an age limit below.
        boolean hadPendingItem = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState exactly.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadPendingItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back right away, before any service connection can replace
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables explicit auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Three paths. With the manager idle and the list expandable, the list is loaded from
        // storage. With the manager idle and the list not expandable, it is built here. With the
        // manager busy, its broadcast will deliver the list.
        if (!Audio593164_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio593164_track_types,
                    R.array.Audio593164_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A showing or interrupted track-info dialog requests a maximum age of 0.
                // Otherwise it is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist((showingTrackInfo || hadPendingItem) ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // Built from the four resource arrays, with the same path and id (this class's
                // name) that expandPlaylist uses, so both routes produce lists with the same
                // identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio593164/playlist_1031699_850235_593164";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio593164_track_files,
                        R.array.Audio593164_track_titles,
                        R.array.Audio593164_track_descriptions,
                        R.array.Audio593164_track_types);
                // The shuffle and repeat modes come from preferences, so a rebuilt list keeps the
                // user's last choice.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                // Installs or updates the adapter, starts a cache sync, and may start auto play.
                refreshList();
            }
        }
        else {
            // Computed only on first creation. On recreation the saved PlaylistIsExpandable value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio593164_track_types,
                        R.array.Audio593164_track_files);

                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expansion; a plain load in progress shows nothing.
            if (Audio593164_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stored in lastRotation for later comparison.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take the active color from the toolbar theme rather than
        // from a swatch.
        applyThemeColors(-1);
    }

    private String getNowPlayingText(AudioItem playingItem) {
        String nowPlaying = "";
        if (playingItem != null &&
                playingItem.title != null &&
                playingItem.title.length() > 0) {
            nowPlaying = playingItem.title;
            String album = playingItem.album;
            final boolean hasAlbum = album != null && album.length() > 0;
            String artist = playingItem.artist;
            final boolean hasArtist = artist != null && artist.length() > 0;
            String copyright = playingItem.copyright;
            final boolean hasCopyright = copyright != null && copyright.length() > 0;
            if (hasAlbum || hasArtist || hasCopyright) {
                nowPlaying += " (";
                if (hasAlbum) {
                    nowPlaying += album;
                    if (hasArtist) {
                        nowPlaying += ", " + artist;
                    }
                    if (hasCopyright) {
                        nowPlaying += ", " + copyright;
                    }
                }
                else if (hasArtist) {
                    nowPlaying += artist;
                    if (hasCopyright) {
                        nowPlaying += ", " + copyright;
                    }
                }
                else if (hasCopyright) {
                    nowPlaying += copyright;
                }
                nowPlaying += ")";
            }
            // The URL is appended after a space only when the item says it is shareable.
            if (playingItem.hasShareableUrl()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += playingItem.uri;
            }
        }
        else if (playingItem != null &&
                playingItem.uri != null &&
                playingItem.uri.length() > 0) {
            // An item without a title falls back to its uri alone. A null item leaves the text
            // empty.
            nowPlaying = playingItem.uri;
        }
        // Always goes through the listening_to string, even when nowPlaying is still empty.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Starts playback of one row. It sets the index on our list, looks the item up through the
     * adapter, hands the list to the service, and sends a play intent that carries the index. It
     * returns without doing anything further when there is no item or no service.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The index is set before the checks below, so it changes even when the method returns
            // early.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // The index is used as an adapter position; a missing adapter or an unknown position stops
        // the call.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
        }
        else {
            return;
        }
        // The action and class come from the connected service itself, so the intent reaches the
        // service that is already bound.
        Intent startIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TRACK_INDEX", trackIndex);
        startService(startIntent);
        // Clearing the cached view makes the next updatePlaybackUi rewrite the title, because that
        // method refreshes the title whenever trackTitleView is null.
        trackTitleView = null;

        // Binds if the service is not yet bound, so that its broadcasts and state can reach this
        // screen; otherwise it redraws at once.
        if (!serviceBound) {
            // Bind to the service, so our broadcast receiver will work
            serviceBinding = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative positions from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action and its
     * item id is the row index. The entries shown depend on the enabled flags, telephony, cache
     * state and whether the row is the service's current track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added for an out-of-range index or a missing list, so the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is offered only for a real item; otherwise the menu header falls back to
            // a generic title.
            menu.add(MENU_TYPE_VIEW_TRACK_INFO,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, which hasTelephony assumes when no
        // TelephonyManager is available.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_TYPE_RINGTONE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_TYPE_NOTIFICATION,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_TYPE_ALARM,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareItemEnabled) {
            menu.add(MENU_TYPE_SHARE,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share);
        }
        // The remaining entries, groups 11 to 19, depend on cache and playback state and are
        // dispatched by number in onContextItemSelected.
        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null) {
            // Only downloadable tracks that are not live streams count as remote and can be
            // cached.
            boolean remote = trackItem.isDownloadable() && !trackItem.type.isLiveStream();
            // Without the cache service or a cache entry, the status is treated as NONE.
            CacheItem.CacheItemStatus cacheStatus = (audioCacheService != null && audioCacheService.hasEntry(trackItem.uri))
                    ? audioCacheService.getItem(trackItem.uri).status : CacheItem.CacheItemStatus.NONE;
            // Busy means the track is queued or already downloading, which swaps the download
            // entries for a cancel entry.
            boolean busy = cacheStatus == CacheItem.CacheItemStatus.QUEUED || cacheStatus == CacheItem.CacheItemStatus.DOWNLOADING;
            boolean cached = audioCacheService != null && audioCacheService.hasFile(trackItem.uri);
            // thisList is false when there is no service, so current is false too. That keeps the
            // audioService calls below from running on a null service.
            boolean thisList = audioService != null && playlist.isSameList(audioService.getPlaylist());
            boolean current = thisList && playlist.isCurrentIndex(trackIndex);
            // Download-and-play (11) and download-only (12) are offered for remote tracks that are
            // neither cached nor busy.
            if (remote && !cached && !busy) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
            if (busy) {
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play (14) appears unless this row is the service's current track and is playing.
            if (!(current && audioService.isPlaying())) {
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            }
            // Queue (15) appears when the service plays a different row of this same list.
            if (thisList && !current && audioService.isPlaying()) {
                menu.add(15, trackIndex, 0, R.string.audio_context_menu_queue);
            }
            // Pause (16) and Stop (17) apply only to the current row; Stop also needs the service
            // not to be stopped already.
            if (current && audioService.isPlaying()) {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            // Reset position (18) needs a service, and either the row is current or the cache has
            // an entry for it whose saved progress can be cleared.
            if (audioService != null && (current || (audioCacheService != null && audioCacheService.hasEntry(trackItem.uri)))) {
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
            }
            // Delete (19) appears only when the cache reports a file for the track.
            if (cached) {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_file);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navigation helper, with the "material" tag, whether a parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, the flow continues to the
     * storage-permission step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and mode toggles. Play, pause and stop need a connected
     * service. Prev and next fall back to moving our own list's index when the service is on
     * another list or is missing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Hands our list to the service, then plays our current index, or 0 without a list, with
        // player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(
                        audioService.getRewindAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(
                        audioService.getSkipAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index. A value of -1 marks a menu item that did not come
        // from onCreateTrackContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id chooses the action, using the MENU_TYPE constants or the numbered groups 11
        // to 19 from onCreateTrackContextMenu.
        int menuType = item.getGroupId();

        switch (menuType) {
            // Stores the item and opens progress dialog 3; onPrepareDialog for that id then picks
            // and starts the loader.
            case MENU_TYPE_VIEW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Setting a system sound takes two steps. Write-settings access is checked first,
            // through the system screen, then storage permission; requestSoundPermission finishes
            // the job once both are in place.
            case MENU_TYPE_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
                    }
                    else {
                        requestSoundPermission(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;

            case MENU_TYPE_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    }
                    else {
                        requestSoundPermission(SET_NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;

            case MENU_TYPE_ALARM:
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, trackIndex);
                    }
                    else {
                        requestSoundPermission(SET_ALARM_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;

            // Shares the row's text through an ACTION_SEND chooser, or shows a toast when the item
            // or the list is missing.
            case MENU_TYPE_SHARE:
                if (shareItemEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String shareText = getNowPlayingText(shareItem);

                            // Falls back to the app name when the built text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a pending play intent that the cache service fires when the download
            // finishes, so playback starts from the cached copy.
            case 11:
                // Download the track and start playing it once it is cached
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, because PendingIntent
                        // matching ignores extras; reusing a code could return an earlier intent
                        // with stale extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        // The action string and class are named directly rather than taken from
                        // audioService, because this path also runs when no service is connected.
                        Intent playIntent = new Intent(
                                "com.mivorio.dev850235.app1031699.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        // The playlist id, the manager prefix and a pending load intent for
                        // PLAYLIST_FILENAME let the play request find or reload this list even
                        // after this activity is gone.
                        playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio593164_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio593164_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags 0: any existing PendingIntent that matches is reused as it is.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, it is called directly. Otherwise the
                        // service is started with a DOWNLOAD intent that carries the URI, the
                        // autoplay flag and the pending play intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.uri,
                                    false,
                                    true,
                                    playPendingIntent);
                        }
                        else {
                            Intent startIntent = new Intent(
                                    "com.mivorio.dev850235.app1031699.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", trackItem.uri);
                            startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(startIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download only: AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        }
                        else {
                            Intent startIntent = new Intent(
                                    "com.mivorio.dev850235.app1031699.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", trackItem.uri);
                            startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            // Cancel works only through a bound cache service; without one the choice does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Play and Queue both restart playback at this row; this method treats Queue no
            // differently from Play.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The current-track check is repeated because playback may have moved on since the
            // menu was built.
            case 16:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    // Pause if this is the currently-playing track
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent startIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
                break;

            // Stop uses the same guard as pause, so a stale menu cannot stop a different track.
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent startIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
                break;

            // For the service's current row, it seeks to 0 and also clears the saved progress. For
            // other rows only the saved cache progress is cleared. Rows redraw only when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        // Without a cache service, a non-current row has nothing to reset, and
                        // changed stays false.
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when bound, or through a DELETE intent to the cache
            // service otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {
                            Intent startIntent = new Intent(
                                    "com.mivorio.dev850235.app1031699.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", trackItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;

            // Unknown groups go to the superclass, and only they return its result; every handled
            // group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Managed dialogs: id 2 is the track-info view and id 3 is the progress dialog shown while
     * info loads. Both are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog, updateTrackInfoPanel and onSaveInstanceState
                // can reach the same view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();

            // Cancelling the progress dialog cancels the loader, clears the request and removes
            // the dialog. A later showDialog(3) then builds a new dialog and runs onPrepareDialog
            // again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling leaves pendingItem and the dialog
                        // registration as they are.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins share to the action bar when enabled and keeps the refresh item only when
     * needRefreshAction is set. A refresh progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When share is disabled the item is removed from the menu entirely.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request recorded by showRefreshProgress before refreshMenuItem
            // existed.
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info loader so its listener does not post back to a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles option items. Items handled here return true; everything else goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // No jump is performed here; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position and index first, so refreshList can scroll back once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices from the menu apply only when a list exists, and they show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the playing item's URL when it is shareable. Without a service track, our
            // list's current item is used; the app name is the last fallback.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getCurrentIndex returning -1 means no current item, so that branch is
                    // skipped.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Reached when the service has a track but gives neither usable text nor a
                // shareable URL, and when nothing is playing or selected.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(
                        Intent.EXTRA_TEXT, shareText);

                startActivity(sharingIntent);

                handled = true;
                break;

            // The shuffle items leave handled false, so after changing the mode they are also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Counted as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            // Invoke the superclass to handle it.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and player state on every pause, so the scroll offset survives any
     * later restart.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityRetained = false;
    }

    /**
     * Fills the managed dialogs just before they are shown. Dialog 2 gets its sections from the
     * trackInfo fields; dialog 3 starts the loader that matches the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The dialog view is reused between showings, so every section is explicitly set visible
        // or gone. Otherwise the previous track's sections could linger.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title placeholder instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Each section is a heading, a divider line and a text view, shown or hidden
                // together depending on whether its field has text.
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its content.
                        // Scrolling earlier would have no content height to move within.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        }
        else if (id == 3) {
            // Chooses a loader. Live streams fetch HTML only when the URL differs from
            // lastBadUrl. Assets are read through a file descriptor. Anything else goes through
            // MetadataLoader. Each loader's listener ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams, an unchanged URL shows the dialog at once with an empty result
                // and does no network work.
                if (item.type.isLiveStream()) {
                    if (!isNewUrl(item.uri)) {
                        showTrackInfo(item, FileResult.empty());
                        return;
                    }
                    pendingItem = item;
                    // The HTML loader's listener receives the result and passes it on to
                    // showTrackInfo.
                    HtmlLoader htmlLoader = new HtmlLoader(new TrackInfoResultListener(this, item));
                    pendingInfoTask = htmlLoader;
                    htmlLoader.execute(item.uri);
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                // Asset tracks are opened through the asset manager, with the playlist's folder in
                // front of the name. For example, folder "audio" and uri "a.mp3" open
                // "audio/a.mp3"; a null or empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(listener);
                    pendingInfoTask = loader;
                    try {
                        String trackFile = item.uri;
                        String folder = playlist.folder;
                        String filename = folder != null && !"".equals(folder) ?
                                folder + "/" + trackFile :
                                trackFile;
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                        loader.execute(assetFileDescriptor);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // All other items are read by MetadataLoader from their uri.
                MetadataLoader metadataLoader = new MetadataLoader(listener);
                pendingInfoTask = metadataLoader;
                metadataLoader.execute(item.uri);
                return;
            }
            // With no pending item, a posted task removes the progress dialog and shows a toast.
            if (handler != null) {
                handler.post(new ShowTrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Converts a loader result into the dialog fields. With a real result, the song title goes two
     * lines below the track title, and a five-line status block is built. Without one, only the
     * track title and the description remain.
     */
    private void populateTrackInfo(AudioItem item, FileResult info) {
        String shoutcast;
        // Compared by reference with FileResult.empty(), so only that instance counts as no
        // result.
        if (info != null && info != FileResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, title "Station" and song "Tune" give "Station", two line separators,
            // then "Tune". An empty song title leaves just "Station".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    item.title;

            // A nonzero status reads as online. The lines that follow give current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            shoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so their sections are hidden in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track-info request. The request fields are cleared at once; the dialog work is
     * posted to the handler, so it runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final FileResult info) {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    // The fields are filled before showDialog(2), because onPrepareDialog reads
                    // them while preparing the view.
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Marks the track-info request as finished (as showTrackInfo does first) and clears the old
     * values.
     */
    void resetTrackInfo() {
        pendingInfoTask = null;
        pendingItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Called after the track-info fields are set: nulls become empty, and new info opens at the
     * top.
     */
    void applyTrackInfo() {
        if (trackInfoTitle == null) {
            trackInfoTitle = "";
        }
        if (trackInfoArtist == null) {
            trackInfoArtist = "";
        }
        if (trackInfoAlbum == null) {
            trackInfoAlbum = "";
        }
        if (trackInfoYear == null) {
            trackInfoYear = "";
        }
        if (trackInfoShoutcast == null) {
            trackInfoShoutcast = "";
        }
        if (trackInfoDescription == null) {
            trackInfoDescription = "";
        }
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes an open track-info view; the following showDialog(2) fills its sections.
     */
    void updateTrackInfoPanel() {
        // Does nothing unless dialog 2 is marked showing and its view has been inflated.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title));
        }
        // The scroll is posted so it applies after the view's next layout pass.
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            scrollView.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }

            });
        }
    }

    /**
     * Starts a new PlaylistCacheTask, cancelling a running one, once both the playlist and the
     * cache service are there.
     */
    private void startCacheSync() {
        // The task reads both the playlist and the cache service, so it starts only when both
        // exist. It is called from refreshList, when the cache service connects and when the cache
        // reports LOADED.
        if (playlist == null || audioCacheService == null) {
            return;
        }
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        // A new task object each time, because an AsyncTask can execute only once.
        syncTask = new PlaylistCacheTask();
        // Set before execute, because doInBackground reads every field through this reference.
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Marks the submenu entry that matches the current modes. For example, RepeatMode ONE_TRACK
     * checks repeat_mode_single, and OFF or any other mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int currentId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(currentId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int currentId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = subMenu.findItem(currentId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The permission result carries only the request code, so the track comes from
     * pendingTrackIndex. A denial does nothing, and the pending request is cleared after every
     * result, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, it rereads the manager's saved status. EXPANDED starts a new
     * expansion; SAVED reloads from storage with a one-day maximum age (86,400,000 ms). Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio593164_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back, under the same keys, including the pending item and
     * the track-info fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and the cache service and registers the four local receivers, each
     * guarded so a repeated onStart does not register twice. The playback controls are then
     * redrawn.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so onStop unbinds even if the connection has
        // not arrived yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev850235.app1031699.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The stored flag is bindService's return value: true means a bind was requested, not
            // that the service is connected.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev850235.app1031699.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            // Every cache broadcast is registered under the same action prefix;
            // AudioCacheServiceReceiver redraws the rows for each of them.
            for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                    "ALREADY_IN_CACHE", "CANCELLED", "ERROR", "LOADED", "SAVED"}) {
                intentFilter.addAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast." + action);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Five playback actions are registered; AudioServiceReceiver does nothing for
        // TRACK_CHANGED.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev850235.app1031699.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev850235.app1031699.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev850235.app1031699.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev850235.app1031699.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev850235.app1031699.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev850235.app1031699.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Draws with whatever service reference is held now; onServiceConnected draws again once
        // the binding completes.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager is busy, cancels the sync
     * task, unbinds both services, unregisters all receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is saving or expanding, so this save is not queued
        // behind that work.
        if (playlistExpandable &&
                !Audio593164_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even if only a bind request is outstanding, using the same connection object
        // that was passed to bindService.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // The cache service reference is dropped so that menus and sync calls made after a
            // restart see no service until it connects again; audioService is left in place here.
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping seekBar also ends the progressUpdater loop, and trackTitleView is looked up
        // again next time.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears any pending request.
        hideRefreshProgress();
    }

    /**
     * -1 means no toolbar color was found, so the controls keep their background; the accent
     * color, or -1, is passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentSwatchColor) {
        boolean toolbarChanged = toolbarSwatchColor != -1;
        if (toolbarChanged) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Colors the controls. The active color is the accent swatch, or the toolbar theme's text
     * color when the argument is -1. The inactive color is that theme's secondary text color
     * derived from it.
     */
    private void applyThemeColors(final int accentSwatchColor) {
        if (accentSwatchColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = accentSwatchColor;
        }
        // Without a toolbar theme attribute, inactive equals active, so the mode indicators look
        // the same whether on or off.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(
                    ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Transport buttons and time labels use the active color; the shuffle and repeat
        // indicators start inactive until updateModeIndicators sets them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(activeColor);
        }

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE in the active color;
     * only the sequential and default cases reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon. Only OFF
     * is drawn in the inactive color; the final setColorFilter replaces the primary-color filter
     * set in the ALL_TRACKS case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reads both modes fresh, from preferences first, and redraws both indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies a shuffle mode to our list and to the service's list, updates the indicator, stores
     * the mode, then shows the message if there is one. Turning shuffle on reshuffles our list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list may be the same object as ours after onServiceConnected, or a
        // different one.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when there is no local list or hasSameOrder
            // reports a different order; when the orders match, the order just produced above is
            // kept.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored as the enum name under PREF_KEY_PLAYLIST_MODE; commit writes it synchronously, so
        // the next getShuffleMode sees it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, then on our list, then stores it under
     * PREF_KEY_REPEAT_MODE. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses a single Toast, so quick repeated mode changes replace its text instead of queuing a
     * series of toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        // Created with empty text on first use; setText then fills it.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Starts a manager expansion of the resource playlist. The result arrives as
     * PLAYLIST_EXPANDED, or as an ERROR whose status is ERROR_EXPANDING, and either one hides the
     * spinner started here.
     */
    void expandPlaylist() {
        Intent startIntent = new Intent(
                "com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio593164_PlaylistManager.class);

        // A list built with the same path, id and modes as in onCreate is published to the manager
        // before the expand request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio593164/playlist_1031699_850235_593164";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // Published through the manager's static setter rather than as an intent extra.
        Audio593164_PlaylistManager.setCurrentPlaylist(expander.build());

        // Tell them what the playlist should look like
        startIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio593164_track_files);
        startIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio593164_track_titles);
        startIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593164_track_descriptions);
        startIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593164_track_types);

        // The save-after-expanding flag asks for the expanded list to be written to
        // PLAYLIST_FILENAME, which is why the EXPANDED handler does not call savePlaylist itself.
        startIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        // Shown before any result can arrive; if the menu is not built yet, the request is
        // remembered.
        showRefreshProgress();
    }

    /**
     * Shows the current list. It creates the adapter on first use or swaps the list into the
     * existing adapter, starts a cache sync, scrolls to the saved row and then applies any pending
     * auto play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity three times, as context, click listener and
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio593164));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Each new list triggers a new cache reconciliation.
        startCacheSync();

        // Scroll to where we were
        SharedPreferences props = getPreferences(MODE_PRIVATE);
        // listIndex comes from savePlaybackState in the activity's own preferences; it defaults to
        // 0, the top row.
        if (props != null) {
            int position = props.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Without a service, auto play stays pending; onServiceConnected performs it later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Auto play happens only when the service is stopped, or paused on another list. For
        // example, a service paused on this same list is left alone, but the request is still
        // cleared.
        boolean playTrack = false;
        // An explicit track index wins over autoPlayPending, and both are cleared whether or not
        // playback started.
        if (autoPlayTrack >= 0) {
            boolean playingCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack = true;
            }
            else if (audioService.isPaused()) {
                // Otherwise, autoplay only if we were paused
                if (!playingCurrentPlaylist) {
                    playTrack = true;
                }
            }
            if (playTrack) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayPending = false;
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            // Same rule as above, but playback starts from row 0.
            boolean playingCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack = true;
            }
            else if (audioService.isPaused()) {
                // Otherwise, autoplay only if we were paused
                if (!playingCurrentPlaylist) {
                    playTrack = true;
                }
            }
            if (playTrack) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the stored repeat mode by enum name, defaulting to OFF. valueOf never returns null, so
     * the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named preference file for the modes, separate from getPreferences, which keeps the list
     * position in a file tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row together with our list's player state and current index,
     * so refreshList can scroll back later.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, as with an empty list or one not laid out yet, is stored as row 0.
        int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentIndex == RecyclerView.NO_POSITION) {
            currentIndex = 0;
        }
        SharedPreferences props = getPreferences(MODE_PRIVATE);
        if (props == null) {
            return;
        }
        SharedPreferences.Editor editor = props.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", currentIndex);

        // Player state and current index are written only when a list exists; listIndex is written
        // either way.
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as telephony being present; only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel, the negative button or any other button clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // default sits with BUTTON_NEGATIVE, so any button other than positive
                        // clears the request.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's own package, or the
                                // settings screen opens for the wrong app.
                                intent.setData(Uri.parse("package:com.mivorio.dev850235.app1031699"));
                                Audio593164.this.startActivityForResult(intent, 50);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Records the request, then makes sure storage permission is granted. If it is missing, a
     * rationale dialog or a direct request follows and onRequestPermissionsResult finishes. If it
     * is already granted, the sound is set at once and the request is cleared.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // WRITE_EXTERNAL_STORAGE is the permission checked here and the one requested below.
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the request waits until the user accepts
            // the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                // Show an explanation to the user; the permission is requested again once they accept.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener reads the request code from pendingRequestCode,
                                // which was set on entry to this method.
                                ActivityCompat.requestPermissions(
                                        Audio593164.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        buttonListener,
                        cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Write external storage permission already granted - go ahead and save the media
            switch (requestCode) {
                // Codes other than the three sound requests do nothing, but the pending request is
                // still cleared below.
                default:
                    break;

                case SET_RINGTONE_PERMISSION_REQUEST:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_PERMISSION_REQUEST:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index is
     * valid, that the track is not a live stream, and, for ringtones only, that the device has
     * telephony. It then starts SetRingtoneService with the item, the list's folder and the sound
     * type.
     */
    private void setSystemSound(int trackIndex, int ringtoneType) {
        // Any state other than MEDIA_MOUNTED, including read-only, stops the call with a toast.
        boolean haveExternalStorageAccess = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!haveExternalStorageAccess) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        // An invalid index leaves selectedItem null, which ends in the could-not-get-item toast
        // below.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem != null) {
            if (selectedItem.type.isLiveStream()) {
                // can't make a live stream into a ringtone or alarm
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() &&
                    ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // can't set a ringtone on a device without telephony
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The result comes back as a RINGTONE_SET or ERROR broadcast from the service.
            Intent startIntent = new Intent(this, SetRingtoneService.class);
            startIntent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.AUDIO_ITEM", selectedItem);
            String folder = playlist.folder;
            startIntent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.AUDIO_FOLDER", folder);
            startIntent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(startIntent);
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; the
     * default's position at the top of the switch does not change which values reach it.
     */
    private String getSoundTypeName(int type) {
        int stringId = -1;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
        }
        return getString(stringId);
    }

    // Playlist Manager
    private void loadPlaylist(long maxAge) {
        // Asks the manager to load PLAYLIST_FILENAME no older than maxAge milliseconds. The result
        // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
        Intent startIntent = new Intent("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.action.LOAD",
                null,
                this,
                Audio593164_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Publishes the current list through setCurrentPlaylist before sending the SAVE intent for
     * PLAYLIST_FILENAME; a null list is published as null.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.action.SAVE",
                null,
                this,
                Audio593164_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio593164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    // Playlist Utils

    private void showRefreshProgress() {
        // Expands the refresh action view when the menu item exists. Otherwise it records the
        // request so onCreateOptionsMenu can apply it, and the flag is also saved across
        // recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item to collapse.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * True when a service is connected and its list isSameList ours, whether or not anything is
     * actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Moves the service onto a replacement list while keeping playback in place. The current index
     * is carried over by finding the service's playing item in the new list, and the player state
     * is copied. The service is left alone when its list matches neither the playlist field nor
     * the new list.
     */
    private void relinkPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // Callers have already assigned the new list to the playlist field before calling,
                // so this compares the service's list with that field.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the item the
                    // service is playing.
                    int currentTrack = serviceList.getCurrentIndex();
                    // For example, index 3 holding item X while the service plays Y triggers a
                    // search for Y in the new list.
                    if (currentTrack == -1 ||
                            !AudioItem.areSameTrack(serviceList.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        // Try to find the playing track in the new list
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        // The search is by item first, then by uri. -1 from both, or no playing
                        // item, leaves the new list's index unchanged because isValidIndex rejects
                        // it.
                        if (nowPlaying != null) {
                            currentTrack = newPlaylist.indexOf(nowPlaying);
                            if (currentTrack == -1) {
                                // If still not found, try url
                                currentTrack = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's current player state, so the rows show the
                // right state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list or the lists were related; the retry count is
            // cleared on each hand-off.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Needs the cache service and a non-empty path that exists on disk. PlaylistCacheTask calls it
     * from its background thread for each entry.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                new File(filename).exists();
    }

    /**
     * Redraws the transport area. When the service is on our list, the seek bar, times and title
     * come from the service and polling starts if it is playing. Otherwise everything resets to
     * 0:00, the no_track title and the play button.
     */
    private void updatePlaybackUi() {

        // Looked up again on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view has not been looked up, no status
                    // text exists, or the placeholder is showing, so text from a
                    // NOW_PLAYING_TEXT_CHANGED broadcast is not replaced.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from either getPosition or getDuration shows 0:00 on its label.
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Installed on every redraw and replacing the previous listener. Only user drags
                // seek, and only when the service is on our list, but the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // The pause button shows only when the service is playing our list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The seek bar is disabled so the user cannot drag while no track of this list is
                // loaded.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The rows redraw so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then puts progress and the time label back
     * to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * statusText keeps the shown title. It is saved across recreation and compared with the
     * no_track placeholder elsewhere.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String eventType = "Audio";
        return eventType.toLowerCase() + "_event";
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when playing is
     * reported and the service is on our list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The time view is looked up on first use and cached; the blinker and stopTitleBlink use the
     * same field.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadUrl. A null lastBadUrl with any URL
     * counts as changed.
     */
    boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Starts the blinker that toggles the current-time view.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking and forces the view visible, since a stopped blink may have left it hidden.
     * Both steps are skipped until currentTimeView has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev850235.app1031699.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces ours, takes the stored
     * modes, is relinked to the service and shown. NOT_LOADED starts an expansion, and ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service counts as live when it has
                // no list or is on the old one, so comparing after the swap would test the wrong
                // list.
                boolean playlistIsLive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist));
                // Master list has been loaded
                Playlist.RepeatMode restoreRepeat = getRepeatMode();
                // Modes are read before the swap and applied to the new list, so a list loaded
                // from storage does not bring back old modes.
                Playlist.ShuffleMode restoreShuffle = getShuffleMode();
                Playlist newPlaylist = Audio593164_PlaylistManager.getCurrentPlaylist();
                // The manager passes the list through its static getter, not in the intent; a null
                // list changes nothing.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = restoreRepeat;
                    playlist.shuffleMode = restoreShuffle;
                    // relinkPlaylist sees the playlist field already set to the new list.
                    relinkPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A list just loaded is saved again straight away.
                    savePlaylist();
                    // When no service is connected, playlistIsLive is false, so this never runs
                    // with a null service.
                    if (playlistIsLive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this list resumes the blink indicator after the reload.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand it because it is not in storage
                expandPlaylist();
            }
            else if ("com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, except that the expansion already asked the manager to
                // save and that the refresh spinner is hidden.
                boolean playlistIsLive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode restoreRepeat = getRepeatMode();
                Playlist.ShuffleMode restoreShuffle = getShuffleMode();
                Playlist newPlaylist = Audio593164_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = restoreRepeat;
                    playlist.shuffleMode = restoreShuffle;
                    relinkPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playlistIsLive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Hidden even when the manager had no list to deliver.
                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The condition above comes down to the action being ERROR; PLAYLIST_SAVED is
                // ignored. The status extra holds a PlaylistStatus name.
                String status = intent.getStringExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING reacts, by stopping the spinner; load and save errors
                    // change nothing.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }

        }

    }

    /**
     * Every cache broadcast redraws the rows so they show new download states. LOADED also starts
     * a new sync, since the cache contents have changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.mivorio.dev850235.app1031699.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    /**
     * Mirrors service state into the controls, but only while the service is on our list;
     * broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev850235.app1031699.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.STATE");
                // The STATE extra holds an AudioService.PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // While preparing, the pause button shows at once, the title is refreshed from
                    // the service, and progress returns to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop, the title is blanked unless it already shows the no_track
                    // placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // A full redraw sets the duration and restarts the polling loop for the new
                    // track.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Make the title blink
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so playing and paused marks stay current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev850235.app1031699.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is treated as 0.
                    int seek = intent.getIntExtra("com.mivorio.dev850235.app1031699.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormatter.format(seek));
                }
            }
            else if ("com.mivorio.dev850235.app1031699.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track placeholder. When the service is
                // stopped and a real title is showing, the new text is replaced with an empty
                // title instead.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if (!"com.mivorio.dev850235.app1031699.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev850235.app1031699.broadcast.ERROR".equals(action)) {
                // The condition above comes down to the action being ERROR; TRACK_CHANGED does
                // nothing. A non-null error message replaces the title.
                String error = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles every playlist entry with the cache service in the background. It fixes
     * availability flags, starts queued downloads and brings play-status marks in line with the
     * service. The number of changes decides whether the rows redraw.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Set by startCacheSync before execute; every field is read through it from the worker
         * thread.
         */
        Audio593164 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            int changeCount = 0;
            // The local copy is used only for the null check; the loops below read
            // activity.playlist on each pass.
            Playlist playlist = activity.playlist;
            if (playlist != null &&
                    activity.audioCacheService != null) {
                // cacheAll decides whether cached files may stay available; autoDownload lets
                // QUEUED entries start downloading.
                boolean cacheAll = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsLive = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service is on another list, an empty item stands in for the playing
                    // track, so no row matches it.
                    AudioItem nowPlaying = playlistIsLive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistTrackCount = activity.playlist.size();
                    // The cancellation check runs on every row, so onStop or a new sync stops the
                    // loop promptly.
                    for (int i = 0; i < playlistTrackCount && !isCancelled(); i++) {
                        AudioItem podcastItem = activity.playlist.getItem(i);
                        if (podcastItem == null) {
                            continue;
                        }
                        String key = podcastItem.uri;
                        boolean podcastIsCurrentlyPlaying = podcastItem.isSameTrack(nowPlaying);
                        // Rules for an existing entry. An available entry loses availability
                        // unless caching is allowed and its file exists. An unavailable DOWNLOADED
                        // entry becomes available under those same two conditions, and is reset to
                        // NONE otherwise.
                        if (activity.audioCacheService.hasEntry(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // For example, with cacheAll false, an available entry is always
                            // marked unavailable, even if its file exists.
                            if (cacheItem.available) {
                                if (!(cacheAll && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setAvailable(key, false);
                                    changeCount++;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                // This branch always counts as a change, whichever way it goes.
                                if (cacheAll && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(key, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
                                }
                                changeCount++;
                            }

                            // The status is read from the CacheItem fetched above.
                            CacheItem.CacheItemStatus state = cacheItem.status;
                            // QUEUED entries start downloading only when auto download is allowed,
                            // and only for downloadable tracks that are not live streams.
                            if (autoDownload &&
                                    state == CacheItem.CacheItemStatus.QUEUED) {
                                if (podcastItem.isDownloadable() && !podcastItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(podcastItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheItemStatus.PLAYING ||
                                    state == CacheItem.CacheItemStatus.STREAMING) &&
                                    (!playlistIsLive || !podcastIsCurrentlyPlaying)) {
                                // A PLAYING or STREAMING mark left on a track the service is not
                                // playing from this list becomes STOPPED.
                                activity.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.STOPPED);
                                changeCount++;
                            }
                        }

                        // The playing track gets STREAMING, PLAYING or PAUSED to match the
                        // service; any other service state skips the count through continue.
                        if (playlistIsLive && podcastIsCurrentlyPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.PAUSED);
                            }
                            else {
                                continue;
                            }
                            changeCount++;
                        }
                    }
                }
                else {
                    // Without a service only availability is reconciled; no play-status marks are
                    // changed.
                    int playlistTrackCount = activity.playlist.size();
                    for (int i = 0; i < playlistTrackCount && !isCancelled(); i++) {
                        AudioItem podcastItem = activity.playlist.getItem(i);
                        if (podcastItem == null) {
                            continue;
                        }
                        String key = podcastItem.uri;
                        if (activity.audioCacheService.hasEntry(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(key);
                            // An available entry keeps its flag only when caching is allowed and
                            // the file exists; otherwise it is cleared and counted.
                            if (cacheItem.available) {
                                if (cacheAll && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAvailable(key, false);
                            }
                            else {
                                // Entries that are neither available nor DOWNLOADED are left as
                                // they are.
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAll && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(key, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            changeCount++;
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changeCount > 0;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled, something changed, and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object results) {
            Boolean hasChanged = (Boolean) results;

            if (!isCancelled() && hasChanged && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
