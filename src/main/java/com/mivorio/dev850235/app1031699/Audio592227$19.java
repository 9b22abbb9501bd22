package com.mivorio.dev850235.app1031699;

// Inner class to show error message on error if info not exists
final class Audio592227$19 implements Runnable {
    final Audio592227 audio;

    Audio592227$19(Audio592227 audio) {
        this.audio = audio;
    }

    public final void run()
    {
        // Dialog 3 is removed first so it is not left open behind the toast; duration 1 is
        // Toast.LENGTH_LONG.
        this.audio.removeDialog(3);
        android.widget.Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
