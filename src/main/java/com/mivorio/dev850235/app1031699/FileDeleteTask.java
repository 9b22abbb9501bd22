package com.mivorio.dev850235.app1031699;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback cb) {
        callback = cb;
    }

    /** True when every path is gone afterwards; a path that no longer exists counts as deleted. */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        if (paths != null) {
            for (String path : paths) {
                if (path != null) {
                    File file = new File(path);
                    // delete() also returns false when the file is already missing, so exists()
                    // decides whether this path counts as a failure.
                    if (!file.delete() && file.exists()) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            // A null result is reported as a failure.
            callback.onDeleteFinished(result != null && result);
        }
    }
}
