package com.Quasator.LaguJawa;

// An inner-class to call us back once track-information 
//  has been considered ready, and must be shown. 
final class Audio277554$18 implements Runnable
{
	final Audio277554 owner;
	final AudioItem item;
	
	Audio277554$18(Audio277554 audio, AudioItem aItem) {
		owner = audio;
		item = aItem;
	}

	@Override
	public final void run() {
		// This matches Audio277554$17, but with no track data: artist, album, year and shoutcast
		// are always blank.
		owner.removeDialog(3);
		Audio277554.access$5100(owner);
		Audio277554.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio277554.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
