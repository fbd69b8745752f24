package com.Quasator.LaguJawa;

/**
 * Passes loaded metadata to the outer activity for the captured item.
 */
final class Audio277555TrackLoadListener implements TrackInfoTaskCallback {
  final Audio277555 outer;
  final AudioItem item;

  Audio277555TrackLoadListener(Audio277555 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }
  
  @Override
  public final void onTaskCompleted(String trackUri, LookupResult metadata) {
    // trackUri is ignored; the item captured at construction is passed on with the metadata.
    outer.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String trackUri, int code) {
    // Only failures with code -3 or -1 keep the stream's URI; every other code is ignored.
    switch (code) {
      case -3:
      case -1:
        // Only the URI is kept, not the code.
        outer.lastBadHtml = trackUri;
        break;
      default:
        break;
    } 
  }
}
