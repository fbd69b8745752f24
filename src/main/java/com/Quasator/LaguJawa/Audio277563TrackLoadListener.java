package com.Quasator.LaguJawa;

/**
 * Listener for stream metadata on one item; successful loads are shown for that item.
 */
final class Audio277563TrackLoadListener implements TrackInfoTaskCallback {
	Audio277563TrackLoadListener(Audio277563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult lookup) {
		// trackUri is ignored; the info is shown for the item this listener was built with.
		owner.showTrackInfo(item, lookup);
	}

	@Override
	public final void onError(String trackUri, int code) {
		// Only error codes -3 and -1 keep the stream's URI as lastBadHtml; other codes are
		// ignored.
		switch(code) {
		case -3:
		case -1:
			// A later -3 or -1 failure overwrites the URI kept from an earlier one.
			owner.lastBadHtml = trackUri;
			break;
		default:
			break;
		}
	}

	final Audio277563 owner;
	final AudioItem item;
}
