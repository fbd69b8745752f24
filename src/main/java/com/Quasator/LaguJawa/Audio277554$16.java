package com.Quasator.LaguJawa;

// An inner-class to encapsulate the moment that a track-list has been loaded.
final class Audio277554$16 implements RemoteInfoTask.TrackLoadListener
{
	final Audio277554 owner;
	final AudioItem item;

	Audio277554$16(Audio277554 audio, AudioItem aItem) {
		owner = audio;
		item = aItem;
	}

	// Return track-list details to the caller:
	@Override
	public final void onLoaded(LookupResult lookups) {
		Audio277554.access$3100(owner, item, lookups);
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
