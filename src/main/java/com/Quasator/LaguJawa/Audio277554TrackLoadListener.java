package com.Quasator.LaguJawa;

// An inner-class to encapsulate the moment that a track-list has been loaded.
final class Audio277554TrackLoadListener implements TrackInfoTaskCallback
{
	final Audio277554 owner;
	final AudioItem item;

	Audio277554TrackLoadListener(Audio277554 audio, AudioItem aItem) {
		owner = audio;
		item = aItem;
	}

	// Return track-list details to the caller:
	@Override
	public final void onTaskCompleted(String trackUri, LookupResult lookups) {
		owner.showTrackInfo(item, lookups);
	}
	
	@Override
	public final void onError(String error, int status) {
		// Remember the text only for these two statuses:
		switch (status) {
		// The text is stored in lastBadHtml only for statuses -3 and -1. All other statuses are
		// ignored.
		case -3:
		case -1:
			owner.lastBadHtml = error;
			break;
		default:
			break;
		}
	}
}
