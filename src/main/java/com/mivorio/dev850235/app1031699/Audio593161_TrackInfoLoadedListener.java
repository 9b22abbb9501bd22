/*
 * Shows fetched track info for an item in Audio593161. After closing dialog 3 it resets the
 * fields, takes title and description from the item and artist, album and year from the result,
 * applies them, refreshes the panel and opens dialog 2.
 */
package com.mivorio.dev850235.app1031699;

final class Audio593161_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio593161 activity;
    final AudioItem item;

    Audio593161_TrackInfoLoadedListener(Audio593161 audio593161, AudioItem audioItem) {
        this.activity = audio593161;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is shown, so only one is ever up.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // When the result is null those three fields are blanked, so the dialog still opens
        // showing only title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoPanel();
        this.activity.showDialog(2);
    }
}
