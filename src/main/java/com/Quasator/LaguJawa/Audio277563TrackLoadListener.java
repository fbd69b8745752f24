package com.Quasator.LaguJawa;

/**
 * Listener for stream metadata on one item; successful loads are shown for that item.
 */
final class Audio277563TrackLoadListener implements TrackInfoTaskCallback {
	Audio277563TrackLoadListener(Audio277563 audio277563, AudioItem audioItem) {
		owner = audio277563;
		item = audioItem;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult md) {
		owner.showTrackInfo(item, md);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 keep the message as the last bad HTML; other codes are
		// ignored.
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = errorMessage;
			break;
		default:
			break;
		}
	}

	final Audio277563 owner;
	final AudioItem item;
}
