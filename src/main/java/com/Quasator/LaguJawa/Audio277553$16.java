package com.Quasator.LaguJawa;

final class Audio277553$16
implements TrackLoader.TrackLoadListener
{

	Audio277553$16(Audio277553 audio277553, AudioItem audioitem)
    {
        this$0 = audio277553;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        Audio277553.access$3100(this$0, item, metadata);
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
