package com.mivorio.dev850235.app1031699;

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
    public final void onResult(String content, int result) {
        // Only results -3 and -1 keep the raw content as lastBadHtml; every other result code
        // leaves the previously stored value untouched.
        if (result == -3 || result == -1) {
            this.activity.lastBadHtml = content;
        }
    }
}
