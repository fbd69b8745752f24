/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the task from the intent action. A playlist that loads or expands successfully is kept
 * in the static loadedPlaylist. Expand takes its input from there, and save writes whatever is
 * held there. Each step records progress through setStatus, which sets the status field and
 * persists it in shared preferences, so static helpers such as isLoading can read it from other
 * components. Results go out as broadcasts. A cancel intent is caught early in onStartCommand and
 * flags the running file task and expander.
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

/**
 * Loads, expands, and saves a Playlist.
 * Loading means opening a playlist file and reconstituting the Playlist object from its contents.
 * Expanding means building a new Playlist from the loaded one
 * together with the file, title, description and track type resource arrays.
 * Saving a playlist means making a file that can be subsequently loaded as a Playlist.
 * Progress is reported through broadcasts and a persisted status.
 */
public class Audio277552_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL = "com.Quasator.LaguJawa.Audio277552.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.Quasator.LaguJawa.Audio277552.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.Quasator.LaguJawa.Audio277552.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.Quasator.LaguJawa.Audio277552.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "com.Quasator.LaguJawa.Audio277552.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.Quasator.LaguJawa.Audio277552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.Quasator.LaguJawa.Audio277552.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.Quasator.LaguJawa.Audio277552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.Quasator.LaguJawa.Audio277552.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.Quasator.LaguJawa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String OWN_STORE_FILENAME = "com.Quasator.LaguJawa.Audio277552.PlaylistManager";
	public static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives one service instance. It is set after a successful load or expand and
	 * by setLoadedPlaylist, and read as the input of expand and save.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The file task currently in use, replaced by each load or save. onStartCommand and onDestroy
	 * set its state to CANCELLED to stop it.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio277552_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio277552_PlaylistManager");
	}

	/**
	 * Get the last loaded or expanded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens without being cancelled or failing and is fresh
	 * enough. Every other path returns null with a status giving the reason, except a cancelled
	 * open, which leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore == null)
			return null;

		try {
			// The time is read before open, so the age leaves out the time spent opening the file.
			long now = System.currentTimeMillis();
			playlistStore.open(this, filename);
			if (playlistStore.isCancelled() || playlistStore.isFailed()) {
				playlist = null;
				if (playlistStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				long playlistAge = now - playlistStore.timestamp;
				// A maxAge of zero or less turns the check off, and a timestamp in the future
				// (negative age) counts as stale. Example: with maxAge 86400000 and a file written
				// 90000000 ms ago, the age exceeds maxAge and the status becomes STALE.
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first
			// for a missing file to report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none is stored. valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences store = context.getSharedPreferences(OWN_STORE_FILENAME,
				Context.MODE_PRIVATE);
		if (store != null && store.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(store.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		}
		return status;
	}

	/**
	 * Set the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Write the playlist to the given file and report the outcome by broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name skips the write and falls through to the error
		// path below.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Playlist not saved
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null)
				return;

			try {
				playlistStore.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Tell listeners that the playlist was saved successfully
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);

				// Returning here keeps the success path away from the ERROR_SAVING status and
				// error broadcast below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Playlist failed to be saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the current status of the playlist manager.
	 * Persist the current status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, and commit writes the preference to disk before returning, here
		// on the calling thread.
		this.status = newStatus;
		SharedPreferences store = getSharedPreferences(OWN_STORE_FILENAME, MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the current status as an error,
	 * with the file name and the playlist id when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error uses the same action, so receivers tell failures apart by this status name,
		// for example ERROR_SAVING or CANCELLED_LOADING.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(error);
	}

	/**
	 * Get whether the playlist manager is busy expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether the playlist manager is busy reading a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and in isSaving, so callers see the manager as busy for the whole
		// expand, including an optional save at its end.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether the playlist manager is busy writing a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The file task is cancelled only when the status is not SAVING, so a write in progress is
		// left to finish. A pending or running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the sender gives no max age.
			final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
				// mid-load turns any result into CANCELLED_LOADING.
				if (cancelRequested || (playlistStore != null && playlistStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Broadcast the result
						Intent newPlaylist = new Intent();
						newPlaylist.setAction(BROADCAST_PLAYLIST_LOADED);
						newPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field changes only on success, so a failed load keeps the
						// previous playlist available to expand and save.
						loadedPlaylist = playlist;
						newPlaylist.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(newPlaylist);
					}
				} else {
					// Send a broadcast saying that the playlist wasn't loaded.
					Intent noPlaylist = new Intent();
					noPlaylist.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					noPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status holds the reason set by loadPlaylist, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					noPlaylist.putExtra(EXTRA_STATUS, status.name());
					noPlaylist.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(noPlaylist);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			// The static field is read once, so the rest of the expand works on this one playlist
			// even if the field is replaced meanwhile.
			Playlist rawPlaylist = loadedPlaylist;
			if (rawPlaylist != null) {
				playlistId = rawPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// A missing resource id defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException.
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check. savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding =
					!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawPlaylist.id);
				return;
			} else if (rawPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander =
							new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						// The raw playlist's creator, info, annotation and image are copied onto
						// the expander before expand is called.
						expander.creator = rawPlaylist.creator;
						expander.info = rawPlaylist.info;
						expander.annotation = rawPlaylist.annotation;
						expander.image = rawPlaylist.image;
						playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}

			// Cancellation takes precedence: a cancelled expander reports CANCELLED_EXPANDING even
			// if expand produced a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				if (playlist != null) {
					// Broadcast the result
					Intent newPlaylist = new Intent();
					newPlaylist.setAction(BROADCAST_PLAYLIST_EXPANDED);
					newPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					newPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(newPlaylist);
				}

				// The save runs after the EXPANDED broadcast on the same worker thread and sends
				// its own SAVED or error broadcast.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here as well, because savePlaylist sets it only when the playlist and
			// filename are valid. A rejected save therefore still passes through SAVING before
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do; cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread and not in onHandleIntent, because queued
			// intents wait until the current task ends. The flags set here are seen by the running
			// task through its cancelled checks.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the current task
				cancelRequested = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Stop the service
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
