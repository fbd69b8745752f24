package com.Quasator.LaguJawa;

// An inner-class to call us back once track-information 
//  has been considered ready, and must be shown. 
final class Audio277554TrackInfoUpdater implements Runnable
{
	final Audio277554 owner;
	final AudioItem item;
	
	Audio277554TrackInfoUpdater(Audio277554 audio, AudioItem aItem) {
		owner = audio;
		item = aItem;
	}

	@Override
	public final void run() {
		// This matches Audio277554TrackInfoListener, but with no track data: artist, album, year and shoutcast
		// are always blank.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
