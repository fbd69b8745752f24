package com.Quasator.LaguJawa;

/** Establish an {@link AudioItem} to play once it's finished loading */
final class Audio277561TrackLoadListener implements TrackInfoTaskCallback {
	final Audio277561 activity;
	final AudioItem item;

	Audio277561TrackLoadListener(Audio277561 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(final String trackUri, final LookupResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String badHtml,
			final int httpResult) {
		// Codes -3 and -1 store the bad HTML; every other code is ignored.
		switch (httpResult) {
		case -3:
		case -1:
			activity.lastBadHtml = badHtml;
		// Falls through on purpose; the default case does nothing either way.
		default:
			break;
		}
	}
}
