/*
 * Runs when track info cannot be fetched; it dismisses the owner's dialog 3 and shows a long toast
 * saying so.
 */
package com.Quasator.LaguJawa;

import android.widget.Toast;

final class Audio277563TrackInfoError implements Runnable {
	Audio277563TrackInfoError(Audio277563 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio277563 owner;
}
