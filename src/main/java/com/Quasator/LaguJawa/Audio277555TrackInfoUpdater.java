/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with artist, album, year and shoutcast fields blanked and the pending task cleared.
 */
package com.Quasator.LaguJawa;

final class Audio277555TrackInfoUpdater implements Runnable {
  final Audio277555 outer;
  final AudioItem item;

  Audio277555TrackInfoUpdater(Audio277555 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.pendingTrackInfoItem = null;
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
}
