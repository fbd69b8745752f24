/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast blank, clears the pending task and item, then reopens dialog 2.
 */
package com.Quasator.LaguJawa;

/** Show track info made only from the item's own title and description */
final class Audio277561TrackInfoUpdater implements Runnable {
	final Audio277561 activity;
	final AudioItem item;

	Audio277561TrackInfoUpdater(Audio277561 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll offset goes back to 0 for each new item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
