/*
 * Runnable that shows dialog 2 for an item without any lookup result, taking only the title and
 * description from the item and blanking the rest.
 */
package com.Quasator.LaguJawa;

final class Audio277559TrackInfoUpdater implements Runnable {
	final Audio277559 outer;
	final AudioItem item;

	Audio277559TrackInfoUpdater(Audio277559 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Clearing infoTask and pendingInfoItem leaves no lookup marked as outstanding.
		outer.infoTask = null;
		outer.pendingInfoItem = null;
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
