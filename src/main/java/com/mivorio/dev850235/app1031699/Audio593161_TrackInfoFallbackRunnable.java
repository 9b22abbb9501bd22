/*
 * Fallback for Audio593161 when no fetched info exists. It closes dialog 3, the same one the error
 * runnable closes, fills title and description from the item, blanks the other fields, applies
 * them and opens dialog 2.
 */
package com.mivorio.dev850235.app1031699;

final class Audio593161_TrackInfoFallbackRunnable implements Runnable {
    final Audio593161 activity;
    final AudioItem item;

    Audio593161_TrackInfoFallbackRunnable(Audio593161 audio593161, AudioItem audioItem) {
        this.activity = audio593161;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoPanel();
        this.activity.showDialog(2);
    }
}
