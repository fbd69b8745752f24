/*
 * Runnable that closes dialog 3 of the owning Audio277553 and shows a long toast saying track info
 * could not be fetched.
 */
package com.Quasator.LaguJawa;

import android.widget.Toast;

final class Audio277553TrackInfoError
    implements Runnable
{

    Audio277553TrackInfoError(Audio277553 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio277553 outer;
}
