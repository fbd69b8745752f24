package com.Quasator.LaguJawa;

/** Hands a stream lookup's result to the screen. */
final class Audio277561TrackLoadListener implements TrackInfoTaskCallback {
	final Audio277561 activity;
	final AudioItem item;

	Audio277561TrackLoadListener(Audio277561 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(final String trackUri, final LookupResult result) {
		// trackUri is not used; the item captured at construction is shown with the result.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String trackUri,
			final int code) {
		// Codes -3 and -1 remember the stream's URI; every other code is ignored.
		switch (code) {
		case -3:
		case -1:
			// Each such URI replaces the one kept before.
			activity.lastBadHtml = trackUri;
			break;
		default:
			break;
		}
	}
}
