package com.mivorio.dev850235.app1031699;

/**
 * Passes the HTML result on to its owner for this item.
 */
final class TrackInfoResultListener implements HtmlLoader.ResultListener {
	final Audio593164 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio593164 _owner, AudioItem _item){
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onResult(FileResult result) {
		owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onResult(String error, int code) {
		// Only codes -1 and -3 keep the error text on the owner; other errors are ignored.
		if (code == -1 || code == -3){
			owner.lastBadHtml = error;
		}
	}
}
