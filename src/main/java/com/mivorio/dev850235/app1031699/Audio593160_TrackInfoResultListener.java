package com.mivorio.dev850235.app1031699;

/**
 * Passes a loaded file result on to the activity and records the URL for error codes -3 and -1.
 */
final class Audio593160_TrackInfoResultListener implements HtmlLoader.ResultListener {
    final Audio593160 activity;
    final AudioItem item;

    Audio593160_TrackInfoResultListener(Audio593160 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(FileResult fileResult) {
        this.activity.showTrackInfo(this.item, fileResult);
    }

    @Override
    public final void onResult(String url, int code) {
        // Only codes -3 and -1 keep the url as lastBadUrl; every other code
        // leaves the previously stored value untouched.
        if (code == -3 || code == -1) {
            this.activity.lastBadUrl = url;
        }
    }
}
