/*
 * Fills the owner's track info fields from the item alone, leaving artist, album, year and
 * shoutcast empty. It resets the scroll position, clears the pending task and item, and swaps
 * dialog 3 for dialog 2.
 */
package com.Quasator.LaguJawa;

final class Audio277563TrackInfoUpdater implements Runnable {
	Audio277563TrackInfoUpdater(Audio277563 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio277563 owner;
	final AudioItem item;
}
