/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is recorded both in a field and in a private SharedPreferences file,
 * and results go out as broadcasts. A LOAD reads a named file and, if the file is young enough,
 * makes it the static current playlist. An EXPAND builds a full playlist from that current one and
 * four string-array resources, then may save it, while a SAVE writes the current playlist to a
 * file. Other components check progress through the static status helpers, and a CANCEL intent is
 * acted on in onStartCommand so it can reach a task already running.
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

public class Audio277562_PlaylistManager extends IntentService {
	/**
	 * These task fields are volatile because the worker thread assigns them while onStartCommand
	 * and onDestroy, on the main thread, read them to cancel the running task.
	 */
	private volatile Playlist.PlaylistFile playlistFileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Mirrors the last value given to writeStatus; broadcasts send its name in the STATUS extra,
	 * so each path writes its new status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance; a successful LOAD or EXPAND replaces
	 * it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Reads the status persisted by writeStatus from the same preferences file, so it works from
	 * any component without a service instance, and it returns UNKNOWN when no STATUS key exists.
	 * The stored string must be a PlaylistStatus constant name, since valueOf throws
	 * IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			context.getSharedPreferences(
				"com.Quasator.LaguJawa.Audio277562.PlaylistManager", 
				Context.MODE_PRIVATE
			);
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = 
					PlaylistStatus.valueOf(
						sharedPreferences.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()
						)
					);
			}
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(
			status == PlaylistStatus.LOADING
			||
			status == PlaylistStatus.EXPANDING
		);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(
			status == PlaylistStatus.SAVING
			||
			status == PlaylistStatus.EXPANDING
		);
	}
	
	/**
	 * Opens the file to get its timestamp before reading the contents, and returns a playlist only
	 * when it is fresh. Example: with maxAge 86,400,000 ms (one day) and a file stamped two days
	 * earlier, localAge is 172,800,000, which is above maxAge, so STALE is written and null is
	 * returned. A timestamp in the future gives a negative age and is also stale. A task that is
	 * cancelled but not failed writes no status and returns null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistFileTask = new Playlist.PlaylistFile();
		
		if (playlistFileTask != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFileTask.open(this, fileName);
				
				if (
						!playlistFileTask.isCancelled()
						&&
						!playlistFileTask.isFailed()
						) {
					long localAge = now - playlistFileTask.timestamp;
					// a non-positive maxAge means any age is accepted
					if (maxAge > 0 && (localAge < 0 || localAge > maxAge)) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFileTask.read(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFileTask.isFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Proceeds only with a non-null playlist and a non-empty file name. On success it writes SAVED
	 * and broadcasts PLAYLIST_SAVED with the file name. Every other path, including an IOException
	 * from write, falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			writeStatus(PlaylistStatus.SAVING);
			playlistFileTask = new Playlist.PlaylistFile(playlist);
			
			if (playlistFileTask == null) {
				return;
			}
			try {
				playlistFileTask.write(this, fileName);
				
				writeStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.Quasator.LaguJawa.Audio277562."						
					+ "PlaylistManager.broadcast.PLAYLIST_SAVED"
				);
				broadcastIntent.addCategory(
					Intent.CATEGORY_DEFAULT
				);
				broadcastIntent.putExtra(
					"com.Quasator.LaguJawa.PlaylistManager."						
					+ "extra.FILENAME",
					fileName
				);
				this.sendBroadcast(broadcastIntent);
				
				// Returning here keeps the success path from reaching the error status below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Sends the status field as the STATUS extra, so it reports whichever error status the caller
	 * just wrote; the file name and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.Quasator.LaguJawa.Audio277562."						
			+ "PlaylistManager.broadcast.ERROR"
		);
		broadcastIntent.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		broadcastIntent.putExtra(
			"com.Quasator.LaguJawa.PlaylistManager."						
			+ "extra.STATUS",
			status.name()
		);
		if (fileName != null) {
			broadcastIntent.putExtra(
				"com.Quasator.LaguJawa.PlaylistManager."						
				+ "extra.FILENAME",
				fileName
			);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
				"com.Quasator.LaguJawa.PlaylistManager."						
				+ "extra.PLAYLIST_ID",
				playlistId
			);
		}
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates the field first, then persists the name with commit, which writes synchronously, so
	 * a readStatus call from another component right afterwards sees the new value.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences =
			this.getSharedPreferences(
				"com.Quasator.LaguJawa.Audio277562.PlaylistManager", 
				Context.MODE_PRIVATE
			);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	public Audio277562_PlaylistManager() {
		super("Audio277562_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * IntentService runs onHandleIntent for one intent at a time on its worker thread, so a CANCEL
	 * queued there would wait behind the current job. Handling it here on the main thread marks
	 * the file task cancelled and cancels the expander while they run. The intent is still passed
	 * to super, so it also reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.action.CANCEL".equals(action)) {
				// this attempts to cease all PlaylistManager activities and then 
				// calls stopSelf to shut down the IntentService; we can 
				// cancel at any time, regardless of current status.
				cancelled = true;
				if (playlistFileTask != null) {
					playlistFileTask.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
				}
				if (expandTask != null) expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// also stop if we're yanked out by the system
		if (
			status != PlaylistStatus.SAVING
			&&
			playlistFileTask != null 
			&& 
			(
				playlistFileTask.isPending()
				||
				playlistFileTask.isRunning()
			)
		) {
			// Only a pending or running file task is marked cancelled, and never while the status
			// is SAVING, so a save in progress is left to finish.
			playlistFileTask.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
		}
		if (
			expandTask != null
			&&
			(
				expandTask.isRunning()
				||
				expandTask.isPending()
			)
		) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				// LOADING is written before validation so status readers see the request in
				// progress. If loadPlaylist ends without writing a status, as with a cancelled
				// task, it stays LOADING until the cancellation check below.
				writeStatus(PlaylistStatus.LOADING);
				String fileName = 
					intent.getStringExtra(
						"com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME"
					);
				// Defaults to one day when the intent carries no MAX_AGE_MILLISECS extra.
				long maxAge =
					intent.getLongExtra(
						"com.Quasator.LaguJawa.PlaylistManager."
						+ "extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS
					);
				if (fileName == null || "".equals(fileName)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					
					// A cancelled file task counts as cancelled here, and so does an expander
					// cancelled earlier, since loadPlaylist only reads while the task is not cancelled.
					if (
							cancelled 
							||
							(
								playlistFileTask != null 
								&& 
								playlistFileTask.isCancelled()
							)
							||
							(
								expandTask != null 
								&& 
								expandTask.isCancelled()
							)
					) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					// The STATUS extra here carries whatever loadPlaylist last wrote, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.Quasator.LaguJawa.Audio277562."						
							+ "PlaylistManager."
							+ "broadcast.PLAYLIST_NOT_LOADED"
						);
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT
						);
						broadcastIntent.putExtra(
							"com.Quasator.LaguJawa.PlaylistManager."						
							+ "extra.STATUS",
							status.name()
						);
						broadcastIntent.putExtra(
							"com.Quasator.LaguJawa.PlaylistManager."						
							+ "extra.FILENAME",
							fileName
						);
						this.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.Quasator.LaguJawa.Audio277562."						
								+ "PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT
							);
							// The static playlist is set before the broadcast so receivers can
							// fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
								"com.Quasator.LaguJawa.PlaylistManager."						
								+ "extra.FILENAME",
								fileName
							);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				writeStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; with
				// none, the final else branch writes ERROR_EXPANDING and broadcasts an error with
				// no ids.
				Playlist playlistSkeleton = currentPlaylist;
				
				if (playlistSkeleton != null) {
					String playlistId = playlistSkeleton.id;
					// Each resource id defaults to 0 when missing, and getStringArray with id 0
					// throws Resources.NotFoundException, so callers must supply all four ids.
					int filesResId = 
						intent.getIntExtra(
							"com.Quasator.LaguJawa.PlaylistManager."						
							+ "extra.FILES_RES_ID",
							0
						);
					int titlesResId = 
						intent.getIntExtra(
							"com.Quasator.LaguJawa.PlaylistManager."						
							+ "extra.TITLES_RES_ID",
							0
						);
					int descriptionsResId = 
						intent.getIntExtra(
							"com.Quasator.LaguJawa.PlaylistManager."						
							+ "extra.DESCRIPTIONS_RES_ID",
							0
						);
					int trackTypesResId = 
						intent.getIntExtra(
							"com.Quasator.LaguJawa.PlaylistManager."						
							+ "extra.TRACK_TYPES_RES_ID",
							0
						);
					String fileName = 
						intent.getStringExtra(
							"com.Quasator.LaguJawa.PlaylistManager."						
							+ "extra.FILENAME"
						);
					// Saving needs the flag set and a file name other than the empty string. A
					// null file name passes this test, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = 
						(
							!"".equals(fileName)
							&&
							intent.getBooleanExtra(
								"com.Quasator.LaguJawa.PlaylistManager."						
								+ "extra.SAVE_AFTER_EXPANDING",
								false
							)
						);
					// A CANCEL that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistSkeleton.id);
						playlist = null; 
						return;
					} else if (playlistSkeleton != null) {
						final Resources res = getResources();
						if (res != null) {
							expandTask = 
								new Playlist.PlaylistExpander(
									playlistSkeleton.id, 
									playlistSkeleton.title
								);
							if (expandTask != null) { 
								String[] files = 
									res.getStringArray(filesResId);
								String[] titles = 
									res.getStringArray(titlesResId);
								String[] descriptions = 
									res.getStringArray(descriptionsResId);
								String[] trackTypes = 
									res.getStringArray(trackTypesResId);
								expandTask.creator =
									playlistSkeleton.creator;
								expandTask.info =
									playlistSkeleton.info;
								expandTask.annotation =
									playlistSkeleton.annotation;
								expandTask.image =
									playlistSkeleton.image;
								// The playlist fields are copied from the skeleton before expanding
								// so the built playlist keeps them.
								playlist = expandTask.expand(files, titles, 
									descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// A cancellation during expand takes precedence over the result, so a playlist
					// built before the cancel is not published.
					if (
							expandTask != null 
								&& 
							expandTask.isCancelled()
						) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							writeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							writeStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
									"com.Quasator.LaguJawa.Audio277562."						
									+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED"
								);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT
								);
								// Replacing the static playlist before broadcasting lets
								// receivers, and the save that follows, use the expanded playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
									"com.Quasator.LaguJawa.PlaylistManager."						
									+ "extra.PLAYLIST_ID",
									playlist.id
								);
								this.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, fileName);
							}
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE saves the static current playlist; savePlaylist writes SAVING again and
				// then either SAVED or ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				String fileName = 
					intent.getStringExtra(
						"com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME"
					);
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.action.CANCEL".equals(action)) {
				// taken care of in onStartCommand
			}
		}
	}

}
