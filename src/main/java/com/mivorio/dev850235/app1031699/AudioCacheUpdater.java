/*
 * Marks one key as downloaded in a named cache file on the IntentService worker thread, holding
 * the class-wide write lock shared with AudioCacheSaver. The map comes from the registry, else
 * from the file, else starts empty. It is then updated, written atomically and registered. A local
 * SAVED or ERROR broadcast reports the result; a request with another action gets no broadcast.
 */
package com.mivorio.dev850235.app1031699;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the current one, then reports SAVED
 * with all request extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), so AudioCacheService can
 * finish the download there. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground before super queues the request keeps the start-as-foreground
        // promise even while earlier requests are still running.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action only leaves the foreground and sends no broadcast.
        if (intent == null || !"com.mivorio.dev850235.app1031699.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.PATH");
        boolean saved = false;
        // The file name must be non-empty and both key and path present; otherwise the request
        // falls through to ERROR.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            // One write at a time with AudioCacheSaver, which may save the same file.
            synchronized (AudioCacheSaver.class) {
                try {
                    // A registered map is updated in place, so its listeners see the change; only
                    // when none is registered is the file read or, when absent, a new map started.
                    AudioCacheMap map = AudioCacheService.getCache(filename);
                    if (map == null) {
                        if (getFileStreamPath(filename).exists()) {
                            InputStream in = openFileInput(filename);
                            try {
                                map = AudioCacheMap.read(in);
                            }
                            finally {
                                in.close();
                            }
                        }
                        else {
                            map = new AudioCacheMap(null);
                        }
                    }
                    // Order matters: the path is set before the entry is marked available, so
                    // hasFile turns true only with the new path present.
                    map.setFilePath(key, path);
                    map.setAvailable(key, true);
                    map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                    // Written before registering, so a failed write leaves a map read from disk
                    // unregistered; a registered map already holds the new values.
                    AudioCacheSaver.writeFile(this, filename, map);
                    AudioCacheService.putCache(filename, map);
                    saved = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent();
        if (saved) {
            broadcast.setAction("com.mivorio.dev850235.app1031699.AudioCacheUpdater.broadcast.SAVED");
            // Copies every extra of the request, so the receiver gets the key, path and autoplay
            // data it sent.
            broadcast.putExtras(intent);
        }
        else {
            broadcast.setAction("com.mivorio.dev850235.app1031699.AudioCacheUpdater.broadcast.ERROR");
            // Only the key goes back on error, and it may be null when the request lacked it.
            broadcast.putExtra("com.mivorio.dev850235.app1031699.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Left after the broadcast is sent, once the request is fully handled.
        stopForeground(true);
    }
}
