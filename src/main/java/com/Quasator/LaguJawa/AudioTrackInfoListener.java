package com.Quasator.LaguJawa;

final class AudioTrackInfoListener implements TrackInfoListener {

	final Audio277562 outer;
	final AudioItem item;

	AudioTrackInfoListener(Audio277562 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes dialog 3 before dialog 2 is shown, so only one is on screen.
		outer.removeDialog(3);
		Audio277562.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and year.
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
		Audio277562.updateTrackInfoText(outer);
		outer.showingTrackInfo = true;
		Audio277562.refreshTrackInfoView(outer);

		outer.showDialog(2);
	}
}
