package com.mivorio.dev850235.app1031699;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so a screen can hold whichever one runs and cancel it. A
 * cancelled task calls no listener.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
