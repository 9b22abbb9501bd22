/*
 * When run on the Audio592227 activity, removes dialog 3, resets the track-info fields, fills only
 * the title and description from the item, blanks artist, album, year and shoutcast, applies them,
 * marks track info as showing, refreshes the panel and then shows dialog 2.
 */
package com.mivorio.dev850235.app1031699;

// Shows the track info dialog with only the item's own title and description
final class Audio592227_TrackInfoFallbackRunnable implements Runnable {
    final Audio592227 audio;
    final AudioItem item;

    Audio592227_TrackInfoFallbackRunnable(Audio592227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.updateTrackInfoPanel();
        this.audio.showDialog(2);
    }
}
