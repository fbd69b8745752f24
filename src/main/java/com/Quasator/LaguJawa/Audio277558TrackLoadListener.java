package com.Quasator.LaguJawa;

/**
 * Receives the stream metadata looked up for an audio item.
 */
final class Audio277558TrackLoadListener implements TrackInfoTaskCallback {
	final Audio277558 outer;
	final AudioItem item;

	Audio277558TrackLoadListener(Audio277558 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	//Codes -3 and -1 keep the stream's URI
	@Override
	public final void onError(String trackUri, int code) {
		// Any other code leaves lastBadHtml unchanged.
		switch(code) {
		case -3:
		case -1:
			// The URI is kept, not the code, so the two codes cannot be told apart afterwards.
			outer.lastBadHtml = trackUri;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult metadata) {
		// Passes the metadata on together with the item this listener was created for.
		outer.showTrackInfo(item, metadata);
	}
}
