package com.Quasator.LaguJawa;

// An inner-class to call us back once track-information 
//  has been considered ready, and must be shown. 
final class Audio277554TrackInfoListener implements TrackInfoTaskCallback
{
	final Audio277554 owner;
	final AudioItem item;

	Audio277554TrackInfoListener(Audio277554 audio, AudioItem aItem) {
		owner = audio;
		item = aItem;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult trk) {
		// Dialog 3 is closed before dialog 2 is shown with the collected fields.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfo = null;
		owner.showDialog(2);
	}
}
