package com.Quasator.LaguJawa;

final class Audio277559TrackInfoListener implements TrackInfoTaskCallback {
	final Audio277559 this$0;
	final AudioItem val$a;

	Audio277559TrackInfoListener(Audio277559 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult info) {
		// Dialog 3 is removed before dialog 2 opens, so the two are never shown together.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = val$a.title;
		// When info is null the artist, album and year become empty strings, so the dialog never
		// shows values left over from an earlier track.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingInfoItem = null;
		this$0.showDialog(2);
	}
}
