package com.mivorio.dev850235.app1031699;

/** Tags of one track; each may be null. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
