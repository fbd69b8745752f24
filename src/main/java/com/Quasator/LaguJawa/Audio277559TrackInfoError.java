/*
 * Runnable that closes dialog 3 on the Audio277559 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.Quasator.LaguJawa;

import android.widget.Toast;

final class Audio277559TrackInfoError implements Runnable {
	final Audio277559 outer;

	Audio277559TrackInfoError(Audio277559 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
