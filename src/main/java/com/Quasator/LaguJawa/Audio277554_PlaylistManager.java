/*
 * Runs playlist load, expand and save requests as an IntentService, so they are handled one at a
 * time on a worker thread. Each step records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, which lets other components ask about progress through the
 * static isLoading, isSaving and isExpanding without holding the service. Outcomes go out as
 * broadcasts in the default category, and a successfully loaded or expanded playlist is kept in
 * the static currentPlaylist for the rest of the process. A cancel request is acted on in
 * onStartCommand on the main thread, which flips flags that the worker checks after its file or
 * expander task returns.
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

public class Audio277554_PlaylistManager extends IntentService {
    
    /**
     * Key inside the prefs file under which the status enum's name() is stored.
     */
    private static final String PLAYLIST_STATUS_PREF = "STATUS";
    
    /**
     * Action names are package-private, so only code in this package builds request intents with
     * them.
     */
    static final String ACTION_LOAD = "com.Quasator.LaguJawa.Audio277554.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.Quasator.LaguJawa.Audio277554.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.Quasator.LaguJawa.Audio277554.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.Quasator.LaguJawa.Audio277554.PlaylistManager.action.EXPAND";
    
    /**
     * Result broadcasts; every one carries Intent.CATEGORY_DEFAULT, so receivers' filters must
     * match that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS holds a PlaylistStatus name(), readable back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_FILENAME = "com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.Quasator.LaguJawa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file task in progress, kept in a field so a cancel or onDestroy can mark it CANCELLED
     * while it runs.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; a new service instance starts with it false.
     */
    private volatile boolean cancelled;

    public Audio277554_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio277554_PlaylistManager");
    }
    
    /**
     * Reads the persisted status, so it works from any context whether or not the service is
     * running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading and, in isSaving, as saving too, since an expand may end by
     * saving its result.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when the key was never written; valueOf throws if the stored text is not a
     * constant name, but setStatus only ever writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.Quasator.LaguJawa.Audio277554.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF)) {
        	status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Updates the field and the persisted copy; commit() writes synchronously, so getStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus plStatus) {
    	status = plStatus;
    	SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.Audio277554.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefEditor = prefs.edit();
    		if (prefEditor != null) {
    			prefEditor.putString(PLAYLIST_STATUS_PREF, plStatus.name());
    			prefEditor.commit();
    		}
    	}
    }
    
    /**
     * Returns a playlist only when open succeeds, the task is neither cancelled nor failed, and
     * the file's age fits maxAge; otherwise null with the reason left in status. A maxAge of zero
     * or less turns off the age check, and a negative age, a timestamp after now, counts as stale.
     * Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives loadAge 90,000,000
     * > maxAge, so STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        
        // Stored in the field before opening so a cancel arriving mid-load can reach it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
            	// Sampled before open(), so time spent opening does not add to the measured age.
            	long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled but not failed task sets no status here; status stays LOADING and
                // the caller detects the cancel itself.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long loadAge = now - loader.timestamp;
                    if ((maxAge <= 0) || ((loadAge >= 0) && (loadAge <= maxAge))) {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
        return loadedPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast, as does an IOException from write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null && !"".equals(filename))) {            
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Sends the current status name so a receiver can tell which phase failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * An in-flight loader is marked cancelled unless a save is under way, so a write in progress
     * is left to finish; a running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING &&
    			(loader != null && (loader.isPending() || loader.isRunning()))) {
    		loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn; an unknown action, or a null
     * intent, does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a file older than one day is treated as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    			if (filename == null || "".equals(filename)) {
    	            setStatus(PlaylistStatus.ERROR_LOADING);
    	            broadcastError(filename, null);
    			} else {
    				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
    	            // Any of the three cancel signals wins over a loaded playlist, so a result
    	            // read just before the cancel is discarded.
    	            if (cancelled || 
    	                    (loader != null && loader.isCancelled()) ||
    	                    (expander != null && expander.isCancelled())) {
    	                setStatus(PlaylistStatus.CANCELLED_LOADING);
    	                broadcastError(filename, null);
    	            } else if (loadedPlaylist != null) {
    	            	if (loadedPlaylist != null) {
    	            		Intent loadIntent = new Intent();
    	            		loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	            		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            		// Set before broadcasting so receivers calling getCurrentPlaylist see
    	            		// the new playlist.
    	            		setCurrentPlaylist(loadedPlaylist);
    	            		loadIntent.putExtra(EXTRA_FILENAME, filename);
    	            		sendBroadcast(loadIntent);
    	            	}
    	            } else {
    	    			// Covers STALE, NOT_FOUND and ERROR_LOADING from loadPlaylist; the extra
    	    			// carries which one applied.
    	    			Intent loadIntent = new Intent();
    	    			loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	    			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    			loadIntent.putExtra(EXTRA_STATUS, status.name());
    	    			loadIntent.putExtra(EXTRA_FILENAME, filename);
    	    			sendBroadcast(loadIntent);
    	            }        	
    			}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Builds a new playlist from the current playlist's metadata plus four
            	// string-array resources named by the intent.
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = null;
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
    				String playlistId = playlist.id;
    	    		// The four resource ids default to 0 when absent, which is not a valid
    	    		// resource id, so callers need to supply all four.
    	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	    		int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    		// A null filename passes this test because "".equals(null) is false;
    	    		// savePlaylist then rejects it and broadcasts ERROR_SAVING.
    	    		boolean saveAfter = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	    		
    				// A cancel that arrived before this intent was reached ends it here without
    				// building an expander.
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, playlist.id);
    					return;
    	            } else {
    	            	if (playlist != null) {
    	                    Resources res = getResources();
    		                if (res != null) {
    		                    // Kept in a field so onStartCommand can cancel it while expand
    		                    // runs.
    		                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    		                    if (expander != null) {
    		                        String[] files = res.getStringArray(filesResId);
    		                        String[] titles = res.getStringArray(titlesResId);
    		                        String[] descs = res.getStringArray(descsResId);
    		                        String[] trackTypes = res.getStringArray(trackTypesResId);
    		                        expander.annotation = playlist.annotation;
    		                        expander.info = playlist.info;
    		                        expander.creator = playlist.creator;
    		                        expander.image = playlist.image;
    		                        loadedPlaylist = expander.expand(files, titles, descs, trackTypes).toPlaylist();
    		                    }
    		                }
    	            	}
    	            }
    				
    	            // A cancelled expander reports CANCELLED_EXPANDING even if expand still
    	            // produced a playlist.
    	            if (expander != null && expander.isCancelled()) {
    	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, playlistId);
    	            } else if (loadedPlaylist != null) {
    	                setStatus(PlaylistStatus.EXPANDED);
    	                if (loadedPlaylist != null) {
    	                	Intent expandIntent = new Intent();
    	        			expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	        			expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        			setCurrentPlaylist(loadedPlaylist);
    	        			expandIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
    	        			sendBroadcast(expandIntent);
    	                }
    	                // Runs after the EXPANDED broadcast; savePlaylist then moves status on to
    	                // SAVED or ERROR_SAVING, so the final status reflects the save.
    	                if (saveAfter) {
    	                	savePlaylist(loadedPlaylist, filename);
    	                }
    	            } else {
    	                setStatus(PlaylistStatus.ERROR_EXPANDING);
    	                broadcastError(null, playlistId);
    	            }
    			} else {
    	            // With no current playlist nothing can be expanded, so the error carries
    	            // neither filename nor id.
    	            setStatus(PlaylistStatus.ERROR_EXPANDING);
    	            broadcastError(null, null);
    			}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio277554_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancel intent is still passed to super, queued, and ignored by
     * onHandleIntent; stopSelf() then asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
