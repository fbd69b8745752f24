package com.Quasator.LaguJawa;

import android.widget.Toast;

final class Audio277558TrackInfoError implements java.lang.Runnable {

	final Audio277558 outer;

	Audio277558TrackInfoError(Audio277558 paramForm) {
		this.outer = paramForm;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG).
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
