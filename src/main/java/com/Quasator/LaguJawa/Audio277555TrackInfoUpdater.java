package com.Quasator.LaguJawa;

/**
 * Fallback that shows the track-info dialog with only the item's title and description.
 */
final class Audio277555TrackInfoUpdater implements Runnable {
  final Audio277555 this$0;
  final AudioItem localAudioItem;

  Audio277555TrackInfoUpdater(Audio277555 audio, AudioItem item) {
    this$0 = audio;
    localAudioItem = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.pendingTrackInfoItem = null;
    this$0.trackInfoTask = null;
    this$0.trackInfoTitle = localAudioItem.title;
    // Blank fields keep values from a previously shown track out of this dialog.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = localAudioItem.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
