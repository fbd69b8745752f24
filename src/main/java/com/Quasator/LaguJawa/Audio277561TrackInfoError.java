package com.Quasator.LaguJawa;

import android.widget.Toast;

/** Given that we can't display track info, explain why */
final class Audio277561TrackInfoError implements Runnable {
	/**
	 * Used only to close its dialog and as the toast's context.
	 */
	final Audio277561 activity;

	Audio277561TrackInfoError(Audio277561 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Only dialog 3 is closed here; no track info fields change.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
