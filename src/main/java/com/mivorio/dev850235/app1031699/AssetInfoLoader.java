package com.mivorio.dev850235.app1031699;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year of a bundled asset through its file descriptor, which it closes.
 * The listener gets null when no tags could be read.
 */
class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener l) {
        listener = l;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // A null or empty argument list yields null, which still reaches the listener as "no
        // tags".
        AssetFileDescriptor afd = afds != null && afds.length > 0 ? afds[0] : null;
        if (afd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A descriptor the retriever rejects throws at runtime; that is reported as null
            // rather than failing the task.
            return null;
        } finally {
            // Each cleanup step is guarded on its own, so a failed release still closes the
            // descriptor.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
            try {
                afd.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
