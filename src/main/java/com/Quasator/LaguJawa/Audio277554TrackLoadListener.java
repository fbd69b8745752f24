package com.Quasator.LaguJawa;

// Hands a stream lookup's result to the screen.
final class Audio277554TrackLoadListener implements TrackInfoTaskCallback
{
	final Audio277554 owner;
	final AudioItem item;

	/**
	 * One listener is bound to one item for its whole life.
	 */
	Audio277554TrackLoadListener(Audio277554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// Shows the track info for the item with what the lookup found.
	@Override
	public final void onTaskCompleted(String trackUri, LookupResult lookup) {
		// trackUri is not used; the item given at construction decides what is shown.
		owner.showTrackInfo(item, lookup);
	}
	
	@Override
	public final void onError(String trackUri, int code) {
		// The URI is kept in lastBadHtml only for codes -3 and -1; other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = trackUri;
			break;
		default:
			break;
		}
	}
}
