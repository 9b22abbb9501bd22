package com.mivorio.dev850235.app1031699;

/** Receives the tags read by AssetInfoLoader or MetadataLoader, on the main thread. */
interface TrackInfoListener {
    /** @param info null when no tags could be read */
    void onTrackInfo(TrackInfo info);
}
