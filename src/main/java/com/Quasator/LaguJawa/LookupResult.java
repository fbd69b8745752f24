package com.Quasator.LaguJawa;

/**
 * What a track info task found: a live stream's server status (its 7.html figures and the song
 * playing), or a file's tags. A failed lookup gives the one empty() instance, which the screens
 * compare by identity.
 */
public class LookupResult
{
    /**
     * One shared instance, so screens can spot a failed lookup by identity. All its tags are ""
     * and all its figures 0.
     */
    private static final LookupResult EMPTY = new LookupResult("", "", "", "");

    public final int currentListeners;
    /** non-zero while the stream is online */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;
    public final String artist;
    public final String album;
    public final String year;

    /** A stream server's status, in the order of its 7.html line. */
    public LookupResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        // A stream result has empty tags, not null ones.
        this.artist = "";
        this.album = "";
        this.year = "";
    }

    /** A file's tags; a missing tag is "". */
    public LookupResult(String songTitle, String artist, String album, String year)
    {
        // A file result has every figure at 0, so its status reads as offline.
        this.currentListeners = 0;
        this.status = 0;
        this.peakListeners = 0;
        this.maxListeners = 0;
        this.uniqueListeners = 0;
        this.bitrate = 0;
        this.songTitle = songTitle;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static LookupResult empty()
    {
        // Always the same object. A new LookupResult("", "", "", "") is not identical to it.
        return EMPTY;
    }

    /** The song playing on the stream, or a file's title tag; never null. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
