/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.Quasator.LaguJawa;

import android.widget.Toast;

final class AudioTrackInfoError implements Runnable {

	final Audio277562 outer;

	AudioTrackInfoError(Audio277562 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show(); 
	}
}
