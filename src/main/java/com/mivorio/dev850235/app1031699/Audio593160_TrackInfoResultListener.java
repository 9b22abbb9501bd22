package com.mivorio.dev850235.app1031699;

final class Audio593160_TrackInfoResultListener implements HtmlLoader.ResultListener {
    final Audio593160 activity;
    final AudioItem item;

    Audio593160_TrackInfoResultListener(Audio593160 audio593160, AudioItem audioItem) {
        this.activity = audio593160;
        this.item = audioItem;
    }

    @Override
    public final void onResult(FileResult fileResult) {
        this.activity.showTrackInfo(this.item, fileResult);
    }

    @Override
    public final void onResult(String content, int result) {
        // Only results -3 and -1 keep the raw content as lastBadHtml; every other result code
        // leaves the previously stored value untouched.
        if (result == -3 || result == -1) {
            this.activity.lastBadHtml = content;
        }
    }
}
