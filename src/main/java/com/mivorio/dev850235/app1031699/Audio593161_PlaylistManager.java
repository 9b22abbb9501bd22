/*
 * Loads, expands and saves playlists on the IntentService worker thread, which handles one intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. LOAD reads a file through PlaylistLoader and may reject it as stale. EXPAND builds a new
 * playlist from four string-array resources through PlaylistExpander. SAVE writes the static
 * current playlist to a file. Every status change goes to the volatile field and to private
 * SharedPreferences, so the static helpers can read it from any context. Cancellation arrives on
 * the main thread in onStartCommand and sets flags that the worker checks after its long steps.
 */
package com.mivorio.dev850235.app1031699;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev850235.app1031699.Playlist.PlaylistExpander;
import com.mivorio.dev850235.app1031699.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593161_PlaylistManager extends IntentService {
	
    /**
     * Kept in a field so onStartCommand and onDestroy, on the main thread, can set its state to
     * CANCELLED while the worker is using it; volatile makes that write visible across threads.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Once a CANCEL intent sets this, it stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;
	
    /**
     * Static, so it outlives each service instance. It is the input for EXPAND and SAVE, and a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
	public Audio593161_PlaylistManager(){
		// IntentService uses this name for its worker thread.
		super("Audio593161_PlaylistManager");
	}
	
	/**
	 * Sets a max age of 0, which skips the staleness check in loadPlaylistFile.
	 */
	static Intent newLoadIntent(Context context, String filename){
		Intent intent = new Intent("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.action.LOAD", null, context, Audio593161_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;		
	}
	
	/**
	 * Returns the loaded playlist, or null. Every null outcome except cancellation first sets a
	 * status, which onHandleIntent then reports. A cancelled load that has not failed returns null
	 * without changing the status, so the status stays LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis){
		Playlist playlist = null;
		
		this.loader = new PlaylistLoader();
		
		if (this.loader != null) {

			try {
				// Taken before loading, so the age compares the file's timestamp with the moment
				// the load began rather than when it finished.
				final long start = System.currentTimeMillis();
				
				this.loader.load(this, filename);

				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = start - this.loader.timestamp;
					// Example: with maxAgeMillis of 86,400,000, a timestamp 90,000,000 ms before
					// start gives an age above the limit, so the status becomes STALE. A timestamp
					// later than start gives a negative age, which is also STALE. A max age of 0
					// or less skips this check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					// The playlist is created only after the age check passes, and AudioService
					// hears about it before onHandleIntent makes it current.
					playlist = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
                    // Notify Service about new playlist.
                    AudioService.onPlaylistLoaded(playlist);
				}else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from the ERROR_LOADING used for
				// other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager", MODE_PRIVATE);
		if (sp != null){
			if (sp.contains("STATUS")){
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix(){
		// Prefix shared by every action and broadcast string here; for example, the prefix plus
		// "action.LOAD" gives the LOAD action.
		return "com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.";
	}	
		
	static void setCurrentPlaylist(Playlist playlist){
	    currentPlaylist = playlist;
	}	
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename. On failure it sets ERROR_SAVING
	 * and broadcasts an error. A null playlist or a null or empty filename fails at once, before a
	 * loader is created.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field, so onDestroy sees this save's loader; onDestroy leaves it
		// alone while the status is SAVING.
		this.loader = new PlaylistLoader(playlist);
		
		if (this.loader == null){
			return;
		}
		
		try {
		
			this.loader.save(this, filename);					

			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();					
			intent.setAction("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
				"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);
			
		    localBroadcastManager.sendBroadcast(intent);					
					
		} catch (IOException e) {					
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);					
			broadcastError(filename, null);							
		}		
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus){
	    status = newStatus;
	    SharedPreferences sp = getSharedPreferences("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager", MODE_PRIVATE);
	    if (sp != null){
	        SharedPreferences.Editor editor = sp.edit();
	        if (editor != null){
	            editor.putString("STATUS", newStatus.name());
	            editor.commit();
	        }
	    }
	}
	
	/**
	 * Callers set the status before calling, because its name is what tells receivers which
	 * operation failed. The filename and playlist id extras are added only when non-null, so
	 * receivers must allow for them to be absent.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();				
		intent.setAction("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(
				"com.mivorio.dev850235.app1031699.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null){
			intent.putExtra(
				"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null){
			intent.putExtra(
				"com.mivorio.dev850235.app1031699.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
			    		
		localBroadcastManager.sendBroadcast(intent);					
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Like the two helpers below, this reads the persisted status, so it reflects the latest
	 * setStatus by any instance.
	 */
	static boolean isExpanding(ContextWrapper cw){
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw){
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw){
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched before any intent is handled, so every send on the worker thread has a manager.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){		
		// A running save is left to finish. Otherwise a pending or running load is flagged
		// CANCELLED through its state field. An active expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING){
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())){
		        this.loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())){
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	// Cancel any running load or expansion as soon as a CANCEL intent arrives.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			
		// A null intent goes straight to the superclass.
		if (intent == null){
			return super.onStartCommand(intent, flags, startId);
		}
	
	    final String action = intent.getAction();
	    // This runs on the main thread while onHandleIntent may still be working, so it only sets
	    // flags for the worker to check. The superclass call below still queues the CANCEL intent,
	    // which onHandleIntent ignores.
	    if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.action.CANCEL".equals(action)) { 
	    	this.cancelled = true;	    	
	    	
	        if (this.loader != null){
	        	this.loader.state = PlaylistLoader.LoadState.CANCELLED;
	        }
	        if (this.expander != null){
	        	this.expander.cancel();
	        }
	        this.stopSelf();
	    }	    
	    
	    return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null){
			return;
		}
			
	    final String action = intent.getAction();
	    if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.action.LOAD".equals(action)) {
	    	this.setStatus(PlaylistStatus.LOADING);
	    	
	    	String filename = intent.getStringExtra(
	    			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME");
	    	// With no extra, the max age defaults to one day.
	    	final long maxAgeMillis = intent.getLongExtra(
	    			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);	    	
	    	
	    	// A missing or empty filename fails before any file access.
	    	if (filename == null || "".equals(filename)){
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
	    	
	    	Playlist playlist = this.loadPlaylistFile(filename, maxAgeMillis);
	        	
	        // The outcome is reported only when neither the cancel flag, the loader nor the
	        // expander shows cancellation. Otherwise CANCELLED_LOADING overwrites whatever status
	        // the load set.
	        if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())){	        
	        	//If loading completed successfully, broadcast Intent.
	        	if (playlist != null){
	        		if (playlist != null){
		        		Intent broadcastIntent = new Intent();					
		        		broadcastIntent.setAction("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Set before broadcasting, so receivers that call getCurrentPlaylist see
		        		// the new playlist.
		        		Audio593161_PlaylistManager.currentPlaylist = playlist;
		        		broadcastIntent.putExtra(
		        			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);
		        		broadcastIntent.putExtra(
		        			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        		
		        	    localBroadcastManager.sendBroadcast(broadcastIntent);					
	        		}
	        	}else{
	        		//If loading failed, broadcast Intent.
	        		Intent broadcastIntent = new Intent();		        	
	        		broadcastIntent.setAction("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		
	        		// The status tells receivers why nothing was loaded, for example STALE,
	        		// NOT_FOUND or ERROR_LOADING.
	        		broadcastIntent.putExtra(
	        				"com.mivorio.dev850235.app1031699.PlaylistManager.extra.STATUS", status.name());
	        		
	        		broadcastIntent.putExtra(
		        		"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);	        		

	        		localBroadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        }else{
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	broadcastError(filename, null);
	        }
	    }else if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.action.EXPAND".equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	
	    	final Playlist currentPlaylist = getCurrentPlaylist();
	    	
	    	if (currentPlaylist == null){
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	
	    	Playlist finalPlaylist = null;
	    	
	    	// Copied up front so the error broadcasts below can name the source playlist even when
	    	// no expanded playlist exists.
	    	String playlistId = currentPlaylist.id;
	    	    	
	    	// The four extras are ids of string-array resources that the expander combines into
	    	// tracks. A missing extra yields 0.
	    	final int files_res_id = intent.getIntExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILES_RES_ID", 0);
	    	final int titles_res_id = intent.getIntExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TITLES_RES_ID", 0);
	    	final int descriptions_res_id = intent.getIntExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    	final int track_types_res_id = intent.getIntExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    	
	    	String filename = intent.getStringExtra(
	    			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME");
	    	
	    	boolean autoSaveExpanded = false;
	    	// Auto-save is off for an empty filename. A null filename still reads the extra, and
	    	// savePlaylist then rejects that filename with ERROR_SAVING.
	    	if (!"".equals(filename)){
	    		autoSaveExpanded = intent.getBooleanExtra(
	    			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	    			false);
	    	}
	    	
	    	// A CANCEL that arrived before this point stops the expansion before any resources are
	    	// read.
	    	if (cancelled){
	    		//If expanding cancelled, broadcast Intent.
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, currentPlaylist.id);
	    		return;
	    	}else{ 
	    		// If not cancelled.
	    		final Resources r = getResources();
	    		if (r == null){
	    			// Couldn't expand because could not get resources.
	    			finalPlaylist = null;
	    		}else{
	    			
	    			// Stored in the field before expanding, so a CANCEL or onDestroy on the main
	    			// thread can cancel it mid-run.
	    			expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
	    			if (expander != null){	    			
		    	    	// Expander id of playlist based on id of original playlist.
		    	    	
		    	    	final String[] files = r.getStringArray(files_res_id);
		    	    	final String[] titles = r.getStringArray(titles_res_id);
		    	    	final String[] descriptions = r.getStringArray(descriptions_res_id);
		    	    	final String[] trackTypes = r.getStringArray(track_types_res_id);	    	    	
		    	    	
		    	    	// Set per-track AudioItem defaults which were inherited from the playlist 
		    	    	// also by the expanded-version.
		    	    	expander.artist = currentPlaylist.artist;
		    	    	expander.defaultYear = currentPlaylist.defaultYear;
		    	    	expander.album = currentPlaylist.album;
		    	    	expander.artwork = currentPlaylist.artwork;	    	    	
		    			
		    	    	// Stays null if resources were unavailable, which leads to ERROR_EXPANDING
		    	    	// below.
		    	    	finalPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	    			}
	    		}
	    	}
	    		
	    	// Cancellation is checked before success, so a cancelled expansion reports
	    	// CANCELLED_EXPANDING even if it produced a playlist.
	    	if (expander != null && expander.isCancelled()){
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	    		return;
	    	}
	    	
	    	if (finalPlaylist != null){
	    		
	    		setStatus(PlaylistStatus.EXPANDED);
	    		
				// Notify Service that the playlist has been expanded.
				AudioService.onPlaylistExpanded(finalPlaylist);
				
				// Broadcast the fact that playlist has been expanded.
				
				if (finalPlaylist != null){
					Intent broadcastIntent = new Intent();					
					broadcastIntent.setAction("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is only replaced after AudioService has been told about
					// the expansion.
					Audio593161_PlaylistManager.currentPlaylist = finalPlaylist;
					broadcastIntent.putExtra(
						"com.mivorio.dev850235.app1031699.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.id);
					
				    localBroadcastManager.sendBroadcast(broadcastIntent);					
				}
			}
	    	
	    	// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get that broadcast
	    	// before PLAYLIST_SAVED or a save error.
	    	if (finalPlaylist != null){
	    		if (autoSaveExpanded){
	    			savePlaylist(finalPlaylist, filename);
	    		}
			}else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}	    		    		
	    }else if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.action.SAVE".equals(action)){	    
	    	// Saves whatever currentPlaylist holds: the result of the last successful LOAD or
	    	// EXPAND, or of setCurrentPlaylist.
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// A null playlist here makes savePlaylist report ERROR_SAVING.
	    	final Playlist playlist = getCurrentPlaylist();
	    	
	    	final String filename = intent.getStringExtra(
	    			"com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME");
	    	
	    	savePlaylist(playlist, filename);
	    }else if ("com.mivorio.dev850235.app1031699.Audio593161.PlaylistManager.action.CANCEL".equals(action)) { 
	        // Cancellation is handled in onStartCommand.
	    }
	}
}
