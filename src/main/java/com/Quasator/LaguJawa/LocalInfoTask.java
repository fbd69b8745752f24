package com.Quasator.LaguJawa;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track stored on the device, given its path.
 */
public class LocalInfoTask extends TrackInfoTask<String>
{
    public LocalInfoTask(TrackInfoTaskCallback callback)
    {
        super(callback);
    }

    @Override
    protected LookupResult doInBackground(String... paths)
    {
        // Only the first path is read.
        trackUri = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(trackUri);
        } catch (RuntimeException e)
        {
            // a missing file, or one the decoder cannot read
            release(retriever);
            return LookupResult.empty();
        }
        // readTags is reached only after setDataSource worked. The failure path releases the
        // retriever itself.
        return readTags(retriever);
    }
}
