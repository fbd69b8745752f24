/*
 * Callback that, when a track-info lookup finishes, closes dialog 3, clears the task and pending
 * item, and fills the host's track-info fields from the item and the lookup result, then shows
 * dialog 2. A null result leaves artist, album and year empty, and the scroll position resets to
 * 0.
 */
package com.Quasator.LaguJawa;

final class AudioTrackInfoListener implements TrackInfoTaskCallback {

	final Audio277562 outer;
	final AudioItem item;

	AudioTrackInfoListener(Audio277562 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (info == null) {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		else {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;

		outer.showDialog(2);
	}
}
