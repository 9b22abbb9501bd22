/*
 * Drives an audio playlist screen that keeps its playlist, its transport controls and its
 * per-track menus in step with a bound playback service and a bound cache service. The playlist is
 * either built at once from resource arrays or obtained from a playlist manager service that
 * loads, expands and saves it and reports back through local broadcasts. onStart binds both
 * services and registers the broadcast receivers, and onStop undoes all of it, so every service
 * reference may be null between those calls and is null-checked before use. When the player
 * connects, the activity's and the service's playlists are reconciled and any requested auto-play
 * runs. A background task compares cache entries with files on disk and with playback state, and a
 * chain of permission checks guards setting a track as ringtone, notification or alarm sound.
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
 * Acts as click listener for the control bar and as item-click and context-menu listener for the
 * playlist adapter, so taps on rows and buttons all arrive back in this activity.
 */
public class Audio593160 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true; 
	/**
	 * Shared across instances and used only by isParentReachable, which passes it this activity
	 * and the key "material".
	 */
	private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();
	
	/**
	 * Filled when the player connection completes and cleared only in onDestroy, so it can still
	 * hold the last service after unbinding; every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Player connection callbacks; the bind that reaches them is requested from onStart or from
	 * playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands the service out through a reference holder, and get() can yield
			// null, which is why the later steps test audioService again instead of assuming the
			// cast produced a service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			
			// The flag is set before the UI refresh so that playTrack, when called later in this
			// callback, refreshes the UI instead of binding a second time.
			serviceBound = true;
			updatePlaybackUi();
			
			// A service that is already paused on this same list, as after the screen is
			// recreated, gets the blinking time display back at once instead of waiting for the
			// next state broadcast.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				switch (audioService.getState()) {
				case Paused:
					startTitleBlink();
					break;
				}
			}

			// Reconciles the two playlists: an empty or missing service list receives the
			// activity's list; a non-empty service list for the same list replaces the activity's
			// copy so both share one instance with its current index and state; a non-empty
			// service list for a different list is left alone.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean needNewPlaylist = 
					(svcPlaylist == null || svcPlaylist.size() == 0);
				if (!needNewPlaylist) {
					if (playlist.isSameList(svcPlaylist)) {
						playlist = svcPlaylist;
						// Both branches reset the retry counter and turn auto-start off before any
						// play request, so handing a list over does not itself begin playback.
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = 
							(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				
				// An explicit track from the launching intent wins over the pending flag. For
				// example, AutoPlayTrack=3 plays index 3 and clears both requests, while -1 with
				// pendingAutoPlay set plays index 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			
			// Indicators are redrawn from the stored modes here because the getters can only fall
			// back to the service once it is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value, so the null checks
			// elsewhere do not notice a lost connection.
			serviceBound = false;
		}
	};
	
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheController cacheController;
	/**
	 * Cache connection; on connect it points the cache service at its data file, merges this
	 * screen's own cache file into it and starts a sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// The order matters: the cache file is switched before the merge so that merged
			// entries land in the selected file, and the sync pass runs last so it sees the merged
			// entries.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCache("Audio593160_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clears the flag and controller, but cacheService keeps its value until onStop sets
			// it to null.
			cacheBound = false;
			cacheController = null;
		}
	};
	
	private boolean cacheBound;
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Root view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * reach its child views and scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	
	/**
	 * The track-info strings below feed the dialog and are written to and read back from the
	 * instance bundle, so an open dialog survives recreation of the activity.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being fetched; non-null while the progress dialog is up and saved in the
	 * bundle, which on restore marks a request as in flight.
	 */
	AudioItem trackInfoItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * A URI compared against by isNewUrl; when a live stream's URI equals it, no network request
	 * is made. Marked volatile so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadUrl;
	
	/**
	 * True when the playlist comes from the playlist manager service instead of being built in
	 * place; it gates the refresh action, onRestart reloads and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	
	/**
	 * Reads the stored repeat mode, defaulting to OFF when no value is stored. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant. The fallback to the
	 * playlist, then the service, then OFF runs only when the preferences object is null.
	 */
	Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.RepeatMode mode = (prefs != null) ? 
			Playlist.RepeatMode.valueOf(
				prefs.getString(
					REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
			: null;
					
		if (mode == null) {
			mode = (playlist != null) ? playlist.repeatMode :
				((audioService != null) ? audioService.getRepeatMode() :
					Playlist.RepeatMode.OFF);					
		}
		
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL, with the same
	 * valueOf behaviour on an unknown stored name and the same null-only fallback chain.
	 */
	Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.ShuffleMode mode = (prefs != null) ?
			Playlist.ShuffleMode.valueOf(prefs.getString(
				PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
				
		if (mode == null) {
			mode = (playlist != null) ? 
				playlist.shuffleMode : ((audioService != null) ?
					audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);				
		}
		
		return mode;
	}

	/**
	 * Set up in onCreate; other methods call recyclerView.getAdapter() without a null check and
	 * rely on it being present from then on.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was asked for while the menu item did not yet exist;
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * -1 means not resolved yet; onCreate resolves it once through AppNameResolver and the share
	 * texts reuse it.
	 */
	int appNameId = -1;
	
	/**
	 * The list the screen shows; it may be replaced by the service's instance on connect or by the
	 * manager's result on a broadcast, so code must not cache it.
	 */
	private Playlist playlist;
	
	/**
	 * True while the track-info dialog is meant to be open; cleared by its OK and cancel handlers
	 * and saved across recreation.
	 */
	boolean showingTrackInfo;
	
	private SeekBar seekBar;	
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * True once the player connection has completed and false again after onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the moment a bind is requested until onStop; together with serviceBound it keeps
	 * onStart from binding twice.
	 */
	private boolean serviceBinding = false;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored and compared with the no-track placeholder.
	 */
	private String statusText;
	private boolean titleBlinkOn = false;
	
	private final Handler handler = new Handler();
	/**
	 * Each run flips the visibility of the current-time view, not of the title, giving the paused
	 * blink. The flag is toggled after the change, so the first run hides the view.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);					
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	
	/**
	 * Track index requested by the launching intent, or -1 for none; consumed once by the
	 * connection callback or by updateAdapter.
	 */
	private int autoPlayTrack = -1;
	private int lastRotationIndex = -1;
	
	/**
	 * Moves the seek bar and time text to the service's position and reposts itself every 1000 ms
	 * while the service reports playing, so the updates stop on their own once playback pauses or
	 * stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
	    public final void run() {
	    	if (audioService != null 
	    		&& seekBar != null) {
			    // A position of -1 is passed to the bar unchanged but shown as "0:00".
			    int position = audioService.getPosition();
			    if (position != -1) {
			        seekBar.setProgress(position);
			        setCurrentTimeText(TimeFormatter.format(position));
			    } else {
			    	seekBar.setProgress(position);
			        setCurrentTimeText("0:00");
			    }
			    if (audioService.isPlaying()) {
			    	seekBar.postDelayed(this, 1000L);			    	
			    }
	    	}
	    }
	};
	
	/**
	 * Builds the controls, the list and the initial playlist. The playlist step depends on whether
	 * the manager service is already loading one and on whether the list is expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio593160_activity_title);
		
		// The control bar is a ViewStub that is inflated here with setInflatedId(NO_ID), so the
		// inflated layout keeps its own root id and the buttons below can be found by id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The button fields are looked up only while still null, so updatePlayPauseButtons, which
		// may run later, reuses the same views.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
		
		// The app-name id is resolved once; -1 is the not-yet-resolved marker.
		if (appNameId == -1) {
			appNameId = AppNameResolver.getAppNameId(this);
		}
		
		// restoring is true only when the bundle holds a track whose info was still being fetched;
		// it changes how old a stored playlist may be on load.
		boolean restoring = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// Keys read here must match those written in onSaveInstanceState exactly, including
			// "LastBad7Html", or the value silently comes back null.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoring = (trackInfoItem != null);
            
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);	
			
			// The saved title is shown at once, before any service connection, so the bar does not
			// flash the placeholder.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores a pending refresh animation that could not start because the menu did not
			// exist yet when the activity was torn down.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// The intent extra defaults to -1, so a launch without it requests no auto-play.
		Intent intent = getIntent();
		if (intent != null) {
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
		pendingAutoPlay = false;
		
		// When the manager is idle, the playlist source is decided now; when it is already
		// loading, its broadcasts will deliver the list and only the menu and animation state are
		// prepared here.
		if (!Audio593160_PlaylistManager.isLoading(this)) {			
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio593160_track_types, R.array.Audio593160_track_files);
			// Expandable lists are fetched from the stored file through the manager and the
			// refresh action is shown; others are built in memory from the four resource arrays
			// and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start passes ONE_DAY_MILLISECONDS, that is 86400000; a restore with a
				// pending track-info request or an open track-info dialog passes 0 instead.
				loadPlaylistFromStore(!restoring && !showingTrackInfo ? ONE_DAY_MILLISECONDS : 0L);
			} else {
				// The in-place build uses the same path, source, modes and id as expandPlaylist,
				// so both routes produce lists that carry this activity's class name as id.
				Playlist.PlaylistExpander expander = 
					new Playlist.PlaylistExpander(this);
				expander.path = "Audio593160/playlist_1031699_850235_593160";
				Playlist.PlaylistExpander resourceExpander = expander
					.fromResources(this, 
							R.array.Audio593160_track_files, 
							R.array.Audio593160_track_titles, 
							R.array.Audio593160_track_descriptions, 
							R.array.Audio593160_track_types);
				// Stored modes are copied onto the builder so the new list starts with the user's
				// last shuffle and repeat choice.
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
            }
		} else {
			// Expandability is recomputed only on a fresh start; after recreation it was already
			// restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio593160_track_types, R.array.Audio593160_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is expanding right now, the spinner starts, deferred until the menu
			// exists if needed.
			if (Audio593160_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, 
			(LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Rotation is read from the default display and kept in lastRotationIndex; the null check
		// guards the display lookup.
		WindowManager wm = 
			(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotationIndex = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Tints the control bar. A color of -1 means resolve the active color from the toolbar theme,
	 * leaving it unchanged when no theme attribute is found; any other value is used as is. The
	 * inactive color is then derived from the active one.
	 */
	private void applyThemeColors(int color) {
		// -1 as an int is also 0xFFFFFFFF, so a caller passing opaque white gets the theme color
		// instead.
		if (color == -1) {
			int resid = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (resid != 0) {
				activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, resid));	
			}
		} else {
			activeColor = color;
		}

		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary text color only when the toolbar theme resolves.
		inactiveColor = activeColor;
		int resid = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (resid != 0) {
			inactiveColor = ThemeAttrs.getSecondaryTextColor(
				ThemeAttrs.getThemedContext(this, resid), activeColor);
		}

		// Transport buttons and time texts get the active color; the shuffle and repeat indicators
		// start with the inactive color until their update methods tint them by mode.
		ImageView playImg = (ImageView)findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView)findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevImg = (ImageView)findViewById(R.id.prev);
		if (prevImg != null) {
			prevImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImg = (ImageView)findViewById(R.id.next);
		if (nextImg != null) {
			nextImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = 
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = 
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}		
	}

	/**
	 * Initial tints used until applyThemeColors runs.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;		
	
	/**
	 * Called with the toolbar's colors; a primary color of -1 leaves the bar background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		// The text color is passed through unchanged, so a text color of -1 re-resolves the colors
		// from the theme.
		applyThemeColors(textColor);
	}

	/**
	 * Returning false keeps the superclass from applying its own window coloring here.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadContentAd(this, 
		(LinearLayout) findViewById(R.id.contentAdLayout));

	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio593160_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	 * Delegates to the shared checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86400000.
	 */
	private static final long ONE_DAY_MILLISECONDS = 86400000L;
	
	/**
	 * Only expandable playlists react to a restart: an EXPANDED status triggers a fresh expansion
	 * and a SAVED status reloads the stored file with a one-day age limit; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio593160_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();	
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromStore(ONE_DAY_MILLISECONDS);
			}
		}
	}

	/**
	 * Shows the current playlist in the list, reuses an existing adapter, restarts cache syncing,
	 * restores the saved scroll position and then applies any pending auto-play.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		// A first call creates the adapter with this activity as its three listeners; later calls
		// only swap the playlist so the RecyclerView keeps its adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593160));
		} else {
			PlaylistAdapter adapter = 
				(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {		
				adapter.setPlaylist(playlist);
			}
		}
		// Every new list needs a fresh cache pass so row states match the files on disk.
		startCacheSync();

		// The list position comes from the activity's own preferences, written by
		// savePlaylistState, and defaults to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Auto-play only replaces playback when the service is stopped, or paused on a different
		// list. For example, a service playing another list keeps playing and the request is
		// dropped.
		if (playlist != null && audioService != null) {
			boolean needNewPlaylist = false;
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				needNewPlaylist = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (needNewPlaylist) {
					playTrack(autoPlayTrack);					
				}
				// The requested track is consumed even when it was not played, so it cannot fire a
				// second time on a later update.
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				needNewPlaylist = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (needNewPlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so there is nothing to clear.
				return;
			}
			
			pendingAutoPlay = false;
		}
	}

	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mivorio.dev850235.app1031699.AudioActivity", MODE_PRIVATE);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
        	MenuItem share = menu.findItem(R.id.share);
        	if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (share != null) {
                	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
        	}
        } else {
            menu.removeItem(R.id.share);        	
        }
		// The refresh item is captured here so startRefreshAnimation can expand its action view; a
		// request made earlier is honoured now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
    }	
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request in refreshAnimating so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
        	MenuItemCompat.expandActionView(refreshItem);
        	refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}
	
	/**
	 * Collapses the refresh action view if present and always clears the deferred request, so a
	 * stop that comes before the menu is built also cancels a pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshAnimating = false;
	}
	
	/**
	 * Checks the submenu items that match the stored modes each time the menu opens, so changes
	 * made with the indicator buttons show up in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu menuShuffle = shuffleMode.getSubMenu();
			if (menuShuffle != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the on item.
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? 
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = menuShuffle.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);					
				}
			}
		}
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode); 
		if (repeatMode != null) {
			SubMenu menuRepeat = repeatMode.getSubMenu();
			if (menuRepeat != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any mode not listed below check the off item.
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeItem = menuRepeat.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);					
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	// stops blinking and leaves the current time visible
	private void stopTitleBlink() {
    	if (titleBlinker != null) {
    		if (currentTimeView != null) {
    	    	titleBlinker.stop();
    	    	currentTimeView.setVisibility(View.VISIBLE);
    		}
    	}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The list position, player state and current index are written on every pause, so they
	 * survive even if the process is killed afterwards.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}
	
	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in the
	 * activity preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int pos = 
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 is returned when no row is fully visible, for example with an empty list, and is
			// stored as 0.
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, pos);				
					if (playlist != null) {
						// Player state and current index are written only when a playlist exists;
						// the list position is written regardless.
						editor.putString(PLAYER_MODE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Request code used for the system write-settings screen and matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	
	/**
	 * Pending ringtone request: the request code (1 ringtone, 2 notification, 3 alarm) and the
	 * track index, both -1 when nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	
    /**
     * Handles the toolbar actions. Repeat items are consumed only when a playlist exists, and the
     * two shuffle items apply their mode but leave isHandled false, so those selections also reach
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	boolean isHandled = false;
    	
        switch (id) {
            // Always shows the no-current-track toast, whatever the playback state.
            case R.id.goto_current_track:
    			Toast.makeText(this, 
    				R.string.no_current_track, Toast.LENGTH_LONG).show();
            	isHandled = true;
                break;
            // The list state is saved first so a re-expanded list can restore its position, then
            // the manager is asked to expand again.
            case R.id.refresh:
            	savePlaylistState();
            	expandPlaylist();
            	buildEventName();
            	getActivityTitleForAnalytics();
            	isHandled = true;
            	break;
            // Repeat changes from the menu pass a null message, so no toast appears; the indicator
            // buttons pass a message.
            case R.id.repeat_mode_off:
            	if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                	isHandled = true;            		
            	}
            	break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	isHandled = true;            		
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		isHandled = true;            		
            	}
            	break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	break;
        	// Stopping goes through an intent to the service's own stop action instead of a direct
        	// call.
        	case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
        		break;
        	// Builds the share text from the service's now-playing text plus the track's shareable
        	// URI, or from the activity's current item when the service has no track, and falls
        	// back to naming the app when both give nothing.
        	case R.id.share:
            	String share = "";
            	// With now-playing text "X" and a shareable URI "u", the text becomes the
            	// listening_to string for "X" followed by a space and "u".
            	if (audioService != null && audioService.hasTrack()) {
            		String nowPlaying = audioService.getNowPlayingText();   		
                	if (nowPlaying != null && nowPlaying.length() > 0 
                			&& !nowPlaying.equals(getString(R.string.no_track))) {
                		share = getString(R.string.listening_to, nowPlaying);
                	}
                	AudioItem track = audioService.getCurrentItem();
                	if (track != null && track.hasShareableUrl()) {
                		if (share.length() > 0) {
                			share += " ";
                		}
                		share += track.uri;
                	}
            	} else if (playlist != null) {
            		int currentTrack = playlist.getCurrentIndex();
            		if (currentTrack != -1) {
                		share = buildTrackDescription(playlist.getCurrentItem());
            		}
            	}
            	// The app-name fallback covers the case where neither source produced any text.
            	if (share.length() == 0) {
            		share = getString(R.string.listening_to, 
            			AppNameResolver.getAppName(this, appNameId));
            	}
    	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	        shareIntent.setType("text/plain");
    	        shareIntent.putExtra(Intent.EXTRA_TEXT, share);
    	        startActivity(shareIntent);
    	        isHandled = true;
                break;      
        }
 
        if (isHandled) {
        	return true;
        } else {
        	return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds "title (artist, album, year)" with the empty parts left out and appends the URI when
     * the item can share it. For example, title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)"; album "B" alone gives "Song (B)".
     */
    private String buildTrackDescription(AudioItem item) {
    	String description = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			// The bracket is added only when at least one of artist, album or year is
    			// non-empty; a bare title stays as it is.
    			if (hasArtist || hasAlbum || hasYear) {
    				String details = title + " (";
    				if (hasArtist) {
    					details += artist;
    					if (hasAlbum) {
    						details += ", " + album;
    					}
    					if (hasYear) {
    						details += ", " + year;
    					}
    				} else if (!hasAlbum) {
    					if (hasYear) {
    						details += year;
    					}
    				} else {
    					details += album;
    					if (hasYear) {
    						details += ", " + year;
    					}
    				}
    				title = details + ")";
    			}
    			// With an empty title a shareable URI is appended without a leading space.
    			description = item.hasShareableUrl() ? 
    				(title.length() > 0 ? title + " " : title) + item.uri : title;
    		} else {
    			String uri = item.uri;
    			if (uri != null && uri.length() > 0) {
    				description = item.uri;
    			}
    		}
    	}
    	// The result is always wrapped in the listening_to format, even when the description is
    	// empty because the item is null or has neither title nor URI.
    	return getString(R.string.listening_to, description);
    }
    
    /**
     * Applies a repeat mode to the service, to the activity's list, to the indicator and to stored
     * preferences, in that order, then shows the optional message as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
            	editor.putString(REPEAT_MODE_KEY, mode.name());
            	editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
    }
    
    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the
     * indicator, stores the choice and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	
    	// The service's list is changed separately because it can be a different instance from the
    	// activity's list.
    	Playlist serviceList = (audioService != null) ? 
    		audioService.getPlaylist() : null;
    	if (serviceList != null) {
    		serviceList.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			// The service list is reshuffled only when there is no local list or when
    			// hasSameOrder reports a different order from the local list; a list that already
    			// matches is left as it is.
    			if (playlist == null || !serviceList.hasSameOrder(playlist)) {
    				serviceList.shuffle();
    			}
    		}
    	}
        updateShuffleIndicator(mode);
    	
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(PLAYLIST_MODE_KEY, mode.name());
            	editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
    }
    
    /**
     * Reuses a single Toast so that quickly repeated mode changes replace the shown text instead
     * of queuing several toasts.
     */
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
    			toast.setText(message);
    			toast.show();
    		}
    	}
    }
    
    /**
     * Created lazily by showToast and then reused.
     */
    private Toast toast = null;

	/**
	 * Keys in the activity preferences written by savePlaylistState; LIST_INDEX_KEY is also read
	 * back by updateAdapter.
	 */
	private static final String PLAYER_MODE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String LIST_INDEX_KEY = "listIndex";

	/**
	 * Background pass that brings each playlist entry's cache record into line with files on disk,
	 * the cache policy and the player's state. It returns true when any record changed, and the UI
	 * thread then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's fields through
		 * it from a worker thread.
		 */
		Audio593160 activity;
		
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean result = false;
			
			// Without a playlist or a bound cache service the pass does nothing and returns false.
			if (activity.playlist != null && activity.cacheService != null) {
				// The policy flags are read once per pass, so a policy change takes effect on the
				// next pass.
				boolean cachePolicyAllowsCaching = CachePolicy.isCachingAllowed();
				boolean cachePolicyAllowsDownloading = CachePolicy.isDownloadingAllowed();
				// With the player known, the pass also fixes playback statuses; without it, only
				// file availability is checked.
				if (activity.audioService != null) {
					// When the service is not on this list, an empty item stands in for the
					// current track so that no row matches as current.
					boolean playing = activity.playlist.isSameList(activity.audioService.getPlaylist());
					AudioItem currentItem = playing ? 
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each step so that cancel(true) from onStop or
					// from a new sync stops it between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String src = item.uri;
							// Works out whether this row is the service's current track.
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.cacheService.hasEntry(src)) {
								CacheItem cacheEntry =
										activity.cacheService.getItem(src);
								// A record marked available whose file is gone, or whose caching
								// the policy no longer allows, is marked unavailable.
								if (cacheEntry.available) {			
									if (!(cachePolicyAllowsCaching && 
											isCachedFileAvailable(cacheEntry.fileName))) {
										activity.cacheService.setAvailable(src, false);				
										result = true;
									}
								} else if (cacheEntry.status == CacheItem.CacheItemStatus.DOWNLOADED) {			
									if (cachePolicyAllowsCaching && 
											isCachedFileAvailable(cacheEntry.fileName)) {
										activity.cacheService.setAvailable(src, true);										
									} else {
										activity.cacheService.setStatus(src, CacheItem.CacheItemStatus.NONE);
									}								
									result = true;
								}
								CacheItem.CacheItemStatus status = cacheEntry.status;
								// Queued records start downloading only when the policy allows
								// downloads and the item is a downloadable non-live track.
								if (cachePolicyAllowsDownloading && 
									status == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING ||
											status == CacheItem.CacheItemStatus.STREAMING) &&
												(!playing || !isCurrentItem)) {
									// A record left as PLAYING or STREAMING for a row that is no
									// longer the current one, or while the service is on another
									// list, is set to STOPPED.
									activity.cacheService.setStatus(src, CacheItem.CacheItemStatus.STOPPED);
									result = true;
								}
							}
							// The current row's record copies the player's state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playing && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(src, CacheItem.CacheItemStatus.STREAMING);										
									} else {
										activity.cacheService.setStatus(src, CacheItem.CacheItemStatus.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(src, CacheItem.CacheItemStatus.PAUSED);
								} else {
									// Any other player state leaves the record as it is and does
									// not count as a change.
									continue;
								}
								result = true;
							}
						}
					}
				} else {
					// Availability-only pass used while the player is not bound; continue skips
					// rows whose record is already correct so they do not count as changes.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String src = item.uri;
							if (activity.cacheService.hasEntry(src)) {
								CacheItem cacheEntry =
									activity.cacheService.getItem(src);
								if (cacheEntry.available) {			
									if (!(cachePolicyAllowsCaching && 
											isCachedFileAvailable(cacheEntry.fileName))) {
										activity.cacheService.setAvailable(src, false);				
									} else {
										// A still-valid available record needs no change.
										continue;
									}
								} else if (cacheEntry.status == CacheItem.CacheItemStatus.DOWNLOADED) {			
									if (cachePolicyAllowsCaching && 
											isCachedFileAvailable(cacheEntry.fileName)) {
										activity.cacheService.setAvailable(src, true);										
									} else {
										activity.cacheService.setStatus(src, CacheItem.CacheItemStatus.NONE);
									}
								} else {
									// Records neither available nor downloaded are not touched
									// here.
									continue;
								}
								result = true;
							}
						}
					}
				}
			}
			
			return result;
		}

		/**
		 * True only for a non-empty file name that exists on disk while the cache service is
		 * bound; null or empty names give false.
		 */
		private boolean isCachedFileAvailable(String fileName) {
			return activity.cacheService != null && 
				fileName != null && 
				fileName.length() > 0 && 
				new File(fileName).exists();
		}

		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Redraws the list only when the pass was not cancelled and changed at least one record.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
	        if (!isCancelled() && result != null && result.booleanValue() && activity.recyclerView != null) {
		        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
	        }
		}
	}
	
	/**
	 * The single sync task in flight, or null; startCacheSync cancels it before starting another
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Saves through the manager service: the list object is handed over through a static setter
	 * before the SAVE intent is started, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent =
        	new Intent("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.action.SAVE", null, this,
        			Audio593160_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", "Audio593160_playlist.json");
		// The playlist must be set before startService, because the service reads it from the
		// static slot rather than from the intent.
		Audio593160_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * True only when both service and list exist and isSameList matches the service's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && 
			playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Refreshes the seek bar, time texts, title and play/pause buttons from the service when it
	 * plays this list; otherwise it resets them to the idle state.
	 */
	private void updatePlaybackUi() {
		// The bar is looked up again on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

        		if (audioService.hasTrack()) {
					    seekBar.setMax(audioService.getDuration());			
		            
					// The title is taken from the service only when no title view is cached, no
					// status text exists or the status shows the no-track placeholder, so an error
					// message already on screen stays.
					if (trackTitleView == null || statusText == null || 
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());					
					}
					
					// A position of -1 from the service is shown as 0 and "0:00".
					int progress = audioService.getPosition();
			        String text;
					if (progress != -1) {
				        seekBar.setProgress(progress);
				        text = TimeFormatter.format(progress);
					} else {
				        seekBar.setProgress(0);
				        text = "0:00";
					}
					setCurrentTimeText(text);
					
					int total = audioService.getDuration();
					text = (total != -1) ? 
				        TimeFormatter.format(total) : "0:00";
					setTotalTimeText(text);
					
				    // Starts the once-per-second updater only while playing; it stops rescheduling
				    // itself once playback ends.
				    if (audioService.isPlaying()) {
				    	seekBar.postDelayed(progressRunnable, 1000L);			    	
				    }
        		} else {
				    seekBar.setProgress(0);
				}
				
				// Replaced on each refresh. Drags seek the service only while it plays this list,
				// but the current-time text follows the finger either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void  onProgressChanged(
							SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);								
							}							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: the bar is disabled and zeroed, both times read "0:00", the title
				// shows the placeholder and any blink is stopped.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
			    updatePlayPauseButtons(false);
			    setCurrentTimeText("0:00");
			    setTotalTimeText("0:00");
			    setTrackTitle(getString(R.string.no_track));
			    stopTitleBlink();

		        // The rows are redrawn so none keeps a playing mark.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			        adapter.notifyDataSetChanged();
			    }
			}
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons; the pause button appears only when asked
	 * for and when the service plays this list.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		// Requiring this list to be playing keeps a pause button from showing for a service that
		// plays another list.
		showPauseButton = showPauseButton && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The text is stored in statusText before the view is touched, so it is kept even when the
	 * view has not been inflated.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks up the current-time view only once and reuses it; the blinker relies on this same
	 * field.
	 */
	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * SEQUENTIAL and any unlisted mode show the plain shuffle icon in the inactive color; SHUFFLE
	 * keeps the present drawable and only switches to the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch(mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;				
			}	
		}
	}
	/**
	 * OFF and unlisted modes show the plain repeat icon in the inactive color, ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch(mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			// The later SRC_IN filter replaces the theme-color filter set just before it, so the
			// active color is what shows.
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;				
			}	
		}
	}
	
	/**
	 * Extra keys read by the audio service: the player type (this class always sends 0) and the
	 * track index to play.
	 */
	private static final String PLAYER_TYPE_EXTRA = 
			"com.mivorio.dev850235.app1031699.extra.PLAYER_TYPE";
	private static final String TRACK_INDEX_EXTRA = 
			"com.mivorio.dev850235.app1031699.extra.TRACK_INDEX";
	
	/**
	 * Returns "audio_event", the lower-cased type followed by "_event".
	 */
	private static String buildEventName() {
		String responseType = "Audio";
		return responseType.toLowerCase() + "_event";
	}
			
	/**
	 * Makes a track current and asks the service to play it. Without an adapter item or a service,
	 * only the playlist's current index changes.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		
        // The item is taken from the adapter, so an index the adapter cannot resolve stops the
        // play request.
        PlaylistAdapter adapter = 
        		(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = 
			(adapter != null) ? adapter.getItem(track) : null;
        // The service receives this list first and has retries and auto-start reset, so the play
        // intent acts on the intended list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
                
        	Intent svc = new Intent(audioService.getPlayAction(),
        			null, this, audioService.getClass());
        	svc.putExtra(TRACK_INDEX_EXTRA, track);

            startService(svc);

            // Dropping the cached title view lets the next updatePlaybackUi fetch the view again
            // and overwrite the title with the new track's text.
            trackTitleView = null;
            
            // When no connection exists yet, the bind delivers the UI refresh through
            // onServiceConnected; otherwise the refresh runs now.
            if (!serviceBound) {
            	serviceBinding = true;
            	bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);                
            } else {
    			updatePlaybackUi();
            }
		}		
	}

	/**
	 * Applies the audio service's local broadcasts to the control bar: state changes, position
	 * jumps, now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service plays this screen's list, so another
			// list's playback never changes this bar.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev850235.app1031699.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"com.mivorio.dev850235.app1031699.extra.STATE");
				
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(state);				
		        switch (playbackState) {
		        // While preparing, the pause button appears at once and the bar resets to 0 so the
		        // new track starts from the beginning.
		        case Preparing:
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
		        // Stopping clears a real title to an empty string but keeps the no-track
		        // placeholder as it is.
		        case Stopped:
		        	if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);			            		
		            }
		            if (seekBar != null) {
		                seekBar.setProgress(0);
		            }
		            setCurrentTimeText("0:00");
		            updatePlayPauseButtons(false);
					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
		        	break;
		        // A full refresh here also restarts the once-per-second progress updates.
		        case Playing:
		        	updatePlaybackUi();
		            updatePlayPauseButtons(true);
		            stopTitleBlink();
		        	break;
		        // Pausing shows the play button and starts the blinking time display.
		        case Paused:
		            updatePlayPauseButtons(false);
					startTitleBlink();
		        	break;
		        default:
		        	break;
		        }	
				
		        // Every state change redraws the rows so their playing marks follow the state.
		        RecyclerView.Adapter adapter =
		    			recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
			} else if ("com.mivorio.dev850235.app1031699.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition =
						intent.getIntExtra("com.mivorio.dev850235.app1031699.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev850235.app1031699.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
						intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
			        if (audioService != null 
					        && audioService.getState() == AudioService.PlaybackState.Stopped) {
				        if (statusText != null 
				        	&& !statusText.equals(getString(R.string.no_track)))
				        {
				        	text = "";
				        }
			        }				
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev850235.app1031699.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev850235.app1031699.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the message; a broadcast without a message changes
				// nothing.
				String errorMessage = 
						intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's position. It returns
	 * early, leaving the service's list, when the service holds a different list.
	 */
	private void updateServicePlaylist(Playlist currentPlaylist) {
		if (audioService != null && currentPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			// A service with no list simply receives the new one.
			if (serviceList != null) {
				Playlist.checkConsistency();
				// When the lists differ in content but are the same list, the current track is
				// carried across by index, or found again by item or by URI when the service's
				// index no longer points at its current item.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameList(currentPlaylist)) {
						return;
					}
					// For example, a service at index 4 whose item 4 still equals its current item
					// keeps index 4; otherwise the new list is searched with indexOf and then
					// indexOfUri.
					int currentTrack = serviceList.getCurrentIndex(); 
					if (currentTrack == -1 ||
						!AudioItem.areSameTrack(
							serviceList.getItem(currentTrack),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = currentPlaylist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = currentPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index that is not valid in the new list, such as -1 when the track is
					// gone, leaves the new list's current index unchanged.
					if (currentPlaylist.isValidIndex(currentTrack)) {
						currentPlaylist.setCurrentIndex(currentTrack);		                					
					}
				}
				
				// The player state is copied so the new list shows the live playing, paused or
				// stopped state.
				currentPlaylist.playerState = audioService.getState();
			}
			
			// The new list replaces the service's list with retries reset, including when the
			// service had none.
			audioService.setPlaylist(currentPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Receives the manager service's results: a loaded or expanded list replaces the shown one, a
	 * failed load triggers expansion and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service against the
				// old list; a service with no list counts as playing it.
				boolean playing = 
					audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = 
						Audio593160_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
	                playlist = newPlaylist;
	                
	        		// The stored modes override whatever modes the loaded file carried.
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	                
	        		// The service is updated before the adapter so that the current index carried
	        		// over is the one the rows draw.
	        		updateServicePlaylist(playlist);
	                
	                updateAdapter();
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
	        		
	        		// A loaded list is written back at once; an expanded list is not saved here,
	        		// since expandPlaylist asks the manager to save after expanding.
	        		savePlaylist();
	        		
	        		// When the service played the old list, it now gets the new instance.
	        		if (playing) {
	        			audioService.setPlaylist(playlist);
	        			audioService.retryCount = 0;
	        		}	

	        		updatePlaybackUi();
	        		
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as the loaded case except for the save step, followed by stopping
				// the spinner.
				boolean playing = 
					audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = 
						Audio593160_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
	                playlist = newPlaylist;             
	                
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;

	        		updateServicePlaylist(playlist);

					updateAdapter();
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
	        		
	        		if (playing) {
	        			audioService.setPlaylist(playlist);
	        			audioService.retryCount = 0;
	        		}	
				}

				// Runs even when the manager returned no list, so the spinner never stays on after
				// an expansion.
				stopRefreshAnimation();
				
			} else if ("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws when the status extra names no known status; only ERROR_EXPANDING
				// changes the screen.
				String stringStatus = 
						intent.getStringExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					PlaylistStatus status = 
						PlaylistStatus.valueOf(stringStatus);
					switch (status) {
					case ERROR_EXPANDING:
				    	stopRefreshAnimation();
						break;
					case ERROR_SAVING:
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

	/**
	 * Registered for the ringtone service's set and error broadcasts; both branches are empty, so
	 * neither broadcast changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev850235.app1031699.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	/**
	 * Every cache broadcast redraws the rows; LOADED also starts a new sync pass, since the cache
	 * contents have just become available.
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
	 * Returning from the system write-settings screen resumes the pending ringtone request when
	 * the permission is now held, and drops it otherwise.
	 */
	@Override
	protected void onActivityResult(
        int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
        	if (canWriteSettings()) {
        		// Both pending values must be set, so a result that arrives without a pending
        		// request does nothing.
        		if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
        			checkStoragePermission(permissionRequestCode, pendingTrackIndex);
        		}
        	} else {
        		permissionRequestCode = -1;
        		pendingTrackIndex = -1;
        	}
        	break;
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Before API 23 (Android M) writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
	    }
	    return true;
	}
	
	/**
	 * Stores the pending request and asks the user to allow writing system settings; OK opens the
	 * system screen for this package and any other answer or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int permReq, final int index) {
		this.permissionRequestCode = permReq;
		this.pendingTrackIndex = index;
		
    	String message = getString(R.string.write_settings_permission_request);    	
    	showConfirmDialog(message, new DialogInterface.OnClickListener() {
    		
    		@Override
    		public final void  onClick(DialogInterface dialog, int which) {
    			// The same listener serves both buttons and tells them apart by which.
    			switch (which) {
    			case DialogInterface.BUTTON_NEGATIVE:
    				permissionRequestCode = -1;    				
    				pendingTrackIndex = -1;
    				break;
    			case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
						new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(
						Uri.parse("package:com.mivorio.dev850235.app1031699"));
					startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
    				break;
    			default:
    				permissionRequestCode = -1;    				
    				pendingTrackIndex = -1;
    				break;
    			}

    		}

    	}, new DialogInterface.OnCancelListener() {
    		
    		@Override
    		public final void onCancel(DialogInterface dialog) {
    			permissionRequestCode = -1;
    			pendingTrackIndex = -1;
    		}
    	});
	}

	/**
	 * Starts setting the sound when storage permission is held; otherwise it shows a rationale or
	 * asks for the permission directly, keeping the pending request for
	 * onRequestPermissionsResult.
	 */
	private void checkStoragePermission(final int permReq, final int index) {
		this.permissionRequestCode = permReq;
		this.pendingTrackIndex = index;
		
	    if (ContextCompat.checkSelfPermission(this, 
	        Manifest.permission.WRITE_EXTERNAL_STORAGE) 
	        != PackageManager.PERMISSION_GRANTED) 
	    {    
	        // The rationale dialog appears only when the system says the user has refused before;
	        // its OK asks for the permission with the stored request code.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
	            Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
	        {    
	        	String message = getString(R.string.file_save_permission_request);    	
	        	showConfirmDialog(message, new DialogInterface.OnClickListener() {
	        		
	        		@Override
	        		public final void  onClick(DialogInterface dialog, int which) {
	        			switch (which) {
	        			case DialogInterface.BUTTON_NEGATIVE:
	        				permissionRequestCode = -1;
	        				pendingTrackIndex = -1;
	        				break;
	        			case DialogInterface.BUTTON_POSITIVE:
	        	            ActivityCompat.requestPermissions(Audio593160.this,
	        	                new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode); 
	        				break;
	        			default:
	        				permissionRequestCode = -1;
	        				pendingTrackIndex = -1;
	        				break;
	        			}

	        		}

	        	}, new DialogInterface.OnCancelListener() {
	        		
	        		@Override
	        		public final void onCancel(DialogInterface dialog) {
	        			permissionRequestCode = -1;
	        			pendingTrackIndex = -1;
	        		}
	        	});
	        } else {    
	            // The request code doubles as the permission request code, so 1, 2 or 3 comes back
	            // to onRequestPermissionsResult.
	            ActivityCompat.requestPermissions(this,
		        	new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permReq); 
	        }    
	    } else {
	    	// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code starts
	    	// nothing.
	    	switch (permReq) {
	    	case 1:
	    		startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case 2:
	    		startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case 3:
	    		startSetRingtone(index, RingtoneManager.TYPE_ALARM);
	    		break;
	    	default:
	    		break;
	    	}
	    	
			// The pending request is cleared only on this direct path; the asking paths keep it
			// until the result arrives.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
	    }    
	}    
	
	/**
	 * Shows a two-button confirm dialog that routes both buttons to one listener and back or
	 * outside taps to the cancel listener.
	 */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener dialogListener, 
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
	    .setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
	    .setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener)
	    .create().show();
	}
	
	/**
	 * Finishes a storage permission request using the stored track index; codes 1 to 3 start the
	 * matching sound type when granted, and other codes go to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int reqCode,
        String[] permissions,
        int[] grantResults)
    {
        switch (reqCode)
        {
            case 1:
            	if (grantResults.length > 0 && 
            		grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            	{
            		startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            	} 
                break;
            case 2:
            	if (grantResults.length > 0 && 
            		grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            	{
            		startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            	} 
                break;
            case 3:
            	if (grantResults.length > 0 && 
            		grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            	{
            		startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            	} 
                break;
            default:
                super.onRequestPermissionsResult(reqCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        permissionRequestCode = -1;    				
        pendingTrackIndex = -1;
    }
	
	
	/**
	 * Checks that external storage is mounted, that a playlist and a valid item exist, that the
	 * item is not a live stream and, for ringtones, that the device has a phone; only then starts
	 * the ringtone service with the item, folder and type.
	 */
	private void startSetRingtone(final int index, final int type) {
		String state = Environment.getExternalStorageState();
		// Each failed check shows its own long toast and stops; the storage check comes first.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast
			.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					getSetRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams cannot be set as sounds.
					if (item.type.isLiveStream()) {
						Toast
						.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
									getSetRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones need a phone radio; notification and alarm sounds do not.
						Toast
							.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The item travels as a parcelable extra together with the list's folder,
						// so the service can locate the file.
						Intent intent = 
								new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.AUDIO_ITEM", 
								item);
						intent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						intent.putExtra("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_TYPE", 
								type);
						startService(intent);
					}
				} else {
					Toast
					.makeText(
							this,
							R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				}
			} else {
				Toast
				.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}	
	}
	
	/**
	 * True unless the telephony service exists and reports PHONE_TYPE_NONE; a missing telephony
	 * service counts as having a phone.
	 */
	private boolean hasCellularPhone() {
		boolean result = true;
		Object service = getSystemService(TELEPHONY_SERVICE);
		TelephonyManager tm = 
			(service != null && service instanceof TelephonyManager) ? 
				(TelephonyManager) service : null;
				
		if (tm != null) {
			switch (tm.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				result = false;
				break;
			default:
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getSetRingtoneTypeName(int type) {
		int resId;
		
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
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
	 * Reads the player type, binds the player and cache services when not yet bound, registers the
	 * four local receivers and refreshes the control bar, which shows the idle state until the
	 * player connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both flags are tested so a bind already under way is not requested twice.
		if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
            Intent svc = new Intent(
                "com.mivorio.dev850235.app1031699.audio.action.START", null, this, AudioService.class);
    		svc.putExtra(PLAYER_TYPE_EXTRA, 0);

            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);		
		}
		if (!cacheBound) {
			// The flag takes bindService's return value, so it is true as soon as the bind is
			// accepted, before the connection callback runs.
			cacheBound = bindService(new Intent("com.mivorio.dev850235.app1031699.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field to null, so start and stop stay paired.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter();
			// The cache receiver listens to nine cache actions, all under the same broadcast
			// prefix.
			for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE",
					"CANCELLED", "ERROR", "LOADED", "SAVED"}) {
				filter.addAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast." + action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = 
					new IntentFilter("com.mivorio.dev850235.app1031699.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev850235.app1031699.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev850235.app1031699.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev850235.app1031699.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev850235.app1031699.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = 
					new IntentFilter("com.mivorio.dev850235.app1031699.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev850235.app1031699.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
					ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = 
					new IntentFilter("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistReceiver, intentFilter);
			}
		}
		
		// Runs before any connection exists on a fresh start, so the bar starts in the idle state.
		updatePlaybackUi();	
	}
	
	/**
	 * Saves an expandable list unless the manager is busy, cancels the sync pass, unbinds both
	 * services, unregisters every receiver and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        // The save is skipped while the manager is saving or expanding, so two writes of the same
        // file are not started.
        if (playlistExpandable) {
        	if (!Audio593160_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();        		
        	}
        }

		// A cancelled pass skips its redraw in onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A pending bind is undone too; both flags are reset so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
		}
		// cacheService is cleared here, unlike in the disconnect callback, so no pass can start
		// before the next bind.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}		
		
		// Both views are looked up again on the next refresh.
		trackTitleView = null;
        seekBar = null;
        
        // Also clears a deferred start, so a new menu does not resume a stale spinner.
        stopRefreshAnimation();
	}
	
	/**
	 * Cancels a running track-info load and drops the service reference before the superclass
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}

    /**
     * Writes the keys that onCreate reads back; a name changed on one side only loses that value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // The item is written only while a request is in flight, and onCreate treats its presence
        // as restoring.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is showing; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
			View scrollLayout = 
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollLayout != null) {
				trackInfoScrollY = scrollLayout.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
        }
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so the spinner can be resumed once the recreated activity builds its menu.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Handles the control bar buttons: play, stop and pause go to the service, previous and next
	 * go to the service while it plays this list and otherwise move the local index, and the
	 * indicator buttons cycle their modes.
	 */
	@Override
	public void onClick(View button) {
		if (button == null) {
			return;
		}
		
		int id = button.getId();
		switch (id) {
		// Play hands the service this list and asks it to play the list's current index, or 0 when
		// no list exists.
		case R.id.play:
        	if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                
            	Intent svc = new Intent(audioService.getPlayAction(),
            			null, this, audioService.getClass());
            	svc.putExtra(
					TRACK_INDEX_EXTRA, 
					(playlist != null) ? playlist.getCurrentIndex() : 0);
        		svc.putExtra(PLAYER_TYPE_EXTRA, 0);
                startService(svc);
    			
    			buildEventName();
    			getActivityTitleForAnalytics();
            }
			break;
		case R.id.stop:
            if (audioService != null) {
                startService(new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()));
            }
			break;		
		case R.id.pause:
            if (audioService != null) {
                startService(new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
		case R.id.prev:
            // Only with this list playing do the buttons drive the service; otherwise the
            // selection just moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                    audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
            	// Without a list, a toast reports that there is no playlist.
            	playlist.previous();
		        RecyclerView.Adapter adapter =
		    			recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
            } else {
    			Toast.makeText(
					this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
            }
            break;
		case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                    audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
            	playlist.next(Playlist.AdvanceReason.MANUAL);
		        RecyclerView.Adapter adapter =
		    			recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
            } else {
    			Toast.makeText(
					this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
            }
            break;
		// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
					getString(R.string.audio_shuffle_is_off));
			}
			break;
		// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
		// step.
		case R.id.indicator_repeat:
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
			break;
		}

	}
	
	/**
	 * Starts as STREAM and is replaced from the podcast preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Builds a track's context menu; each item stores the track index as its id and its action as
	 * its group, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateTrackContextMenu(
			ContextMenu menu, int trackIndex) {
		// An invalid index gives an empty menu.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
					AUDIO_ITEM_MENU_INFO_GROUP, 
						trackIndex, 
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio.
			if (ringtoneEnabled && hasCellularPhone()) {
		    	menu.add(
		    		AUDIO_ITEM_MENU_RINGTONE_GROUP, 
		    			trackIndex, 
		    			0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
		    	menu.add(
		    		AUDIO_ITEM_MENU_NOTIFICATION_GROUP, 
		    			trackIndex, 
		    			0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
		    	menu.add(
		    		AUDIO_ITEM_MENU_ALARM_GROUP, 
		    			trackIndex, 
		    			0, R.string.audio_context_menu_alarm_sound);			
			}
			if (shareEnabled) {
				menu.add(
					AUDIO_ITEM_MENU_SHARE_GROUP, 
						trackIndex, 
						0, R.string.audio_context_menu_share);			
			}
			// The playback and cache entries depend on whether the track is remote, cached, busy
			// downloading and current in the playing list.
			AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem != null) {
				// For example, a remote track with no file and no download in progress offers both
				// download entries, while a queued or downloading one offers cancel instead.
				boolean remote = trackItem.isDownloadable() && !trackItem.type.isLiveStream();
				CacheItem.CacheItemStatus cacheStatus = (cacheService != null && cacheService.hasEntry(trackItem.uri))
						? cacheService.getItem(trackItem.uri).status : CacheItem.CacheItemStatus.NONE;
				// Busy means queued or downloading according to the cache record; a track with no
				// record counts as NONE.
				boolean busy = cacheStatus == CacheItem.CacheItemStatus.QUEUED || cacheStatus == CacheItem.CacheItemStatus.DOWNLOADING;
				boolean cached = cacheService != null && cacheService.hasFile(trackItem.uri);
				boolean thisList = audioService != null && playlist.isSameList(audioService.getPlaylist());
				// current implies thisList and so a non-null audioService, which lets the checks
				// below call the service whenever current is true.
				boolean current = thisList && playlist.isCurrentIndex(trackIndex);
				if (remote && !cached && !busy) {
					menu.add(AUDIO_ITEM_MENU_DOWNLOAD_AND_PLAY_GROUP, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(AUDIO_ITEM_MENU_DOWNLOAD_GROUP, trackIndex, 0, R.string.audio_context_menu_download);
				}
				if (busy) {
					menu.add(AUDIO_ITEM_MENU_CANCEL_DOWNLOAD_GROUP, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				// Play is offered unless this is the track now playing; the && short-circuits so
				// the service is not called when current is false.
				if (!(current && audioService.isPlaying())) {
					menu.add(AUDIO_ITEM_MENU_PLAY_GROUP, trackIndex, 0, R.string.audio_context_menu_play);
				}
				// Queue is offered for other tracks of the playing list while it plays.
				if (thisList && !current && audioService.isPlaying()) {
					menu.add(AUDIO_ITEM_MENU_QUEUE_GROUP, trackIndex, 0, R.string.audio_context_menu_queue);
				}
				if (current && audioService.isPlaying()) {
					menu.add(AUDIO_ITEM_MENU_PAUSE_GROUP, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (current && !audioService.isStopped()) {
					menu.add(AUDIO_ITEM_MENU_STOP_GROUP, trackIndex, 0, R.string.audio_context_menu_stop);
				}
				// Reset position is offered for the current track or for any track with a cache
				// record, and only with the player bound.
				if (audioService != null && (current || (cacheService != null && cacheService.hasEntry(trackItem.uri)))) {
					menu.add(AUDIO_ITEM_MENU_RESTART_GROUP, trackIndex, 0, R.string.audio_context_menu_reset_position);
				}
				if (cached) {
					menu.add(AUDIO_ITEM_MENU_DELETE_GROUP, trackIndex, 0, R.string.audio_context_menu_delete_file);
				}
			}
		}
	}

	/**
	 * Group ids used to tell context actions apart; the values must stay unique within this menu.
	 */
	private static final int AUDIO_ITEM_MENU_RINGTONE_GROUP = 1;
	private static final int AUDIO_ITEM_MENU_NOTIFICATION_GROUP = 2;
	private static final int AUDIO_ITEM_MENU_ALARM_GROUP = 3;
	private static final int AUDIO_ITEM_MENU_SHARE_GROUP = 4;
	private static final int AUDIO_ITEM_MENU_INFO_GROUP = 6;
	private static final int AUDIO_ITEM_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int AUDIO_ITEM_MENU_DOWNLOAD_GROUP = 12;
	private static final int AUDIO_ITEM_MENU_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int AUDIO_ITEM_MENU_PLAY_GROUP = 14;
	private static final int AUDIO_ITEM_MENU_QUEUE_GROUP = 15;
	private static final int AUDIO_ITEM_MENU_PAUSE_GROUP = 16;
	private static final int AUDIO_ITEM_MENU_STOP_GROUP = 17;
	private static final int AUDIO_ITEM_MENU_RESTART_GROUP = 18;
	private static final int AUDIO_ITEM_MENU_DELETE_GROUP = 19;
    
	/**
	 * Decodes a context item: its id is the track index and its group the action. An id of -1 goes
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }        

        Intent msgToSend = null;
        
    	switch (menuItem.getGroupId()) {
    	// Info remembers the item and shows the progress dialog; onPrepareDialog then starts the
    	// matching loader.
    	case AUDIO_ITEM_MENU_INFO_GROUP:
    		if (playlist != null) {
    			AudioItem item = playlist.getItem(index);
    			if (item != null) {
    				trackInfoItem = item;
    				showDialog(PROGRESS_DIALOG_ID);
    			}
    		}
    		return true;
    	// The sound entries need write-settings access first, then storage permission, and pass
    	// request codes 1, 2 and 3 through both steps.
    	case AUDIO_ITEM_MENU_RINGTONE_GROUP:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(1, index);				    					
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
    		return true;
    	case AUDIO_ITEM_MENU_NOTIFICATION_GROUP:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(2, index);				    					
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}			
    		return true;
    	case AUDIO_ITEM_MENU_ALARM_GROUP:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(3, index);				    					
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			return true;
    	// Shares the track's description, falling back to naming the app when the description is
    	// empty, and reports a missing list or item with a toast.
    	case AUDIO_ITEM_MENU_SHARE_GROUP:
    		if (shareEnabled) {
    			int messageId;
	    		if (playlist != null) {
	    			AudioItem item = playlist.getItem(index);
	    			if (item != null) {
	    				String share = buildTrackDescription(item);
	    				if (share.length() == 0) {
    	    				share = getString(R.string.listening_to, 
    	    					AppNameResolver.getAppName(this, appNameId));
	    				}
	    				msgToSend = new Intent(Intent.ACTION_SEND);
	    				msgToSend.setType("text/plain");
	    				msgToSend.putExtra(Intent.EXTRA_TEXT,share);
	    			} else {
	        			messageId = R.string.error_could_not_get_selected_item;
	        			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();	    				
	    			}		    				
	    		} else {
	    			messageId = R.string.error_no_playlist;
	    			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	    		}
	            if (msgToSend != null) {
	                startActivity(msgToSend);
	                return true;
	            }
    		}
    		return true;
    	// Builds a PLAY intent for this track and hands it to the cache service as a
    	// PendingIntent, so playback begins once the download finishes. A second PendingIntent
    	// lets the service reload the saved playlist file first.
    	case AUDIO_ITEM_MENU_DOWNLOAD_AND_PLAY_GROUP:
    		if (playlist != null) {
    			AudioItem item = playlist.getItem(index);
    			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
    				// Each PendingIntent gets its own request code from RequestCodes.next(), so
    				// the play and load intents are not matched to an earlier PendingIntent with
    				// equal contents.
    				int requestCode = RequestCodes.next();
    				Playlist currentPlaylist = playlist;
    				String title = item.title;
    				Intent playIntent = new Intent("com.mivorio.dev850235.app1031699.audio.action.PLAY",
    						null, this, AudioService.class);
    				playIntent.putExtra(TRACK_INDEX_EXTRA, index);
    				playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
    				if (currentPlaylist != null) {
    					playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_ID",
    							currentPlaylist.id);
    				}
    				playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_MANAGER_PREFIX",
    						Audio593160_PlaylistManager.getActionPrefix());
    				if (title != null && !title.isEmpty()) {
    					playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TITLE", title);
    				}
    				// The load intent reads the same file that savePlaylist writes.
    				Intent loadIntent = Audio593160_PlaylistManager.createLoadIntent(this,
    						"Audio593160_playlist.json");
    				playIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PLAYLIST_LOAD_INTENT",
    						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
    				// A null PendingIntent aborts the request with a toast.
    				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
    				if (playPendingIntent == null) {
    					Toast.makeText(this, 
    						R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    					return true;
    				}
    				// A bound cache service is called directly; otherwise a DOWNLOAD intent with
    				// autoplay set carries the same PendingIntent.
    				if (cacheService != null) {
    					cacheService.startDownload(item.uri, false, true, playPendingIntent);
    				} else {
    					// Fallback used while the cache service is not bound.
    					Intent intent = 
    						new Intent(
    							"com.mivorio.dev850235.app1031699.AudioCache.action.DOWNLOAD", 
    								null, 
    								getApplicationContext(), 
    								AudioCacheService.class);
    					intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", item.uri);
    					intent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", true);
    					intent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY_INTENT", playPendingIntent);
    					startService(intent);
    				}
    				buildEventName();
    				getActivityTitleForAnalytics();
    				return true;
    			}
    		}
    		return true;
    	// Plain download without autoplay, through the bound service or through a DOWNLOAD intent.
    	case AUDIO_ITEM_MENU_DOWNLOAD_GROUP:
        	if (playlist != null) {
    			AudioItem item = playlist.getItem(index);
    			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
    				if (cacheService != null) {
    					cacheService.download(item.uri);
    					return true;
    				}
                	Intent intent = 
                		new Intent(
                			"com.mivorio.dev850235.app1031699.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
            		intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", item.uri);
            		intent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", false);
                    startService(intent);

    				return true;
    			}
        	}
        	return true;
    	// Cancelling needs the bound cache service; without it nothing happens.
    	case AUDIO_ITEM_MENU_CANCEL_DOWNLOAD_GROUP:
    		if (playlist != null && cacheService != null) {
    			AudioItem item = playlist.getItem(index);
    			if (item != null) {
    				cacheService.cancelDownload(item.uri);
    				return true;
    			}
    		}
    		return true;
		// Play and queue both call playTrack, which makes the chosen track current and asks the
		// service to play it.
		case AUDIO_ITEM_MENU_PLAY_GROUP:
		case AUDIO_ITEM_MENU_QUEUE_GROUP:
			playTrack(index);
			buildEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the chosen row is the current track of the playing list.
		case AUDIO_ITEM_MENU_PAUSE_GROUP:
			if (audioService != null && playlist != null
					&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
                Intent svc = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
				return true;
			}
        	return true;
		case AUDIO_ITEM_MENU_STOP_GROUP:
			if (audioService != null && playlist != null
					&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
                Intent svc = new Intent(
	                audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
				return true;
			}
        	return true;
		// Resetting the current track seeks the player to 0 and zeroes its stored progress; any
		// other track only has its stored progress zeroed, which needs the cache service.
		case AUDIO_ITEM_MENU_RESTART_GROUP:
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					reset = true;
				} else if (cacheService != null) {
					// The stored progress is keyed by the track's URI.
					cacheService.setProgress(playlist.getUri(index), 0);
					reset = true;
				}
				// The rows are redrawn so the reset position shows.
				if (reset) {
					RecyclerView.Adapter adapter =
		    			recyclerView.getAdapter();
		    		if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    			return true;
		    		}
				}
			}			
    		return true;
    	// Deletes the cached file directly through the bound service, or through a DELETE intent
    	// when unbound.
    	case AUDIO_ITEM_MENU_DELETE_GROUP:
        	if (playlist != null) {
    			AudioItem item = playlist.getItem(index);
    			if (item != null) {
        			if (cacheService != null) {
        				cacheService.deleteCachedFile(item.uri);
    					return true;
        			} else {
                		Intent i = 
                			new Intent(
                				"com.mivorio.dev850235.app1031699.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
                		i.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", item.uri);
    		            startService(i);
    		            return true;
        			}
    			}
        	}
    		return true;
    	default:
    		return super.onContextItemSelected(menuItem);
    	}
	}

	/**
	 * Ids for the managed dialogs used by showDialog and removeDialog.
	 */
	static final int PROGRESS_DIALOG_ID = 3;
	static final int TRACK_INFO_DIALOG_ID = 2;
	
	/**
	 * Creates the two managed dialogs: the track-info dialog, whose content view is kept in
	 * trackInfoView, and the indeterminate progress dialog shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// Inflated with a null parent, as dialog content has no parent view.
			trackInfoView = 
				LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = 
				new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Dismissing by OK or by cancel marks the dialog as closed, so recreation
						// does not reopen it.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case PROGRESS_DIALOG_ID:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancelling stops the load and removes the dialog so the next showDialog builds a
				// fresh one; with no task running, the cancel only closes it.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				
				dialog = pdialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	/**
	 * Fills the track-info dialog each time it is shown, or starts the info load for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// The fields are filled only while showingTrackInfo is set.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView text = 
						(TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					// Each section's heading, divider and text are shown together when its value
					// is non-empty and hidden together otherwise.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);							
							text.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after layout, when the restored
							// scroll position can take effect.
							final ScrollView scrollView = 
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									
									@Override
									public final void  run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}							
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case PROGRESS_DIALOG_ID:
			// The item is copied to a final local so the loader and the fallback runnables keep
			// the same track.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams fetch station info over HTML; other tracks read metadata from the
				// asset or from the URI.
				if (item.type.isLiveStream()) {
					// A URI equal to lastBadUrl skips the network request and shows the item's
					// own info.
					if (isNewUrl(item.uri)) {
						HtmlLoader htmlLoader = new HtmlLoader(new Audio593160_TrackInfoResultListener(this, item));
						trackInfoTask = htmlLoader;
						htmlLoader.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, FileResult.empty());						
					}
				} else {
					// Both non-stream loaders report back through the same listener.
					TrackInfoListener listener = new Audio593160_TrackInfoLoadedListener(this, item);
					// Assets are opened by name, prefixed by the list's folder when one is set:
					// folder "f" and URI "a.mp3" give "f/a.mp3".
					if (item.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
						trackInfoTask = assetLoader;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							// When opening the asset fails, the task state is cleared and a
							// fallback runnable is posted to the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio593160_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// Non-asset tracks pass their URI to the metadata loader.
						MetadataLoader metadataLoader = new MetadataLoader(listener);
						trackInfoTask = metadataLoader;
						metadataLoader.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to describe, an error runnable is posted.
				if (handler != null) {
					handler.post(new Audio593160_ShowTrackInfoErrorRunnable(this));
				}
			}
				
			break;
		}
	}

	/**
	 * True for a non-null value that differs from lastBadUrl; null gives false.
	 */
	private boolean isNewUrl(String url) {
		boolean result = false;
		
		if (url != null) {
			result = !url.equals(lastBadUrl);
		}
		
		return result;
	}	

	/**
	 * Shows the loaded info: it clears the task state, then on the main thread closes the progress
	 * dialog, fills the track-info fields and opens the track-info dialog.
	 */
	void showTrackInfo(final AudioItem item, final FileResult result) {

		// Cleared at once so a recreation afterwards does not start the load again.
		trackInfoTask = null;
		trackInfoItem = null;
		
		// Posting lets a loader call this from any thread, while the dialog calls run on the main
		// thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG_ID);

					String description;
					// A missing or empty result gives just the item's title and an empty stats
					// text.
					if (result != null && result != FileResult.empty()) {
						String ls = System.getProperty("line.separator");
						
						// A song title from the stream is appended after a blank line. For
						// example, "Radio" with "Song" gives "Radio", two line separators, then
						// "Song".
						trackInfoTitle = (result.getSongTitle().length() > 0) ?
							(item.title + ls + ls + result.getSongTitle()) : 
								item.title;
						
						// Any non-zero status counts as online.
						int statusId = 
							result.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline;
						description = 
							getString(statusId) + ls +
							getString(R.string.metadata_current_listeners, 
								Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + ls +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + ls +
							getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + ls +
							getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					} else {
						trackInfoTitle = item.title;
						description = 
							"";							
					}
					// The stats go into the shoutcast section; artist, album and year are blanked,
					// since a stream result does not provide them.
					trackInfoShoutcast = description;
					trackInfoArtist =
						"";
					trackInfoAlbum =
						"";
					trackInfoYear =
						"";
					trackInfoDescription = 
						item.description;
					
					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

				}
			});
		}
	}

	/**
	 * Clears the request state and blanks every track-info field.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Replaces null fields with empty strings, keeping the rest, and resets the scroll so the
	 * dialog opens at the top.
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
	 * Refreshes the title and scroll of an open track-info dialog and does nothing when it is not
	 * showing.
	 */
	void updateTrackInfoPanel() {
		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}
		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle :
					getString(R.string.track_has_no_title));
		}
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
	 * Starts a new cache sync pass once both a playlist and the cache service exist, cancelling
	 * any pass already running.
	 */
	private void startCacheSync() {
		if (playlist == null || cacheService == null) {
			return;
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// A new task object is made for every pass, since an AsyncTask instance can be executed
		// only once.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public final void onTrackSelected(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		
		playTrack(trackIndex);
		
		buildEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Asks the manager to load the saved playlist file; the result arrives as a LOADED or
	 * NOT_LOADED broadcast.
	 */
	private void loadPlaylistFromStore(long maxAgeMilliSecs) {		
		Intent intent =
				new Intent("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.action.LOAD", null,
	        			this, Audio593160_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", 
				"Audio593160_playlist.json");
		// The age limit goes to the manager; onCreate passes one day, or 0 when restoring.
		intent.putExtra(
			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMilliSecs);

		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays, giving it a seed list with
	 * this screen's path, modes and id, then starts the spinner until the EXPANDED or ERROR
	 * broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.action.EXPAND", null,
	        			getApplicationContext(), Audio593160_PlaylistManager.class);

		// The seed list is built the same way as the in-place list in onCreate, so the expanded
		// result keeps the same id.
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.path = "Audio593160/playlist_1031699_850235_593160";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		
		// Handed over through the static slot before the intent starts, as in savePlaylist.
		Audio593160_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio593160_track_files);
		intent.putExtra(
			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio593160_track_titles);
		intent.putExtra(
			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio593160_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio593160_track_types);
		intent.putExtra(
			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", 
				"Audio593160_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// save.
		intent.putExtra(
			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);
		
		// Starts the spinner, or records the request when the menu is not built yet.
		startRefreshAnimation();
	}

}
