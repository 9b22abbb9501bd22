/*
 * Reads tags for one uri in a background step. It points a MediaMetadataRetriever at the uri,
 * using the header-map overload for http and https and the plain path overload otherwise, then
 * hands the retriever to TrackInfo.read. The result reaches the listener in onPostExecute.
 */
package com.mivorio.dev850235.app1031699;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads artist, album and year of a remote (http/https) or local file. The listener gets null when
 * no tags could be read.
 */
class MetadataLoader extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoListener listener;

    MetadataLoader(TrackInfoListener l) {
        listener = l;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris != null && uris.length > 0 ? uris[0] : null;
        if (uri == null || uri.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase(Locale.ROOT);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be opened or read gives null rather than an exception.
            return null;
        } finally {
            try {
                // Released in finally so the native retriever is freed on success and on failure
                // alike.
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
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
