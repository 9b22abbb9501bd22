/*
 * Receives fetched track info for an item and shows it in the activity's track info dialog. Title
 * and description always come from the item, artist, album and year come from the result, and the
 * shoutcast field is always blank. The fields are set before applyTrackInfo; after that, the panel
 * is refreshed and the dialog opened.
 */
package com.mivorio.dev850235.app1031699;

final class Audio593160_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio593160 activity;
    final AudioItem item;

    Audio593160_TrackInfoLoadedListener(Audio593160 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog opens, so only one is ever up.
        this.activity.removeDialog(Audio593160.PROGRESS_DIALOG_ID);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with only title and description filled in.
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
        this.activity.showDialog(Audio593160.TRACK_INFO_DIALOG_ID);
    }
}
