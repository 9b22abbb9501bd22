/*
 * Receives a key and its status after an AudioCacheMap entry changes.
 */
package com.mivorio.dev850235.app1031699;

interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
