/*
 * Runnable that, after closing dialog 3, shows dialog 2 with only the item's title and
 * description. It leaves artist, album, year and shoutcast empty and resets the scroll position to
 * the top.
 */
package com.Quasator.LaguJawa;

final class AudioTrackInfoUpdater implements Runnable {

	final Audio277562 outer;
	final AudioItem item;

	AudioTrackInfoUpdater(Audio277562 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The task and pending item are cleared before the fields are filled.
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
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
