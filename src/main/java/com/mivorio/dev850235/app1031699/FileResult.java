package com.mivorio.dev850235.app1031699;

/**
 * Status of a Shoutcast (v1) stream as its 7.html page reports it. {@link #empty()} is one shared
 * instance that callers compare by identity to tell "no status available" from a real result.
 */
final class FileResult {
    /**
     * EMPTY has status 0 and every count at 0, so read as a value it also means offline. Callers
     * must compare it by identity.
     */
    private static final FileResult EMPTY = new FileResult("");

    /** Non-zero when the stream is online. */
    int status;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** In kbps. */
    int bitrate;

    private final String songTitle;

    FileResult(String songTitle) {
        // A null title is stored as "", so getSongTitle() never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    static FileResult empty() {
        return EMPTY;
    }

    /** The current song, "" when the page gives none. */
    String getSongTitle() {
        return songTitle;
    }
}
