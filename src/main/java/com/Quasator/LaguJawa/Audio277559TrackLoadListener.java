package com.Quasator.LaguJawa;

/**
 * Callback bound to one audio item; it shows the stream info for that item.
 */
final class Audio277559TrackLoadListener implements TrackInfoTaskCallback {
	final Audio277559 outer;
	final AudioItem item;

	Audio277559TrackLoadListener(Audio277559 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTaskCompleted(String trackUri, LookupResult info) {
		// trackUri is not used; the captured item decides which item the info is shown for.
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String trackUri, int code) {
		// Only codes -3 and -1 keep the stream URI as lastBadHtml; every other error code is
		// ignored.
		switch (code) {
			// With no default branch, other codes match no case and change nothing.
			case -3:
			case -1:
				outer.lastBadHtml = trackUri;
				break;
		}
	}
}
