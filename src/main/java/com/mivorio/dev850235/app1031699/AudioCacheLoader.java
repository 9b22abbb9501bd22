/*
 * Handles one load request at a time on the IntentService worker thread. The FILENAME extra names
 * a file in the app's private files directory, which AudioCacheMap.read parses before the map is
 * registered. A local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR reports the
 * outcome, with the request's file name and merge flag echoed back.
 */
package com.mivorio.dev850235.app1031699;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a private cache file into a map off the main thread. The map is registered with
 * AudioCacheService.putCache before LOADED is broadcast, so the receiver finds it by name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("com.mivorio.dev850235.app1031699.extra.FILENAME");
        // Not used for loading; it is only passed back in the result broadcast.
        boolean merge = intent.getBooleanExtra("com.mivorio.dev850235.app1031699.extra.MERGE_AND_DELETE", false);
        String result;
        if (name == null || name.length() == 0) {
            result = "ERROR";
        }
        else if (!getFileStreamPath(name).exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheMap map;
                InputStream in = openFileInput(name);
                try {
                    map = AudioCacheMap.read(in);
                }
                finally {
                    // Closed even when read throws, before the map is registered or the error is
                    // reported.
                    in.close();
                }
                AudioCacheService.putCache(name, map);
                result = "LOADED";
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev850235.app1031699.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoed even when null or empty, so an ERROR broadcast may carry no usable name.
        broadcast.putExtra("com.mivorio.dev850235.app1031699.extra.FILENAME", name);
        broadcast.putExtra("com.mivorio.dev850235.app1031699.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
