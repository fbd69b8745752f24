package com.Quasator.LaguJawa;

/**
 * Fills the track-info fields from the captured item and loaded info, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio277555TrackInfoListener implements TrackInfoTaskCallback {
  final Audio277555 this$0;
  final AudioItem localAudioItem;

  Audio277555TrackInfoListener(Audio277555 audio, AudioItem item) {
    this$0 = audio;
    localAudioItem = item;
  }
  
  @Override
  public final void onTaskCompleted(String trackUri, LookupResult trackInfo) {
    this$0.removeDialog(3);
    this$0.pendingTrackInfoItem = null;
    this$0.trackInfoTitle = localAudioItem.title;
    // A null result still shows the dialog, with empty artist, album and year.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    // Cleared each time so a value left from an earlier track does not appear.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = localAudioItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.trackInfoTask = null;
    this$0.showDialog(2);
  }
}
