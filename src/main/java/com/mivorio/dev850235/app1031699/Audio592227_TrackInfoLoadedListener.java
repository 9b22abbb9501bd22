/*
 * Fills the Audio592227 activity's track-info fields when a TrackInfo result arrives: the title
 * and description always come from the item, while artist, album and year come from the result. It
 * then runs the same sequence as Audio592227_TrackInfoFallbackRunnable: remove dialog 3, apply the
 * fields, mark track info as showing, refresh the panel and show dialog 2.
 */
package com.mivorio.dev850235.app1031699;

// Shows the track info dialog with the retrieved track info
final class Audio592227_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio592227 audio;
    final AudioItem item;

    Audio592227_TrackInfoLoadedListener(Audio592227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, so the display matches the fallback
        // runnable's output; the shoutcast field is cleared in both branches.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.updateTrackInfoPanel();
        this.audio.showDialog(2);
    }
}
