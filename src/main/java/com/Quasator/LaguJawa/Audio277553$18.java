package com.Quasator.LaguJawa;

final class Audio277553$18
implements Runnable
{

    Audio277553$18(Audio277553 audio277553, AudioItem audioitem)
    {
        this$0 = audio277553;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio277553.access$5100(this$0);
        Audio277553.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio277553.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio277553 this$0;
    final AudioItem item;

}
