package com.mivorio.dev850235.app1031699;

import android.widget.Toast;

// Shows an error toast in place of the track info when the item has none to load
final class Audio592227_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio592227 audio;

    /**
     * Holds the activity only to remove its dialog and to serve as the toast's context.
     */
    Audio592227_ShowTrackInfoErrorRunnable(Audio592227 audio) {
        this.audio = audio;
    }

    public final void run()
    {
        // Dialog 3 is removed first so it is not left open behind the toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
