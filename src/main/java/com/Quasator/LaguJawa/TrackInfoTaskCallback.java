package com.Quasator.LaguJawa;

/**
 * Hears from a TrackInfoTask on the main thread. A cancelled task calls neither method.
 */
public interface TrackInfoTaskCallback
{
    /** The lookup of trackUri (null for an asset) ended; a failed one gives LookupResult.empty(). */
    void onTaskCompleted(String trackUri, LookupResult lookup);

    /**
     * A stream's status page could not be had, just before onTaskCompleted gives the empty
     * result: code is -1 when the server cannot be reached, -3 when its answer is not a status
     * line, else the HTTP response code.
     */
    default void onError(String trackUri, int code)
    {
    }
}
