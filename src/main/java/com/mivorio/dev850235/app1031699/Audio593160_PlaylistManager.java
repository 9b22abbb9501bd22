/*
 * Background service that loads, expands and saves one playlist on its worker thread, one queued
 * intent at a time. LOAD reads a file through PlaylistLoader and keeps the result in the static
 * currentPlaylist. EXPAND builds a fuller playlist from that one using PlaylistExpander and four
 * string-array resources, and can save it afterwards. SAVE writes currentPlaylist to a file. Each
 * step records a PlaylistStatus in shared preferences, which other components read through the
 * static helpers, and ends with a local broadcast. A CANCEL intent is acted on in onStartCommand
 * on the main thread, where it flags the running loader or expander.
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
import com.mivorio.dev850235.app1031699.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593160_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static getter and setter. LOAD and EXPAND
     * replace it on success, and EXPAND and SAVE read it, so EXPAND or SAVE needs a playlist
     * stored here first.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Once set, it stays set for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The latest expander and loader are volatile because onStartCommand and onDestroy touch them
     * on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status. setStatus also persists it, and onDestroy reads this copy
     * so that it does not cancel a save.
     */
    private volatile PlaylistStatus status;

    public Audio593160_PlaylistManager() {
        super("Audio593160_PlaylistManager");
        // UNKNOWN is held in memory only; nothing is written to preferences until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.action.LOAD", null, context, Audio593160_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is. An intent without
        // this extra would get one day instead, the default in onHandleIntent.
        intent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load
                // rather than its end.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long age = now - this.playlistLoader.timestamp;
                    // Any non-positive maxAge turns off the age test. Otherwise a negative age
                    // (timestamp in the future) or an age above maxAge counts as stale. For
                    // example, now 10000 and timestamp 4000 give age 6000; with maxAge 5000 the
                    // result is STALE and null.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so listeners can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than a field, so any context can call it, even when no
     * service instance exists. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return result;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean invalidArgs = false;
        // A null playlist, or a null or empty filename, fails before any loader is made. The error
        // broadcast then carries whatever filename was given, possibly null.
        if (playlist == null || filename == null || "".equals(filename)) {
            invalidArgs = true;
        }
        if (invalidArgs) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the save starts because onDestroy skips cancelling the loader while
        // the status is SAVING, which leaves a save in progress alone.
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                // On success the PLAYLIST_SAVED broadcast names the file. An IOException instead
                // leads to ERROR_SAVING and an error broadcast.
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and commits the name to shared preferences synchronously, so a static
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status, so receivers can tell which step failed.
     * Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here as well, so during expansion both this and isLoading return true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every handler path broadcasts through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when it exists, the status is not SAVING, and the loader is
        // still pending or running.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null)) {
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                this.playlistLoader.state = LoadState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoading turns true before the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is one day; createLoadIntent always sets 0,
                // which turns the limit off.
                long maxAge = intent.getLongExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any cancel takes priority over the result. That covers the service flag, the
                // loader, and an expander left over from an earlier EXPAND in this instance.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored so that a later EXPAND or SAVE works on this playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist last stored; if nothing is
                // stored, it fails at once.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpandedPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent, and all four are looked
                // up as string arrays.
                int filesResId = intent.getIntExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs both the flag and a filename other than the empty
                // string.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander starts from the source playlist's id and title, and the
                        // lines below copy its artist, album, artwork and genre, so the expanded
                        // playlist keeps them.
                        this.playlistExpander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            PlaylistExpander expander = this.playlistExpander;
                            expander.artist = unexpandedPlaylist.artist;
                            expander.album = unexpandedPlaylist.album;
                            expander.artwork = unexpandedPlaylist.artwork;
                            expander.genre = unexpandedPlaylist.genre;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expansion is checked before the result is used.
                // playlistId was taken earlier, so the error can still name the playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Status, AudioService, currentPlaylist and the EXPANDED broadcast all come
                    // before the optional save, so listeners hear of the expansion before any
                    // SAVED or error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev850235.app1031699.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancelling is handled in onStartCommand.
                "com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker thread, so a CANCEL queued
        // behind a running job would arrive too late. It is caught here on the main thread instead
        // and reaches the running loader or expander through the volatile fields.
        if (intent != null && "com.mivorio.dev850235.app1031699.Audio593160.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
