/*
 * Runnable that removes dialog 3 from the given Audio277555 and shows a long toast that track info
 * is unavailable.
 */
package com.Quasator.LaguJawa;

import android.widget.Toast;

final class Audio277555TrackInfoError implements Runnable {
  final Audio277555 outer;

  Audio277555TrackInfoError(Audio277555 audio) {
    outer = audio;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
