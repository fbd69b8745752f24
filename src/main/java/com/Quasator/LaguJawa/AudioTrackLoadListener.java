package com.Quasator.LaguJawa;

/**
 * Forwards remote track loading results to the activity.
 */
final class AudioTrackLoadListener implements TrackInfoTaskCallback {
	
	final Audio277562 outer;
	final AudioItem item;

	AudioTrackLoadListener(Audio277562 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void onTaskCompleted(String trackUri, LookupResult info) {
		outer.showTrackInfo(item, info);
    }

	@Override
	public final void onError(String trackUri, int code) {
		// Only codes -3 and -1 keep the stream's URI; all other failures are ignored.
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = trackUri;
			break;
		}
	}
}
