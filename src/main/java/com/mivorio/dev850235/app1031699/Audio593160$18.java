package com.mivorio.dev850235.app1031699;

final class Audio593160$18 implements Runnable {
    final Audio593160 activity;
    final AudioItem item;

    Audio593160$18(Audio593160 audio593160, AudioItem audioItem) {
        this.activity = audio593160;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // All three fields are blanked because this path has no track info to fill them.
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
