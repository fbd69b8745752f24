/*
 * Callback for a track lookup. A completed result is passed to showTrackInfo. Error codes -1 and
 * -3 store the failing track URI in lastBadHtml, and all other codes are ignored.
 */
package com.Quasator.LaguJawa;

final class Audio277553TrackLoadListener
implements TrackInfoTaskCallback
{

	Audio277553TrackLoadListener(Audio277553 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTaskCompleted(String trackUri, LookupResult metadata)
    {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String trackUri, int code)
    {
        switch(code)
        {
        default:
            break;

        case -1: 
        case -3: 
            outer.lastBadHtml = trackUri;
            break;
        }
    }

    final Audio277553 outer;
    final AudioItem item;

}
