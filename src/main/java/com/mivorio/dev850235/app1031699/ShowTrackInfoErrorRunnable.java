/*
 * Closes the owner's dialog with id 3 and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.mivorio.dev850235.app1031699;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio593164 owner;
	
	ShowTrackInfoErrorRunnable(Audio593164 owner){
		this.owner = owner;	
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
