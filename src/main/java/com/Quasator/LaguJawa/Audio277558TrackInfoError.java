/*
 * Reports a failed track info lookup on the Audio277558 it holds, replacing dialog 3 with the
 * unable_to_get_track_info message as a toast.
 */
package com.Quasator.LaguJawa;

import android.widget.Toast;

final class Audio277558TrackInfoError implements Runnable {

	final Audio277558 outer;

	Audio277558TrackInfoError(Audio277558 outer) {
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
