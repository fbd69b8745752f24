package com.Quasator.LaguJawa;

/** Establish an {@link AudioItem} to play once it's finished loading */
final class Audio277561$16 implements TrackLoader.TrackLoadListener {
	final Audio277561 activity;
	final AudioItem item;

	Audio277561$16(Audio277561 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final LoadedTrack result) {
		activity.fileReadyToPlay(item, result);
	}

	@Override
	public final void onLoadError(final String badHtml,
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
