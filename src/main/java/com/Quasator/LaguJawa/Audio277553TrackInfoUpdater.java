package com.Quasator.LaguJawa;

final class Audio277553TrackInfoUpdater
implements Runnable
{

    Audio277553TrackInfoUpdater(Audio277553 audio277553, AudioItem audioitem)
    {
        this$0 = audio277553;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoItem = null;
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio277553 this$0;
    final AudioItem item;

}
