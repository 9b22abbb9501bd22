package com.mivorio.dev850235.app1031699;

// Passes a loaded file result for the item back to the activity and keeps the stream URL reported with error codes -1 and -3
final class Audio592227_TrackInfoResultListener implements HtmlLoader.ResultListener {
    final Audio592227 audio;
    final AudioItem item;

    Audio592227_TrackInfoResultListener(Audio592227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(FileResult result)
    {
    	// A loaded result goes straight to the activity; no URL is recorded on this path.
    	this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onResult(String url, int errorCode)
    {
        // Codes 1 and -2 are ignored; only -1 and -3 record the URL.
        switch (errorCode) {
        	case 1:
            case -2:
                break;
                
            case -3:
            case -1:
                this.audio.lastBadUrl = url;
                break;
                
            // Code 0 and any unlisted code also leave lastBadUrl unchanged.
            case 0:
            default:
        }
    }
}
