package com.Quasator.LaguJawa;

// An inner-class to call us back once track-information 
//  has been considered ready, and must be shown. 
final class Audio277554$17 implements TrackInfoListener
{
	final Audio277554 owner;
	final AudioItem item;

	Audio277554$17(Audio277554 audio, AudioItem aItem) {
		owner = audio;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trk) {
		// Dialog 3 is closed before dialog 2 is shown with the collected fields.
		owner.removeDialog(3);
		Audio277554.access$5100(owner);
		owner.trackInfoTitle = item.title;
		// A null trk blanks artist, album and year instead of keeping the values from an earlier
		// track.
		if (trk != null) {
			owner.trackInfoArtist = trk.artist;
			owner.trackInfoAlbum = trk.album;
			owner.trackInfoYear = trk.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio277554.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio277554.access$5300(owner);
		owner.showDialog(2);
	}
}
