/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. onHandleIntent picks a
 * branch by action and calls loadPlaylist or savePlaylist, or drives a PlaylistExpander directly.
 * Every step records a status both in a field and in private shared preferences, so other
 * components can query it through the static helpers without the service instance. Cancel requests
 * are handled on the main thread in onStartCommand, which sets volatile flags that the worker
 * checks after each long step. The loaded or expanded playlist is kept in a static field that
 * successive requests share.
 */
package com.mivorio.dev850235.app1031699;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593164_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds only the last status, so readStatus works from any context.
	 */
	private static final String SHARED_PREFS_NAME =
		"com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX =
		"com.mivorio.dev850235.app1031699.Audio593164.PlaylistManager.";
	private static final String ACTION_PREFIX_BROADCAST =
		ACTION_PREFIX + "broadcast.";
	/**
	 * Extra keys use a prefix without the Audio593164 segment, so they never equal an action
	 * string.
	 */
	private static final String EXTRA_PREFIX =
		"com.mivorio.dev850235.app1031699.PlaylistManager.";
	
	/**
	 * Actions handled by onHandleIntent; an intent with any other action is dequeued and does
	 * nothing.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR =
		ACTION_PREFIX_BROADCAST + "ERROR";
	
	static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum accepted age of a saved playlist; zero or a negative value turns the age check off
	 * (see loadPlaylist).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never cleared by this class.
	 */
	private volatile boolean cancelled;
	
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads preferences rather than the field, so callers without the service get the last written
	 * status; UNKNOWN if nothing was stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
			Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * A max age of 0 turns off the age check, so any saved playlist is accepted; without this
	 * extra, onHandleIntent uses a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(Audio593164_PlaylistManager.ACTION_LOAD,
			null,
			context,
			Audio593164_PlaylistManager.class);
		loadIntent.putExtra(Audio593164_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio593164_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	public Audio593164_PlaylistManager()
	{
		super("Audio593164_PlaylistManager");
	}
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect while the worker
     * is still busy; the cancel intent is still queued by super and reaches the empty branch
     * later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			
    			if (expander != null)
    				expander.cancel();
    			
    			// stopSelf leads to onDestroy, which cancels anything still pending or running.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
    	// savePlaylist reuses the loader field, so a loader is left alone during a save so that
    	// the write can finish.
    	final boolean isSaving = (status == PlaylistStatus.SAVING);
    	
    	if (!isSaving &&
    		(loader != null) &&
    		(loader.isPending() || loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	if ((expander != null) &&
    		(expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
        	final String action = intent.getAction();
        	
        	if (ACTION_LOAD.equals(action))
        	{
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		final long maxAgeMillisecs =
        			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        		if ((filename != null) &&
        			!"".equals(filename))
        		{
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		// Checked after loadPlaylist returns; a cancel from any of the three sources
	        		// wins over a playlist that was already built.
	        		if (cancelled ||
	        			((loader != null) && loader.isCancelled()) ||
	        			((expander != null) && expander.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        		else
		        	{
	        			if (playlist != null)
	        			{
			        		if (playlist != null)
			        		{
			        			Intent broadcastIntent = new Intent();
			        			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// The static field is set before the broadcast, so receivers
			        			// calling getCurrentPlaylist see the new playlist.
			        			currentPlaylist = playlist;
			        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        			broadcastManager.sendBroadcast(broadcastIntent);
			        		}
	        			}
	        			else
	        			{
	        				Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// The status here comes from loadPlaylist, for example STALE,
	        				// NOT_FOUND or ERROR_LOADING.
	        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        					broadcastManager.sendBroadcast(broadcastIntent);
	        			}
		        	}
        		}
        		else
        		{
        			// Reached for a null or empty filename.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        	}
        	else if (ACTION_EXPAND.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist currentPlaylist = Audio593164_PlaylistManager.getCurrentPlaylist();
        		if (currentPlaylist != null)
        		{
	        		Playlist expanded = null;
	        		String playlistId = currentPlaylist.id;
	        		// Ids default to 0, which is never a valid resource, so callers must pass all
	        		// four array ids.
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// Needs the flag and a non-empty filename; a null filename passes this test,
	        		// but savePlaylist then rejects it and broadcasts an error.
	        		boolean saveAfterExpanding =
	        			!"".equals(filename) &&
	        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
	        		// Checked before any resource is read, so a cancelled instance does no
	        		// expansion work.
	        		if (cancelled)
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentPlaylist.id);
	        			return;
	        		}
	        		else if (currentPlaylist != null)
	        		{
	        			Resources res = getResources();
	        			if (res != null)
	        			{
		        			// The expander gets the id, title and metadata of the current
		        			// playlist, so the expanded playlist keeps them.
		        			expander = new Playlist.PlaylistExpander(currentPlaylist.id,
		        				currentPlaylist.title);
		        			if (expander != null)
		        			{
			        			final String[] files = res.getStringArray(filesResId);
			        			final String[] titles = res.getStringArray(titlesResId);
			        			final String[] descriptions = res.getStringArray(descriptionsResId);
			        			final String[] trackTypes = res.getStringArray(trackTypesResId);
			        			expander.artist = currentPlaylist.artist;
			        			expander.artwork = currentPlaylist.artwork;
			        			expander.album = currentPlaylist.album;
			        			expander.genre = currentPlaylist.genre;
			        			expanded =
			        				expander.expand(files, titles, descriptions, trackTypes).build();
		        			}
	        			}
	        		}
	        		
	        		// Cancellation during expand takes precedence over any result.
	        		if ((expander != null) && expander.isCancelled())
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
	        		else
	        		{
		        		if (expanded != null)
		        		{
		        			setStatus(PlaylistStatus.EXPANDED);
		        			// AudioService is told before the broadcast.
		        			AudioService.onPlaylistExpanded(expanded);
		        			if (expanded != null)
		        			{
			        			Intent broadcastIntent = new Intent();
			        			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// Replaces the shared playlist before broadcasting, for the same
			        			// reason as in the load branch.
			        			Audio593164_PlaylistManager.currentPlaylist = expanded;
			        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			        			broadcastManager.sendBroadcast(broadcastIntent);
		        			}
		        			// Runs after the expanded broadcast; the save then sends its own SAVED
		        			// or ERROR broadcast.
		        			if (saveAfterExpanding)
		        				savePlaylist(expanded, filename);
		        		}
		        		else
		        		{
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
		        		}
	        		}
        		}
        		else
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	}
        	else if (ACTION_SAVE.equals(action))
        	{
        		setStatus(PlaylistStatus.SAVING);
        		// Saves the shared playlist; when none is set, savePlaylist reports ERROR_SAVING.
        		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        	}
        	else if (ACTION_CANCEL.equals(action))
        	{
        		// Cancellation is handled in onStartCommand
        	}
        }
    }
	
	/**
	 * Returns a playlist only for a successful, fresh load; otherwise it returns null with the
	 * reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
        	try
        	{
        		// currentPlaylist is set by the caller once loading has finished
        		final long now = System.currentTimeMillis();
        		loader.load(this, filename);
            		if (!loader.isCancelled() &&
            			!loader.hasFailed())
            	{
            		long age = now - loader.timestamp;
            		// Example: a max age of 86,400,000 and a timestamp 3,600,000 ms before now
            		// give an age of 3,600,000, which is in range, so the status is FRESH; a
            		// timestamp after now gives a negative age, so the status is STALE.
            		if ((maxAgeMillisecs <= 0) ||
            			((age >= 0) &&
                		(age <= maxAgeMillisecs)))
            		{
            			playlist = loader.createPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
            			// AudioService hears of the playlist on this worker thread, before
            			// onHandleIntent broadcasts it.
            			AudioService.onPlaylistLoaded(playlist);
            		}
            		else
            			setStatus(PlaylistStatus.STALE);
            	}
            	else if (loader.hasFailed())
            		setStatus(PlaylistStatus.ERROR_LOADING);
            }
        	catch(FileNotFoundException ex)
        	{
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch(IOException ex)
        	{
        		ex.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader held in the loader field, which lets onDestroy see the
	 * save in progress.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if ((playlist != null) &&
			(filename != null) &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
	        	try
	        	{
	        		loader.save(this, filename);
	        		saved = true;
	        	}
	        	catch(IOException ex)
	        	{
	        		// The failure is printed only; saved stays false, so ERROR_SAVING is set
	        		// below.
	        		ex.printStackTrace();
	        	}
		}
		
		if (saved)
		{
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the status first; the filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
