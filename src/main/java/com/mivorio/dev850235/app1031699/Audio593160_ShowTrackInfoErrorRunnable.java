package com.mivorio.dev850235.app1031699;

import android.widget.Toast;

/**
 * Reports a failed track info lookup with a toast instead of the track info dialog.
 */
final class Audio593160_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio593160 activity;

    Audio593160_ShowTrackInfoErrorRunnable(Audio593160 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The pending progress dialog is closed before the failure toast appears, so the two never
        // overlap.
        this.activity.removeDialog(Audio593160.PROGRESS_DIALOG_ID);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
