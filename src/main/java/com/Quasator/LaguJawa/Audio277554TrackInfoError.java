/*
 * Runnable that dismisses dialog 3 on its owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.Quasator.LaguJawa;

import android.widget.Toast;

final class Audio277554TrackInfoError implements Runnable
{
	final Audio277554 owner;
	
	Audio277554TrackInfoError(Audio277554 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
			R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
