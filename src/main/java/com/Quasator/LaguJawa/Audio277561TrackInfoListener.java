/*
 * When a lookup finishes, fills the activity's track-info fields from the item and the result,
 * clears the pending task and item, and reopens dialog 2 scrolled to the top.
 */
package com.Quasator.LaguJawa;

/** Shows the track info dialog with what the lookup found. */
final class Audio277561TrackInfoListener implements TrackInfoTaskCallback {
	final Audio277561 activity;
	final AudioItem item;

	Audio277561TrackInfoListener(Audio277561 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(final String trackUri, final LookupResult trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blanked on both paths.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
