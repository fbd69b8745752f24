package com.Quasator.LaguJawa;

// Shows the track info dialog with the item's own title and description only.
final class Audio277554TrackInfoUpdater implements Runnable
{
	final Audio277554 owner;
	final AudioItem item;
	
	Audio277554TrackInfoUpdater(Audio277554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This matches Audio277554TrackInfoListener, but with no track data: artist, album, year and shoutcast
		// are always blank.
		owner.removeDialog(3);
		// The same references are cleared as when a lookup completes.
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Each item opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
