/*
 * Loads, expands and saves a playlist held in a static field, working on the IntentService worker
 * thread and reporting each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, and the static getStatus helpers read
 * it back from there. Load reads a file through Playlist.PlaylistLoader, rejects it when older
 * than a maximum age and stores the result as currentPlaylist. Expand builds a new playlist from
 * currentPlaylist plus four string-array resources and can save it, while save writes
 * currentPlaylist to a file, so expand and save depend on a playlist having been loaded or set
 * first. Cancel requests are handled in onStartCommand on the main thread, where they can flag a
 * loader or expander that the worker thread is still running.
 */
package com.mivorio.dev850235.app1031699;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592227_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix returns it for
	 * code outside the class.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_STATUS = "com.mivorio.dev850235.app1031699.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app1031699.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME";
	// Maximum age of a saved playlist in milliseconds.
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev850235.app1031699.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev850235.app1031699.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev850235.app1031699.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev850235.app1031699.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after expansion happens only when this flag is true and the filename extra is not
	 * empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev850235.app1031699.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFERENCE_NAME = "com.mivorio.dev850235.app1031699.Audio592227.PlaylistManager";
	/**
	 * Stores PlaylistStatus.name(), which getStatus turns back into the enum with valueOf.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue drains,
	 * and stays reachable through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so once a cancel arrives, later load and expand
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio592227_PlaylistManager()
	{
		super("Audio592227_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(PREFERENCE_STATUS))
		{
			final String name = sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A maximum age of 0 disables the staleness check in loadPlaylist, so a load started from this
	 * intent accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio592227_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the loader doing the save, so it is left alone
		// during SAVING and only a load is marked cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, which lets a cancel reach the
		// loader or expander while onHandleIntent is still busy.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;				
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// The cancel intent is still handed to super below and later reaches
				// onHandleIntent, which does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before validation so that isLoadingOrExpanding reports true
				// at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends with ERROR_LOADING and an error broadcast that
				// carries no filename extra when it is null.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Stop here if loading or expanding was cancelled.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// On success loadPlaylist has already recorded FRESH; currentPlaylist is replaced
				// before the broadcast is sent.
				if(playlist != null)
				{
					if(playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist	= playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The status extra holds whatever loadPlaylist last recorded on its null
					// paths, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept before playlist is reassigned, so error broadcasts after
				// expansion still name the original playlist.
				String playlistId = playlist.id;
				// All four ids must name string-array resources; a missing extra yields 0, which
				// getStringArray cannot resolve.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =  intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						// The expander is stored in the field before expanding so that
						// onStartCommand and onDestroy can cancel it mid-run.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							// Copies the current playlist's file list, path, section and source
							// onto the expander before expand receives the four arrays and build
							// produces the new playlist.
							currentExpander.filenames = playlist.filenames;
							currentExpander.path = playlist.path;
							currentExpander.section = playlist.section;
							currentExpander.source = playlist.source;
							playlist = currentExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}
				// Cancellation during expand is only seen after it returns; the saved id is
				// reported because playlist may already be the new object.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(playlist != null)
				{
					// AudioService is told about the expanded playlist before currentPlaylist is
					// replaced and the broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist	= playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
					// EXPANDED is not the final status in that case.
					if(doSave)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, reported failure, staleness, a missing file or an IOException; a
	 * successful load records FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel, null is returned without a status change, and the caller records the
				// cancel; an error that was not thrown is recorded here.
				if(loader.isCancelled() || loader.hasFailed())
				{
					if(loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAge one day (86,400,000 ms) and a file saved two days earlier,
				// updateDelta is 172,800,000 and the playlist is STALE; a timestamp in the future
				// gives a negative delta and is also treated as stale.
				final long updateDelta = now - loader.timestamp;
				if(maxAge > 0 && (updateDelta < 0 || updateDelta > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass; a missing file records NOT_FOUND without a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails before any loader is created.
		if(playlist == null || filename == null || "".equals(filename))
		{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field for saving, which is why onDestroy checks for SAVING before
		// cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first, then persisted with commit, which writes synchronously on the
	 * calling worker thread before the status is reported.
	 */
	private void setStatus(PlaylistStatus inStatus)
	{
		status = inStatus;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if(sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null)
			{
				editor.putString(PREFERENCE_STATUS, inStatus.name());
				editor.commit();				
			}			
		}
	}
	
	/**
	 * The status extra is always included; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
}
