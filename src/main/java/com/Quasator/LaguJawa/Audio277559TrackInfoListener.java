/*
 * Lookup callback that copies the result into Audio277559's track-info fields, clears the task and
 * pending item, then opens dialog 2.
 */
package com.Quasator.LaguJawa;

final class Audio277559TrackInfoListener implements TrackInfoTaskCallback {
	final Audio277559 outer;
	final AudioItem item;

	Audio277559TrackInfoListener(Audio277559 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult info) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, while the title and description still
		// come from the item.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always blanked and the scroll position is reset to the top.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingInfoItem = null;
		outer.showDialog(2);
	}
}
