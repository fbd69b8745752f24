/*
 * Shows track info for an item without any lookup data. It removes dialog 3 and clears the pending
 * task and item. The title and description come from the item, and the other fields are blanked
 * before dialog 2 is shown.
 */
package com.Quasator.LaguJawa;

final class Audio277558TrackInfoUpdater implements Runnable {

	final Audio277558 outer;
	final AudioItem item;

	Audio277558TrackInfoUpdater(Audio277558 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
