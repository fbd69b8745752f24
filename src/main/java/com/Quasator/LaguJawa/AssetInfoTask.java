package com.Quasator.LaguJawa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track that ships as an asset; the descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(TrackInfoTaskCallback callback)
    {
        super(callback);
    }

    @Override
    protected LookupResult doInBackground(AssetFileDescriptor... afds)
    {
        // Only the first descriptor is read. A call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length confine the retriever to this asset's bytes inside the package
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e)
        {
            // not a file the decoder can read
            release(retriever);
            // This path releases the retriever itself, since readTags is never reached.
            return LookupResult.empty();
        } finally
        {
            try
            {
                // The finally block closes the descriptor on both paths. The retriever no longer
                // needs it once setDataSource has returned.
                afd.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }
}
