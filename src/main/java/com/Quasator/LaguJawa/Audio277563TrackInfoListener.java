/*
 * Handles a finished track info lookup. It dismisses the owner's dialog 3 and clears the pending
 * task and item. It then fills the owner's trackInfo fields from the item and the lookup, resets
 * the scroll position and shows dialog 2.
 */
package com.Quasator.LaguJawa;

final class Audio277563TrackInfoListener implements TrackInfoTaskCallback {
	Audio277563TrackInfoListener(Audio277563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult lookup) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null lookup leaves artist, album and year as empty strings, so the dialog still opens
		// with the item's title and description.
		if (lookup != null) {
			owner.trackInfoArtist = lookup.artist;
			owner.trackInfoAlbum = lookup.album;
			owner.trackInfoYear = lookup.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}

	final Audio277563 owner;
	final AudioItem item;
}
