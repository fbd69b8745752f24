/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands the
 * current playlist from string-array resources, and saves the current playlist. onHandleIntent
 * picks the job from the intent action and reports each result with a broadcast. The working
 * playlist lives in the static currentPlaylist, so LOAD or EXPAND must set it before EXPAND or
 * SAVE can use it. Each phase goes through setStatus, which keeps the status in a field and in
 * private SharedPreferences, so readStatus and the is* helpers can query it from other components.
 * CANCEL is handled in onStartCommand, which marks the running loader or expander as cancelled.
 */
package com.Quasator.LaguJawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277558_PlaylistManager extends IntentService {
    
    /**
     * Written on the worker thread and read on the main thread, hence volatile. broadcastError
     * sends this value, so setStatus must run before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the file task of the latest load or save. Each call to loadPlaylist or savePlaylist
     * replaces it, and onStartCommand and onDestroy read it to cancel the task.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Set by CANCEL and never cleared in this class. For the rest of this instance, a LOAD result
     * is reported as CANCELLED_LOADING and an EXPAND returns before building anything.
     */
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so one value is shared by every instance in the process. LOAD and EXPAND set it;
     * EXPAND reads it as its stub and SAVE writes it to a file.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.Quasator.LaguJawa.Audio277558.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }
    
    public Audio277558_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio277558_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, so a write in progress is
        // not flagged when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Quasator.LaguJawa.Audio277558.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playList = null;
                final String filename = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME");
                // Defaults to one day; a zero or negative value turns off
                // the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                        "com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null &&
                        !"".equals(filename)) {
                    // loadPlaylist sets the status itself to FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING. It leaves LOADING in place if the loader was cancelled during
                    // open.
                    playList = loadPlaylist(filename, maxAge);
                    // Any cancel flag discards the result, including one on an expander left over
                    // from an earlier EXPAND on this instance. CANCELLED_LOADING then replaces
                    // whatever status loadPlaylist set.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playList != null) {
                            if (playList != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playList);
                                broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra explains the failure. Example: with the default
                            // maxAge of 86,400,000 ms, a file stamped 90,000,000 ms ago gives a
                            // fileAge above the limit, so the status is STALE and no playlist is
                            // read.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename was null or empty; a null filename is simply left out of the
                    // error broadcast.
                    broadcastError(filename, null);
                }
            } else if ("com.Quasator.LaguJawa.Audio277558.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Only the stub's id, title, creator, info, annotation and image are used; the
                // tracks come from the four resource arrays.
                final Playlist stubPlaylist = getCurrentPlaylist();
                Resources res;
                if (stubPlaylist != null) {
                    final String playlistId = stubPlaylist.id;
                    // Each resource id defaults to 0, which Resources cannot resolve, so every one
                    // of the four extras must be supplied.
                    final int filesResId = intent.getIntExtra(
                            "com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME");

                    // A missing filename passes the empty-string check. Saving can therefore be
                    // requested with a null name, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion started is reported with the stub's
                    // id, and nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stubPlaylist.id);
                        return;
                    } else if (stubPlaylist != null &&
                            (res = getResources()) != null) {
                        // The expander is stored in the field before expand runs, so CANCEL or
                        // onDestroy can cancel it from the main thread while expand works on the
                        // worker thread.
                        expander = new Playlist.PlaylistExpander(stubPlaylist.id, stubPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.creator = stubPlaylist.creator;
                            expander.info = stubPlaylist.info;
                            expander.annotation = stubPlaylist.annotation;
                            expander.image = stubPlaylist.image;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancelled expansion is
                    // reported as cancelled even if it produced a playlist.
                    if (expander != null &&
                            expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stub as current, so a later SAVE
                            // writes the expanded version.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Without a current playlist there is no id to report.
                    broadcastError(null, null);
                }
            } else if ("com.Quasator.LaguJawa.Audio277558.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is current; if none was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.Quasator.LaguJawa.Audio277558.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so it can reach a
        // task already running on the worker thread. super still queues the CANCEL intent, which
        // onHandleIntent ignores.
        if (intent != null &&
                "com.Quasator.LaguJawa.Audio277558.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Sends no broadcast; other code sees the change only through getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is set first for broadcastError. commit writes synchronously, so readStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.Quasator.LaguJawa.Audio277558.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The status extra is always sent; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * The time is taken before open, so time spent opening the file does not count toward the
     * file's age. open must run first because it sets timestamp and the cancelled and failed
     * states that are checked before read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() &&
                        !loader.isFailed()) {
                    // A positive maxAge rejects files older than it (or dated in the future)
                    final long fileAge = now - loader.timestamp;
                    if (maxAge > 0 &&
                            (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Called by both SAVE and save-after-expand. It replaces loader, so onDestroy sees the write
     * task; the SAVING status keeps onDestroy from marking it cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Returns true for LOADING and for EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Returns true for SAVING and also for EXPANDING.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
}
