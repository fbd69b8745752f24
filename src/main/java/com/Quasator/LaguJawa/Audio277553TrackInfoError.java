package com.Quasator.LaguJawa;

import android.widget.Toast;

final class Audio277553TrackInfoError
    implements Runnable
{

    Audio277553TrackInfoError(Audio277553 audio277553)
    {
        this$0 = audio277553;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio277553 this$0;
}
