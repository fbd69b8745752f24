/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions. LOAD reads a
 * file through Playlist.PlaylistFile and checks its age. EXPAND builds a new Playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist.
 * The resulting playlist is kept in a static field that getPlaylist and setPlaylist share, and
 * every status change is written to shared preferences so the static query methods can read
 * progress from any context. CANCEL is intercepted in onStartCommand so it can flag running work
 * ahead of the queued intents.
 */
package com.Quasator.LaguJawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277563_PlaylistManager extends IntentService {

	// Constants

	public static final String ACTION_LOAD   = "com.Quasator.LaguJawa.Audio277563.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.Quasator.LaguJawa.Audio277563.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.Quasator.LaguJawa.Audio277563.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.Quasator.LaguJawa.Audio277563.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED    = "com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED     = "com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR              = "com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS				  = "com.Quasator.LaguJawa.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME             = "com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS    = "com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID          = "com.Quasator.LaguJawa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID         = "com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = "com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PREFS_PLAYLIST_MANAGER = "com.Quasator.LaguJawa.Audio277563.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening to long;
	 * LOAD uses it when the intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MSEC = 24 * 60 * 60 * 1000; // = 1 day

	// Other member variables

	private volatile        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these task references. fileTask is
	 * replaced by each load and each save.
	 */
	private volatile        Playlist.PlaylistFile     fileTask;
	private volatile        Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND handlers after or before their
	 * work.
	 */
	private volatile        boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance within the process; it is
	 * replaced only after a successful load or expansion, or through setPlaylist.
	 */
	private static          Playlist currentPlaylist;
	
	//---------------------------------- Class methods ---------------------------------

	static Playlist getPlaylist ()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the status persisted by setStatus rather than the instance field, so callers without a
	 * service instance can query it. The result is UNKNOWN when there are no prefs or the key is
	 * absent; otherwise the stored string is an enum name written by setStatus, and valueOf maps
	 * it back.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences (PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains (PREF_STATUS))
		{
			String statusString = prefs.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf (statusString);
		}
		return status;
	}
	
	static void setPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		return getStatus (context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus (context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus (context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//------------------------------- Instance/member methods --------------------------------

	public Audio277563_PlaylistManager () 
	{
		super ("Audio277563_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While saving, the file task is left to finish so the file is written completely;
		// otherwise a pending or running file task is marked cancelled by setting its state
		// directly, and an active expander is cancelled through cancel().
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
			fileTask.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;

		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// The cancel action is handled here, before the queued intents.
		if (intent != null &&
		ACTION_CANCEL.equals (intent.getAction()))
		 {
			// The flag and the task states are set here because this runs on the main thread while
			// onHandleIntent may be busy. The CANCEL intent is still passed to super and queued,
			// but onHandleIntent does nothing with it.
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistFile.PlaylistTaskState.CANCELLED;
			
			if (expandTask != null)
				expandTask.cancel();
			
			stopSelf();
		 }

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads the Playlist from the given file. The preamble is read first,
	 * and its timestamp is checked against the maximum age.
	 * @param  fileName        always given
	 * @param  maxAgeMillisecs zero or negative if you don't care how old it is
	 * @return A Playlist, null on Error or if stale
	 */

	private Playlist loadPlaylist (final String fileName, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		long age;
		fileTask = new Playlist.PlaylistFile();
		
		if (fileTask != null)
		try {
			// Taken before open so the time spent reading the preamble does not add to the
			// computed age.
			long currentTime = System.currentTimeMillis();
			fileTask.open(this, fileName);
			// A failed preamble sets ERROR_LOADING; a cancelled one leaves the status at LOADING and
			// returns null, and the caller then checks for cancellation before treating null as not
			// loaded.
			if (!fileTask.isCancelled() && !fileTask.isFailed()) {
				age = currentTime - fileTask.timestamp;

				// Worked example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
				// old, age exceeds the limit, so the status becomes STALE and null is returned. A
				// negative age (a timestamp in the future) is also stale, and a limit of zero or
				// less skips the check entirely.
				if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = fileTask.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (fileTask.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is its subclass, so a
			// missing file gets its own status.
			setStatus (PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	// Save the Playlist to the given filename.
	private void savePlaylist (Playlist playlist, final String fileName)
	{
		// Any failure path falls through to ERROR_SAVING and an error broadcast: a null playlist,
		// a null or empty name, or an IOException from write. Only a successful write returns
		// early after broadcasting SAVED.
		if (playlist != null && fileName != null && !"".equals (fileName))
		{
			setStatus (PlaylistStatus.SAVING);
			
			fileTask = new Playlist.PlaylistFile (playlist);
			if (fileTask != null) {
				try {
					fileTask.write (this, fileName);
					setStatus (PlaylistStatus.SAVED);
					Intent broadcast = new Intent()
						.setAction (BROADCAST_PLAYLIST_SAVED)
						.addCategory (Intent.CATEGORY_DEFAULT)
						.putExtra (EXTRA_FILENAME, fileName);
					sendBroadcast (broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (fileName, null);
	}
	
	/**
	 * The status is kept in the field for broadcasts and persisted with commit, which writes
	 * synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences (PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString (PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name travels with the broadcast so receivers can tell which kind of
	 * failure or cancellation occurred.
	 */
	private void broadcastError (String fileName, String playlistId)
	{
		Intent broadcast = new Intent()
			.setAction (BROADCAST_ERROR)
			.addCategory (Intent.CATEGORY_DEFAULT)
			.putExtra (EXTRA_STATUS, status.name());
		
		if (fileName != null)
			broadcast.putExtra (EXTRA_FILENAME, fileName);

		if (playlistId != null)
			broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast (broadcast);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean doSaveAfterwards = false;

		if (intent != null)
		{
			String action = intent.getAction();

			// We expect a LOAD, EXPAND or SAVE action.
			if (ACTION_LOAD.equals (action))
			{
				// LOADING is set before any work so isLoadingOrExpanding reports true while the
				// file is being read.
				setStatus (PlaylistStatus.LOADING);
				String filename = intent.getStringExtra (EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSEC);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist (filename, maxAgeMillisecs);
					
					// Cancellation is checked before the null result because a cancelled open also
					// returns null, and it must be reported as CANCELLED_LOADING rather than as
					// not loaded.
					if (cancelled ||
						 (fileTask  != null && fileTask.isCancelled())||
						 (expandTask!= null && expandTask.isCancelled()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) 
						{
							Intent broadcast = new Intent()
								.setAction (BROADCAST_PLAYLIST_LOADED)
								.addCategory (Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
	
							if (currentPlaylist != null)
								broadcast.putExtra (EXTRA_FILENAME, filename);
							
							sendBroadcast (broadcast);
						}
					}
					else {
						// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart, since all of them end here with a null playlist.
						Intent broadcast = new Intent()
							.setAction (BROADCAST_PLAYLIST_NOT_LOADED)
							.addCategory (Intent.CATEGORY_DEFAULT)
							.putExtra (EXTRA_STATUS, status.name());

						if (filename != null)
							broadcast.putExtra (EXTRA_FILENAME, filename);
						sendBroadcast (broadcast);
					}
				}
				else {
					setStatus (PlaylistStatus.ERROR_LOADING);									
					broadcastError (filename, null);
				}
			}
			else if (ACTION_EXPAND.equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static reference is copied into a local so the whole expansion works on one
				// playlist even if setPlaylist replaces it meanwhile.
				Playlist current = currentPlaylist;
				
				if (current != null)
				{
					final String playlistId = current.id;

					final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra (EXTRA_FILENAME);
					// Saving afterwards needs the extra to be true; savePlaylist itself rejects a
					// null or empty name and reports ERROR_SAVING.
					doSaveAfterwards = !"".equals (filename) &&
					                   intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion starts is reported immediately, and
					// the return skips the result handling below.
					if (cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, current.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander is seeded with the current id and title, so the
							// expanded playlist keeps the same id; playlistId was captured earlier
							// for the error broadcasts.
							expandTask = new Playlist.PlaylistExpander (current.id, current.title);

							if (expandTask != null) {
								// Expand the raw resources.
								String[] rawFiles        = resources.getStringArray (filesResId);
								String[] rawTitles       = resources.getStringArray (titlesResId);
								String[] rawDescriptions = resources.getStringArray (descriptionResId);
								String[] rawTrackTypes   = resources.getStringArray (trackTypesResId);

								// The playlist fields are copied from the current playlist so
								// the expanded result keeps them.
								expandTask.creator = current.creator;
								expandTask.info = current.info;
								expandTask.annotation = current.annotation;
								expandTask.image = current.image;

								playlist = expandTask.expand (rawFiles,
									    rawTitles,
									    rawDescriptions,
									    rawTrackTypes)
									.toPlaylist();
							}
						}
					}
					
					// A cancel during expansion takes priority over whatever result expand
					// produced.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus (PlaylistStatus.EXPANDED);
						if (playlist != null) 
						{
							Intent broadcast = new Intent()
								.setAction (BROADCAST_PLAYLIST_EXPANDED)
								.addCategory (Intent.CATEGORY_DEFAULT);
							
							// The static playlist is replaced only on success, so on error or
							// cancel the previous playlist stays current.
							currentPlaylist = playlist;

							if (currentPlaylist != null)
								broadcast.putExtra (EXTRA_PLAYLIST_ID, currentPlaylist.id);
							sendBroadcast (broadcast);
						}
						
						// Save the Playlist if we just expanded it and have been told to do so.
						if (doSaveAfterwards)
							savePlaylist (playlist, filename);
					}
					else {					
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}
				else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			}
			else if (ACTION_SAVE.equals (action))
			{
				// SAVING is set here even when savePlaylist then rejects its inputs, and onDestroy
				// relies on this status to leave an in-progress write alone.
				setStatus (PlaylistStatus.SAVING);
				savePlaylist (currentPlaylist,
					intent.getStringExtra (EXTRA_FILENAME));
			}

			// Cancelling is handled in onStartCommand.
			else if (ACTION_CANCEL.equals (action))
			{
			}
		}
	}
}
