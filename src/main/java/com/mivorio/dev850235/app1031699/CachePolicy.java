package com.mivorio.dev850235.app1031699;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache lives and whether it may be used now.
 */
final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * True only while external storage is mounted with write access. A read-only mount does not
     * count.
     */
    static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isCachingAllowed() {
        return true;
    }

    /** QUEUED items may be restarted now. */
    static boolean isDownloadingAllowed() {
        return true;
    }

    /**
     * The folder sits under the external storage root, so it can be used only while
     * isCacheAvailable() is true.
     */
    static File getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev850235.app1031699/files/audio_cache");
    }
}
