/*
 * Fills the owner's track info from the item alone and blanks artist, album, year and shoutcast.
 * It then shows the info in the same order as TrackInfoLoadedListener: close dialog 3, reset, set
 * the fields, apply them, flag as showing, refresh the panel and open dialog 2.
 */
package com.mivorio.dev850235.app1031699;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio593164 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio593164 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		
            	// Fall back to the item's own info, without details about the streamed track.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.applyTrackInfo();
        
        owner.showingTrackInfo = true;
        
        owner.updateTrackInfoPanel();
        owner.showDialog(2);
	}
}
