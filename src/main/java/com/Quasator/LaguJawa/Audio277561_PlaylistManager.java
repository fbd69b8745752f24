/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Progress is kept in a status field and also committed to
 * private SharedPreferences, so the static queries can read it from any component without binding
 * to the service. A loaded or expanded playlist is placed in the static currentPlaylist before its
 * broadcast. Expand and save take their input from there, so a load or expand must succeed first.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running file
 * task or expander while onHandleIntent is still busy.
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

public class Audio277561_PlaylistManager extends IntentService {

	/**
	 * Result actions, all sent with CATEGORY_DEFAULT; only the NOT_LOADED and ERROR broadcasts
	 * carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED  = "com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED   = "com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR            = "com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.ERROR";
	
	private static final String ACTION_LOAD   = "com.Quasator.LaguJawa.Audio277561.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Quasator.LaguJawa.Audio277561.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.Quasator.LaguJawa.Audio277561.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Quasator.LaguJawa.Audio277561.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME               = "com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS      = "com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID           = "com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID          = "com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID            = "com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                 = "com.Quasator.LaguJawa.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared by all callers in the process; it is set just before the loaded and expanded
	 * broadcasts, since those carry no playlist, and it is read as the input of expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read on the main thread by onStartCommand
	 * and onDestroy, so volatile keeps those writes visible there.
	 */
	private volatile Playlist.PlaylistFile     fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus   status;
	/**
	 * Set only by a cancel request and never cleared, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean          cancelled;

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN when none was stored; the stored
	 * value must be an enum name, as valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
				context.getSharedPreferences("com.Quasator.LaguJawa.Audio277561.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * 
	 * @param context  the service context
	 * @return         true if playlist is expanding or saving
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * IntentService needs this no-argument constructor for the system to create it; the name
	 * labels its worker thread.
	 */
	public Audio277561_PlaylistManager() {
		super("Audio277561_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, before the intent is queued, so a cancel
		// reaches a task that onHandleIntent is still working on.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A write in progress is left alone so the file is finished; only a load still pending or
		// running is marked cancelled.
		if (status != PlaylistStatus.SAVING
		&& fileStore != null 
		&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
		}
		if (expander != null 
		&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, 86,400,000 ms; a value of zero or less turns off the age
				// check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A cancel that arrived during the load discards any playlist read; && binds
				// tighter than || here, so each null check guards only its own call.
				if (cancelled || fileStore != null && fileStore.isCancelled() || 
					expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// On null, the NOT_LOADED broadcast carries the status loadPlaylist left, such as
				// STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist != null) {
					if (playlist != null) {
						broadcastLoaded(playlist,  filename);
					}
				}
				else {
					Intent msg = new Intent();
					msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(msg);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared playlist, so without a prior load or expand
				// this branch reports ERROR_EXPANDING with no ids.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// A missing extra yields id 0, which getStringArray cannot resolve and answers
					// with Resources.NotFoundException, so senders must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name; a null name passes this test,
					// but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! ("".equals(filename)) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Resources resources = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null 
					&& (resources = getResources()) != null) {
						// Stored in the field before expanding so onStartCommand and onDestroy can
						// cancel it while expand runs.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId); 
							final String[] titles = resources.getStringArray(titlesResId); 
							final String[] descriptions = resources.getStringArray(descriptionsResId); 
							final String[] types = resources.getStringArray(trackTypesResId); 
							expander.creator = sourcePlaylist.creator;
							expander.info = sourcePlaylist.info;
							expander.image = sourcePlaylist.image;
							expander.annotation = sourcePlaylist.annotation;
							playlist = expander.expand(files, titles, descriptions, types).toPlaylist();
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							broadcastExpanded(playlist);
						}
						// The expanded broadcast goes out first; the save then moves the status on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; a null playlist or an empty name ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Opens the file, then reads it only if its timestamp is within maxAgeMillis of now. Example:
	 * with one day allowed and a file stamped two hours ago, age is 7,200,000 ms, so the playlist
	 * is read and the status is FRESH; a stamp in the future gives a negative age and STALE. A
	 * cancelled open returns null without changing the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			try {
				final long nowMillis = System.currentTimeMillis();
				fileStore.open(this, filename);
				if (! fileStore.isCancelled() && ! fileStore.isFailed()) {
					final long ageMillis = nowMillis - fileStore.timestamp;
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						playlist = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * Every path that does not reach the return after a successful write falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null) {
			if (filename != null && ! "".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing fileStore with the writer lets onDestroy see SAVING and leave the
				// write to finish.
				fileStore = new Playlist.PlaylistFile(playlist);
				if (fileStore == null) {
					return;
				}
				try {
					fileStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent message = new Intent();
					message.setAction(BROADCAST_PLAYLIST_SAVED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(message);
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
	 * Updates the field and commits the same name to preferences; commit writes before returning,
	 * so the static queries see the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		
		this.status = status;
		prefs = getSharedPreferences ("com.Quasator.LaguJawa.Audio277561.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the status at call time; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) message.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(message);
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_LOADED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending so a receiver calling getCurrentPlaylist finds this playlist.
		currentPlaylist = playlist;
		message.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(message);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_EXPANDED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		sendBroadcast(message);
	}
	
}
