package com.Quasator.LaguJawa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The background lookup a screen holds while its "getting track info" dialog shows: it runs
 * with execute(source) and hands its LookupResult to the callback, unless cancel(true) came
 * first.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, LookupResult>
{
    final TrackInfoTaskCallback callback;
    /** the track looked up, handed back to the callback */
    String trackUri;

    protected TrackInfoTask(TrackInfoTaskCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(LookupResult result)
    {
        // Runs on the main thread. AsyncTask skips onPostExecute once the task is cancelled, so a
        // cancelled lookup reports nothing.
        callback.onTaskCompleted(trackUri, result);
    }

    /**
     * Reads the title, artist, album and year tags of the source the retriever was given, then
     * releases it.
     */
    static LookupResult readTags(MediaMetadataRetriever retriever)
    {
        try
        {
            return new LookupResult(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally
        {
            // In finally, so the retriever is released even when reading a tag throws.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        } catch (IOException e)
        {
            // A failed release is only logged, so readTags still returns the tags it read.
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // A missing tag comes back as "" rather than null.
        return value != null ? value : "";
    }
}
