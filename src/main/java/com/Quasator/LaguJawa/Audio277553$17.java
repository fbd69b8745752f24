package com.Quasator.LaguJawa;

final class Audio277553$17
implements TrackInfoListener
{

	Audio277553$17(Audio277553 audio277553, AudioItem audioitem)
    {
        this$0 = audio277553;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio277553.access$5100(this$0);
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio277553.access$4900(this$0);
        this$0.showingTrackInfo = true;
        Audio277553.access$5300(this$0);
        this$0.showDialog(2);
    }

    final Audio277553 this$0;
    final AudioItem item;

}
