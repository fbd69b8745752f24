/*
 * Handles a finished track info lookup by filling the outer screen's track info fields and then
 * showing dialog 2 in place of dialog 3. Title and description come from the AudioItem. Artist,
 * album and year come from the lookup result, or become empty strings when it is null. The pending
 * task and the pending item are cleared before the dialog is shown.
 */
package com.Quasator.LaguJawa;

final class Audio277558TrackInfoListener implements TrackInfoTaskCallback {

	final Audio277558 outer;
	final AudioItem item;

	Audio277558TrackInfoListener(Audio277558 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;

		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
