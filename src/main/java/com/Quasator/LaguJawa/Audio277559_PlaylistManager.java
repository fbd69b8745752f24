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

/**
 * Background service that loads, expands and saves playlists,
 * reporting its progress through shared prefs and broadcasts.
 */
public class Audio277559_PlaylistManager extends IntentService {

	//**** Class variables ****

	/**
	 * A static reference to the last Playlist loaded or expanded.
	 */
	private static Playlist loadedPlaylist;

	//**** Instance variables ****

	/**
	 * Current status; may change several times in the course of a long task
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	/**
	 * File representation, created when loading or saving
	 */
	private volatile Playlist.PlaylistFile loadOrSave;

	/**
	 * Expander, created in onHandleIntent
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Is this instance in process of being cancelled?
	 */
	private volatile boolean cancelled;

	//**** Constructors ****

	/**
	 * Constructor
	 */
	public Audio277559_PlaylistManager() {
		// The name given here names the IntentService worker thread; one thread means intents are
		// handled one at a time, in arrival order.
		super("Audio277559_PlaylistManager");
	}

	//**** Public class methods ****

	/**
	 * Get the most recent {@link Playlist}
	 * @return Playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Read the latest PlaylistStatus from SharedPreferences (without changing any variables)
	 * 
	 * @param contextWrapper needed for shared prefs
	 * @return PlaylistStatus or UNKNOWN if no status was stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same prefs file and key that updateStatus writes, so any caller sees the status this
		// service last stored, even after the service has stopped.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Quasator.LaguJawa.Audio277559.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored string names no PlaylistStatus constant, so renaming a
			// constant breaks reading a status stored under the old name.
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Set the most recent Playlist
	 * @param theLoadedPlaylist Playlist: the most recent one
	 */
	static void setLoadedPlaylist(Playlist theLoadedPlaylist) {
		loadedPlaylist = theLoadedPlaylist;
	}

	/**
	 * Is data stream expanding?
	 * 
	 * @param contextWrapper required for shared prefs
	 * @return boolean true if data stream is expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is data stream loading or expanding?
	 * 
	 * @param contextWrapper required for shared prefs
	 * @return boolean true if data stream is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus statusRead = readStatus(contextWrapper);
		return (statusRead == PlaylistStatus.LOADING ||
				statusRead == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is data stream saving or expanding?
	 * 
	 * @param contextWrapper required for shared prefs
	 * @return boolean true if data stream is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus statusRead = readStatus(contextWrapper);
		return (statusRead == PlaylistStatus.SAVING ||
				statusRead == PlaylistStatus.EXPANDING);
	}

	//**** Overridden methods ****

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Loading is cancelled here but saving is left alone, so destroying the service mid-save does
	 * not mark a write as cancelled.
	 */
	@Override
	public void onDestroy() {
		// abort loading if possible
		if (status != PlaylistStatus.SAVING &&
				loadOrSave != null &&
				(loadOrSave.isPending() || loadOrSave.isRunning())) {
			loadOrSave.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// then kill off the service
		super.onDestroy();
	}

	/*
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * 
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null intent when the service is restarted; nothing is done
		// then.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Quasator.LaguJawa.Audio277559.PlaylistManager.action.LOAD".equals(action)) {

				/*
				 * Load action
				 */

				updateStatus(PlaylistStatus.LOADING);
				// get extras
				final String filename = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms = 24 h) when the caller gives no maximum age.
				final long maxAgeMsecs = intent.getLongExtra(
						"com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMsecs);
					// Both the service flag and the file task are checked, because a CANCEL intent
					// may arrive on another thread while the read is running.
					if (cancelled ||
							(loadOrSave != null && loadOrSave.isCancelled()) ||
							(expander != null && expander.isCancelled()) ) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
								filename,
								null);
					} else {
						// playlist is null unless it was fresh
						if (playlist != null) {
							if (playlist != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_LOADED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on a fresh, uncancelled
								// load; stale, missing or failed loads leave the previous one in
								// place.
								loadedPlaylist = playlist;
								resultIntent.putExtra(
										"com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(resultIntent);
							}
						} else {
							// Sent for STALE, NOT_FOUND and ERROR_LOADING alike; receivers tell
							// them apart by the status extra.
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(
									"com.Quasator.LaguJawa.PlaylistManager.extra.STATUS",
									status.name());
							resultIntent.putExtra(
									"com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(resultIntent);
						}
					} // cancelled loading vs. completed
				} else {
					// got a bad filename
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,
							null);
				} // filename good vs. bad
			} else if ("com.Quasator.LaguJawa.Audio277559.PlaylistManager.action.EXPAND".equals(action)) {

				/*
				 * Expand action
				 */

				updateStatus(PlaylistStatus.EXPANDING);
				// Copied once so the whole expansion works on one playlist even if the static
				// field changes meanwhile.
				final Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					Playlist playlist = null;
					// get extras
					int filesResId = intent.getIntExtra(
							"com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = intent.getIntExtra(
							"com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String filename = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME");
					boolean saveAfter = false;
					// A null filename passes this test, but savePlaylist later rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(
								"com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlistToExpand != null) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									// A resource id of 0, the default when an extra is missing,
									// makes getStringArray throw Resources.NotFoundException.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.creator = playlistToExpand.creator;
									expander.info = playlistToExpand.info;
									expander.annotation = playlistToExpand.annotation;
									expander.image = playlistToExpand.image;
									final Playlist.PlaylistExpander expanded =
											expander.expand(
													files,
													titles,
													descriptions,
													trackTypes);
									playlist = expanded.toPlaylist();
								} // expander not null
							} // res not null
						} // playlist to expand not null
					} // cancelled vs not
					// Checked before the playlist, so a cancel during expansion wins over any
					// partial result.
					if (expander != null && expander.isCancelled()) {
						// expanding was cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// playlist is null unless successfully expanded
						if (playlist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								resultIntent.putExtra(
										"com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								sendBroadcast(resultIntent);
							} // playlist not null
							// Saving runs after the EXPANDED broadcast, so receivers can see
							// EXPANDED followed by SAVING and SAVED or ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(playlist, filename);
							} // saving after expanding
						} else {
							// expand failed
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} // expanded playlist or not
					} // was not cancelled
				} else {
					// nothing loaded to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Quasator.LaguJawa.Audio277559.PlaylistManager.action.SAVE".equals(action)) {

				/*
				 * Save action
				 */

				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; when none exists,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(
						loadedPlaylist,
						intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME"));
			} else if ("com.Quasator.LaguJawa.Audio277559.PlaylistManager.action.CANCEL".equals(action)) {

				/*
				 * Cancel action, handled in onStartCommand
				 */
			}
		}
	}

	/**
	 * CANCEL is handled here, on the main thread, because onHandleIntent would see it only after
	 * the running task ends on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				"com.Quasator.LaguJawa.Audio277559.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loadOrSave != null) {
				loadOrSave.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	//**** Private worker methods ****

	/**
	 * Read and parse a file
	 *
	 * @param filename Filesystem-relative file name
	 * @param maxAgeMsecs long maximum age in milliseconds
	 * @return final Playlist, possibly null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		Playlist playlist = null; // may return null
		loadOrSave = new Playlist.PlaylistFile();
		if (loadOrSave != null) {
			try {
				// Time is taken before the read, so a slow read does not add to the computed age.
				final long timeNow = System.currentTimeMillis();
				loadOrSave.open(this, filename);
				if (!loadOrSave.isCancelled() && !loadOrSave.isFailed()) { // read success
					final long ageMsecs = timeNow - loadOrSave.timestamp;
					// A maxAgeMsecs of 0 or less disables the check. A negative age, a timestamp
					// in the future, also counts as stale; for example now=1000, timestamp=5000
					// gives age -4000.
					if (maxAgeMsecs > 0 && (ageMsecs < 0 || ageMsecs > maxAgeMsecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadOrSave.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} // readSuccess
				else if (loadOrSave.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, since FileNotFoundException is a subclass and would
				// otherwise land in the general error case.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// status is set by the above
		return playlist;
	}

	/**
	 * Write a playlist to a file and report on the result
	 *
	 * @param playlist
	 * @param filename 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loadOrSave = new Playlist.PlaylistFile(playlist);
			if (loadOrSave == null) {
				// don't change status or send broadcast
				return;
			}
			try {
				loadOrSave.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				final Intent resultIntent = new Intent();
				resultIntent.setAction("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(
						"com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(resultIntent);
				// Return skips the shared error reporting that follows for bad arguments and
				// failed writes.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // playlist and filename passed checks
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates status and writes it to shared prefs
	 * 
	 * @param newStatus PlaylistStatus
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs =
				getSharedPreferences("com.Quasator.LaguJawa.Audio277559.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(
						"STATUS",
						newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				ed.commit();
			}
		}
	}

	/**
	 * Broadcasts that there was an error loading, saving or expanding
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call updateStatus before this.
		errorIntent.putExtra(
				"com.Quasator.LaguJawa.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			errorIntent.putExtra(
					"com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(errorIntent);
	}

} // public class Audio277559_PlaylistManager extends IntentService
