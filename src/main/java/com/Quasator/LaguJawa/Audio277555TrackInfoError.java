package com.Quasator.LaguJawa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info could not be obtained.
 */
final class Audio277555TrackInfoError implements Runnable {
  final Audio277555 this$0;

  Audio277555TrackInfoError(Audio277555 audio) {
    this$0 = audio;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    // A duration of 1 matches Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
