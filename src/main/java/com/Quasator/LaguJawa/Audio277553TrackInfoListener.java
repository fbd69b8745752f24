/*
 * Callback run when a track info lookup finishes. It closes dialog 3 and copies the item's title
 * and description, plus the lookup's artist, album and year, into the owning Audio277553. It then
 * clears the pending task and item and opens dialog 2.
 */
package com.Quasator.LaguJawa;

final class Audio277553TrackInfoListener
implements TrackInfoTaskCallback
{

	Audio277553TrackInfoListener(Audio277553 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTaskCompleted(String trackUri, LookupResult lookup)
    {
        outer.removeDialog(3);
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null lookup blanks the artist, album and year, so no values from an earlier track
        // remain.
        if(lookup != null)
        {
            outer.trackInfoArtist = lookup.artist;
            outer.trackInfoAlbum = lookup.album;
            outer.trackInfoYear = lookup.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoTask = null;
        outer.showDialog(2);
    }

    final Audio277553 outer;
    final AudioItem item;

}
