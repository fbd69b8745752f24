package com.Quasator.LaguJawa;

/**
 * Passes loaded metadata to the outer activity for the captured item.
 */
final class Audio277555$16 implements RemoteInfoTask.TrackLoadListener {
  final Audio277555 this$0;
  final AudioItem localAudioItem;

  Audio277555$16(Audio277555 audio, AudioItem item) {
    this$0 = audio;
    localAudioItem = item;
  }
  
  @Override
  public final void onMetadataLoaded(StreamMetadata metadata) {
    Audio277555.access$3100(this$0, localAudioItem, metadata);
  }
  
  @Override
  public final void onLoadFailed(String html, int code) {
    // Only failures with code -3 or -1 keep the returned HTML; every other code is ignored.
    switch (code) {
      case -3:
      case -1:
        this$0.lastBadHtml = html;
        break;
      default:
        break;
    } 
  }
}
