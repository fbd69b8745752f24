package com.Quasator.LaguJawa;

// Shows the track info dialog with what the lookup found.
final class Audio277554TrackInfoListener implements TrackInfoTaskCallback
{
	final Audio277554 owner;
	final AudioItem item;

	Audio277554TrackInfoListener(Audio277554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult lookup) {
		// Dialog 3 is closed before dialog 2 is shown with the collected fields.
		owner.removeDialog(3);
		// The task and gettingTrackInfo are both cleared, so each reads null once dialog 2 is
		// shown.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null lookup blanks artist, album and year instead of keeping the values from an earlier
		// track.
		if (lookup != null) {
			owner.trackInfoArtist = lookup.artist;
			owner.trackInfoAlbum = lookup.album;
			owner.trackInfoYear = lookup.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blank even when the lookup succeeded.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfo = null;
		// Shown last, after all track info fields are set.
		owner.showDialog(2);
	}
}
