/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar), and leaves playback to a bound AudioService and downloads to a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio592227_PlaylistManager. The manager's results return as local broadcasts that
 * replace the playlist field and push it to the service. onStart binds both services and registers
 * four receivers, and onStop undoes each of them. Clicks, context menu actions, service callbacks
 * and broadcasts all meet in refreshPlayerUi and playTrack, through the shared fields
 * audioService, playlist and seekBar.
 */
package com.mivorio.dev850235.app1031699;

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
 * Acts as its own click listener for the control bar and as the PlaylistAdapter's item and context
 * menu listener, so row taps arrive in onTrackSelected and row menus are built in
 * onCreateTrackContextMenu.
 */
public class Audio592227 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Tint for active controls; the starting value only lasts until applyThemeColors runs at the
     * end of onCreate. The inactive color below tints the shuffle and repeat indicators while
     * their mode is off.
     */
    private int iconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the toast already
     * on screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Both flags go into the saved instance state. needRefreshAction decides in
     * onCreateOptionsMenu whether the refresh item stays in the menu, and playlistExpandable
     * decides whether onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the bindService result from onStart, is cleared by onServiceDisconnected and onStop,
     * and gates the unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position, kept while a permission
     * dialog or the system settings screen is open. A value of -1 in either means nothing is
     * pending, and onActivityResult acts only when both are set.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Every feature flag below starts from this one static value, so ringtone, notification, alarm
     * and both share entries are all on unless a flag is changed.
     */
    private static boolean defaultEnabled = true;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The blink runnable shows the current time when this is true and hides it otherwise, then
     * flips it, so successive ticks alternate. It is started when playback pauses on this playlist
     * and stopped by showCurrentTimeView.
     */
    private boolean timeBlinkVisible = false;
    private TitleBlinker blinkTimer = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. onServiceConnected
     * or refreshList, whichever first runs with both a playlist and a service, plays it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshItem;
    /**
     * Set by updateRefreshMenu when a refresh starts before the menu item exists;
     * onCreateOptionsMenu then calls updateRefreshMenu again to show the progress view. It is also
     * saved across recreation.
     */
    private boolean refreshInProgress;
    int appNameId = -1;
    private int accentColor;
    private Playlist playlist;
    /**
     * When true, the next point that has both a playlist and a service starts track 0; onCreate
     * resets it to false.
     */
    private boolean reloadPending;
    private boolean retainingInstance;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Texts for the track info dialog. setTrackInfo or resetTrackInfo fills them and
     * onPrepareDialog reads them. They are round-tripped through the saved instance state so the
     * dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the info dialog (id 2) is meant to be open; its OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The loader started for dialog 3 and the track it belongs to. The progress dialog's cancel
     * handler cancels the task, and showTrackInfo clears both before the result is shown.
     */
    TrackInfoLoader pendingTask;
    AudioItem pendingItem;
    /**
     * isNewUrl treats a stream URI equal to this value as not new, and onPrepareDialog then shows
     * empty info instead of fetching the page again; it is restored from and saved to the instance
     * state.
     */
    volatile String lastBadUrl;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. onCreate uses
     * it to show the title again after recreation, and refreshPlayerUi uses it to avoid replacing
     * a shown status.
     */
    private String statusText;
    private CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioCacheController cacheController;
    /**
     * Polls the service position once per second while it plays. Each run updates the seek bar and
     * time label, and reposts itself only if isPlaying is still true, so the chain ends by itself
     * on pause or stop. Because it checks the seekBar field, nulling that field in onStop also
     * ends the chain at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00
                    // instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Runs when binding to the playback service completes, from onStart or from playTrack. It
     * reconciles this activity's playlist with the one the service already holds before any
     * autoplay, so a following playTrack works on the list the service keeps.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder hands over a reference object, and get() supplies the service instance
            // used for all later direct calls.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // If playback is paused on this playlist, the current time starts blinking right away
            // instead of waiting for the next state broadcast.
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
                blinkTimer.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without autostart. If the service already
                // holds the same list, this activity adopts the service's instance, so the current
                // index and player state come from the service, and the adapter is pointed at it
                // too. A different list in the service is left untouched.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay from the intent wins over a pending reload, and each is consumed once.
                // Example: AutoPlayTrack 3 plays index 3 and sets autoPlayTrack to -1, so a later
                // refreshList does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Runs when the cache service binding completes. The two file calls come first and the sync
     * last, so startCacheSync checks the playlist against the cache data after the merge; the sync
     * does nothing yet if no playlist has been built.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio592227_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheController is dropped together with the binding.
            cacheController = null;
        }
    };
    /**
     * Returns "audio_event": the literal lowercased, plus a fixed suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its display label for the error toasts in setAsSound. Any
     * other value throws IllegalArgumentException, and the callers here pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Decides whether a live stream's info page should be fetched. Null gives false, a URI equal
     * to lastBadUrl gives false, and anything else gives true; for example, with lastBadUrl null
     * any non-null URI counts as new.
     */
    private boolean isNewUrl(final String url) {
        boolean newPage;
        if (url == null) {
            newPage = false;
        } else {
            newPage = true;
            if (url.equals(lastBadUrl)) {
                newPage = false;
            }
        }
        return newPage;
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row position, which onContextItemSelected decodes. Example for the current track
     * of the service's list while it plays: Play and Queue are left out, while Pause, Stop and
     * Reset position are added.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Nothing is added for a missing playlist or an out-of-range position, so the menu is then
        // empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device that hasCellularRadio reports true for; setAsSound
            // checks the same again.
            if (ringtoneEnabled && hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                // Only non-live downloadable items count as remote. busy means the cache service
                // lists the item as queued or downloading; an item with no cache service or no
                // entry counts as NONE.
                boolean remote = trackItem.isDownloadable() && !trackItem.type.isLiveStream();
                CacheItem.CacheItemStatus cacheStatus = (cacheService != null && cacheService.hasEntry(trackItem.uri))
                        ? cacheService.getItem(trackItem.uri).status : CacheItem.CacheItemStatus.NONE;
                boolean busy = cacheStatus == CacheItem.CacheItemStatus.QUEUED || cacheStatus == CacheItem.CacheItemStatus.DOWNLOADING;
                boolean cached = cacheService != null && cacheService.hasFile(trackItem.uri);
                // current requires thisList, which requires audioService, so the isPlaying and
                // isStopped calls below never run without a service.
                boolean thisList = audioService != null && playlist.isSameList(audioService.getPlaylist());
                boolean current = thisList && playlist.isCurrentIndex(position);
                // Download choices appear only for remote items with no cached file and no
                // download in progress; Cancel download appears only while one is in progress.
                if (remote && !cached && !busy) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (busy) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (!(current && audioService.isPlaying())) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                // Queue is offered for other rows of the same list while something plays; it leads
                // to the same playTrack call as Play.
                if (thisList && !current && audioService.isPlaying()) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_queue);
                }
                if (current && audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset position is offered for the current track, or for any track the cache
                // service keeps an entry for, because group 18 resets the progress stored in that
                // entry.
                if (audioService != null && (current || (cacheService != null && cacheService.hasEntry(trackItem.uri)))) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
                if (cached) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_file);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592227_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * The class names this activity may return to come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened with request code 50. The decision
     * rests on canWriteSettings, not on resultCode. When writing is now allowed and a request is
     * pending, it continues with the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    applyWithStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Dispatches on the clicked view id. Play gives the service this playlist and starts PLAY
        // with the playlist's current index, or 0 when there is no playlist; pause and stop just
        // send their actions. None of the three does anything until the service is bound.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev850235.app1031699.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else if (id == R.id.prev) {
                    // When the service plays this list, previous and next go to the service.
                    // Otherwise only the local cursor moves and the rows are redrawn, so the
                    // selection changes without starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat below cycles OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF; each step shows a toast naming the
                    // new mode.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else {
                    if (id == R.id.indicator_repeat) {
                        Playlist.RepeatMode mode = getRepeatMode();
                        switch (mode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                            default:
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context menu items use the track index as their item id and the action as their group
        // id. They are all built in onCreateTrackContextMenu.
        int trackIndex = item.getItemId();
        // An item id of -1 is not a track entry and goes to the superclass. Groups 1 to 3 need the
        // write-settings permission first and then the storage permission. When settings are not
        // writable, the request is parked until onActivityResult. Each returns true even when its
        // feature flag is off.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // Shares the track description as plain text through ACTION_SEND;
                                // an empty description falls back to the listening-to text with
                                // the app name.
                                String shareText = describeTrack(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // The track is parked in pendingItem before showing dialog 3, because
                            // onPrepareDialog reads it there to pick and start the loader.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                            // The play request code and the load request code each come from
                            // RequestCodes.next, so the two PendingIntents do not
                            // overwrite each other.
                            int requestCode = RequestCodes.next();
                            // The play intent is wrapped in a PendingIntent that the cache service
                            // receives with the download. It carries the track index, the playlist
                            // id when known, the playlist manager's action prefix and the title
                            // when not empty. It also carries a second PendingIntent for the
                            // manager's LOAD action on the same JSON file.
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev850235.app1031699.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio592227_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio592227_PlaylistManager.createLoadIntent(this, "Audio592227_playlist.json");
                            playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // If no PendingIntent could be made, nothing is downloaded and the
                            // user gets an error toast.
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With a bound cache service the download starts by a direct call;
                            // otherwise the same request goes as a DOWNLOAD intent with the URI,
                            // autoplay flag and PendingIntent as extras. Groups 12 and 19 use the
                            // same two-way pattern.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev850235.app1031699.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev850235.app1031699.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                // Play and Queue share one path: both make the chosen row current and start it.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and Stop re-check that the row is still the service's current track,
                    // since playback may have moved on after the menu was built. Retries and
                    // autostart are reset before the action is sent.
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameList(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameList(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 18:
                    // For the current track the service seeks to 0 and the cache entry's progress
                    // is reset. For any other row only the cache progress is reset, which needs a
                    // bound cache service. The rows are redrawn only when one of these happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean clearCache = false;
                        if ((playlist.isSameList(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            clearCache = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            clearCache = true;
                        }
                        if (clearCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev850235.app1031699.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order of steps matters. The control bar stub is inflated before the buttons are looked
     * up, and the recycler and its layout manager exist before any playlist path can call
     * refreshList. Saved state is read before deciding how to load the playlist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio592227_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its layout gives it; an inflate that
            // yields nothing hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes are declared not to change the RecyclerView's own size, so it need not
        // re-measure on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        if (appNameId == -1) {
            appNameId = AppNameResolver.getAppNameId(this);
        }
        // A pending info request in the saved state makes the playlist load below use a max age of
        // 0 instead of one day.
        boolean needViewTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needViewTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        reloadPending = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its JSON file.
        // The max age is 0 if an info dialog is showing or pending, and 86400000 ms, 24 hours,
        // otherwise. A fixed playlist is built right here from the resource arrays and shown. When
        // the manager is busy, its broadcast will deliver the list, and expandability is only
        // recomputed on a fresh start, since otherwise it came from saved state.
        if (!Audio592227_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio592227.this, R.array.Audio592227_track_types, R.array.Audio592227_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || needViewTrackInfo ? 0L : 86400000L);
            } else {
                // The expander takes titles, files, descriptions and types from parallel resource
                // arrays, with the saved shuffle and repeat modes and the class name as list id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio592227.this);
                expander.path = "Audio592227/playlist_1031699_850235_592227";
                expander = expander.fromResources(Audio592227.this, R.array.Audio592227_track_files, R.array.Audio592227_track_titles,
                        R.array.Audio592227_track_descriptions, R.array.Audio592227_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = Audio592227.this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio592227.this, R.array.Audio592227_track_types, R.array.Audio592227_track_files);
            }
            if (Audio592227_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // reapplies them later with a concrete color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        // Dialog 2 shows the track info and is refilled on each show by onPrepareDialog; dialog 3
        // is the indeterminate progress shown while that info loads.
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so onSaveInstanceState no
                        // longer records the dialog as open and onPrepareDialog stops refilling
                        // it.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog dialog = builder.create();
                return dialog;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the loader and removes the dialog,
                        // so the next showDialog(3) builds it anew and onPrepareDialog starts a
                        // fresh load. With no task running, cancelling does nothing more.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an icon in the action bar when sharing is on, and removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a refresh started before the
        // menu existed gets its progress view here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The info loader is cancelled and dropped along with the pending item, and the service
        // reference is released, before the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items this method finishes leave handled true. The shuffle items, and the repeat items
        // when there is no playlist, set it false so the superclass also sees them.
        boolean handledMenuAction = true;
        int id = item.getItemId();
        switch (id) {
            // This entry only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the expansion, so
                // refreshList can scroll back afterwards.
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledMenuAction = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledMenuAction = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handledMenuAction = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handledMenuAction = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handledMenuAction = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipped when empty or equal
                // to the no-track label, plus the current item's URI when shareable. Without a
                // service track it describes the playlist's current item. If the text is still
                // empty, it names the app.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.hasShareableUrl())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default:
                handledMenuAction = false;
                break;
        }
        if (!handledMenuAction) {
            handledMenuAction = super.onOptionsItemSelected(item);
        }
        return handledMenuAction;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the player state each time the activity leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists. The
                // title falls back to a fixed label. Artist, album, year, shoutcast and
                // description each show heading, divider and text only when non-empty, and hide
                // all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is restored through post, so it runs after the text has
                            // been laid out and the ScrollView knows its content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
                // Dialog 3 starts the loader for pendingItem: an HTML page fetch for live streams,
                // an AssetInfoLoader on a file descriptor for bundled assets, and a MetadataLoader
                // on the URI for everything else. Each result comes back through a listener
                // holding this activity and the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream URI equal to lastBadUrl is not fetched again; the dialog goes
                        // straight to empty info.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            HtmlLoader task = new HtmlLoader(new Audio592227_TrackInfoResultListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, FileResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio592227_TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(listener);
                            pendingTask = assetTask;
                            try {
                                String location = item.uri;
                                // Asset paths are relative to the playlist folder when it is set:
                                // folder music and URI a.mp3 open music/a.mp3.
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    location = folder + "/" + location;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio592227_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            MetadataLoader task = new MetadataLoader(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, an error runnable is posted instead.
                    handler.post(new Audio592227_ShowTrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the radio entry in each submenu that matches the saved mode, so the menu reflects
        // the stored preferences rather than the service.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,final String[] permissions,final int[] grantResults) {
        // The request code is the sound type (1, 2 or 3) passed by applyWithStoragePermission, so
        // a grant sets the parked track as that kind of sound. The pending fields are cleared
        // afterwards on every path, including denial and other request codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload. An EXPANDED status re-runs the expansion, and a SAVED
        // one reloads the JSON file with the same one-day max age as onCreate. Other statuses
        // leave the current list.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio592227_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept over a configuration change; onPause resets it to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending info item and the scroll position of an open info dialog are saved. The
        // scroll is read from the live view, so it is only updated while the dialog is showing.
        AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start, so a preference change takes effect when the activity returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while one is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev850235.app1031699.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev850235.app1031699.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls all four, so repeated onStart calls never register one twice.
        if (cacheReceiver == null) {
            IntentFilter f = new IntentFilter();
            // Listens to nine cache actions built from one prefix, for example the prefix followed
            // by DOWNLOADED; AudioCacheServiceReceiver redraws the list on each.
            for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE",
                    "CANCELLED", "ERROR", "LOADED", "SAVED"}) {
                f.addAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast." + a);
            }
            f.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, f);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1031699.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1031699.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1031699.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1031699.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev850235.app1031699.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev850235.app1031699.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(PlaylistManagerReceiver.BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(PlaylistManagerReceiver.BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PlaylistManagerReceiver.BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(PlaylistManagerReceiver.BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(PlaylistManagerReceiver.BROADCAST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Draws the idle state right away; onServiceConnected redraws once the service is there.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if ((playlistExpandable) && (!Audio592227_PlaylistManager.isSavingOrExpanding(Audio592227.this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when a bind is still pending, then clears both connections' flags and the
        // cache service reference.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached views makes the next setters look them up again, and the null seekBar
        // stops the progressUpdater chain at its next tick.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchAccent, final int controlColor) {
        // An accent of -1 means none was found, so the control bar keeps its background; the
        // control color is applied either way.
        if (swatchAccent != -1) {
            accentColor = swatchAccent;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23, writing system settings needs no runtime grant, so the answer there is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void applyThemeColors(int color) {
        // -1 means take the text color of the toolbar theme, when the theme attribute resolves;
        // any other value is used as is. The inactive color is the theme's secondary text color
        // derived from it, and shuffle and repeat start with that color.
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = color;
        }
        inactiveIconColor = iconColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Records the sound type and track position before any permission check, because
     * onRequestPermissionsResult reads pendingTrackIndex after the system dialog returns. Both
     * fields go back to -1 on every path that ends the request: denial, cancel, or applying
     * directly.
     */
    private void applyWithStoragePermission(final int requestType,final int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a dialog explains it first, and only its OK
            // button asks for the permission; the negative button and cancel clear the parked
            // request. Otherwise the permission is requested straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored sound type becomes the request code, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio592227.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (requestType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Parks the request and asks whether to open the write-settings screen for this package with
     * request code 50; onActivityResult picks it up when the user returns.
     */
    private void requestWriteSettingsPermission(final int type,final int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev850235.app1031699"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or an outside touch goes to the cancel listener.
        AlertDialog permissionDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        permissionDialog.show();
    }

    private void showToast(final String message) {
        // Null or empty messages show nothing; otherwise the shared toast gets the new text and is
        // shown again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio592227.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setAsSound(final int position,final int type) {
        // Setting a sound requires mounted external storage, a valid index, a track that is not a
        // live stream, and for ringtones a cellular radio. Each failure shows its own toast.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the type.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasCellularRadio()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void refreshPlayerUi() {
        // Re-finds the seek bar on each call. With no service, or a service on another list, the
        // controls reset to an idle state and the rows redraw. Otherwise the bar is enabled and
        // synced to the service, and the poller is started when playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, or the status is
                    // unset or the no-track label, so a status such as an error message from the
                    // receiver stays on screen.
                    if ((trackTitleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    String timeString;
                    // A position of -1 means none and is shown as 0:00; a duration of -1 below is
                    // handled the same way.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeString = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Drags by the user seek the service only while it plays this playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,final int progress,final boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True means the bound service holds the same list, whether it is playing, paused or
        // stopped.
        return (audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(final boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Exactly one of the two buttons is visible. Example: playing is true while the service
        // plays another list, so Play is shown.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void showCurrentTimeView() {
        // Needs timeCurrentView already looked up; it stops the blink and leaves the time visible.
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text. A titled item gives the title, with album, artist and genre in
     * parentheses, skipping empty ones, plus the URI when shareable; an untitled item gives its
     * URI. Example: title Song, no album, artist Ann, genre Jazz gives Song (Ann, Jazz). The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                description = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                if ((haveAlbum) || (haveArtist) || (haveGenre)) {
                    description = description + " (";
                    if (haveAlbum) {
                        description = description + album;
                        if (haveArtist) {
                            description = description + ", " + artist;
                            if (haveGenre) {
                                description = description + ", " + genre;
                            }
                        } else if (haveGenre) {
                            description = description + ", " + genre;
                        }
                    } else if (haveArtist) {
                        description = description + artist;
                        if (haveGenre) {
                            description = description + ", " + genre;
                        }
                    } else if (haveGenre) {
                        description = description + genre;
                    }
                    description = description + ")";
                }
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void setTrackInfo(final AudioItem item, final FileResult info) {
        String shoutcast;
        // The comparison with FileResult.empty() is by reference, so only null or the object that
        // call returns take the plain branch. With a result, the title gets the stream's current
        // song after two line separators. The shoutcast text lists status, current and unique
        // listeners, peak, maximum and bitrate, one per line.
        if ((info != null) && (info != FileResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked on every call, so those sections stay hidden in the
        // dialog; the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the info loader listeners. The pending task and item are cleared at once, and the
     * dialog work is posted to the handler, which belongs to the thread that built the activity.
     * showingTrackInfo is set before showDialog(2) because onPrepareDialog only fills the dialog
     * while it is true.
     */
    void showTrackInfo(final AudioItem item, final FileResult info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Clears the pending load and empties every info field, leaving showingTrackInfo as it is.
     */
    void resetTrackInfo() {
        pendingTask = null;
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
     * Turns any null info field into an empty string and resets the scroll, leaving non-null texts
     * unchanged.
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
     * Refreshes only the title and the scroll position of an open info dialog; the other sections
     * keep what onPrepareDialog put there.
     */
    void updateTrackInfoPanel() {
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (t != null) {
            t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (sv != null) {
            sv.post(new Runnable() {
                @Override
                public final void run() {
                    sv.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    private void startCacheSync() {
        // Needs both a playlist and a bound cache service. An earlier sync task is cancelled
        // before the new one starts, and it stops at its next isCancelled check.
        if (playlist == null || cacheService == null) {
            return;
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode,final String toastMessage) {
        if (playlist != null) {
            // Our list is shuffled at once. The service's list is shuffled only when hasSameOrder
            // reports that its order differs from ours. The mode is stored with commit, which
            // writes synchronously.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Sequential or unknown modes use the plain shuffle icon in the inactive color; SHUFFLE keeps
     * the current icon and uses the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. The final SRC_IN tint is active for ONE_TRACK and
     * ALL_TRACKS, and inactive for OFF and unknown modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode,String toastMessage) {
        // The mode goes to the service, then to our playlist, the indicator and the preferences,
        // so the next getRepeatMode returns it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL when none is saved. The fallback to the
     * playlist, then the service, then SEQUENTIAL is used only when no preferences object comes
     * back. getRepeatMode follows the same order with OFF as its default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private SharedPreferences getModePreferences() {
        // Modes live in a named preferences file shared by these getters and setters, separate
        // from the activity's own preferences that hold the scroll position.
        return getSharedPreferences("com.mivorio.dev850235.app1031699.AudioActivity", Context.MODE_PRIVATE);
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's player state and current index, in the activity's private preferences;
            // refreshList reads listIndex back.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Hands the manager a playlist built from an expander with only path, source, modes and
        // id. It then asks the manager to expand from the four resource arrays and save to the
        // JSON file afterwards. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and
        // the refresh progress shows in the meantime.
        Intent intent = new Intent("com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio592227_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio592227.this);
        expander.path = "Audio592227/playlist_1031699_850235_592227";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio592227.this.getClass().getName();
        Audio592227_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592227_track_files);
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592227_track_titles);
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592227_track_descriptions);
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592227_track_types);
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", "Audio592227_playlist.json");
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist, passing maxAgeMillis as the max age.
        // The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands on the
        // latter.
        Intent intent = new Intent("com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager.action.LOAD", null, this, Audio592227_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", "Audio592227_playlist.json");
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshList() {
        // The first call creates the adapter, with this activity as all three listeners, and the
        // row layout; later calls only swap in the new playlist.
        if (recyclerView == null) {
        } else {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio592227);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Each list change also starts a cache sync and scrolls back to the row saved by
            // savePlaylistState.
            startCacheSync();
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // Autoplay only starts when the service is stopped, or paused on a different list, so
            // it does not interrupt current playback. Example: autoPlayTrack 2 with the service
            // paused on this same list plays nothing, but autoPlayTrack still becomes -1. With no
            // autoplay and no reload pending, it returns at once.
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean listsMatch = playlist.isSameList(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!listsMatch))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!reloadPending) {
                    return;
                } else {
                    boolean listsMatch = playlist.isSameList(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!listsMatch))) {
                        playTrack(0);
                    }
                }
                reloadPending = false;
            }
        }
    }

    private void playTrack(final int trackIndex) {
        // Makes the row current, then needs both an adapter item and a service. The service gets
        // this playlist, autostart is turned off, and PLAY is sent with the index; the title view
        // is looked up again on the next update. Without a live binding, the same intent is also
        // bound, so onServiceConnected redraws; otherwise the UI redraws now.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if ((item == null) || (audioService == null)) {
        } else {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev850235.app1031699.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private boolean hasCellularRadio() {
        // A missing TelephonyManager counts as having a radio; otherwise any phone type other than
        // NONE does.
        boolean result = false;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            result = true;
        } else {
            int phoneType = telManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }

        return result;
    }

    private void updateRefreshMenu() {
        // With the menu item present, its action view expands now; without it, refreshInProgress
        // remembers the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static setter, not the intent; the
        // PLAYLIST_SAVED answer is ignored by the receiver.
        Intent intent = new Intent("com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager.action.SAVE", null, this, Audio592227_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", "Audio592227_playlist.json");
        Audio592227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void syncServicePlaylist(final Playlist newTracks) {
        // Hands a freshly loaded list to the service, or sets it directly when the service has
        // none. If the service holds a list that neither matches ours nor is the same list as the
        // new one, nothing changes. Otherwise, when the lists differ, the new list's current index
        // is taken from the service. The player state is copied and the service gets the new list.
        if ((audioService != null) && (newTracks != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newTracks)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused only when it points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI, and a -1 result leaves the new list's
                    // index untouched.
                    if ((trackIndex == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newTracks.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newTracks.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newTracks.isValidIndex(trackIndex)) {
                        newTracks.setCurrentIndex(trackIndex);
                    }
                }
                newTracks.playerState = audioService.getState();
            }
            audioService.setPlaylist(newTracks);
            audioService.retryCount = 0;
        }
    }

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * doInBackground reads the activity's fields from a worker thread and returns whether any
         * cache entry changed; onPostExecute redraws the rows only then, and only if the task was
         * not cancelled.
         */
        Audio592227 activity;

        @Override
        protected final Boolean doInBackground(Object[] noParams) {
            boolean changesMade = false;
            // With a service, the pass also mirrors playback into the cache statuses; without one,
            // it only checks files on disk.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean allowCaching = CachePolicy.isCachingAllowed();
                boolean downloadingAllowed = CachePolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, the current item is
                        // AudioItem.empty(), and every row's isSameTrack check compares against
                        // that instead of the service's item.
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    changesMade = false;
                    for (int itemNum = 0; (itemNum < itemCount) && (!isCancelled()); itemNum++) {
                        AudioItem item = activity.playlist.getItem(itemNum);
                        if (item != null) {
                            String location = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            CacheItem cache_item = null;
                            CacheItem.CacheItemStatus status = null;
                            if (activity.cacheService.hasEntry(location)) {
                                cache_item = activity.cacheService.getItem(location);
                                // An available entry stays available only when caching is allowed
                                // and its file exists; otherwise it is marked unavailable. A
                                // DOWNLOADED entry that is not available becomes available when
                                // its file exists and caching is allowed, and otherwise drops back
                                // to NONE. Example: caching on, file deleted by hand: available
                                // turns false.
                                if (cache_item.available) {
                                    if (allowCaching) {
                                        boolean downloaded = (cache_item.fileName != null) && (cache_item.fileName.length() > 0);
                                        boolean exists = false;
                                        if ((downloaded) && (activity.cacheService != null)) {
                                            File file = new File(cache_item.fileName);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                        if (!exists) {
                                            activity.cacheService.setAvailable(location, false);
                                            changesMade = true;
                                        }
                                    } else {
                                        activity.cacheService.setAvailable(location, false);
                                        changesMade = true;
                                    }
                                } else if (cache_item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (allowCaching) {
                                        boolean downloaded = (cache_item.fileName != null) && (cache_item.fileName.length() > 0);
                                        boolean exists = false;
                                        if ((downloaded) && (activity.cacheService != null)) {
                                            File file = new File(cache_item.fileName);
                                            if (file.exists()) {
                                                exists = true;
                                            }
                                        }
                                        if (exists) {
                                            activity.cacheService.setAvailable(location, true);
                                        } else {
                                            activity.cacheService.setStatus(location, CacheItem.CacheItemStatus.NONE);
                                        }
                                    } else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changesMade = true;
                                }
                                status = cache_item.status;
                                // Queued items resume downloading when downloading is allowed.
                                // PLAYING or STREAMING entries that are not the service's current
                                // track on this list are set to STOPPED.
                                if ((downloadingAllowed) && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING)
                                        || (status == CacheItem.CacheItemStatus.STREAMING)) {
                                    if ((!isPlaylist) || (!isCurrentTrack)) {
                                        activity.cacheService.setStatus(location, CacheItem.CacheItemStatus.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while it
                            // plays, or PAUSED, and each such update counts as a change, so the
                            // rows redraw after every sync while playing.
                            if ((isPlaylist) && (isCurrentTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(location, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(location, CacheItem.CacheItemStatus.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    changesMade = false;
                    for (int itemNum = 0; (itemNum < itemCount) && (!isCancelled()); itemNum++) {
                        AudioItem item = activity.playlist.getItem(itemNum);
                        if (item != null) {
                            String location = item.uri;
                            CacheItem cache_item = null;
                            if (activity.cacheService.hasEntry(location)) {
                                cache_item = activity.cacheService.getItem(location);
                                if (cache_item.available) {
                                    // continue skips the change flag for an entry whose file is
                                    // still present, and for entries that are neither available
                                    // nor DOWNLOADED.
                                    if ((allowCaching) && (cache_item.fileName != null)
                                            && (cache_item.fileName.length() > 0) && (activity.cacheService != null)) {
                                        File file = new File(cache_item.fileName);
                                        if (file.exists()) {
                                            continue;
                                        }
                                    }
                                    activity.cacheService.setAvailable(location, false);
                                } else if (cache_item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if ((allowCaching) && (cache_item.fileName != null)
                                            && (cache_item.fileName.length() > 0) && (activity.cacheService != null)) {
                                        File file = new File(cache_item.fileName);
                                        if (file.exists()) {
                                            activity.cacheService.setAvailable(location, true);
                                        } else {
                                            activity.cacheService.setStatus(location, CacheItem.CacheItemStatus.NONE);
                                        }
                                    } else {
                                        activity.cacheService.setStatus(location, CacheItem.CacheItemStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            return changesMade;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // A cancelled task leaves the rows alone even if it changed entries.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,final Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, as is every broadcast before the
            // service is bound, since isPlayingThisPlaylist needs a service.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev850235.app1031699.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.STATE");
                // The state extra holds an enum name. Preparing resets the bar and title, Playing
                // redraws from the service, Paused starts the time blink, and Stopped zeroes the
                // bar and blanks a real title. The rows redraw after any state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev850235.app1031699.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev850235.app1031699.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev850235.app1031699.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track label. A real text that arrives after a stop,
                // while a real title is shown, is blanked, matching the Stopped state's handling.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev850235.app1031699.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev850235.app1031699.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it as is.
                String status = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,final Intent intent) {
            String action = intent.getAction();
            // Both outcomes are received, but neither changes anything on screen.
            if ("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev850235.app1031699.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,final Intent intent) {
            // Every cache broadcast redraws the rows; LOADED also starts a new sync.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.mivorio.dev850235.app1031699.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Action names for the playlist manager's broadcasts; onStart registers for all five.
         */
        public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String BROADCAST_ERROR = "com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager.broadcast.ERROR";
        @Override
        public void onReceive(final Context context,final Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                boolean providedByService = false;
                // Decided before the playlist field is replaced: true when the service has no list
                // or holds the same list as the old one, and then the service gets the new list.
                // Example: service empty and a list loaded: the list is synced, shown, saved back
                // to the JSON file and given to the service.
                providedByService = (audioService != null)&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio592227_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Saved modes override whatever the loaded list carried; then the list is
                    // synced to the service, shown, and the indicators are refreshed.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (providedByService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A list that could not be loaded is expanded from the resources instead.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as LOADED, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding. The refresh progress
                // ends even when no list came back.
                boolean providedByService = (audioService != null)&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio592227_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (providedByService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING ends the
                    // refresh progress, and the other errors are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
