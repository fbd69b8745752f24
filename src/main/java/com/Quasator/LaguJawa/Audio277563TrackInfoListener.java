package com.Quasator.LaguJawa;

/**
 * Fills the track info fields for one item, using blanks when no track info came back, then swaps
 * dialog 3 for dialog 2.
 */
final class Audio277563TrackInfoListener implements TrackInfoTaskCallback {
	Audio277563TrackInfoListener(Audio277563 audio277563, AudioItem audioItem) {
		owner = audio277563;
		item = audioItem;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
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
