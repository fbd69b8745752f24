/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through AudioService and track caching through AudioCacheService.
 * Both services are bound in onStart and unbound in onStop, and the three broadcast receivers are
 * registered and unregistered in the same two methods; the player's broadcasts update the title,
 * seek bar and buttons. The playlist is either built at once from resource arrays or loaded or
 * expanded by Audio277558_PlaylistManager, which hands it back through its static current-playlist
 * slot and a broadcast. Shuffle and repeat modes live in a shared preferences file and are copied
 * onto the playlist and the service whenever they change. Context-menu rows lead to caching,
 * playback, sharing, setting a phone sound behind a two-step permission flow, or a track-info
 * lookup that runs from a progress dialog into an info dialog.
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
import android.telephony.TelephonyManager;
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

import com.Quasator.LaguJawa.AudioService.PlayerState;
import com.Quasator.LaguJawa.Playlist.RepeatMode;
import com.Quasator.LaguJawa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button and is passed to PlaylistAdapter
 * in refreshTrackList as both the row-click listener and the context-menu listener.
 */
public class Audio277558 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the player's state, position, now-playing text, track and error
	 * broadcasts, and unregistered in onStop, so it only updates the controls while the screen is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this screen's playlist, so a
			// service playing another playlist never changes these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.Quasator.LaguJawa.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE");
					intent.getIntExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);

					// PlayerState.valueOf needs the extra to hold the exact name of a PlayerState
					// constant; a missing extra or an unknown name throws instead of reaching the
					// default branch.
					switch (PlayerState.valueOf(state)) {
					// A new track is starting: the title is refreshed from the service, the pause
					// button is shown, any pause blinking is stopped with the time left visible,
					// and the position is reset to the start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// seekBar is set to null in onStop, so it is looked up again here before
						// the position is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop, except when it already shows the no-track
						// text, which is left in place.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Starting the blinker makes the current time flash while paused; the
					// Preparing, Stopped and Playing branches stop it again and leave the time
					// visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					// updateSeekBar reads the duration and position from the service again and
					// restarts the one-second progress updates if the service reports it is
					// playing.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
					}

					// Update whatever track components are currently visible.
					RecyclerView.Adapter adapter = trackList.getAdapter();

					// Rows are rebound after every state change so each one is redrawn against the
					// new player state.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same units as the seek bar's maximum, which
						// updateSeekBar sets from the service's duration, so the bar and the
						// formatted time stay in step.
						int progress = intent.getIntExtra("com.Quasator.LaguJawa.extra.SEEK_POSITION", 0);

						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				} else if ("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// A null or empty text becomes the no-track string; otherwise, while the
					// player is stopped, the text is blanked unless the title currently shows the
					// no-track string.
					String text = intent.getStringExtra("com.Quasator.LaguJawa.extra.NOW_PLAYING_TEXT");

					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						// Keep the title blank while the player is stopped.
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.Quasator.LaguJawa.broadcast.ERROR".equals(action)) {
					// A null message leaves the current title as it is; any other message replaces
					// the title until the next update.
					String message = intent.getStringExtra("com.Quasator.LaguJawa.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Both service connections call this method, so the task starts only when the second of the
	 * two services connects. The null check stops a second run while one exists; onStop cancels
	 * the task and clears the field, so a later rebind runs it again.
	 */
	private void startCacheState() {
		// The cache is checked against the playlist once both services are connected.
		if (serviceBound && cacheServiceBound && cacheStateTask == null) {
			cacheStateTask = new CacheStateTask();
			cacheStateTask.activity = this;
			cacheStateTask.execute();
		}
	}

	/**
	 * Brings the cache service's entries for this playlist in line with the player and the cache
	 * settings off the main thread, then redraws the list if any entry changed. The activity field
	 * must be set before execute, as startCacheState does.
	 */
	final class CacheStateTask extends AsyncTask<Object, Void, Object> {
		Audio277558 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast cannot fail.
			Boolean didChange = (Boolean) result;

			// A task cancelled by onStop never touches the list, even if it finished its scan.
			if ( ! isCancelled()) {
				if (didChange && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean didChange = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both cache settings are read once per run and used for every item.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With the player bound, the scan also syncs each entry's playing, streaming and
				// paused state; without it, the else branch only checks the downloaded flag.
				if (activity.audioService != null) {
					// When the service is playing a different playlist, AudioItem.empty() stands
					// in for the current item. No track here then matches isSameAs, and every
					// PLAYING or STREAMING entry is stopped.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = activity.playlist.size();

					// isCancelled is checked before every item, so cancelling from onStop ends a
					// long scan early.
					for (int i = 0; i < itemCount && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							// Against AudioItem.empty() this is false for every track, which is
							// how a different playlist in the service leaves no current track
							// here.
							boolean isCurrentTrack = item.isSameAs(currentItem);

							// Only uris known to the cache service go through the downloaded and
							// state checks below; the current-track check further down runs for
							// every item whether or not it is cached.
							if (activity.audioCacheService.contains(uri)) {
								// The item is in the cache.
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// Drop the downloaded flag when the cached file can't be used.
								if (cacheItem.downloaded && ! (cacheEnabled && activity.isCachedFileAvailable(uri))) {
									// For example, with caching turned off cacheEnabled is false,
									// so a downloaded entry loses its flag even if the file still
									// exists on disk.
									activity.audioCacheService.setDownloadComplete(uri, false);
									didChange = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued tracks are downloaded only when auto-download is on and
								// the track is downloadable and not a live stream, using the same
								// arguments as the download-only menu item, so nothing starts
								// playing. Starting a download does not set didChange.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// If the track is queued, start caching.
									if (item.isDownloadable()) {
										if ( ! item.trackType.isLiveStream()) {
											activity.audioCacheService.download(item.uri, false, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Stop tracks that are not the one currently playing.
									if ( ! isCurrentPlaylist || ! isCurrentTrack) {
										// For example, an entry still marked PLAYING while the
										// player has moved to another track is set to STOPPED
										// here, and the current track is then marked again below.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										didChange = true;
									}
								}
							}

							// Make sure the cache state is correct.
							if (isCurrentPlaylist && isCurrentTrack) {
								// Playing is checked before paused, and a playing stream is marked
								// STREAMING rather than PLAYING. didChange is set on every run
								// that finds the current track playing or paused, even when its
								// state was already right, so the list is redrawn.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										didChange = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										didChange = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									didChange = true;
								}
							}
						}
					}
				} else {
					// Without the player service, only the downloaded flag of each cached entry is
					// checked.
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.contains(uri)) {
								// The item is in the cache.
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// Drop the downloaded flag when the cached file can't be used.
								if (cacheItem.downloaded && ! (cacheEnabled && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setDownloadComplete(uri, false);
									didChange = true;
								}
							}
						}
					}
				}
			}
			// The Boolean result is read by onPostExecute to decide whether to redraw the list.
			return Boolean.valueOf(didChange);
		}
	}

	/**
	 * Handles the playlist manager's results for the LOAD and EXPAND requests sent by loadPlaylist
	 * and expandPlaylist, and stops the refresh spinner when an expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced: the service follows the
				// new object only if it had no playlist or held the old one, and after the
				// assignment isSameAs would be comparing with the new object instead.
				boolean setAsCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				// The manager returns its result through this static slot rather than in the
				// broadcast intent.
				Playlist loadedPlaylist = Audio277558_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Repeat and shuffle modes come from the preferences, overriding whatever was
					// stored with the loaded playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copy the playback state of the service's playlist to the new playlist object.
					copyPlaybackState(playlist);

					// Update the view.
					refreshTrackList();

					// Update the End of Playlist Action indicators.
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Save the playlist.
					savePlaylist();

					if (setAsCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.failedTrackCount = 0;
					}

					// update seek bar.
					updateSeekBar();

					// blinker
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlayerState() == PlayerState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved playlist was loaded, the playlist is rebuilt from the
				// resource arrays instead, and the answer arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded branch, except that there is no save here, because
				// expandPlaylist asks the manager to save after expanding.
				boolean setAsCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio277558_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copy the playback state of the service's playlist to the new playlist object.
					copyPlaybackState(playlist);

					// Update the view.
					refreshTrackList();

					// Update the End of Playlist Action indicators.
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (setAsCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.failedTrackCount = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist, so it never
				// stays running after an expansion ends.
				hideRefreshItem();
			} else if ("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, because valueOf throws on
				// any other string.
				String stateString = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS");

				if (stateString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateString);

					switch (status) {
					// Only a failed expansion ends the spinner; every other error status leaves
					// the screen unchanged.
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action is taken once the sound has been set.
			} else if ("com.Quasator.LaguJawa.SetRingtoneService.ERROR".equals(action)) {
				// Errors are ignored.
			}
		}
	}

	private static boolean firstRunFlag = true;
	/**
	 * One checker is shared by every instance of this screen through the static field.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	private static String getEventName() {
		return "audio_event";
	}
	private AudioCacheStore cacheStore;
	private boolean cacheServiceBound;
	/**
	 * -1 means the app-name resource is not yet known; onCreate fills in the default, which the
	 * share text then uses as its fallback title.
	 */
	int appNameResId = -1;
	/**
	 * This field and pendingTrackIndex carry a set-sound request through the write-settings screen
	 * and the storage permission dialog. The request type is 1, 2 or 3 (ringtone, notification,
	 * alarm), and -1 in either field means no request is pending. They are reset after every
	 * outcome.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private AudioService audioService;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved in
	 * the instance state, and compared with the no-track string by the receiver.
	 */
	private String statusText;
	/**
	 * A single toast is reused, so quick presses on shuffle or repeat replace its text instead of
	 * queueing several toasts.
	 */
	private Toast statusToast = null;
	/**
	 * Both tints are overwritten by applyThemeColors in onCreate and again when the toolbar swatch
	 * is ready; play, pause, previous, next, the title and the times use the active tint.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	private int toolbarColor;
	private SeekBar seekBar;

	/**
	 * Flipped on each blink tick; starting at false means the first tick hides the current time.
	 */
	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed and used to post dialog work from the track-info
	 * callbacks onto the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStateTask cacheStateTask;
	/**
	 * serviceBinding is set when bindService is called and, like serviceBound, cleared only in
	 * onStop, so onStart never binds twice while a bind is in progress or established.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * These flags decide which context-menu rows are added and whether the matching actions run;
	 * all of them start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * True when the resource arrays need the playlist manager to expand them; it selects the load,
	 * expand and save paths in onCreate, onRestart and onStop, and it survives recreation through
	 * the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is started as soon as both the service and the list are ready; it
	 * is cleared after one use.
	 */
	private boolean autoRefreshPending;
	private boolean retainingConfiguration;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Null until the options menu is built, or when the refresh item was removed; showRefreshItem
	 * then records startProgressWhenReady so the spinner is applied once the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up; both of its dismiss paths clear it, and it is saved
	 * so a recreated screen shows the dialog again.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the description in the track-info dialog; it is captured when the state is
	 * saved and reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while the progress dialog is up; it is saved as a
	 * parcelable so the lookup can restart after recreation.
	 */
	AudioItem pendingTrackInfoItem;

	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose lookup gave no result; such a stream is shown without
	 * metadata instead of being fetched again. It is volatile so a write from the lookup callback
	 * is visible to other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Request code for the system write-settings screen; it differs from the permission request
	 * codes 1 to 3 used by setSoundWithPermission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Once the player service connects, its playlist and this screen's playlist are reconciled,
	 * the seek bar, blinker and mode indicators are refreshed, and the cache scan is attempted.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// After a rebind the paused state is shown again by restarting the blinker.
			if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty copy of this playlist, that object is
				// adopted so both sides share one current index and state; a different non-empty
				// playlist in the service is left alone; an empty or missing one is replaced with
				// this screen's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's copy when it is the same playlist.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.failedTrackCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.failedTrackCount = 0;
					audioService.setAutoResume(false);
				}
				// A pending automatic start plays the first track only once the service exists.
				if (autoRefreshPending) {
					playTrackAt(0);
					autoRefreshPending = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
			startCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is given this screen's cache file name, and then the
	 * cache scan is attempted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio277558_cache.dat");
			startCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStore = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick toggles the visibility, so the time appears on every second tick while
				// the blinker runs.
				blinkOn = ! blinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// -1 means the service has no position; the bar still receives it and clamps
					// it to its minimum, while the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reposts itself only while the service is playing, so a pause or
					// stop ends the loop, and updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public final void onItemClicked(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The item id holds the playlist position and the group id selects the action, matching the
	 * menu.add calls in onCreateItemContextMenu; groups 11 to 19 are also handled here.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int itemIndex = item.getItemId();

		if (itemIndex != -1) {
			switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneMenuEnabled) {
					// Setting a sound needs the system write-settings permission first, then
					// external storage permission in setSoundWithPermission. The request type 1,
					// 2 or 3 is carried through both steps.
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2: // notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4: // share
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					// The share text is built from the row's title, artist, album, year and web
					// uri; an empty text falls back to the app title.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);

						if (selectedItem != null) {
							String text = buildNowPlayingText(selectedItem);

							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11: // download and play
				// Downloads only downloadable, non-live tracks. The third download argument
				// matches the AUTOPLAY extra of the fallback intent, so this row asks for playback
				// after download; without a bound cache service the same request goes out as a
				// DOWNLOAD intent that starts the service.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);

					if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, true);
						} else {
							Intent cacheIntent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // download only
				// Same as download and play, but with autoplay off in both the direct call and the
				// fallback intent.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);

					if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, false);
						} else {
							Intent cacheIntent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs a bound cache service; unlike download and delete there is no
				// fallback intent.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);

					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14: // play
				// Plays the row through playTrackAt, the same path as tapping the row.
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // play now
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only when the row is the current track of this playlist
				// inside the service, so they cannot stop a different track.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex)) {
					audioService.failedTrackCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex)) {
					audioService.failedTrackCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // go to beginning
				// For the current track the player seeks to 0 and the stored progress is reset;
				// for any other row only the stored progress is reset, so the next play starts at
				// the beginning. With no cache service and a non-current row nothing changes and
				// no redraw happens.
				if (audioService != null && playlist != null) {
					boolean recyclerViewNotified = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex)) {
						audioService.failedTrackCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
						}
						recyclerViewNotified = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
						recyclerViewNotified = true;
					}
					if (recyclerViewNotified) {
						RecyclerView.Adapter adapter = trackList.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete cached file
				// Deletes the cached copy directly when the cache service is bound, otherwise
				// through a DELETE intent that starts the service.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);

					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemIndex);

					if (trackItem != null) {
						pendingTrackInfoItem = trackItem;
						// Showing progress dialog 3 starts the lookup, because onPrepareDialog for
						// id 3 reads pendingTrackInfoItem and launches the matching task.
						showDialog(3);
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		} else {
			handled = false;
		}
		// Unhandled items, and a -1 id, fall through to the superclass.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277558_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: if writing is now allowed, the saved request
		// moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands this screen's playlist to the service and plays its current index, or
			// index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.failedTrackCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service holds this playlist it moves the track itself; otherwise only
				// the list's own cursor moves and the rows are redrawn, so nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = trackList.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved preference,
				// not on the playlist field.
				ShuffleMode mode = loadShuffleMode();

				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, again starting
				// from the saved preference.
				RepeatMode mode = loadRepeatMode();

				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Builds the controls and list, restores saved state, and then either starts a playlist load
	 * or expansion, waits for one already running, or builds the playlist at once from the
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoPending = false;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio277558_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; unlike the buttons it is used without a null
		// check.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		if (appNameResId == -1) {
			appNameResId = AppTitle.getDefaultResId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info lookup or dialog that was in progress forces a fresh playlist load
			// below.
			trackInfoPending = (pendingTrackInfoItem != null || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Reload the playlist right away if track info was showing or being fetched.
		autoRefreshPending = false;
		// A load already running, for example one started before recreation, is not restarted; its
		// broadcast will deliver the playlist.
		if ( ! Audio277558_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio277558_track_types, R.array.Audio277558_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is one day, so a saved playlist older than that is
				// reloaded. A value of 0 forces a reload.
				loadPlaylist( ! showingTrackInfo && ! trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that needs no expansion is built synchronously from the resource
				// arrays, without the playlist manager, and is shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.path = "Audio277558/playlist_762363_633959_277558";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio277558_track_files, R.array.Audio277558_track_titles, R.array.Audio277558_track_descriptions, R.array.Audio277558_track_types);

				trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		} else {
			// Only a fresh start recomputes the expandable flag; after recreation the saved values
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio277558_track_types, R.array.Audio277558_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio277558_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// This allows the volume to be adjusted with the volume control buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ad banner.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.setupBanner(this, adLayout);

		// Read once at creation from the default display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// This ensures we're using valid colors.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the spinner shown while the info is fetched. Both
	 * dismiss paths of dialog 2 clear showingTrackInfo so it is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: // track info
		{
			trackInfoView = LayoutInflater.from(Audio277558.this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Audio277558.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case 3: // progress while getting track info
		{
			ProgressDialog progressDialog = new ProgressDialog(Audio277558.this);

			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner cancels the running lookup, forgets the item, and
					// removes dialog 3 so it is created again next time; nothing happens if no
					// task is running.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is always shown in the toolbar when sharing is enabled; otherwise it is
		// removed from the menu.
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Only an expandable playlist keeps the refresh item; if an expansion started before the
		// menu existed, its spinner is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each row added here uses the same group id that onContextItemSelected switches on, and the
	 * position as its item id; the ringtone row appears only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Cancels a running info lookup and stops the blinker so its runnable does not keep touching
	 * the views after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		blinkController.stop();
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		// Repeat items need a playlist; without one they are passed to the superclass.
		if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.shuffle_mode_on) {
			// Shuffle items apply the mode but report unhandled, so super.onOptionsItemSelected
			// receives them too.
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// The list's scroll position and state are saved before the playlist is rebuilt, so
			// refreshTrackList can scroll back to the same place.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.share) {
			String text = "";

			// A prepared player supplies the share text from its now-playing text, plus the uri
			// when the item is a web url. Otherwise the playlist's current item is used, and the
			// app title is the last fallback. For example, a now-playing text of "Song" and a web
			// item give the listening_to text for "Song", a space, and the uri.
			if (audioService != null && audioService.isPrepared()) {
				String trackName = audioService.getNowPlayingText();

				if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isWebUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			} else if (playlist != null) {
				int index = playlist.getCurrentIndex();

				if (index != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
		} else {
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list's scroll position, player state and current index every time the screen
	 * leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each optional field (artist, album, year, stream status,
		// description) shows its heading, divider and text only when the value is non-empty, and
		// hides all three otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (trackTitleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitleView.setText(trackInfoTitle);
					} else {
						trackTitleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeadingView != null) {
						trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumLineView != null) {
						trackInfoAlbumLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumTextView != null) {
						trackInfoAlbumTextView.setText(trackInfoAlbum);
						trackInfoAlbumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoAlbumHeadingView != null) {
						trackInfoAlbumHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoAlbumLineView != null) {
						trackInfoAlbumLineView.setVisibility(View.GONE);
					}
					if (trackInfoAlbumTextView != null) {
						trackInfoAlbumTextView.setVisibility(View.GONE);
					}
				}
				View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoYearHeadingView != null) {
						trackInfoYearHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearLineView != null) {
						trackInfoYearLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearTextView != null) {
						trackInfoYearTextView.setText(trackInfoYear);
						trackInfoYearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoYearHeadingView != null) {
						trackInfoYearHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoYearLineView != null) {
						trackInfoYearLineView.setVisibility(View.GONE);
					}
					if (trackInfoYearTextView != null) {
						trackInfoYearTextView.setVisibility(View.GONE);
					}
				}
				View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoShoutcastHeadingView != null) {
						trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastLineView != null) {
						trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastTextView != null) {
						trackInfoShoutcastTextView.setText(trackInfoShoutcast);
						trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoShoutcastHeadingView != null) {
						trackInfoShoutcastHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastLineView != null) {
						trackInfoShoutcastLineView.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastTextView != null) {
						trackInfoShoutcastTextView.setVisibility(View.GONE);
					}
				}
				View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDescriptionHeadingView != null) {
						trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionLineView != null) {
						trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionTextView != null) {
						trackInfoDescriptionTextView.setText(trackInfoDescription);
						trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because a scroll view clamps scrollTo to its
							// content size, which is not known until the dialog has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoDescriptionHeadingView != null) {
						trackInfoDescriptionHeadingView.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionLineView != null) {
						trackInfoDescriptionLineView.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionTextView != null) {
						trackInfoDescriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// This final copy is captured by the callbacks, so a later change to
			// pendingTrackInfoItem does not change which item the result is shown for.
			final AudioItem settingInfoOnItem = pendingTrackInfoItem;

			if (settingInfoOnItem != null) {
				// Live streams are looked up remotely unless their uri matches the last failed
				// lookup; assets are read through an asset file descriptor; any other item is
				// looked up from its uri.
				if (settingInfoOnItem.trackType.isLiveStream()) {
					if (isNewHtml(settingInfoOnItem.uri)) {
						pendingTrackInfoItem = settingInfoOnItem;
						TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
							@Override
							public void onTaskCompleted(String trackUri, LookupResult info) {
								// a stream whose status page gave no result is not looked up again
								if (info == null || info == LookupResult.empty()) {
									lastBadHtml = trackUri;
								}
								showTrackInfo(settingInfoOnItem, info);
							}
						};
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

						trackInfoTask = remoteTask;
						remoteTask.execute(settingInfoOnItem.uri);
					} else {
						// The stream matches the last failed lookup, so show the item without metadata.
						showTrackInfo(settingInfoOnItem, LookupResult.empty());
					}
				} else {
					pendingTrackInfoItem = settingInfoOnItem;
					TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
						@Override
						public void onTaskCompleted(String trackUri, LookupResult info) {
							showTrackInfo(settingInfoOnItem, info);
						}
					};
					if (settingInfoOnItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);

						trackInfoTask = assetTask;
						try {
							String fromUri = settingInfoOnItem.uri;
							String folder = playlist != null ? playlist.folder : "Audio277558/playlist_762363_633959_277558";
							// For example, folder "music/set" and uri "one.mp3" give
							// "music/set/one.mp3"; a null or empty folder leaves the uri alone.
							String path = (folder != null && ! "".equals(folder) ? folder + "/" + fromUri : fromUri);

							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// openFd throws when the asset is missing or stored compressed; the
							// lookup state is then cleared and the spinner removed.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Removing the dialog is posted so it runs after this onPrepareDialog
							// call has returned.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Audio277558.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						LocalInfoTask localTask = new LocalInfoTask(listener);

						trackInfoTask = localTask;
						localTask.execute(settingInfoOnItem.uri);
					}
				}
			} else {
				// With no item to look up, for example after recreation without a saved item, the
				// spinner is removed and an error is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio277558.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Each time the menu opens, the shuffle and repeat radio items are checked from the saved
	 * preferences; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				MenuItem submenuItem = submenu.findItem((loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				RepeatMode mode = loadRepeatMode();
				int submenuItemId;

				switch (mode) {
				case OFF:
					submenuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					submenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					submenuItemId = R.id.repeat_mode_all;
					break;
				default:
					submenuItemId = R.id.repeat_mode_off;
				}
				MenuItem submenuItem = submenu.findItem(submenuItemId);

				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types used by setSoundWithPermission, and the track
		// index comes from the pending field saved there.
		boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		switch (requestCode) {
		case 1:
			if (granted) {
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (granted) {
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (granted) {
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared for every request code, including those passed on to the
		// superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's saved status decides what happens on return:
	 * EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio277558_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The retaining flag is set here and cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog is showing; otherwise the
		// previous value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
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
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the service.
		if ( ! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			// The player service is bound with its START action intent; the cache service is bound
			// right after with a plain intent, and each connection callback then calls
			// startCacheState.
			Intent startIntent = new Intent("com.Quasator.LaguJawa.audio.action.START", null, Audio277558.this, AudioService.class);

			startIntent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive the broadcasts.
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered once per start and is unregistered and
			// cleared in onStop.
			IntentFilter intentToReceiveFilter = new IntentFilter("com.Quasator.LaguJawa.broadcast.STATE_CHANGED");

			intentToReceiveFilter.addAction("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentToReceiveFilter.addAction("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED");
			intentToReceiveFilter.addAction("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED");
			intentToReceiveFilter.addAction("com.Quasator.LaguJawa.broadcast.ERROR");
			intentToReceiveFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentToReceiveFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentToReceiveFilter3 = new IntentFilter("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET");

			intentToReceiveFilter3.addAction("com.Quasator.LaguJawa.SetRingtoneService.ERROR");
			intentToReceiveFilter3.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentToReceiveFilter3);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentToReceiveFilter5 = new IntentFilter("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentToReceiveFilter5.addAction("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentToReceiveFilter5.addAction("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentToReceiveFilter5.addAction("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentToReceiveFilter5.addAction("com.Quasator.LaguJawa.Audio277558.PlaylistManager.broadcast.ERROR");
			intentToReceiveFilter5.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentToReceiveFilter5);
			}
		}
		// Refreshes the seek bar at once, with the values from before the service connects;
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving.
		if (playlistExpandable) {
			if ( ! Audio277558_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinding while a bind is still in progress is allowed, since bindService has already
		// been called; both flags are cleared together.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views forces setTrackTitle and updateSeekBar to look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A background of -1 means no colour was found, so the controls keep their background; the
	 * text colour goes to applyThemeColors, which treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsBackground != null) {
				controlsBackground.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the "listening to" text for an item. With a title, any artist, album and year go in
	 * brackets separated by commas, and a web item's uri is appended. Without a title the uri
	 * alone is used. For example, title "Song", artist "A" and year "Y" give "Song (A, Y)". A null
	 * item gives the template with an empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				text = itemTitle;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isWebUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				itemTitle = item.uri;
				if (itemTitle != null && itemTitle.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request as pending, then asks for external-storage permission if it is missing,
	 * showing a rationale dialog first when the system asks for one. The request code is the
	 * request type, so onRequestPermissionsResult can map it back to a sound type. When permission
	 * is already held, the sound is set at once and the request is cleared.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The type is read from the pending field when OK is pressed, so it
							// still holds the value stored when the dialog was shown.
							ActivityCompat.requestPermissions(Audio277558.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Clear retained state so we don't reactivate.
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			switch (requestType) {
			case 1:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is younger than the given
	 * age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.Quasator.LaguJawa.Audio277558.PlaylistManager.action.LOAD", null, Audio277558.this, Audio277558_PlaylistManager.class);

		serviceIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277558_playlist.json");
		serviceIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * False for a null uri, so a live stream without a uri is never looked up remotely.
	 */
	private boolean isNewHtml(String trackUri) {
		return (trackUri != null && ! trackUri.equals(lastBadHtml));
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty; otherwise it checks
	 * that the file at the cache path for the uri exists.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Stores the request as pending and confirms with the user before opening the system
	 * write-settings screen; the result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
	 * Cancel, back and dismiss all clear the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int index) {
		pendingRequestType = requestType;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.Quasator.LaguJawa"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Clear retained state so we don't reactivate.
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 this permission is granted at install time, so only newer versions ask the
	 * system.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Always looks up the seek bar again. The bar is enabled only while the service holds this
	 * playlist; when the player is prepared, its maximum is the duration, its progress and time
	 * texts come from the service, and the one-second updates start if playing. Only user drags
	 * seek the player.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means the title has not been shown since onStop or a new
					// play, so it is set from the service here.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int value = audioService.getCurrentPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormat.format(value));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					value = audioService.getDuration();
					if (value != -1) {
						setTotalTimeText(TimeFormat.format(value));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The play and pause buttons follow the service's playing flag each time the bar
				// is refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Moves the player's position and state onto a newly loaded copy of the playlist, then gives
	 * that copy to the service. For example, if the service's playlist is on item X at index 3 and
	 * the new copy holds X at 5, the copy's current index becomes 5. A service holding a different
	 * playlist returns early, and its playlist is left untouched.
	 */
	private void copyPlaybackState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.logDebugInfo();
				if ( ! servicePlaylist.isIdenticalTo(playlist)) {
					// Only a copy of the same playlist can take over the current track.
					if ( ! servicePlaylist.isSameAs(newPlaylist)) {
						// Returning here skips the setPlaylist call at the end, so the service
						// keeps playing its own playlist.
						return;
					}
					// The service's own index is used when it points at the item being played;
					// otherwise the item is searched for in the new copy, first as an item and
					// then by uri.
					int position = servicePlaylist.getCurrentIndex();

					if (position == -1 || ! AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							// Find the corresponding track in the new playlist.
							position = newPlaylist.indexOfItem(item);
							if (position == -1) {
								// Try a match by URI.
								position = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							position = -1;
						}
					}
					// An index of -1, or one not in the new copy, leaves the copy's current index
					// as it was.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// Now we can copy the playback state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached whenever the service is bound and the method did not return early, including
			// when the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.failedTrackCount = 0;
		}
	}

	/**
	 * Hands the manager an empty playlist that already carries the folder, type, modes and owner,
	 * then sends the resource array ids for it to fill in and save. The spinner runs until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.Quasator.LaguJawa.Audio277558.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277558_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

		playlistBuilder.path = "Audio277558/playlist_762363_633959_277558";
		playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		// The shell must be in the manager's static slot before startService, because the manager
		// works on that slot.
		Audio277558_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		serviceIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277558_track_files);
		serviceIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277558_track_titles);
		serviceIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277558_track_descriptions);
		serviceIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277558_track_types);
		serviceIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277558_playlist.json");
		serviceIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshItem();
	}

	/**
	 * The playlist is put in the manager's static slot before the SAVE intent is sent, because the
	 * manager saves whatever that slot holds.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.Quasator.LaguJawa.Audio277558.PlaylistManager.action.SAVE", null, Audio277558.this, Audio277558_PlaylistManager.class);

		serviceIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277558_playlist.json");
		Audio277558_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Creates the adapter on first use, with this activity as its click and context-menu listener,
	 * and otherwise only swaps in the new playlist. It then scrolls back to the row saved by
	 * savePlaylistState, and runs a pending automatic start.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, Audio277558.this, Audio277558.this, playlist, R.layout.audio_list_row_audio277558));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

			if (sharedPrefs != null) {
				int position = sharedPrefs.getInt("listIndex", 0);

				if (trackLayoutManager != null) {
					trackLayoutManager.scrollToPosition(position);
				}
			}
			if (autoRefreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// The automatic start plays track 0 only if the service is stopped, or paused on a
				// different playlist, so a playlist already playing is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrackAt(0);
				}
				autoRefreshPending = false;
			}
		}
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. valueOf throws if the stored string is not a
	 * RepeatMode name. The playlist, service and OFF fallbacks apply only when the preferences
	 * object is null.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			mode = RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup for shuffle under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			mode = ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void savePlaylistState() {
		if (trackLayoutManager != null) {
			// NO_POSITION means no row is fully visible, and that is stored as 0.
			int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			// The row index goes into this screen's own preferences, separate from the shared file
			// that holds the modes; commit writes synchronously.
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shuffles this screen's playlist, then updates the service's playlist; that list is shuffled
	 * only when hasSameOrder says its order differs, so one list is not shuffled twice. The mode
	 * is then shown, saved and reported.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences sharedPrefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the indicator, then saves it so
	 * loadRepeatMode returns it next time.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences sharedPrefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, that the device has telephony. It then
	 * sends the item, folder and type to SetRingtoneService, whose outcome broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(Audio277558.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio277558.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(Audio277558.this, SetRingtoneService.class);

							serviceIntent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(Audio277558.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio277558.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio277558.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS take the active tint and differ only by icon; OFF and any other
	 * value take the inactive tint with the plain repeat icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (mode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (mode) {
			// SHUFFLE only changes the tint and keeps whatever icon is already set.
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button passed to onClick.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener finishedListener, DialogInterface.OnCancelListener canceledListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, finishedListener).setNegativeButton(android.R.string.cancel, finishedListener).setOnCancelListener(canceledListener).create().show();
	}

	/**
	 * With no menu item yet, the request is remembered in startProgressWhenReady, which
	 * onCreateOptionsMenu applies and the saved state keeps.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_view_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The list's cursor moves even if nothing plays. Playback starts only when the adapter has an
	 * item at the position and the service is bound; the service then gets this playlist and a
	 * play intent for that index. If the service is not marked bound, it is bound with the same
	 * intent; otherwise the seek bar is refreshed.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem selectedItem = (adapter != null ? adapter.getItem(position) : null);

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.failedTrackCount = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio277558.this, audioService.getClass());
			serviceIntent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Clearing the view makes the next updateSeekBar refresh the title from the service.
			trackTitleView = null;
			if ( ! serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it survives recreation and
	 * is restored in onCreate.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button replaces play only while playing this screen's playlist; in every case
		// exactly one of the two is visible.
		boolean showPause = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		String typeName;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * With -1, the active tint is the contrast colour of the toolbar theme's primary colour;
	 * otherwise the given colour is used. The inactive tint is that primary colour dimmed against
	 * the active tint, or the active tint itself when the theme attribute is missing.
	 */
	private void applyThemeColors(int color) {
		int themeResId;

		if (color == -1) {
			themeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeTint = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, themeResId));
			}
		} else {
			activeTint = color;
		}
		inactiveTint = activeTint;
		themeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getPrimaryColor(this, themeResId), activeTint);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
		// apply the active tint when their mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then given each new message.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Called by the lookup tasks with their result. The task and pending item are cleared right
	 * away, while the dialog work is posted to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem settingInfoOnItem, final LookupResult info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// With no result, only the item's title is shown and the stream status text is
					// empty; artist, album and year come out empty too.
					if (info == null || info == LookupResult.empty()) {
						trackInfoTitle = settingInfoOnItem.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");

						// A stream's song title goes below the item title after a blank line.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = settingInfoOnItem.title + newLine + newLine + info.getSongTitle();
						} else {
							trackInfoTitle = settingInfoOnItem.title;
						}
						// A non-zero status shows the stream as online; listener, peak, maximum
						// and bitrate lines follow, each on its own line.
						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = settingInfoOnItem.description;
					// Each new result starts the description at the top, and setting
					// showingTrackInfo before showDialog lets onPrepareDialog fill in the fields.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(settingInfoOnItem.uri);
				}
			});
		}
	}

}
