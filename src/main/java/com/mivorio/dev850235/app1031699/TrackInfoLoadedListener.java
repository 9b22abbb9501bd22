/*
 * Shows looked-up track info on the owner. The title and description always come from the item,
 * while artist, album and year come from the result, or are blanked when the result is null. The
 * fields are set between resetTrackInfo and applyTrackInfo. showingTrackInfo is set before the
 * panel is refreshed and dialog 2 opens.
 */
package com.mivorio.dev850235.app1031699;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio593164 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio593164 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null){
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}else{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.applyTrackInfo();		    	                

		owner.showingTrackInfo = true;
		
		owner.updateTrackInfoPanel();		
		owner.showDialog(2);			
	}
}
