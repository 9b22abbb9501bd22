package com.mivorio.dev850235.app1031699;

import android.media.MediaMetadataRetriever;

/** Tags of one track; each may be null. */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /** The tags a retriever with a data source reads, or null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // This is null only when all three tags are missing, so a track with only a year still
        // gets a TrackInfo.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
