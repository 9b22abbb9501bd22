package com.mivorio.dev850235.app1031699;

/**
 * Hands a loaded file result for the item to the activity and records the URL for codes -3 and -1.
 */
final class Audio593161_TrackInfoResultListener implements HtmlLoader.ResultListener {
    final Audio593161 activity;
    final AudioItem item;

    Audio593161_TrackInfoResultListener(Audio593161 audio593161, AudioItem audioItem) {
        this.activity = audio593161;
        this.item = audioItem;
    }

    @Override
    public final void onResult(FileResult fileResult) {
        this.activity.showTrackInfo(this.item, fileResult);
    }

    @Override
    public final void onResult(String url, int code) {
        // Only codes -3 and -1 keep the stream URL as lastBadUrl; every other code
        // leaves the previously stored value untouched.
        if (code == -3 || code == -1) {
            this.activity.lastBadUrl = url;
        }
    }
}
