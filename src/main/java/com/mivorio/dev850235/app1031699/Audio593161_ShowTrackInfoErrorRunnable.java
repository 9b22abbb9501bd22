package com.mivorio.dev850235.app1031699;

import android.widget.Toast;

/**
 * Shows an error toast instead of the track info when the item has none to load.
 */
final class Audio593161_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio593161 activity;

    Audio593161_ShowTrackInfoErrorRunnable(Audio593161 audio593161) {
        this.activity = audio593161;
    }

    @Override
    public final void run() {
        // The pending progress dialog is closed before the failure toast appears, so the two never
        // overlap.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
