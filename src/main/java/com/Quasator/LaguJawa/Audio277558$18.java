package com.Quasator.LaguJawa;

final class Audio277558$18 implements java.lang.Runnable {

	final Audio277558 outer;
	final AudioItem item;

	Audio277558$18(Audio277558 paramForm, AudioItem paramAudioItem) {
		this.outer = paramForm;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio277558.access$5100(outer);
		Audio277558.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio277558.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}}
