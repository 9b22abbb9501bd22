/*
 * Keeps one in-memory audio cache buffer current, downloads audio files into it, and persists it
 * by handing the work to separate loader, saver, updater and downloader services. Callers drive it
 * through onStartCommand actions or the bound AudioCacheController methods. Each result arrives
 * later as a local broadcast in one of four inner receivers. A receiver updates the buffer, clears
 * the loadingName or savingName marker, and rebroadcasts an AudioCache event. Buffers are shared
 * across service instances through a static name-to-map registry. Downloads are counted in
 * activeCount and pendingSet, which keep the service in the foreground with a progress
 * notification; when the count reaches zero, the cache is saved if lastChangeTime is later than
 * lastSaveTime.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inner receivers are registered with LocalBroadcastManager, which delivers on the main
 * thread. Their handlers therefore run one at a time, in the order the broadcasts were posted.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Global cache map containing all loaded cache buffers.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Obtained in onCreate. Every receiver registration and every broadcast helper goes through
     * it, so these events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called after the local STATUS_CHANGE broadcast for each item status change, but only when it
     * is not null.
     */
    private AudioCacheStatusListener externalListener;

    /**
     * Filename of currently loaded cache.
     */
    private String currentName = "";

    /**
     * Name of cache currently being loaded in background, if any.
     */
    private String loadingName;

    /**
     * Name of cache currently being saved in background, if any.
     */
    private String savingName;

    /**
     * Name of cache queued for background loading.
     */
    private String queuedName = "";

    /**
     * Obtained in onCreate. It creates the channel on newer releases and posts progress under
     * R.id.audio_download_notification, the same id that startForeground uses, so a progress post
     * replaces the content of the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by buildNotification and then reused. Content text and progress set by one caller
     * stay in place until another caller overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped by the status listener and by each LOADED result that is applied; isModified
     * compares it with lastSaveTime. Example: a change at 1000 and a save started at 1200 that
     * succeeds give lastSaveTime 1200, so the cache is unmodified; a change at 1300 during that
     * save makes it modified again.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED broadcast matches savingName, to the time that save started. A
     * cancelled or failed save leaves it unchanged, so the cache still counts as modified.
     */
    private long lastSaveTime;
    /**
     * When the save named in savingName started; a change after it may be missing from the file.
     */
    private long savingStartTime;
    /**
     * Keys whose terminal broadcast will lower activeCount. It is set back to null after the last
     * removal instead of being kept empty. Because a key leaves the set when its first terminal
     * broadcast arrives, each download lowers the counter only once.
     */
    private Set<String> pendingSet;
    /**
     * Number of downloads keeping the service in the foreground. startDownload raises it (and so
     * does DOWNLOADING for a key not yet pending), and each terminal broadcast for a pending key
     * lowers it. When it reaches zero the cache is saved if changed and the notification is
     * removed.
     */
    private int activeCount;
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy. The null check in onCreate prevents a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every AudioCacheMap this service creates or adopts, it turns the map's delete
     * results into DELETED or ERROR broadcasts; onDestroy detaches it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onAudioFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                // The error text includes the path, and the key goes out as the FILE extra.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Current cache buffer, registered in the global cache map under currentName.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastChangeTime, which is what marks the cache as needing a save in
     * saveIfChanged. It then broadcasts STATUS_CHANGE and forwards the change to externalListener.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener () {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Registers map under name, or removes the entry for name when map is null. A null or empty
     * name is ignored, since the concurrent map rejects null keys. Example: putCache("a", m)
     * followed by putCache("a", null) leaves no entry for "a".
     */
    static public void putCache(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                boolean added = false;
                if (map != null) {
                    cacheMaps.put(name, map);
                    added = true;
                }
                if (!added) {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache, or when nothing is registered
     * under name.
     */
    static public AudioCacheMap getCache(String name) {
        AudioCacheMap result = null;
        if (name != null && name.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(name);
            }
        }
        return result;
    }

    /**
     * Handles the outcome of a save started by startSaving. Only a broadcast whose FILENAME equals
     * savingName is acted on, so results from unknown or superseded saves are ignored. All three
     * outcomes clear savingName and then start any queued load; only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1031699.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
                boolean matches = name != null && name.equals(savingName);
                if (matches) {
                    // Uses the time the save started, not the current time, so changes made while
                    // the saver was running still count as unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(name);
                    // Clearing the marker lets startSaving accept this name again.
                    savingName = "";

                    // Saving has finished, so start any load that was queued meanwhile.
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1031699.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
                boolean matches = name != null && name.equals(savingName);
                if (matches) {
                    // A cancelled save leaves lastSaveTime alone, so the cache stays modified and
                    // a later saveIfChanged writes it again.
                    broadcastCancelled(name);
                    savingName = "";

                    // Saving has finished, so start any load that was queued meanwhile.
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1031699.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
                boolean matches = name != null && name.equals(savingName);
                if (matches) {
                    // The generic error carries an empty FILE extra, so the name of the failed
                    // save is not part of this broadcast.
                    broadcastError();
                    savingName = "";

                    // Saving has finished, so start any load that was queued meanwhile.
                    if (queuedName != null && queuedName.length() > 0) {
                        loadFile(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A MERGE_AND_DELETE result, requested by mergeCache,
     * folds another cache file into the current buffer and deletes that file. An ordinary result
     * becomes the current buffer only if its name still equals currentName. Failures of ordinary
     * loads clear loadingName when the name matches it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1031699.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev850235.app1031699.extra.MERGE_AND_DELETE", false);
                boolean matches = false;
                if (name != null && name.length() > 0) {
                    if (merge) {
                        if (name != null && name.length() > 0) {
                            // A merge request for the current cache's own name is skipped.
                            if (!name.equals(currentName)) {
                                // Nothing is merged and no LOADED is sent unless a map is
                                // registered under name when this result arrives.
                                AudioCacheMap map = AudioCacheService.getCache(name);
                                if (map != null) {
                                    // The loaded map takes this service's listeners, so its later
                                    // changes and deletions reach the broadcasts.
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;

                                    // Merge cached records with the current global cache.
                                    if (map != cacheMap && cacheMap != null) {
                                        // The loaded map absorbs the current buffer's records and
                                        // then replaces it as cacheMap.
                                        map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;

                                    // Re-registering under currentName keeps the global registry
                                    // pointing at the buffer this service now uses.
                                    putCache(currentName, cacheMap);

                                    // Delete cache file if it exists.
                                    File cacheFile = getFileStreamPath(name);
                                    final String filePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleteFinished(boolean success) {
                                                // Nothing to do once the merged cache file is gone.
                                            }
                                        }).execute(filePath);
                                    }

                                    // The merged file is flagged as not found, so mergeCache will
                                    // not ask for it again. Its registry entry is then dropped,
                                    // because its records now live under currentName.
                                    markNotFound(AudioCacheService.this, name);
                                    if (name != null && name.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(name);
                                        }
                                    }

                                    matches = true;
                                }
                            }
                        }

                        if (matches) {
                            // The merge changed the buffer, so it is stamped as modified for the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                    else {
                        // A load that finishes after the user switched to another cache does not
                        // match currentName and is dropped, but it still ends that load.
                        matches = name.equals(currentName);
                        if (matches) {
                            // switchCache picks the map registered under name and merges the
                            // current buffer into it. If no map is registered, it creates an empty
                            // one and starts another load.
                            switchCache(name, true);

                            if (name.equals(queuedName)) {
                                queuedName = "";
                            }

                            // The merged records have not been saved yet, so the stamp makes the
                            // next saveIfChanged write them.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(name);

                            loadingName = "";
                        }
                        else if (name.equals(loadingName)) {
                            loadingName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1031699.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
                boolean matches = name != null && name.equals(loadingName);
                if (matches) {
                    broadcastCancelled(name);
                    loadingName = "";
                }
            }
            else if ("com.mivorio.dev850235.app1031699.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev850235.app1031699.extra.MERGE_AND_DELETE", false);
                boolean matches = false;
                // A missing file in merge mode is only remembered for mergeCache. loadingName is
                // left alone, because merge requests never set it.
                if (merge) {
                    markNotFound(AudioCacheService.this, name);
                }
                else {
                    matches = name != null && name.equals(loadingName);
                    if (matches) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1031699.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev850235.app1031699.extra.MERGE_AND_DELETE", false);
                boolean matches = false;
                // Merge failures send no broadcast. Only an ordinary load matching loadingName
                // reports an error.
                if (!merge) {
                    matches = name != null && name.equals(loadingName);
                    if (matches) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download in a cache other than the
     * current one. For a non-empty key, SAVED may fire the autoplay intent and always broadcasts
     * DOWNLOADED. Each outcome for a pending key removes the key and lowers activeCount, and the
     * service leaves the foreground at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app1031699.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelled) {
                            }
                        }
                    }

                    // The key is removed before the count is lowered, so a repeated broadcast for
                    // it finds it no longer pending and lowers nothing.
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeCount--;
                        // Clamping at zero keeps the counter from going negative. At zero the
                        // cache is saved if changed and the foreground notification is removed.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1031699.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1031699.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. switching is true when the download was tagged with the
     * current cache name, which startDownload puts in AUDIO_CACHE_FILENAME. Otherwise a key is
     * handled here only if the current buffer already has an entry for it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra leaves switching false, so only keys already in the buffer
            // are handled.
            boolean switching = audioCacheFilename != null && audioCacheFilename.equals(currentName);
            if ("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marking the key pending here also counts downloads this service did not
                    // start, so their terminal broadcast is matched and lowers only their own
                    // count.
                    if (switching || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Only a key that is not yet pending raises the count, so repeated
                        // DOWNLOADING broadcasts for one key count once.
                        if (!isPending(key)) {
                            activeCount++;
                        }
                        addPending(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean matches = switching || cacheMap.hasEntry(key);
                    if (matches) {
                        String path = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.TO_PATH");
                        cacheMap.setAvailable(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cancelled) {
                                }
                            }
                        }

                        // A download tagged with the current cache lowers the count even when its
                        // key is not in pendingSet. The key is removed from the set whether or not
                        // the count changes.
                        boolean updateProgress = switching || isPending(key);
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (updateProgress) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache name goes to AudioCacheUpdater so that
                    // cache records it, and the result comes back through
                    // AudioCacheUpdaterReceiver. This also runs when the current buffer had the
                    // key and was updated above.
                    if (!switching) {
                        // Add the downloaded file to its own audio cache asynchronously.
                        String path = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent addIntent = new Intent("com.mivorio.dev850235.app1031699.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT included,
                                // are copied into the updater request before the three explicit
                                // extras are set.
                                addIntent.putExtras(intent.getExtras());
                            }

                            addIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            addIntent.putExtra("com.mivorio.dev850235.app1031699.extra.KEY", key);
                            addIntent.putExtra("com.mivorio.dev850235.app1031699.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, addIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (switching || cacheMap.hasEntry(key)) {
                        // Both byte counts default to 0 when the extras are absent, which gives an
                        // empty progress bar.
                        long bytesProcessed = intent.getLongExtra("com.mivorio.dev850235.app1031699.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev850235.app1031699.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.TO_PATH");
                        String filepart = "";
                        if (path != null) {
                            // The code tries '/' first and falls back to '\\'. Example:
                            // "/data/cache/a.mp3" shows "a.mp3", and a path with neither separator
                            // is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            filepart = (pos >= 0 ? path.substring(pos + 1) : path);
                        }
                        Notification notification = buildNotification()
                                .setContentText(filepart)
                                .setProgress((int)bytesTotal, (int)bytesProcessed, false)
                                .build();
                        // Posting under the foreground id updates the notification that
                        // startForeground already shows.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean updateProgress = false;
                String key = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (switching || cacheMap.hasEntry(key)) {
                        // The status is set on every cancel, repeated ones included; only the
                        // pending check guards the counter.
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
                        // A cancel is broadcast twice; only the first finds the key pending.
                        updateProgress = isPending(key);
                        if (updateProgress) {
                            if (pendingSet != null) {
                                pendingSet.remove(key);
                                if (pendingSet.isEmpty()) {
                                    pendingSet = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean updateProgress = false;
                String key = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (switching || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.ERROR);
                        // A downloader message is sent as the FILE extra, without the key. When
                        // there is no message, the generic error with an empty FILE is sent
                        // instead.
                        String message = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev850235.app1031699.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // As with DOWNLOADED, an error for a download tagged with the current
                        // cache lowers the count even when its key is not pending.
                        updateProgress = switching || isPending(key);
                        if (updateProgress) {
                            if (pendingSet != null) {
                                pendingSet.remove(key);
                                if (pendingSet.isEmpty()) {
                                    pendingSet = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current buffer under currentName when isModified is true. startSaving ignores an
     * empty currentName and a save already running under that name.
     */
    private void saveIfChanged() {
        if (isModified()) {
            startSaving(currentName, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service as its controller.
        return new ServiceBinder<AudioCacheController>(this);
    }

    /**
     * Set up the notification channel and register the local broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one used in buildNotification. The
            // channel has low importance and no badge, lights or vibration, and is hidden on the
            // lock screen. Channels exist only from API 26, so older releases skip this step.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already set cacheMap. It is replaced only when it is null or
        // the shared EMPTY map, and then the status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Register receiver for FileDownloader broadcasts as a local listener.
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app1031699.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Register receiver for AudioCacheSaver broadcasts as a local listener.
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1031699.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev850235.app1031699.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app1031699.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh registration has no save outstanding, so the marker starts clear; the
                // same holds for loadingName below.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            // Register receiver for AudioCacheLoader broadcasts as a local listener.
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1031699.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev850235.app1031699.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev850235.app1031699.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app1031699.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            // Register receiver for AudioCacheUpdater broadcasts as a local listener.
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app1031699.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev850235.app1031699.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app1031699.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregister the receivers and save the current cache if it has changed.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after unregistering, so this instance's receivers never see the result of this
        // save. startSaving still registers the buffer in the static registry.
        saveIfChanged();

        // Detaching the listeners stops a map that stays in the static registry from calling into
        // this destroyed service. Nulling cacheMap makes the public accessors behave as if no
        // cache is loaded.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. The return value is always START_NOT_STICKY, so the
        // system does not recreate the service after killing it unless start requests are pending.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev850235.app1031699.AudioCache.action.START")) {
            // Starting the service needs no further work.
        }
        else if (action.equals("com.mivorio.dev850235.app1031699.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
            // A missing FILENAME falls back to currentName, and nothing is saved when both are
            // empty.
            if (name == null || name.length() <= 0) {
                name = currentName;
            }
            if (name != null && name.length() > 0) {
                // With ONLY_IF_CHANGED the save depends on isModified; without it the cache is
                // saved even when unchanged.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev850235.app1031699.extra.ONLY_IF_CHANGED", false);
                boolean save = true;
                if (onlyIfChanged) {
                    save = isModified();
                }
                if (save) {
                    saveCache(name);
                }
            }
        }
        else if (action.equals("com.mivorio.dev850235.app1031699.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
            if (name == null || name.length() <= 0) {
                name = currentName;
            }
            // loadFile does not change currentName. The LOADED result is applied only if name is
            // already current; any other name just clears loadingName.
            loadFile(name);
        }
        else if (action.equals("com.mivorio.dev850235.app1031699.AudioCache.action.SET_ITEM")) {
            // Setting an item is not handled here.
        }
        else if (action.equals("com.mivorio.dev850235.app1031699.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev850235.app1031699.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here, and clients learn the outcome from the
            // broadcasts.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev850235.app1031699.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Stores a flag in the "AudioCacheService" preferences under "notfound_" followed by the
     * filename; mergeCache reads it and skips flagged files. apply writes asynchronously, and
     * nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Return true if the currently loaded cache has been modified since it was last saved.
     *
     * @return true if the current cache has been modified.
     */
    private boolean isModified() {
        // Both stamps start at 0, so a fresh service counts as unmodified until a change is
        // stamped. Example: lastChangeTime 500 and lastSaveTime 400 give true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Construct a notification builder instance if necessary, and return it.
     *
     * @return a notification builder to inform the user that a download is taking place.
     */
    private NotificationCompat.Builder buildNotification() {
        // The first call fixes the channel, title, icon and ongoing flag. Later callers only
        // change the content text and progress.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Does nothing when name is already current. With no current name, the existing buffer is
     * merged into the target. Otherwise the current buffer is registered and saved under its old
     * name, and the target replaces it without merging. name must not be null.
     */
    public final void switchFile(String name) {
        if (name.length() > 0) {
            if (cacheMap != null) {
                if (name.equals(currentName)) {
                    return;
                }
                if (currentName == null || currentName.length() <= 0) {
                    switchCache(name, true);
                    return;
                }

                // Save the current cache before switching away from it.
                putCache(currentName, cacheMap);
                // saveCache always saves cacheMap, so it must run here, before switchCache
                // replaces the buffer.
                saveCache(currentName);
            }
            switchCache(name, false);
        }
    }

    /**
     * Like the other accessors below, this does nothing when no cache is loaded, for example after
     * onDestroy.
     */
    public final void setProgress(String key, int offset) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, offset);
        }
    }

    public final void setStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Shorthand for a download without overwrite, autoplay or an autoplay intent.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true if the key is already pending, if the file exists and overwrite is false, or if
     * a downloader was started. It returns false for a null or empty key, when no buffer is
     * loaded, or when CachePolicy reports the cache unavailable. Example: an existing file with
     * overwrite false sets READY, broadcasts ALREADY_IN_CACHE and returns true.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = true;
        if (!isPending(key)) {
            result = false;
            Notification notification = buildNotification()
                    .setContentText("")
                    .build();
            // The counter is raised and the service goes to the foreground before any check.
            // The key's terminal broadcast brings it back down, or the check below when no download starts.
            activeCount++;
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null && key != null && key.length() > 0) {
                boolean download = true;
                if (!overwrite) {
                    // A recorded file also has to exist on disk; a record whose file is gone is
                    // downloaded again.
                    if (cacheMap.hasFile(key)) {
                        String path = cacheMap.getFilePath(key);
                        File file = new File(path);
                        if (file.exists()) {
                            cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                            broadcastExists(key, path);
                            download = false;
                            result = true;
                        }
                    }
                }

                if (download) {
                    if (CachePolicy.isCacheAvailable()) {
                        cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
                        String path = "";

                        // Ensure cache directory exists.
                        File cacheDir = new File(cacheMap.getDirectory());
                        // mkdirs does nothing when the directory already exists.
                        cacheDir.mkdirs();

                        // Construct full path to cached file.
                        path = cacheMap.buildFilePath(key);
                        // The path is stored before the downloader starts, so getFilePath returns
                        // it while the download runs.
                        cacheMap.setFilePath(key, path);

                        // Construct Intent used to start downloader.
                        Intent newIntent = new Intent(this, FileDownloader.class);
                        newIntent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", key);
                        newIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TO_PATH", cacheMap.getFilePath(key));
                        newIntent.putExtra("com.mivorio.dev850235.app1031699.extra.ACCEPT_HEADER", "audio/*");
                        newIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY", autoplay);
                        newIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUDIO_CACHE_FILENAME", currentName);
                        final long timestamp = System.currentTimeMillis();
                        newIntent.putExtra("com.mivorio.dev850235.app1031699.extra.TIMESTAMP", timestamp);
                        if (autoplayIntent != null) {
                            newIntent.putExtra("com.mivorio.dev850235.app1031699.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        newIntent.putExtra("com.mivorio.dev850235.app1031699.extra.OVERWRITE", false);
                        ArrayList<String> mimeTypes = new ArrayList<String>();
                        mimeTypes.add("text/html");
                        newIntent.putStringArrayListExtra("com.mivorio.dev850235.app1031699.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(newIntent);

                        // The key is marked pending only after the downloader is started, and its
                        // terminal broadcast will lower activeCount.
                        addPending(key);

                        result = true;
                    }
                }
            }
            // When no download was started the key is not pending, so the increment above is
            // undone here. Example: an existing file with activeCount 0 goes from 0 to 1 and back
            // to 0, which saves the cache if changed and leaves the foreground.
            if (!isPending(key)) {
                activeCount--;
                if (activeCount <= 0) {
                    activeCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Creates the set lazily. Adding a key already present leaves it unchanged, which is why
     * callers check isPending before raising activeCount.
     */
    private void addPending(String key) {
        if (pendingSet == null) {
            pendingSet = new ArraySet<String>();
        }
        pendingSet.add(key);
    }

    /**
     * A null key or a null set is never pending.
     */
    final boolean isPending(String key) {
        boolean result = false;
        if (pendingSet != null && key != null && pendingSet.contains(key)) {
            result = true;
        }
        return result;
    }

    /**
     * Sends a cancel request only for a QUEUED or DOWNLOADING item and changes nothing here. The
     * downloader's CANCELLED broadcast then updates the status and counters in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
                if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev850235.app1031699.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev850235.app1031699.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev850235.app1031699.extra.AUDIO_CACHE_FILENAME", currentName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the buffer records a file for key, even if the path turns out empty or the
     * deletion fails later. An existing file is removed on a FileDeleteTask and reported in the
     * callback. A file already gone just marks the entry unavailable and READY, with no broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CachePolicy.isCacheAvailable()) {
                if (cacheMap.hasFile(key)) {
                    result = true;
                    final String path = cacheMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback may come after onDestroy has cleared cacheMap.
                            final AudioCacheMap map = cacheMap;
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback () {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        map.setAvailable(key, false);
                                        map.setStatus(key, CacheItem.CacheItemStatus.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else {
                            cacheMap.setAvailable(key, false);

                            cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns an empty item rather than null when no cache is loaded.
     */
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Returns false when no cache is loaded; hasFile below does the same.
     */
    public final boolean hasEntry(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasEntry(key);
        }
        return result;
    }

    public final boolean hasFile(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasFile(key);
        }
        return result;
    }

    /**
     * Return full path of cached file with specified key, or empty string if no cache is loaded.
     *
     * @param key Key used to retrieve full path of cached file.
     * @return Full path of cached file, or empty string if no cache is loaded.
     */
    public final String getFilePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    public final void setAvailable(String key, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(key, available);
        }
    }

    /**
     * Asks AudioCacheLoader to load filename in merge mode, unless it is the current name or
     * markNotFound has flagged it. The LOADED handler then merges it into the current buffer and
     * deletes the file. filename must not be null, because its length is read first.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound) {
                boolean newFile = !filename.equals(currentName);
                if (newFile) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev850235.app1031699.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev850235.app1031699.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename and records it in loadingName, which the loader
     * receiver matches results against. A request for the name already loading is ignored until a
     * result clears loadingName.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev850235.app1031699.extra.FILENAME", filename);
                loadingName = filename;
                startService(intent);
                if (filename.equals(queuedName)) {
                    queuedName = "";
                }
            }
        }
    }

    /**
     * Switch to the cache with the specified name.
     *
     * @param name the new cache name to load.
     * @param merge whether to merge the current cache into an existing cache for the new name.
     */
    private void switchCache(String name, boolean merge) {
        AudioCacheMap map = getCache(name);
        if (map == null) {
            // No existing global cache, so create one, associate it with this service, store it in
            // the global cache map, and start loading it in the background.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;

            // Add this cache to global cache map.
            putCache(name, cacheMap);

            // Start loading cache in background.
            loadFile(name);
        }
        else {
            // A cache already exists, so attach the listeners and make it the current cache.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // Merge currently loaded cache into the existing cache, if requested.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }
        // Set only after the map is chosen. Ordinary LOADED results are applied only for this
        // name.
        currentName = name;
    }

    /**
     * Always saves the current buffer under whatever name is given.
     */
    private void saveCache(String name) {
        startSaving(name, cacheMap);
    }

    /**
     * Registers map under name, records the save and stamps savingStartTime, then starts
     * AudioCacheSaver as a foreground service. A request for the name already being saved is
     * dropped, not queued, so changes made after that save started wait for a later saveIfChanged.
     */
    private void startSaving(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (map != null) {
                if (!name.equals(savingName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(name, map);
                    intent.putExtra("com.mivorio.dev850235.app1031699.extra.FILENAME", name);
                    savingName = name;
                    // The saver receiver copies this into lastSaveTime when the save succeeds.
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Sends the generic AudioCache ERROR with an empty FILE extra; broadcastErrorMessage sends the
     * same action with a key and a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like every broadcast helper here, it adds CATEGORY_DEFAULT, the category this service's own
     * filters also declare.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a LOADED result is applied, whether from an ordinary load or a merge.
     */
    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by both the saver and the loader receivers, so FILENAME is the only detail it carries.
     */
    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name string, so status must not be null.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String name) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file already exists and overwrite is false.
     */
    private void broadcastExists(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app1031699.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev850235.app1031699.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
}
