package com.mivorio.dev850235.app1031699;

/**
 * Passes the HTML result on to its owner for this item.
 */
final class TrackInfoResultListener implements HtmlLoader.ResultListener {
	final Audio593164 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio593164 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(FileResult result) {
		owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onResult(String url, int code) {
		// Only codes -1 and -3 keep the stream URL on the owner; other codes are ignored.
		if (code == -1 || code == -3){
			owner.lastBadUrl = url;
		}
	}
}
