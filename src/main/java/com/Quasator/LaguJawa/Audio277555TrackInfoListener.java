/*
 * Callback for a finished track-info lookup: it closes dialog 3, copies the item's title and
 * description plus any looked-up artist, album and year into Audio277555's fields, then shows
 * dialog 2 scrolled to the top.
 */
package com.Quasator.LaguJawa;

final class Audio277555TrackInfoListener implements TrackInfoTaskCallback {
  final Audio277555 outer;
  final AudioItem item;

  Audio277555TrackInfoListener(Audio277555 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void onTaskCompleted(String trackUri, LookupResult trackInfo) {
    outer.removeDialog(3);
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    // A null lookup result blanks artist, album and year instead of leaving values from an earlier
    // track.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    } 
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    // Drops the finished task and the pending item so a new lookup can start.
    outer.trackInfoTask = null;
    outer.showDialog(2);
  }
}
