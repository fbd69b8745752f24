package com.Quasator.LaguJawa;

final class Audio277559TrackInfoUpdater implements Runnable {
	final Audio277559 this$0;
	final AudioItem val$a;

	Audio277559TrackInfoUpdater(Audio277559 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run() {
		// Same dialog sequence as the track-info listener, but with every looked-up field blank,
		// so the dialog shows only the item's own title and description.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingInfoItem = null;
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
