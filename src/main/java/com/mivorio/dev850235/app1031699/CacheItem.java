package com.mivorio.dev850235.app1031699;

/**
 * One entry of an audio cache map. The fields are volatile because the screens' cache-sync tasks
 * and the loader, saver and updater threads read items that the main thread changes.
 */
class CacheItem {
    enum CacheItemStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING,
        STREAMING, PAUSED, STOPPED }

    volatile CacheItemStatus status = CacheItemStatus.NONE;
    /** A complete file exists at fileName. */
    volatile boolean available;
    /** Absolute path of the cached file, "" when none. */
    volatile String fileName = "";
    /** Resume position in ms. */
    volatile int progress;

    /**
     * A new item has status NONE, is not available, has an empty file name and a resume position
     * of 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
