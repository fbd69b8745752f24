/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status goes into a private SharedPreferences file, so the static helpers can read it
 * from any ContextWrapper, and outcomes are sent as broadcasts in CATEGORY_DEFAULT. The loaded or
 * expanded playlist sits in a static field shared across instances, and a save writes whatever
 * that field holds when the save is handled. A cancel intent is caught in onStartCommand on the
 * calling thread, which flags the PlaylistFile or PlaylistExpander in flight. The handlers check
 * those flags after their work, choosing between cancelled, success and error broadcasts.
 */
package com.Quasator.LaguJawa;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists in a background thread.
 * The current status is stored in a SharedPreferences file and results are reported with broadcasts.
 */
public class Audio277555_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives any one service instance; handleLoad and handleExpand
	 * replace it only on success, and ACTION_SAVE writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist = null;
	
	//The following 2 fields are used to allow us to cancel a non-blocking load or expand operation
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistBuilder = null;
	//Set when a cancel request arrives; an expand is then not attempted
	private volatile boolean cancelled = false;
	
	//The following is a named constant used in a call to getSharedPreferences to store the PlaylistManager's status
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.Quasator.LaguJawa.Audio277555.PlaylistManager";

	//Constants used in Intents to tell the PlaylistManager which actions to perform
	private static final String ACTION_LOAD = "com.Quasator.LaguJawa.Audio277555.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Quasator.LaguJawa.Audio277555.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Quasator.LaguJawa.Audio277555.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Quasator.LaguJawa.Audio277555.PlaylistManager.action.CANCEL";

	//Constants used in Intents initiated by the PlaylistManager to tell the Activity what happened
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			"com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			"com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			"com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			"com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR =
			"com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.ERROR";

	//Intent extras
	//(note: these are names for keys, NOT values)
	private static final String EXTRA_FILENAME = "com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.Quasator.LaguJawa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist, so any file that opens is read
	 * whatever its timestamp.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string; a missing (null) filename still
	 * passes that test, and savePlaylist then rejects it with ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//One day
	private static final long DEFAULT_MAX_LOAD_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	//Key under which the status is stored in the SharedPreferences file
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	//Reads the last status stored by the service
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is what callers get before the service has ever stored a status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
				// setStatus always stores status.name(), so valueOf gets back the same constant; a
				// string that is not a constant name would make valueOf throw
				// IllegalArgumentException.
				result = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING counts here and in isLoading below, so a caller asking either question sees an
		// expand as still in progress.
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio277555_PlaylistManager() {
		super("Audio277555_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the file task is left untouched, so destroying the service does not flag a
		// write under way as cancelled; the expander below is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if(playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if(playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Storing the status before the handler runs lets getStatus report the operation
				// at once; each handler then overwrites it with the outcome.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxLoadAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_LOAD_AGE_MILLISECS);
				handleLoad(filename, maxLoadAgeMillisecs);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				handleExpand(intent);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes the static playlist as it is when this intent reaches the worker, not
				// when it was sent; with none loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request; super still queues the intent, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing in this class clears the flag, so it stays set for the rest of this service
			// instance and handleLoad and handleExpand both report cancelled.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Stops the service at once, as every playlist manager does on a cancel: the intents
			// still queued are dropped with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	//Status of the current operation, also stored in the SharedPreferences file
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillisecs) {
		//null means could not load
		Playlist result = null;
		
		// A new PlaylistFile replaces the field on each load, so a cancel from onStartCommand
		// marks the task now running.
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// The time is taken before open, so the time open itself takes is not counted as
				// file age.
				long currentTime = System.currentTimeMillis();
				playlistFile.open(this, filename);
				
				if(playlistFile.isCancelled() || playlistFile.isFailed()) {
					//Cancelled or failed: nothing to return
					if(playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example with the default one-day limit of 86,400,000 ms: a timestamp
					// 90,000,000 ms before currentTime gives an age over the limit, so the result
					// is STALE and null. A timestamp in the future gives a negative age, which is
					// also treated as stale.
					long age = currentTime - playlistFile.timestamp;
					if(maxLoadAgeMillisecs > 0 && (age < 0 || age > maxLoadAgeMillisecs)) {
						//Playlist file has gone stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// If read returns null the status is still FRESH, and handleLoad then
						// sends PLAYLIST_NOT_LOADED carrying FRESH.
						result = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @param playlist The playlist to save
	 * @param filename The name of the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to the ERROR_SAVING path at the end,
		// whose broadcast carries the filename only if it is non-null.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means a cancel arriving now marks this save task, while
			// onDestroy leaves it alone because the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile == null) {
				return;
			}
			try {
					
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error reporting below; only a write that throws no
				// IOException gets SAVED and a PLAYLIST_SAVED broadcast.
				return;
			} catch (IOException ioe) {
				// After an IOException, control falls through to the ERROR_SAVING status and error
				// broadcast below.
				ioe.printStackTrace();
			}
		}
				
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
			if(preferenceEditor != null) {
				preferenceEditor.putString(PLAYLIST_MANAGER_STATUS, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before any broadcast that follows it.
				preferenceEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so callers must call setStatus first to
		// report the right reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Handle action Load in the provided background thread with the provided parameters.
	 */
	private void handleLoad(String filename, long maxLoadAgeMillisecs) {
		// A missing or empty filename is reported as ERROR_LOADING without touching storage.
		if(filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		//null means there was no playlist and we couldn't load one
		Playlist loadedPlaylist = loadPlaylist(filename, maxLoadAgeMillisecs);
			
		// Cancellation is checked before the result, so a playlist read just as a cancel arrived
		// is dropped and currentPlaylist is left unchanged.
		if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if(loadedPlaylist != null) {
			if(loadedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Replaced before the broadcast, so receivers that call getCurrentPlaylist get the
				// new playlist.
				currentPlaylist = loadedPlaylist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);		
			}
		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or FRESH when the
			// read produced nothing.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Handle action Expand in the provided background thread with the provided parameters.
	 */
	private void handleExpand(Intent intent) {
		Playlist expandedPlaylist = null;
		// A local copy keeps one playlist in use throughout, even if setCurrentPlaylist changes
		// the static field mid-expand.
		Playlist currentPlaylistCopy = currentPlaylist;
		String playlistId = null;
		
		if(currentPlaylistCopy != null) {
			playlistId = currentPlaylistCopy.id;
			// Missing resource-id extras default to 0, and getStringArray then throws
			// Resources.NotFoundException, so all four ids must be supplied.
			final int fileNamesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			if(!"".equals(filename)) {
				saveAfterExpanding =  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
	
			// A cancel that arrived before this request started is reported as CANCELLED_EXPANDING
			// without building anything.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistCopy.id);
				return;
			} else if(currentPlaylistCopy != null) {
				final Resources resources = getResources();
				if(resources != null) {
					// Assigned to the field before expand runs, so onStartCommand and onDestroy
					// can cancel it mid-expand; the copied metadata fields carry over to the
					// expanded playlist.
					playlistBuilder = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title); 
					if(playlistBuilder != null) {
						String[] fileNames = resources.getStringArray(fileNamesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						playlistBuilder.creator = currentPlaylistCopy.creator;
						playlistBuilder.info = currentPlaylistCopy.info;
						playlistBuilder.annotation = currentPlaylistCopy.annotation;
						playlistBuilder.image = currentPlaylistCopy.image;
						expandedPlaylist = playlistBuilder.expand(
								fileNames, titles, descriptions, trackTypes
								).toPlaylist();
					}
				}
			}
			
			// Cancellation is checked before the result, so a cancelled expand discards any
			// playlist it built.
			if((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if(expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					//The current playlist is only replaced after a successful expansion
					currentPlaylist = expandedPlaylist;
					// Receivers are sent only the id; the expanded playlist itself is read through
					// getCurrentPlaylist.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(broadcastIntent);		
				}
				// The save follows the EXPANDED broadcast, moving the status on to SAVING and then
				// to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else {
			// With no current playlist, the error broadcast carries neither a filename nor a
			// playlist id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}
}
