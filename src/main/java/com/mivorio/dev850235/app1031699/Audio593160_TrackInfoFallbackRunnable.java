/*
 * Shows the track info dialog for an item without fetched info, using only the item's own title
 * and description. It closes the progress dialog, resets the activity's track info, fills the
 * fields, applies them, marks the info as shown, refreshes the panel and opens the dialog, in that
 * order.
 */
package com.mivorio.dev850235.app1031699;

final class Audio593160_TrackInfoFallbackRunnable implements Runnable {
    final Audio593160 activity;
    final AudioItem item;

    Audio593160_TrackInfoFallbackRunnable(Audio593160 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio593160.PROGRESS_DIALOG_ID);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // The other fields are blanked because this path has no track info to fill them.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoPanel();
        this.activity.showDialog(Audio593160.TRACK_INFO_DIALOG_ID);
    }
}
