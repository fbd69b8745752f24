/*
 * An Android screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, with a bound AudioCacheService tracking each track's download state. The playlist
 * is either built at once from resource arrays or requested from Audio277563_PlaylistManager,
 * which loads, expands or saves it and reports back by broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver turns player broadcasts into seek bar, time, title and play/pause
 * updates, and CacheSyncTask reconciles cache entries with the playlist on a worker thread once
 * both services are bound. The activity keeps its own `playlist` and hands it to the service with
 * setPlaylist before playback actions. Shuffle and repeat modes persist in shared preferences, and
 * ringtone actions pass the WRITE_SETTINGS and storage permission steps before SetRingtoneService
 * is started.
 */
package com.Quasator.LaguJawa;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Quasator.LaguJawa.Playlist.RepeatMode;
import com.Quasator.LaguJawa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar and as the row click and context menu listener
 * passed to PlaylistAdapter in refreshList.
 */
public class Audio277563 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Registered in onStart with makeAudioServiceIntentFilter and unregistered in onStop, so
	 * updates arrive only while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback of another list never changes these controls.
			if (isPlayingPlaylist())
			{
				if ("com.Quasator.LaguJawa.broadcast.STATE_CHANGED".equals(action))
				{
					String stateStr = intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE");
					intent.getIntExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws if the STATE extra is missing or is not a PlayerState
					// name, so the sender must always include a valid name.
					switch (AudioService.PlayerState.valueOf(stateStr))
					{
						// A track about to start shows the pause button, resets the position to
						// zero and refreshes the title from the service.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							// The time view is forced visible after the blink stops, because the
							// blink runnable may have left it INVISIBLE mid-cycle.
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// Starting the blink timer makes the current time flash while paused;
						// Preparing, Playing and Stopped stop it again.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;

						case Stopped:
							// onStop sets seekBar to null, so it is looked up again here before
							// the reset.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								if (currentTimeView != null)
								{
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null)
							{
								// The title is cleared on stop unless it shows the no_track text,
								// which is kept so the empty state stays visible.
								if (!statusText.equals(getString(R.string.no_track)))
								{
									setTrackTitle("");
								}
							}
							break;
					}

					// Rows are redrawn after every state change so per-track play state in the
					// list follows the player; recyclerView is set in onCreate and is not
					// null-checked here.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else if ("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position uses the same units as the seek bar's max, which
						// updateSeekBar sets from getDuration, and a missing extra reads as 0.
						int position = intent.getIntExtra("com.Quasator.LaguJawa.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				}

				else if ("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.Quasator.LaguJawa.extra.NOW_PLAYING_TEXT");
					// A missing or empty text shows no_track; when the service is stopped, any
					// other text is replaced with an empty title unless no_track is already
					// showing, matching the Stopped handling above.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.Quasator.LaguJawa.broadcast.ERROR".equals(action))
				{
					// A null error message leaves the current title unchanged.
					String errorMessage = intent.getStringExtra("com.Quasator.LaguJawa.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Quasator.LaguJawa.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

    /**
     * Handles the replies to loadPlaylist, expandPlaylist and savePlaylist: LOADED adopts a saved
     * playlist, NOT_LOADED falls back to expanding, EXPANDED adopts a freshly expanded one and
     * ERROR stops the spinner for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
				// Get current playlist settings
				boolean wasPlayingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read before `playlist` is replaced so the new list takes the
				// user's current settings; the line above treats a service with no playlist as
				// playing this one, so such a service is given the new list too.
				RepeatMode existingRepeatMode = getRepeatMode();
				ShuffleMode existingShuffleMode = getShuffleMode();

				// Get the loaded or expanded playlist
				Playlist newPlaylist = Audio277563_PlaylistManager.getPlaylist();
				// A null result from the manager leaves the current playlist and list untouched.
				if (newPlaylist != null)
				{
					// The new playlist is assigned to the field before mergeWithServicePlaylist
					// runs, which relies on `playlist` and its argument being the same list.
					playlist = newPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;

					// Merge playlists
					mergeWithServicePlaylist(playlist);

                    // Refresh the UI
                    refreshList();

					// Update controls
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the loaded playlist
					savePlaylist();

					// Update playlist in service
					if ((audioService != null) && wasPlayingPlaylist && (playlist != null))
					{
						audioService.setPlaylist(playlist);
						// Each call to audioService.setPlaylist in this class is followed by
						// resetting failedTrackCount to 0.
						audioService.failedTrackCount = 0;
					}

					// After the list is replaced the seek bar is rebuilt, and a paused player gets
					// the blinking time again.
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
            else if ("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
				// When no saved playlist is loaded, the list is expanded from its sources;
				// expandPlaylist asks the manager to save the result and starts the refresh
				// spinner.
				expandPlaylist();
            }
            else if ("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				// See if the player is currently playing the playlist
				boolean wasPlayingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
				// Same steps as the LOADED branch, except that the expanded list is not saved
				// here, because expandPlaylist already requested SAVE_AFTER_EXPANDING.
				RepeatMode existingRepeatMode = getRepeatMode();
				ShuffleMode existingShuffleMode = getShuffleMode();

				// Get the loaded or expanded playlist
				Playlist newPlaylist = Audio277563_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;

					// Merge playlists
					mergeWithServicePlaylist(playlist);

					// Refresh the UI
					refreshList();

                    // Update controls
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

					// If the player was playing the playlist before, update the player to the new playlist
                    if ((audioService != null) && (playlist != null) && wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
                    }
                }

				// The spinner started by expandPlaylist is stopped even when the manager returned
				// no playlist.
				stopRefreshAnimation();
            }
            else if ("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.ERROR".equals(action))
            {
				// Handle error status
				String statusStr = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes anything, other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
            }
        }
    }

	/**
	 * Worker-thread task that brings each playlist track's cache entry in line with disk and
	 * player state, returning a Boolean that tells onPostExecute whether the list needs redrawing;
	 * `activity` must be set before execute, as startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		Audio277563 activity;

		@Override
		final protected Object doInBackground(Object... params)
		{
			boolean changed = false;

			// Nothing is checked until both a playlist and the cache service exist; the result is
			// then false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// audioItem matters only when this playlist is the one playing, since both
					// uses of isCurrentItem below also test playingPlaylist.
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioItem = (playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// isCancelled is tested on each pass so the cancel(true) from onStop ends the
					// scan early.
					for (int i = 0; i < n && ! isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUrl = item.uri;
							boolean isCurrentItem = item.isSameAs(audioItem);
							if (activity.cacheService.contains(trackUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								// True only when caching is on, the URL is non-empty and the
								// cached file really exists on disk.
								boolean keepFile = (cacheEnabled && (activity.cacheService != null) && (trackUrl != null) && (trackUrl.length() > 0) && new File(activity.cacheService.getPath(trackUrl)).exists());
								// A downloaded entry whose file is not kept has its
								// downloaded flag cleared and counts as a change for the list
								// refresh.
								if (cacheItem.downloaded && !keepFile)
								{
									activity.cacheService.setDownloadComplete(trackUrl, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued entry is passed back to download()
								// with both flags false; only cacheable, non-stream items are
								// touched.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem))
								{
									activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is set from the live player, STREAMING or
							// PLAYING while playing and PAUSED when paused; a stopped player
							// leaves the state set above. This runs even when the URL had no cache
							// entry.
							if (playingPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service there is no current track, so only the downloaded
					// flag is checked against the file on disk.
					int n = activity.playlist.size();
					for (int i = 0; i < n && ! isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUrl = item.uri;
							if (activity.cacheService.contains(trackUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								boolean keepFile = (cacheEnabled && (activity.cacheService != null) && (trackUrl != null) && (trackUrl.length() > 0) && new File(activity.cacheService.getPath(trackUrl)).exists());
								if (cacheItem.downloaded && !keepFile)
								{
									activity.cacheService.setDownloadComplete(trackUrl, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		final protected void onCancelled()
		{
		}

		@Override
		final protected void onPostExecute(Object result)
		{
			// The adapter is refreshed only for a run that changed something and was not
			// cancelled.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean isFirstRun = true;
	/**
	 * Shared by all instances of this activity; isParentReachable queries it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * -1 means not yet loaded; onCreate fills it from AppTitle, and the share actions use it as
	 * the fallback text.
	 */
	int appNameResId = -1;

	/**
	 * pendingAction and pendingTrackIndex hold a ringtone request (1 ringtone, 2 notification, 3
	 * alarm) while permission dialogs or results are outstanding; -1 means none, and the action id
	 * also serves as the permission request code.
	 */
	private int pendingAction = -1;
	private int pendingTrackIndex = -1;
	private int lastRotation = -1;
	private boolean configChanging;
	/**
	 * Reused by showToast, which sets new text on this one Toast instead of creating another for
	 * each prompt.
	 */
	private Toast toast = null;

	private Playlist playlist;
	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu then starts it. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * True when Playlist.isExpandable reports that the track types and files need expanding by the
	 * playlist manager; it selects the load path in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private boolean playFirstTrackPending;

	/**
	 * These flags gate both the context menu entries built in onCreateItemContextMenu and the
	 * actions run in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Created with the activity, so it posts to the main thread; lookup callbacks use it to reach
	 * the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds share text from title plus any artist, album and year; for example title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)". A web URL item has its uri
	 * appended after a space. Without a title the uri alone is used, or an empty label, and the
	 * result is formatted into the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label;
		if (item != null && item.title != null && item.title.length() > 0)
		{
			label = item.title;

			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			if (hasArtist || hasAlbum || hasYear)
			{
				StringBuilder sb = new StringBuilder(label);
				sb.append(" (");
				// Commas go only between parts that are present, so album and year alone give
				// "(Album, 1999)" and a lone year gives "(1999)".
				if (hasArtist)
				{
					sb.append(artist);
					if (hasAlbum)
					{
						sb.append(", ");
						sb.append(album);
					}
					if (hasYear)
					{
						sb.append(", ");
						sb.append(year);
					}
				}
				else if (hasAlbum)
				{
					sb.append(album);
					if (hasYear)
					{
						sb.append(", ");
						sb.append(year);
					}
				}
				else if (hasYear)
				{
					sb.append(year);
				}
				sb.append(")");
				label = sb.toString();
			}

			if (item.isWebUrl())
			{
				StringBuilder sb = new StringBuilder(label);
				if (label.length() > 0)
				{
					sb.append(" ");
				}
				sb.append(item.uri);
				label = sb.toString();
			}
		}
		else
		{
			// Without a title, artist, album and year are not used at all.
			if (item != null && item.uri != null && item.uri.length() > 0)
			{
				label = item.uri;
			}
			else
			{
				label = "";
			}

		}
		label = getString(R.string.listening_to, label);
		return label;
	}

	/**
	 * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. If granted, the ringtone is
	 * set at once; otherwise either a rationale dialog is shown first or the permission is
	 * requested straight away, with actionId as the request code that onRequestPermissionsResult
	 * maps back to a ringtone type.
	 */
	private void handleStoragePermission(int actionId, int trackIndex)
	{
		pendingAction = actionId;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The platform returns true here when the user has refused before without choosing
			// never to be asked again, so the explanation comes before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Any button but OK clears the pending request, so a later permission
							// result can't act on it.
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingAction = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// pendingAction equals actionId at this point, so the request
									// code still names the ringtone type.
									ActivityCompat.requestPermissions(Audio277563.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingAction);
									break;

								default:
									pendingAction = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						// Dismissing the dialog without a button also drops the pending request.
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingAction = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionId);
		}
		else
		{
			// Action ids 1 to 3 map to the ringtone, notification and alarm types, matching
			// getRingtoneTypeName.
			switch (actionId)
			{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Only the immediate path clears here; the permission request paths clear in
			// onRequestPermissionsResult or in the dialog listeners.
			pendingAction = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file; the reply comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.Quasator.LaguJawa.Audio277563.PlaylistManager.action.LOAD", null, Audio277563.this, Audio277563_PlaylistManager.class);
		intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277563_playlist.json");
		intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Matches the five actions that AudioServiceReceiver tests for.
	 */
	private IntentFilter makeAudioServiceIntentFilter()
	{
		IntentFilter intentFilter = new IntentFilter("com.Quasator.LaguJawa.broadcast.STATE_CHANGED");
		intentFilter.addAction("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED");
		intentFilter.addAction("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED");
		intentFilter.addAction("com.Quasator.LaguJawa.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		return intentFilter;
	}

	private IntentFilter makeSetRingtoneServiceIntentFilter()
	{
		IntentFilter intentFilter = new IntentFilter("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("com.Quasator.LaguJawa.SetRingtoneService.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		return intentFilter;
	}

    /**
     * Matches every reply action that PlaylistManagerReceiver distinguishes.
     */
    private IntentFilter makePlaylistManagerIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.Quasator.LaguJawa.Audio277563.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        return intentFilter;
    }

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's
	 * position: when the service's list is not identical to ours but is the same playlist, its
	 * current index is reused if it still points at the playing item, else the item is searched in
	 * the new list by item and then by uri. A service playing a different playlist keeps it and
	 * nothing is handed over.
	 */
	private void mergeWithServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.logDebugInfo();
				// Callers assign the new list to `playlist` first, so this identity check and the
				// isSameAs check below compare against the same list.
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int oldPlayerIndex = servicePlaylist.getCurrentIndex();
					// Example: if the service's index is -1 and its current item sits at position
					// 5 of the new list, indexOfItem gives 5 and the new list's current index
					// becomes 5.
					if ((oldPlayerIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(oldPlayerIndex), audioService.getCurrentItem()))
					{
						AudioItem oldPlayerItem = audioService.getCurrentItem();
						if (oldPlayerItem != null)
						{
							oldPlayerIndex = newPlaylist.indexOfItem(oldPlayerItem);
							if (oldPlayerIndex == -1)
								oldPlayerIndex = newPlaylist.indexOfUri(oldPlayerItem.uri);
						}
						else
						{
							oldPlayerIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// in place.
					if (newPlaylist.isValidIndex(oldPlayerIndex))
					{
						newPlaylist.setCurrentIndex(oldPlayerIndex);
					}
				}
				// The player state is copied so the new list records whether its current track is
				// playing, paused or stopped.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// A service with no playlist of its own is given the new one as well.
			audioService.setPlaylist(newPlaylist);
			audioService.failedTrackCount = 0;
		}
	}

	/**
	 * Set in onServiceConnected and cleared in onDestroy; it stays set after
	 * onServiceDisconnected, which only clears serviceBound.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder must be a ServiceBinder whose serviceReference yields the AudioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A player already paused at bind time gets the same blinking time that a Paused
			// broadcast would start.
			if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty list that isSameAs ours, the activity
				// adopts the service's object so both share one instance and one current index. An
				// empty or missing service list is replaced by ours. A different non-empty list is
				// left alone.
				if ((servicePlaylist != null) && servicePlaylist.size() != 0)
				{
					// Merge old and new playlists
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.failedTrackCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.failedTrackCount = 0;
					audioService.setAutoResume(false);
				}

				if (playFirstTrackPending)
				{
					playTrackAt(0);
					playFirstTrackPending = false;
				}
			}

			// Update controls
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			// The cache sync needs both services, so both connection callbacks try to start it and
			// whichever connects last succeeds.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private AudioCacheStore cacheStore;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// The cache file is loaded before the sync task is started so the task works on the
			// stored entries.
			cacheService.loadCache("Audio277563_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag and cacheStore are cleared; cacheService keeps its last reference.
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Sets up controls and the list, restores saved dialog and status state, then builds the
	 * playlist directly or asks the playlist manager for it unless the manager is already working,
	 * in which case its broadcast will supply the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio277563_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			View controlBar = stub.inflate();
			if (controlBar == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageView imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setOnClickListener(this);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setOnClickListener(this);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setOnClickListener(this);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setOnClickListener(this);
		}

		// The layout must contain the recycler; it is used here without a null check.
		RecyclerView rv = (RecyclerView)findViewById(R.id.recycler);
		recyclerView = rv;
		rv.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		rv.setLayoutManager(layoutManager);

		// Load the app name
		if (appNameResId == -1)
		{
			appNameResId = AppTitle.getDefaultResId(this);
		}

		// True when the screen is being recreated while track info was showing or still being
		// fetched.
		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (showingTrackInfo || (pendingTrackInfoItem != null));
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored title is written back to the track title view.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playFirstTrackPending = false;

		// When the manager is idle, the playlist source is decided here; otherwise the pending
		// load or expansion will deliver it through PlaylistManagerReceiver.
		if (!Audio277563_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist manager is not already working.

			// Set playlist expandable setting
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio277563_track_types,
				R.array.Audio277563_track_files);

			if (playlistExpandable)
			{
				// Try to load saved expanded playlist if playlist is expandable.
				needRefreshAction = true;
				// A max age of 0 accepts any saved copy; otherwise a copy is accepted only if it
				// is under 24 hours old.
				long maxAgeMilliSecs = (showingTrackInfo || trackInfoPending) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				// Load static playlist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same asset folder path is used by expandPlaylist and as the fallback folder
				// for asset lookups in onPrepareDialog.
				builder.path = "Audio277563/playlist_762363_633959_277563";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
					R.array.Audio277563_track_files,
					R.array.Audio277563_track_titles,
					R.array.Audio277563_track_descriptions,
					R.array.Audio277563_track_types);
				tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				// A static playlist is ready at once, so the list is filled without waiting for
				// any broadcast.
				playlist = tracksBuilder.build();

				refreshList();
			}
		}
		else
		{
			// Playlist manager is already loading or expanding.
			if (savedInstanceState == null)
			{
				// Get playlist expandable setting if not restoring previous state
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio277563_track_types,
					R.array.Audio277563_track_files);
				// On a restore these values come from the bundle instead, so they are only
				// recomputed for a fresh start.
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only while the manager is expanding, not while it is loading.
			if (Audio277563_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Request that media volume keys control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

		// Set up rotation tracking
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The display's rotation at creation is stored in lastRotation.
		if (display != null)
			lastRotation = display.getRotation();

		// Set up colors
		applyToolbarColors(-1);
	}

	/**
	 * Keeps the share item only when shareVisible and the refresh item only when
	 * needRefreshAction; a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Load options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up share menu item
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Set up refresh menu item
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		switch (id)
		{
			//-- Menu item actions --//

			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it once the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				{
					String eventName = getAudioEventName();
					String eventAction = getActivityTitleForAnalytics();
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				// This item always reports that there is no current track, whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as a startService intent carrying the service's own stop
					// action.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.share:
			{
				String label = "";
				// Share text prefers the service's now-playing text when the player is prepared,
				// appending the uri for web items; otherwise the playlist's current track label is
				// used, and if both give nothing, listening_to with the app title.
				if ((audioService != null) && audioService.isPrepared())
				{
					String itemLabel = audioService.getNowPlayingText();
					if (itemLabel != null && itemLabel.length() > 0 && !itemLabel.equals(getString(R.string.no_track)))
					{
						label = getString(R.string.listening_to, itemLabel);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isWebUrl())
					{
						StringBuilder sb = new StringBuilder(label);
						if (label.length() > 0)
						{
							sb.append(" ");
						}
						sb.append(currentItem.uri);
						label = sb.toString();
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					label = buildTrackLabel(playlist.getCurrentItem());
				}

				if (label.length() == 0)
				{
					label = getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, label);

				startActivity(shareIntent);
				handled = true;
				break;
			}

			//-- Options --//
			case R.id.shuffle_mode_off:
				// The shuffle items leave handled false, so the item is also passed to the
				// superclass.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Without a playlist the repeat items do nothing here and fall through to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		// We want to call super.onOptionsItemSelected(item) if this item isn't handled (item clicks are cascaded)
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Select shuffle mode in shuffle menu item
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Checks the shuffle and repeat submenu entries matching the modes stored in preferences
		// each time the menu opens.
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				MenuItem menuItem = shuffleMenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on));
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		// Select repeat mode in repeat menu item
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// WRITE_SETTINGS permission request
			case 50:
				// Request code 50 is the one used by requestWriteSettingsPermission; if the user
				// granted the setting, the ringtone action continues with the storage permission
				// step, otherwise it is dropped.
				if (canWriteSettings())
				{
					if ((pendingAction != -1) && (pendingTrackIndex != -1))
					{
						handleStoragePermission(pendingAction, pendingTrackIndex);
					}
				}
				else
				{
					pendingAction = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The item id carries the track index and the group id the action, as set in
		// onCreateItemContextMenu, so -1 means no track.
		int position = item.getItemId();
		if (position != -1)
		{
			// Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download, queue or
			// cancel caching, 14 and 15 play, 16 pauses, 17 stops, 18 restarts and 19 deletes the
			// cached copy.
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						// WRITE_SETTINGS is needed before the storage permission; without it the
						// settings screen is offered and onActivityResult resumes the same action.
						if (canWriteSettings())
						{
							handleStoragePermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					handled = true;
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					handled = true;
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					handled = true;
					break;

				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							// The label is built from the long-pressed row's track, not the one
							// playing.
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String label = buildTrackLabel(audioItem);
								if (label.length() == 0)
								{
									label = getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId));
								}

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, label);

								shareIntent = intent;
							}
							else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.trackType.isLiveStream();
							pendingTrackInfoItem = audioItem;
							// Showing the progress dialog triggers onPrepareDialog, which starts
							// the lookup for pendingTrackInfoItem.
							showDialog(DIALOG_PROGRESS_ID);
						}
					}
					handled = true;
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true starts the service. Live streams and
							// non-downloadable items are skipped.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", true);
								startService(intent);
							}

							String eventName = getAudioEventName();
							String eventAction = getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							if (cacheService != null)
							{
								// Same as group 11 but with autoplay false, matching the download
								// call CacheSyncTask makes for queued entries.
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				case 13:
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// Cancelling needs a bound cache service; without one nothing is
								// sent.
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					handled = true;
					break;

				case 14:
				{
					playTrackAt(position);
					{
						String eventName = getAudioEventName();
						String eventAction = getActivityTitleForAnalytics();
					}
					handled = true;
					break;
				}
				case 15:
				{
					playTrackAt(position);
					{
						String eventName = getAudioEventName();
						String eventAction = getActivityTitleForAnalytics();
					}
					handled = true;
					break;
				}

				case 16:
					if (audioService != null && playlist != null)
					{
						// Pause acts only when the row is the service's current track of this same
						// playlist.
						boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position));

						if (isCurrentTrack)
						{
							audioService.failedTrackCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position));

						if (isCurrentTrack)
						{
							audioService.failedTrackCount = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						// For the current track the player seeks to 0 and the cached progress is
						// reset; for any other track only the cached progress is reset, and only
						// when the cache service is bound. The list is redrawn when either reset
						// ran.
						boolean restartPlayer = false;
						boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position));
						if (isCurrentTrack)
						{
							audioService.failedTrackCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getTrackUri(position), 0);
							}
							restartPlayer = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getTrackUri(position), 0);
							restartPlayer = true;
						}

						if (restartPlayer)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
							}
							else
							{
								// Without a bound cache service, deletion is requested through a
								// DELETE intent.
								Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio277563_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Uses the static checker shared by all instances of this activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds the track info dialog, keeping its inflated view in trackInfoView for onPrepareDialog
	 * to fill, and the indeterminate progress dialog shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing with OK or by cancel clears showingTrackInfo, so the dialog is
						// not reopened after the next recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_PROGRESS_ID:
			{
				dialog = new ProgressDialog(this);

				ProgressDialog pd = (ProgressDialog)dialog;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so the next showDialog builds it afresh.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingTrackInfoItem = null;
							Audio277563.this.removeDialog(DIALOG_PROGRESS_ID);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A lookup still running is cancelled so its callback does not reach this finished
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// blinkTimer is stopped here; the services themselves are unbound in onStop.
		blinkTimer.stop();
		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Each pause stores the first fully visible row so refreshList can scroll back to it.
		saveListPosition();

		configChanging = false;
	}

	/**
	 * For the track info dialog, fills the title and shows or hides each optional section
	 * (heading, line and text) by whether its text is non-empty. For the progress dialog, starts
	 * the lookup that fits the pending item: remote for live streams, asset or local for files.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_ID)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty or missing title shows the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// trackInfoScrollY comes from onSaveInstanceState, so a recreated
							// dialog reopens at the same scroll; showTrackInfo sets it to 0 for a
							// newly opened dialog.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		else if (id == DIALOG_PROGRESS_ID)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// A live stream whose uri matches lastBadHtml skips the remote lookup and shows
				// the dialog with an empty result.
				if (item.trackType.isLiveStream())
				{
					if (isDifferentFromLastBad(item.uri))
					{
						// The item stays in pendingTrackInfoItem while the lookup runs so
						// onSaveInstanceState can store it.
						pendingTrackInfoItem = item;
						TrackInfoTaskCallback listener = new TrackInfoTaskCallback()
						{
							@Override
							public void onTaskCompleted(String trackUri, LookupResult metadata)
							{
								// a stream whose status page gave no result is not looked up again
								if (metadata == null || metadata == LookupResult.empty())
								{
									lastBadHtml = trackUri;
								}
								showTrackInfo(item, metadata);
							}
						};
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, LookupResult.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoTaskCallback listener = new TrackInfoTaskCallback()
					{
						@Override
						public void onTaskCompleted(String trackUri, LookupResult lookup)
						{
							showTrackInfo(item, lookup);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String assetPath = item.uri;
							// For example an item "a.mp3" with folder
							// "Audio277563/playlist_762363_633959_277563" opens
							// "Audio277563/playlist_762363_633959_277563/a.mp3"; an empty folder
							// leaves the bare uri.
							String folder = playlist != null ? playlist.folder : "Audio277563/playlist_762363_633959_277563";
							if (folder != null && !folder.equals(""))
							{
								assetPath = folder + "/" + assetPath;
							}
							// openFd throws IOException when the asset can't be opened, which
							// leads to the catch below.
							task.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							e.printStackTrace();

							trackInfoTask = null;
							// A failed open clears the lookup state and shows the dialog with null
							// metadata, so artist, album and year come out empty.
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						LocalInfoTask task = new LocalInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item, such as after the lookup was cancelled, the progress
				// dialog is removed instead of waiting.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_PROGRESS_ID);
						}
					});
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the action ids from handleStoragePermission, and
		// pendingTrackIndex still holds the track chosen when the request was made.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, including those passed to the
		// superclass.
		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's status decides the refresh: EXPANDED re-expands,
		// SAVED reloads a saved copy up to one day old, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.onRestart();

			// Get the playlist manager status
			PlaylistStatus status = Audio277563_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause sets the flag back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is stored only while a lookup is pending, and onCreate reads it back to decide
		// whether to accept any saved playlist age.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while one is still pending; both services are bound
		// together.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.Quasator.LaguJawa.audio.action.START", null, Audio277563.this, AudioService.class);
			intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only once per start; onStop unregisters it and
		// sets the field back to null.
		if (serviceReceiver == null)
		{
			IntentFilter filter = makeAudioServiceIntentFilter();
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = makeSetRingtoneServiceIntentFilter();
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = makePlaylistManagerIntentFilter();
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

		// The seek bar is refreshed at once, before any service connection arrives.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is saving or expanding, since that work writes the
		// same file.
		if (playlistExpandable)
		{
			// Save the list before quitting unless the playlist manager is saving or expanding it
			if (!Audio277563_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is included so a bind that has not connected yet is also undone.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Clearing these views makes later code look them up again; a null trackTitleView also
		// makes updateSeekBar set the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A background color of -1 leaves the control bar's color unchanged; the text color is passed
	 * on to applyToolbarColors, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// Set up music controls background color
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;

			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null)
			{
				controlBar.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play hands the activity's playlist to the service and starts at the playlist's
			// current index, or 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.failedTrackCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", index);
					intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = getAudioEventName();
					String eventAction = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist the step goes to the service;
				// otherwise only the playlist's current index moves and the rows are redrawn, with
				// no playback.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new mode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				RepeatMode mode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each.
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, reshuffles when
	 * switching to SHUFFLE, updates the indicator and stores the mode; prompt is shown as a toast
	 * when non-empty.
	 */
	private void setShuffleMode(ShuffleMode mode, String prompt)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when there is no activity playlist or its
                // order differs from the activity's, which holds after the shuffle above unless
                // both lists share one order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under PLAYLIST_MODE in the shared AudioActivity preferences, where
				// getShuffleMode reads it back; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
	}

	/**
	 * Same flow as setShuffleMode for repeat mode, except that the service gets the mode through
	 * its own setRepeatMode and nothing is reshuffled.
	 */
	private void setRepeatMode(RepeatMode mode, String prompt)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
	}

	/**
	 * Builds an empty playlist carrying the asset path, type, current modes and owner class,
	 * stores it in the manager with its static setPlaylist, and passes the resource array ids so
	 * the manager can expand, save and broadcast PLAYLIST_EXPANDED; the spinner runs until
	 * PlaylistManagerReceiver stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Quasator.LaguJawa.Audio277563.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277563_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio277563/playlist_762363_633959_277563";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio277563_PlaylistManager.setPlaylist(playlist);

		intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277563_track_files);
		intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277563_track_titles);
		intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277563_track_descriptions);
		intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277563_track_types);
		intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277563_playlist.json");
		intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the row stored by saveListPosition, or row 0 if none was stored.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			RecyclerView lv = recyclerView;
			if (lv.getAdapter() == null)
				lv.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277563));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)lv.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int firstVisibleIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(firstVisibleIndex);
			}

			if (playFirstTrackPending && (playlist != null) && (audioService != null))
			{
				final boolean playingPlaylist = (playlist.isSameAs(audioService.getPlaylist()));
				// && binds tighter than ||, so this reads: the player is stopped, or it is paused
				// while playing a different playlist.
				if ((audioService.isStopped()) || (audioService.isPaused()) && !playingPlaylist)
				{
					playTrackAt(0);
				}
				playFirstTrackPending = false;
			}
		}
	}

	/**
	 * Sets the current index, gets the item through the adapter, hands the playlist to the service
	 * and starts playback with TRACK_INDEX; an index with no item does nothing beyond moving the
	 * playlist's index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// recyclerView is used without a null check, so it must be set up by onCreate before any
		// track is played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.failedTrackCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio277563.this, audioService.getClass());
			intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", index);

			startService(intent);

			trackTitleView = null;
			// When the service is not bound, binding with the play intent makes onServiceConnected
			// run updateSeekBar later; a bound service gets it now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist isSameAs the activity's.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs the user's grant; below that it is always
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(Audio277563.this);
		}
		return true;
	}

	private boolean isCallSupported()
	{
		// A missing TelephonyManager counts as call support; only PHONE_TYPE_NONE, a device
		// without voice calls, returns false.
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// SHUFFLE only recolors the icon and keeps the drawable currently set.
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// ONE_TRACK switches to the repeat-one icon; the other modes use the plain
					// repeat icon and differ only in color.
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one button is visible: pause only when the player is playing and the playlist is
		// this activity's, play in every other case.
		boolean showPause = (playing && isPlayingPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to the text used in the error toasts of setRingtone.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only the ringtone, notification and alarm types are valid; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for the ringtone type only, that calls are supported; the
	 * first failing check shows its toast, otherwise SetRingtoneService gets the item, folder and
	 * type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (isCallSupported() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancel)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Records the pending action, then on OK opens the system screen for this package's
	 * WRITE_SETTINGS with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int actionId, int trackIndex)
	{
		pendingAction = actionId;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingAction = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Quasator.LaguJawa"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingAction = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingAction = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showToast(String prompt)
	{
		if ((prompt != null) && (prompt.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(prompt);
				toast.show();
			}
		}
	}

	/**
	 * Swaps the refresh item's action view for the progress layout; when the menu does not exist
	 * yet, the flag defers the start to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_view_progress);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	/**
	 * Clears any deferred start as well, so a later onCreateOptionsMenu does not restart the
	 * spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void applyToolbarColors(int textColor)
	{
		// -1 means derive the active color as the contrast of the toolbar theme's primary color;
		// with no toolbar theme the active color keeps its earlier value.
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = textColor;
		}

		// The inactive color equals the active one unless a toolbar theme exists, in which case it
		// is the dimmed form of the primary color.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			// Both indicators start in the inactive color; updateShuffleIndicator and
			// updateRepeatIndicator recolor them for the active modes.
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	private static String getAudioEventName()
	{
		return "audio_event";
	}

	/**
	 * These views are looked up lazily on first use; onStop clears seekBar and trackTitleView so
	 * they are found again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Looks the seek bar up again on every call and enables it only while the service plays this
	 * playlist. With a prepared player it sets max, progress and both times, where -1 shows
	 * "0:00", and while playing schedules progressRunnable one second later. The change listener
	 * is installed again on every call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int p = audioService.getCurrentPosition();
					if (p != -1)
					{
						seekBar.setProgress(p);
						setCurrentTime(TimeFormat.format(p));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					p = audioService.getDuration();
					if (p != -1)
					{
						setTotalTime(TimeFormat.format(p));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; progress set from code leaves fromUser
						// false.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Refreshes position and current time, then reposts itself every 1000 ms while the service
	 * reports playing, so the updates stop by themselves once the player pauses or stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time view between visible and invisible, using blinkVisible as
			// the phase.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The view is looked up lazily and a missing view makes the call a no-op; setTotalTime below
	 * works the same way.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is saved across recreation and compared with no_track by the broadcast
		// handling, so it is recorded even when the view is missing.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// With no row fully visible, 0 is stored instead, so the restore in refreshList
			// scrolls to the top.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
				firstVisibleIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null)
					{
						// Player state and current track index are stored in the same preferences
						// along with the scroll row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Reads REPEAT_MODE from the shared preferences with OFF as default; valueOf never returns
     * null and throws for an unknown name, so the fallback through playlist and service runs only
     * when the preferences object is null.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

    /**
     * The playlist is placed in the manager's static holder before the SAVE intent is sent, and
     * the manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Quasator.LaguJawa.Audio277563.PlaylistManager.action.SAVE", null, Audio277563.this, Audio277563_PlaylistManager.class);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277563_playlist.json");
		Audio277563_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

	@Override
	public void onItemClicked(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrackAt(position);

			String eventName = getAudioEventName();
			String eventAction = getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Each entry uses its action as group id and the track index as item id, which
		// onContextItemSelected decodes; the ringtone entry also needs call support, and track
		// info is added only when the item exists.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isCallSupported())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	// Music controls background color
	private int toolbarColor;

	/**
	 * Initial colors, replaced by applyToolbarColors from onCreate onward.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The trackInfo fields hold what the track info dialog shows; showTrackInfo fills them,
	 * onPrepareDialog reads them and they are saved across recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	String statusText;

	/**
	 * The item whose info is being fetched; non-null while a lookup runs and saved as a parcelable
	 * so a recreated screen can resume.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Stream URI for which no metadata lookup is attempted.
	 */
	volatile String lastBadHtml;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	private void startCacheSync()
	{
		// The cache is checked against the playlist once both services are connected.
		if (serviceBound && cacheBound && cacheSyncTask == null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	/**
	 * serviceBound is true once the audio service has connected; serviceBinding is true from a
	 * bind request until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_PROGRESS_ID = 3;
	private static final int DIALOG_TRACK_INFO_ID = 2;

	private boolean blinkVisible = false;

	/**
	 * A null url is never treated as different, so callers without a uri go down the no-lookup
	 * path.
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state at once on the calling thread, then on the main thread closes the
	 * progress dialog, fills the trackInfo fields and shows the info dialog. Stream status is
	 * shown only for live streams with a result other than LookupResult.empty().
	 */
	void showTrackInfo(final AudioItem item, final LookupResult metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS_ID);

					String newline = System.getProperty("line.separator");
					// LookupResult.empty() is compared by identity, so only that exact object
					// counts as no metadata; a file's tags show no stream status either.
					boolean hasStreamStatus = (metadata != null && metadata != LookupResult.empty() && item.trackType.isLiveStream());
					if (hasStreamStatus)
					{
						// For example a station titled "Radio" reporting song "Hit" gets a title
						// of "Radio", two line separators and then "Hit".
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline and any other value as online, followed
						// by current, unique, peak and maximum listeners and bitrate, each on its
						// own line.
						trackInfoShoutcast =
							((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Null metadata leaves artist, album and year as empty strings, which
					// onPrepareDialog hides.
					trackInfoArtist = metadata != null ? metadata.artist : "";
					trackInfoAlbum = metadata != null ? metadata.album : "";
					trackInfoYear = metadata != null ? metadata.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}
}
