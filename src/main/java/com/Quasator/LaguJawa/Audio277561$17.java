package com.Quasator.LaguJawa;

/** Establish AudioItem to use when TrackInfo is ready */
final class Audio277561$17 implements TrackInfoListener {
	final Audio277561 activity;
	final AudioItem item;

	Audio277561$17(Audio277561 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens, so the two never show together.
		activity.removeDialog(3);
		activity.removeHttpTaskHandle();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			// Without track info the fields are emptied, so values from a previous track are never
			// shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setTrackInfoText();
		activity.showingTrackInfo = true;
		activity.mediaTrackFailed();
		activity.showDialog(2);
	}
}
