package com.Quasator.LaguJawa;

final class Audio277558$17 implements TrackInfoListener {

	final Audio277558 outer;
	final AudioItem item;

	Audio277558$17(Audio277558 paramForm, AudioItem paramAudioItem) {
		this.outer = paramForm;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the track details.
		outer.removeDialog(3);
		Audio277558.access$5100(outer);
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
		// Always empty here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio277558.access$4900(outer);

		outer.showingTrackInfo = true;

		Audio277558.access$5300(outer);
		// Shown last, after every field it displays has been set.
		outer.showDialog(2);
	}
}
