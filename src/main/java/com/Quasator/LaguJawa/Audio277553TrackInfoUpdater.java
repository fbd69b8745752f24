/*
 * Runnable that opens dialog 2 without lookup data. It closes dialog 3 and clears the pending task
 * and item. It fills the title and description from the item, blanks artist, album, year and
 * shoutcast, and sets the scroll offset to 0.
 */
package com.Quasator.LaguJawa;

final class Audio277553TrackInfoUpdater
implements Runnable
{

    Audio277553TrackInfoUpdater(Audio277553 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio277553 outer;
    final AudioItem item;

}
