package com.Quasator.LaguJawa;

final class Audio277553TrackLoadListener
implements TrackInfoTaskCallback
{

	Audio277553TrackLoadListener(Audio277553 audio277553, AudioItem audioitem)
    {
        this$0 = audio277553;
        item = audioitem;
    }

    @Override
    public final void onTaskCompleted(String trackUri, LookupResult metadata)
    {
        this$0.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            break;

        case -1: 
        case -3: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    final Audio277553 this$0;
    final AudioItem item;

}
