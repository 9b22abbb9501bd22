/*
 * Shows a playlist of audio items and forwards play, pause, seek and skip commands to a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. onCreate builds
 * the playlist either directly from resource arrays or, when the list can be expanded, by asking
 * the playlist manager service to load or expand it; that result arrives later through
 * PlaylistManagerReceiver. onStart binds both services and registers four local broadcast
 * receivers, and onStop unbinds and unregisters them, so the bound flags and receiver fields are
 * meaningful only between those calls. onServiceConnected reconciles the activity's playlist with
 * the one the service already holds, and CacheSyncTask runs in the background to align cache
 * entries with files on disk and with the playing track. Context-menu actions, the ringtone
 * permission chain, the track info dialogs and the shuffle and repeat modes, which are kept in
 * shared preferences, all work on this shared state.
 */
package com.mivorio.dev850235.app1031699;

import android.Manifest;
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
 * Audio593161 - shows a list of audio items and lets the user choose one to play.
 * Playback is carried out by the AudioService, which runs as a bound service.
 */
public class Audio593161 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    // Checks whether there is a reachable parent activity for up navigation.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Group ids for the track context menu. Every entry's item id is the track index, so
     * onContextItemSelected dispatches on the group and uses the item id as the index. The
     * ringtone, notification and alarm values also serve as permission request codes in
     * requestStoragePermissionForSound and onRequestPermissionsResult, so they must stay distinct
     * from any other code this activity passes to requestPermissions.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_WITHOUT_PLAY = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_QUEUE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds a dialog
     * once per id, and onPrepareDialog runs on every show; for the progress dialog,
     * onPrepareDialog is also where the info fetch starts.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Toolbar primary color received in onToolbarSwatchReady and painted as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Last text written to the track title, kept even when the view is missing. It is saved under
     * StatusText, and several checks compare it with the no_track string to decide whether to
     * overwrite or blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected. onStop unbinds but leaves this reference set,
     * and only onDestroy clears it, so methods called after a restart may see the previous
     * instance until the connection delivers a new one.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager; onStart registers a receiver only when its field is null, and onStop
     * unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again on connect; cleared on
     * disconnect and in onStop, which also unbinds when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is tracked. startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it and nulls the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout, created in onCreateDialog. It stays null until that
     * dialog is first built, and onPrepareDialog and updateTrackInfoPanel return early while it is
     * null.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents, filled by fillTrackInfo or resetTrackInfo and written to the
     * saved state so the dialog text survives recreation. trackInfoScrollY is the vertical offset
     * reapplied to the dialog's scroll view after each fill.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null while the progress dialog's request is running.
     * It is saved as GettingTrackInfo, and its presence on restore makes onCreate treat the launch
     * as a track info restoration.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info loader. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo and resetTrackInfo once a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared by isNewUrl: when a live stream's uri equals this value, onPrepareDialog skips the
     * HTML fetch and shows the info with an empty FileResult. volatile makes a write on one thread
     * visible to reads on others.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the playlist manager service, either loaded from the saved
     * JSON file or expanded from the resource arrays. It gates loading in onCreate and onRestart
     * and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it finds this flag set.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set whenever the playlist is expandable
     * and saved across recreation.
     */
    private boolean needsRefreshAction;
    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel.
     * onPrepareDialog fills the dialog only while this is true, and onCreate uses it to skip the
     * playlist max age on restore.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved once in onCreate; -1 means not yet resolved. It is
     * used in share texts when no track description is available.
     */
    int appNameId = -1;
    /**
     * Sound request waiting on a permission step, as a context menu group id and a track index; -1
     * in either field means nothing is pending. Every exit of the permission chain resets both
     * fields.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is reused by showToast, so a new message replaces the text of the
     * previous one instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts, and a dimmer tint for inactive shuffle and repeat
     * indicators. Both start at the same value and are replaced by applyThemeColors once the theme
     * colors are known.
     */
    private int tintColor = 0xdfffffff;
    private int inactiveTintColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop.
     * bindingInProgress marks a bindService call whose connection has not yet arrived; it stops
     * onStart from binding twice and lets onStop unbind a pending bind.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility for the current time view while the title blinks; the blink runnable flips
     * it on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created along with the activity, so it posts to the main thread. Track info results are
     * delivered through it, which lets UI work happen there whichever thread produced the result.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra; -1 means none. It is consumed, and reset to
     * -1, by whichever of onServiceConnected and updatePlaylistView first finds both the playlist
     * and the service present.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, which carries a reference to the service
            // instance; the steps below check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons from the newly connected service
            // before the playlist reconciliation below.
            updatePlayerUi();
            // The pause state is shown by blinking the current time; this starts the blinking when
            // the service is already paused on this list at connect time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Reconciles the two lists. If the service holds a non-empty list equal to ours by
            // isSameList, the activity adopts the service's instance so both share the current
            // index and state. If the service's list is null or empty, ours is handed over. If it
            // holds a different non-empty list, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameList(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // A zero retry count and auto-start off mean that connecting only syncs
                        // state; the service is not told to start playing here.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter itemAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack index wins over pendingAutoPlay. Both flags are
                // cleared so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Mode indicators are refreshed last because getShuffleMode and getRepeatMode can fall
            // back to the playlist or the service when the preferences are unavailable.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and the next onStart
            // binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Selects the shared audio_cache.dat file first and then merges the entries of the
            // activity-specific file. The sync then runs now that the service exists, because
            // startCacheSync returns early while audioCacheService is null.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio593161_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheController is cleared together with the flag. audioCacheService stays set until
            // onStop, so callers that test audioCacheService for null can still reach the old
            // instance after a disconnect.
            cacheBound = false;
            cacheController = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so the time text alternates between shown and hidden.
            // stopTitleBlink restores VISIBLE, so a blink stopped mid-cycle never leaves the text
            // hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then reposts itself after 1000 ms while the
     * service reports playing. The chain ends when playback pauses or stops, or when onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is available; the time then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return title of the current activity for use by analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593161_activity_title);
    }

    /**
     * @return activity type used in analytics events, in this case: "Audio"
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts stay inside this app's process. The same manager instance registers the
        // receivers in onStart and unregisters them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio593161_activity_title);
        // Inflates the music controls layout into the stub. NO_ID leaves the inflated root with
        // its own id from the layout file, and the stub is hidden if inflation yields no view.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next, shuffle and repeat all route to onClick, which dispatches
        // on the view id. Any button missing from the layout is skipped.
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
        // The list uses a vertical LinearLayoutManager, kept in a field so savePlaybackState and
        // updatePlaylistView can read and restore the first visible row.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        playlistView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // Restores the state written by onSaveInstanceState; the keys must match those used there.
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was in
        // progress, and it later switches off the playlist max age.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored status text is written straight back to the title view, so the title
            // survives rotation before the service reconnects.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Reads the requested auto-play index from the launching intent; -1 when the extra is
            // absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // When the playlist manager is idle, the playlist is loaded or built now. When it is busy
        // loading or expanding, the result is left to arrive through PlaylistManagerReceiver.
        if (!Audio593161_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593161_track_types,
                    R.array.Audio593161_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // On a normal start the saved playlist file may be up to 86,400,000 ms (24 hours)
                // old. When the track info dialog or its fetch is being restored, 0 is passed as
                // the max age instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the file, title,
                // description and type resource arrays, with the stored shuffle and repeat modes.
                // Its id is this class's name, and it is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio593161/playlist_1031699_850235_593161";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio593161_track_files,
                        R.array.Audio593161_track_titles,
                        R.array.Audio593161_track_descriptions,
                        R.array.Audio593161_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are recomputed; on recreation they come from
            // the bundle. The spinner starts only while the manager is expanding.
            if (bundle == null) {
                needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio593161_track_types, R.array.Audio593161_track_files);
            }
            if (Audio593161_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to derive the tint from the toolbar theme.
        // onToolbarSwatchReady calls it again with a real color later.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the framework keeps a non-configuration instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // GettingTrackInfo is written only when a fetch is in progress, and onCreate treats its
        // presence as a track info restoration.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written, and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Reloads or expands the playlist, depending on the playlist manager's status, when the
     * playlist can be expanded.
     */
    @Override
    protected void onRestart() {
        // For an expandable list, the action depends on the manager's status: EXPANDED starts a
        // fresh expansion and returns early, and SAVED reloads the file with the 24-hour max age.
        // Any other status leaves the playlist as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio593161_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and playback state on every pause, so they are in place
        // before onStop and any recreation.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the playlist if needed, unbinds from the AudioService and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so a save does not
        // overlap a save or expansion in progress.
        if (playlistExpandable && !Audio593161_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding while a bind is still pending is allowed, so a bind begun in onStart is
        // released even if its connection never arrived.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and nulled so that onStart registers fresh ones and no
        // broadcast reaches a stopped activity.
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the setters look them up again, and a null seekBar stops
        // progressUpdater from rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION, for example on an empty list or when
            // no row fits completely on screen, is stored as 0. updatePlaylistView reads the value
            // back as listIndex.
            int indexOnEntry = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (indexOnEntry == RecyclerView.NO_POSITION) {
                indexOnEntry = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", indexOnEntry);
                    if (playlist != null) {
                        // The player state name and current index come from the playlist; with no
                        // playlist only listIndex is written.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Cancels a running track info task before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancelling the loader and clearing gettingTrackInfo keeps a late result from posting
        // dialog work for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    private static String getEventName() {
        // Lower-cases the fixed type name, so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, year)" and leaves out empty parts; for example title T, artist
     * R and year Y give "T (R, Y)", and only a year Y gives "T (Y)". A shareable uri is appended
     * after a space. An item without a title uses its uri. The text is then placed into the
     * listening_to format string.
     */
    private String buildTrackDescription(AudioItem item) {
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                desc = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            desc += "" + artist;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                desc += "" + year;
                            }
                        }
                    }
                    desc += ")";
                }
                if (item.hasShareableUrl()) {
                    desc += (desc.length() > 0) ? " " : "";
                    desc += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // Even an empty description is passed through the format string, so the returned text is
        // whatever listening_to produces with an empty argument.
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Hands the whole playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist. Nothing happens while the service is not
            // connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int currentTrack = 0;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TRACK_INDEX", currentTrack);
                playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next are sent to the service as
            // rewind and skip actions. Otherwise only the local current index moves, and the
            // adapter redraws to show it.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as shuffled, so the next click turns shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, and each step shows its
            // own toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Row clicks with a negative position are ignored; every other position goes to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void expandPlaylist() {
        // Starts an expansion in the playlist manager. A skeleton playlist carrying the path,
        // source, modes and id is placed in the manager's static slot before the service starts,
        // and the resource array ids and file name go as extras. SAVE_AFTER_EXPANDING asks for the
        // result to be saved, and the PLAYLIST_EXPANDED broadcast later stops the spinner.
        Intent loadIntent = new Intent(
                "com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio593161_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio593161/playlist_1031699_850235_593161";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio593161_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio593161_track_files);
        loadIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio593161_track_titles);
        loadIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593161_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593161_track_types);
        loadIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME",
                "Audio593161_playlist.json");
        loadIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);
        startRefreshSpinner();
    }

    private class GetTrackInfoCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Runs when the progress dialog is cancelled, for example with Back. It only acts while a
         * loader is tracked, cancelling it and removing the dialog so it is rebuilt on the next
         * request.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                gettingTrackInfo = null;
                removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items whose id is -1 were not added by onCreateTrackContextMenu, so they go to the base
        // class. Every other id is a track index.
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Records the item and shows the progress dialog; the loader itself starts in
            // onPrepareDialog.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        gettingTrackInfo = item;
                        showDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // Setting a sound is a permission chain: write-settings access first, through the
                // system screen and onActivityResult when it is missing, then external storage
                // permission, then setAsSound. The same pattern serves the notification and alarm
                // groups.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(CONTEXT_MENU_GROUP_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, id);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(CONTEXT_MENU_GROUP_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, id);
                    }
                }
                break;
            }
            // Shares a plain-text description of the chosen track through ACTION_SEND, falling
            // back to the app name text when the description is empty.
            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareItemEnabled) {
                    Intent sendItem = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String desc = buildTrackDescription(item);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameId));
                            }
                            sendItem = new Intent(Intent.ACTION_SEND);
                            sendItem.setType("text/plain");
                            sendItem.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendItem != null) {
                        startActivity(sendItem);
                    }
                }
                break;
            }
            // Downloads the track and plays it afterwards. A PLAY intent for AudioService is
            // wrapped in a PendingIntent that the cache service receives; it carries the track
            // index, playlist id, title and a nested PendingIntent that reloads the playlist file.
            // Live streams and items that cannot be downloaded are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // PendingIntents that differ only in extras count as the same one, so
                        // distinct codes keep them apart.
                        int requestId = RequestCodes.next();
                        Playlist downloadPlaylist = playlist;
                        String title = item.title;
                        Intent intent = new Intent("com.mivorio.dev850235.app1031699.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev850235.app1031699.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null) {
                            intent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio593161_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev850235.app1031699.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio593161_PlaylistManager.newLoadIntent(this,
                                "Audio593161_playlist.json");
                        intent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playItemIntent = PendingIntent.getService(this, requestId,
                                intent, 0);
                        // Returning true marks the menu event as handled even though nothing was
                        // started.
                        if (playItemIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request is
                        // sent as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent to
                        // fire when done.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, playItemIntent);
                        } else {
                            Intent autoPlayIntent = new Intent(
                                    "com.mivorio.dev850235.app1031699.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            autoPlayIntent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", item.uri);
                            autoPlayIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", true);
                            autoPlayIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY_INTENT",
                                    playItemIntent);
                            startService(autoPlayIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Same as download-and-play without the play step; when the cache service is unbound,
            // AUTOPLAY false is sent.
            case CONTEXT_MENU_GROUP_DOWNLOAD_WITHOUT_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev850235.app1031699.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Play and queue share one path: both call playTrack with the chosen index.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_QUEUE: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_GROUP_PAUSE: {
                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current track.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_RESET: {
                // For the current track of this list, playback seeks to 0 and the saved progress
                // is zeroed. For any other track, only the cache progress is zeroed, which needs
                // the cache service. The list redraws only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly or through a DELETE intent to the cache service,
            // depending on whether it is bound.
            case CONTEXT_MENU_GROUP_DELETE_FILE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev850235.app1031699.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Every menu item carries the track index as its item id. For example, a remote track that
        // is not cached or queued, while the service plays another track of this list, gets track
        // info, the sound and share entries, download and play, download, play and queue.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with telephony; setAsSound checks this again.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareItemEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
        AudioItem trackItem = playlist.getItem(itemIndex);
        if (trackItem != null) {
            boolean remote = trackItem.isDownloadable() && !trackItem.type.isLiveStream();
            // The cache status is NONE when the cache service is unbound or has no entry for the
            // uri. busy then covers QUEUED and DOWNLOADING, which decides between the download
            // entries and the cancel entry.
            CacheItem.CacheItemStatus cacheStatus = (audioCacheService != null && audioCacheService.hasEntry(trackItem.uri))
                    ? audioCacheService.getItem(trackItem.uri).status : CacheItem.CacheItemStatus.NONE;
            boolean busy = cacheStatus == CacheItem.CacheItemStatus.QUEUED || cacheStatus == CacheItem.CacheItemStatus.DOWNLOADING;
            boolean cached = audioCacheService != null && audioCacheService.hasFile(trackItem.uri);
            // thisList requires a connected service holding the same list, and current also
            // requires the row to be its current index. Because current implies audioService is
            // non-null, the isPlaying and isStopped calls guarded by current cannot reach a null
            // service.
            boolean thisList = audioService != null && playlist.isSameList(audioService.getPlaylist());
            boolean current = thisList && playlist.isCurrentIndex(itemIndex);
            if (remote && !cached && !busy) {
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_WITHOUT_PLAY, itemIndex, 0, R.string.audio_context_menu_download);
            }
            if (busy) {
                menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            }
            if (!(current && audioService.isPlaying())) {
                menu.add(CONTEXT_MENU_GROUP_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
            }
            if (thisList && !current && audioService.isPlaying()) {
                menu.add(CONTEXT_MENU_GROUP_QUEUE, itemIndex, 0, R.string.audio_context_menu_queue);
            }
            if (current && audioService.isPlaying()) {
                menu.add(CONTEXT_MENU_GROUP_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(CONTEXT_MENU_GROUP_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
            }
            // Reset position is offered for the current track, or for any track that has a cache
            // entry, as long as the service is connected.
            if (audioService != null && (current || (audioCacheService != null && audioCacheService.hasEntry(trackItem.uri)))) {
                menu.add(CONTEXT_MENU_GROUP_RESET, itemIndex, 0, R.string.audio_context_menu_reset_position);
            }
            if (cached) {
                menu.add(CONTEXT_MENU_GROUP_DELETE_FILE, itemIndex, 0, R.string.audio_context_menu_delete_file);
            }
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a connected service playing this list, the controls are reset to zero, the
            // no_track title and the play button, the blinking stops, and the rows redraw to drop
            // any playing state.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter itemAdapter = playlistView.getAdapter();
                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // For a loaded track, the seek bar's maximum is the service's duration and its
                // progress is the position, with -1 shown as 0:00. The title is overwritten only
                // when it is empty or shows no_track, so an error message set by a broadcast
                // stays. The progress loop starts when playing.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position;
                    String timeStr;
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    position = audioService.getDuration();
                    if (position != -1) {
                        timeStr = TimeFormatter.format(position);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while this list is playing;
                // programmatic setProgress calls also fire this listener but are filtered out by
                // fromUser.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause count as playing only for this playlist, so another list's playback still
        // shows the play button. Exactly one of the two buttons is visible.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetProgress() {
        // Looks up the seek bar if needed, sets it and the current time to zero, and leaves the
        // maximum unchanged.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stopping does nothing while the time view has not been looked up. Otherwise the view is
        // forced visible, so a blink stopped mid-cycle does not leave it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static slot rather than the intent; only
        // the file name travels as an extra.
        Intent intent = new Intent("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.action.SAVE", null,
                this, Audio593161_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME",
                "Audio593161_playlist.json");
        Audio593161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String newTitle) {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // no_track comparisons see the latest text.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's list matches this one by isSameList, whatever the playback
        // state; paused and stopped service states also count.
        return audioService != null && playlist != null &&
                playlist.isSameList(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound and a non-empty path names an existing file;
        // it is called from CacheSyncTask on a background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls swap the playlist into the existing adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio593161));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int restorePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restorePosition);
            }
        }
        // Auto-play runs only when the service is stopped, or paused on a different list; a paused
        // track of this list is not restarted. When the service is not connected yet, the request
        // waits for onServiceConnected. If neither flag is set, the method returns before clearing
        // anything.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean matchingPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private void playTrack(int trackIndex) {
        // The current index is set before the adapter lookup, so an index with no item still moves
        // the selection while nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        // Without a connected service only the index changes. Otherwise the play intent both
        // starts the service and, when it is not bound, is reused for the bind that reconnects it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Forces the next title update to look the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // Hands the new playlist to the AudioService, keeping the current track where possible.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service's list already matches the activity's playlist, only the player state
        // is copied. Otherwise the new list must equal the service's list by isSameList, or the
        // method returns without handing anything over. The current track is then carried over:
        // the service's index is kept when its item is still the playing item, and otherwise the
        // playing item is found in the new list by indexOf, then by uri. A service without a list
        // gets the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameList(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(
                            serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so rows keep showing playing or
                // paused after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress stops a second bind while one is pending; it is cleared by onStop, not
        // by the connection.
        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;
                Intent playIntent = new Intent("com.mivorio.dev850235.app1031699.audio.action.START", null, this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE", 0);
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // bindService returns true once the bind request is accepted, so cacheBound is true
            // before onServiceConnected arrives; that callback sets it again.
            cacheBound = bindService(new Intent("com.mivorio.dev850235.app1031699.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter();
            // Listens for nine cache broadcasts formed by prefixing each name with the AudioCache
            // broadcast namespace; any of them makes the list redraw.
            for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE",
                    "CANCELLED", "ERROR", "LOADED", "SAVED"}) {
                cacheFilter.addAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast." + a);
            }
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1031699.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1031699.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1031699.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1031699.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1031699.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev850235.app1031699.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls. Because onStop does not clear audioService, after a restart this
        // can use the previous service instance until onServiceConnected replaces it.
        updatePlayerUi();
    }

    /**
     * Broadcast receiver that receives notifications from the AudioService and makes the UI
     * reflect the current state of the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another list, so another list's
            // playback never changes this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev850235.app1031699.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.STATE");
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and resets the progress to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing rebuilds the whole player UI, which also sets the duration and
                    // restarts the progress loop.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused swaps to the play button and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the rows redraw, so their playing and paused marks follow
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev850235.app1031699.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev850235.app1031699.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev850235.app1031699.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev850235.app1031699.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev850235.app1031699.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws the rows. LOADED also runs a fresh sync, since the
            // cache entries have just been read.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.mivorio.dev850235.app1031699.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }

    private boolean hasTelephony() {
        // Counts as telephony when no TelephonyManager is returned or the phone type is anything
        // but NONE.
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast(String msg) {
        // Null or empty messages are skipped; the shared toast is created once and then only its
        // text changes.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and, for ringtones only, telephony. Each failure shows a toast
        // and returns.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String fmt = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            String fmt = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
            Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
        } else {
            if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type, and it reports back through the broadcasts that SetRingtoneReceiver listens
            // for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        }
    }

    private String getSoundTypeLabel(int soundType) {
        int stringResId;
        // Maps the three RingtoneManager types to labels; any other value throws
        // IllegalArgumentException. Every caller in this class passes one of the three.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringResId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev850235.app1031699.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // updateService is decided against the playlist held before the reload: false when
                // the service is missing or holds a different list, true when it holds this list
                // or no list at all.
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }

                // The modes are read before the swap so the reloaded list takes the user's current
                // shuffle and repeat settings instead of those stored in the file.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // A null result means the manager holds no list, and the broadcast is then
                // ignored.
                Playlist reloaded = Audio593161_PlaylistManager.getCurrentPlaylist();

                if (reloaded != null) {
                    playlist = reloaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The reloaded list is saved at once.
                    savePlaylist();
                    // When the service already played this list, it gets the new instance so both
                    // sides share it again.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded, for example because the saved file is older
                // than the max age, is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED without the save and the player UI refresh; the
                // spinner stops even when the manager returns no list.
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist expanded = Audio593161_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String detailStatus = intent.getStringExtra(
                        "com.mivorio.dev850235.app1031699.PlaylistManager.extra.STATUS");
                if (detailStatus != null) {
                    // Only an expansion error stops the spinner; saving and loading errors are
                    // dropped.
                    PlaylistStatus status = PlaylistStatus.valueOf(detailStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache status of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's fields from its
         * background thread.
         */
        Audio593161 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Returns whether any cache entry changed. Without a playlist or a cache service, it
            // changes nothing and returns false.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is not allowed, checkAvailable is false, so every available entry
                // is marked unavailable and every DOWNLOADED entry is reset to NONE.
                boolean checkAvailable = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service plays this
                    // list; otherwise AudioItem.empty() is the comparison value for currentTrack.
                    boolean playingThisPlaylist =
                            activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem liveItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.playlist.size();
                    // The loop checks cancellation before each item, so a cancel from
                    // startCacheSync or onStop ends the pass early.
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String curUri = audioItem.uri;
                        boolean currentTrack = audioItem.isSameTrack(liveItem);
                        if (activity.audioCacheService.hasEntry(curUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(curUri);
                            // An available entry whose file is missing, or not allowed, becomes
                            // unavailable. A DOWNLOADED entry that is not available becomes
                            // available when its file exists, and otherwise is reset to NONE.
                            if (cacheItem.available) {
                                if (!(checkAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setAvailable(curUri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (checkAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(curUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(curUri, CacheItem.CacheItemStatus.NONE);
                                }
                                updated = true;
                            }
                            // The status read here is the one fetched before the repairs above.
                            // QUEUED items start downloading when automatic downloads are allowed,
                            // and a PLAYING or STREAMING mark on anything but the current track of
                            // this list becomes STOPPED.
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                    && (!playingThisPlaylist || !currentTrack)) {
                                activity.audioCacheService.setStatus(curUri, CacheItem.CacheItemStatus.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING from the service, or PAUSED;
                        // a stopped service leaves its status unchanged.
                        if (playingThisPlaylist && currentTrack) {
                            CacheItem.CacheItemStatus newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.CacheItemStatus.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(curUri, newStatus);
                            updated = true;
                        }
                    }
                } else {
                    // Without a connected service, only the file availability repairs run; no play
                    // status is touched.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String curUri = audioItem.uri;
                        if (activity.audioCacheService.hasEntry(curUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(curUri);
                            if (cacheItem.available) {
                                if (checkAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAvailable(curUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (checkAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(curUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(curUri, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // The flag is boxed into a Boolean, which onPostExecute casts back.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The rows redraw only when something changed and the task was not cancelled, and only
            // if the list view still exists.
            if (!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startRefreshSpinner() {
        // Before the options menu exists, the request is only recorded in progressWhenReady, and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen, the pending request moves on to the storage
        // permission step if access was granted; otherwise it is dropped. resultCode is not
        // consulted, only canWriteSettings.
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionForSound(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so this is always
        // true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart through the which argument; a
        // cancel goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Stores the request before the dialog so it survives until onActivityResult. Every path
        // except OK clears it.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this package's settings access, and
                                // its result comes back with REQUEST_MANAGE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev850235.app1031699");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void requestStoragePermissionForSound(int requestType, int trackIndex) {
        // The pending fields are set first because onRequestPermissionsResult reads the track
        // index from them, not from the request.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests showing a rationale, a dialog explains the request first; OK
            // then requests the permission with the pending group id as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio593161.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale, the permission is requested at once with the group id as
                // the request code.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // With the permission already granted, the sound is set immediately and the pending
            // state cleared.
            switch (requestType) {
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context menu group, which picks the sound type. An empty
        // grantResults array, as when the request is interrupted, or a denial sets nothing.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared for every request code, including ones passed to the base
        // class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file if it is no older than maxAgeMillis. The
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
        // expansion.
        Intent intent = new Intent(
                "com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.action.LOAD",
                null,
                this,
                Audio593161_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME",
                "Audio593161_playlist.json");
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Code to handle track info popup.

    private boolean isNewUrl(String uri) {
        // A null uri counts as not new, so a live stream without a uri skips the fetch and shows
        // its info with an empty result.
        return (uri != null && !uri.equals(lastBadUrl));
    }

    private void fillTrackInfo(AudioItem item, FileResult fileResult) {
        String shoutcastDescription;
        // The empty result is detected by reference comparison with FileResult.empty(), as
        // onPrepareDialog passes that same call's value.
        if (fileResult != null && fileResult != FileResult.empty()) {
            String sep = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line and the
            // song title; for example T and S give T, two line separators, then S.
            trackInfoTitle = (fileResult.getSongTitle().length() > 0) ?
                    item.title + sep + sep + fileResult.getSongTitle() :
                    item.title;
            // Five lines of stream details: online when status is non-zero and offline otherwise,
            // current and unique listeners, peak, maximum and bitrate.
            shoutcastDescription = new StringBuilder()
                    .append(getString(fileResult.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            fileResult.currentListeners, fileResult.uniqueListeners)).append(sep)
                    .append(getString(R.string.metadata_peak_listeners,
                            fileResult.peakListeners)).append(sep)
                    .append(getString(R.string.metadata_max_listeners,
                            fileResult.maxListeners)).append(sep)
                    .append(getString(R.string.metadata_bitrate,
                            fileResult.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastDescription = "";
        }
        trackInfoShoutcast = shoutcastDescription;
        // Artist, album and year are always emptied, so onPrepareDialog hides those three sections
        // after a fetch.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem audioItem, final FileResult fileResult) {
        // The request state is cleared at once, and the dialog work is posted to mainHandler so it
        // runs on the main thread whichever thread calls this.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog is removed, the fields are filled and the
                    // scroll reset, and showingTrackInfo is set before showDialog, whose
                    // onPrepareDialog fills the view only while that flag is true.
                    removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(audioItem, fileResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Ends the request (as showTrackInfo does first) and clears the old values.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Runs after the fields are set: nulls become empty, and new info opens at the top.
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
     * Refreshes an open info view; the following showDialog(2) fills the sections.
     */
    void updateTrackInfoPanel() {
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
        }
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            // The scroll is posted so it runs after the scroll view has laid out its new content.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    private void startCacheSync() {
        // Nothing runs until both the playlist and the cache service exist; each caller retries
        // when one of them arrives.
        if (playlist == null || audioCacheService == null) {
            return;
        }
        // A running task is cancelled and replaced, because an AsyncTask can execute only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it on
                // each show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both end the showing state, so a later recreation
                                // does not bring the dialog back.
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
            }
            case ID_GETTING_TRACK_INFO_DIALOG: {
                // Indeterminate progress dialog whose cancel stops the loader through
                // GetTrackInfoCancelListener.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new GetTrackInfoCancelListener());
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO_DIALOG: {
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists. The title always shows, falling back to track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleView.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream details and description each show their heading,
                // separator line and text only when non-empty, and are hidden entirely otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only when a description is shown.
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
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            return;
            case ID_GETTING_TRACK_INFO_DIALOG: {
                // Starts the fetch that fills the progress dialog. Live streams use HtmlLoader
                // unless their uri equals lastBadUrl, bundled assets use AssetInfoLoader, and
                // everything else uses MetadataLoader. When no item is pending, an error runnable
                // is posted instead.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewUrl(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            HtmlLoader task = new HtmlLoader(new Audio593161_TrackInfoResultListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, FileResult.empty());
                        return;
                    }
                    gettingTrackInfo = audioItem;
                    TrackInfoListener trackInfoListener = new Audio593161_TrackInfoLoadedListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the uri with a slash;
                            // for example folder audio and uri a.mp3 give audio/a.mp3, and a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the request is cleared and a
                            // fallback runnable is posted to show what is known.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio593161_TrackInfoFallbackRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    MetadataLoader task = new MetadataLoader(trackInfoListener);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                if (mainHandler != null) {
                    mainHandler.post(new Audio593161_ShowTrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    // Toolbar menu code.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With sharing on, the share item is forced onto the toolbar with its icon; otherwise it
        // is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner requested earlier is
        // started now that the item exists.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload, which receives the inflater and the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle and repeat modes; a repeat mode
        // other than ONE_TRACK or ALL_TRACKS checks off.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(menuItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // goto_current_track only shows a toast.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position and playback state, then expands the playlist
                // again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items are handled only with a playlist; without one they pass to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String trackDescription = "";
                // With a loaded track, sharing uses the service's now-playing text, unless it is
                // no_track, plus any shareable uri; for example text X and uri u give listening_to
                // with X, then a space and u. Otherwise the playlist's current item is described,
                // and the app name is the final fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.hasShareableUrl()) {
                        trackDescription +=
                                ((trackDescription.length() > 0) ? " " : "") +
                                        curItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = buildTrackDescription(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameId));
                }
                Intent sendTrack = new Intent(Intent.ACTION_SEND);
                sendTrack.setType("text/plain");
                sendTrack.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendTrack);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle items apply the mode but report unhandled, so the base class also sees
                // the event.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins, defaulting to OFF when the key is missing; the playlist, the
        // service and OFF are used in that order only when no preferences object is returned.
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String settingName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(settingName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getAudioPrefs() {
        // Modes live in a named preferences file, separate from the activity preferences that
        // savePlaybackState writes.
        return getSharedPreferences("com.mivorio.dev850235.app1031699.AudioActivity",
                MODE_PRIVATE);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no primary color, so the background stays as it is while the tint is still
        // applied.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int toolbarContrastColor) {
        // -1 resolves the tint from the toolbar theme; when that theme attribute is missing,
        // tintColor keeps its previous value. The inactive tint is the theme's secondary text
        // color, with the tint as fallback.
        if (toolbarContrastColor == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarContrastColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeId));
                tintColor = toolbarContrastColor;
            }
        } else {
            tintColor = toolbarContrastColor;
        }
        inactiveTintColor = tintColor;
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, themeId), tintColor);
        }
        // Play, pause, previous, next and the time and title texts take the full tint; the shuffle
        // and repeat indicators start with the inactive tint until their modes are applied.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service, the playlist and the indicator, then stored. A null
        // message, as passed from the options menu, skips the toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Inactive OFF uses the plain repeat icon with the inactive tint, ONE_TRACK uses the
        // repeat-one icon, and ALL_TRACKS uses the plain icon; both active modes take the full
        // tint.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int repeatColor;
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveTintColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = tintColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = tintColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle icon dimmed; SHUFFLE keeps the current drawable and only
        // takes the full tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveTintColor;
                    break;
                }
                case SHUFFLE: {
                    shuffleColor = tintColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reorders the local list right away.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // The service's list is shuffled only when hasSameOrder reports an order different from
        // the local list, or when there is no local list.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout for the base class's no-argument setContentView hook.
        setContentView(R.layout.audio_main);
    }
}
