/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from four string-array resources named in the intent, and SAVE writes the current
 * playlist to a file. Results reach other components through a static current playlist and
 * broadcasts. Each step's status is also written to private shared preferences, so readStatus and
 * the is* helpers can report it from any context. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags the running loader and expander and stops the service.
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

// IntentService that loads, expands and saves playlists in the background,
//  reporting progress through broadcasts and a persisted status.
public class Audio277553_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND set it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the file task of the current load or save; it is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared within this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; onDestroy and the broadcasts read it
	 * without going to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio277553_PlaylistManager() {
		// The super-class constructor takes a name for the worker thread as an arg:
		super("Audio277553_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	// Read the last status written by this class, if any.
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Stays UNKNOWN when the preferences are missing or no status has been stored yet.
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name and STATUS key as setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.Quasator.LaguJawa.Audio277553.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string is an enum name written by setStatus, so valueOf maps it back
				// to the constant.
				storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return storedStatus;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus storedStatus = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an EXPAND request
		// ends with a save when SAVE_AFTER_EXPANDING is set.
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus storedStatus = readStatus(context);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the playlist only when it opens without cancel or failure and is no older than
	 * maxAgeMillis. Otherwise it returns null after recording NOT_FOUND, STALE or ERROR_LOADING,
	 * or it leaves the status at LOADING when the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so that CANCEL and onDestroy can reach the running
		// task.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				// Skip a playlist whose load was cancelled or failed:
				if (!loader.isCancelled() && !loader.isFailed()) {
					// The time is taken before open(), so a slow load does not add to the
					// playlist's age.
					long playlistAgeMillis = currentTimeMillis - loader.timestamp;
					// A max age of zero or less turns the age check off. With the default of one
					// day (86,400,000 ms), a file stamped 90,000,000 ms ago is STALE, and a file
					// stamped in the future gives a negative age and is also STALE.
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						// FRESH is set only after read returns; if read throws IOException, the
						// catch sets ERROR_LOADING instead.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfEx) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
	 * null playlist, a null or empty filename, or a failed write all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null) {
			if (filename != null && !"".equals(filename)) {
				// SAVING is set again here because EXPAND reaches this method without going
				// through the SAVE branch.
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field, so a later CANCEL acts on this write task.
				loader = new Playlist.PlaylistFile(pl);
				if (loader != null) {
					try {
						loader.write(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
						return;
					} catch (IOException ioEx) {
						ioEx.printStackTrace();
					}
				}
			}
		}
		// broadcastError reads the status field, so the status must be set before it is called.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the persisted copy; commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist the status so that other components can read it:
		SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.Audio277553.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Each of the filename and playlist id extras is added only when non-null, and the status
	 * extra carries the current status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish on destroy, but a pending or running expand is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Cancel the playlist file being loaded (or saved):
					loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Quasator.LaguJawa.Audio277553.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				long maxAgeMillis = intent.getLongExtra("com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast rather than sending
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
								) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Not-found, stale and failed loads end here, carrying the status that
						// loadPlaylist set.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else { // playlist != null
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.Quasator.LaguJawa.Audio277553.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND works on the playlist set by an earlier LOAD or EXPAND; with none, it
				// reports ERROR_EXPANDING with no extras.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					final String playlistId = pl.id;
					int filesResId = intent.getIntExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty-string check; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources res = null;
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this point skips expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null) {
						res = getResources();
						if (res != null) {
							// The expander starts with the source playlist's id and title, and the
							// next lines copy its creator, info, annotation and image.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.creator = pl.creator;
								expander.info = pl.info;
								expander.annotation = pl.annotation;
								expander.image = pl.image;
								// Runs synchronously on the worker thread, so onStartCommand or
								// onDestroy can cancel it through the expander field in the
								// meantime.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else { // expandedPlaylist != null
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before
							// PLAYLIST_EXPANDED is sent, and it is what the follow-up save writes.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.Quasator.LaguJawa.Audio277553.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever getCurrentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can act while onHandleIntent
	 * is busy. The CANCEL intent is still passed to super and queued, and onHandleIntent later
	 * matches no action for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.Quasator.LaguJawa.Audio277553.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Ending the service triggers onDestroy, which repeats the cancellation for any
				// task still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
