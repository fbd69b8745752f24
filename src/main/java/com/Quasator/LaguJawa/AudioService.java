package com.Quasator.LaguJawa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service that the playlist screens bind and send actions to. It plays its playlist
 * through Android's MediaPlayer with audio focus, shows a notification while it plays, and
 * broadcasts its state, its now playing text, seeks and errors to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * The state is also copied into the playlist and broadcast by name in STATE_CHANGED.
	 */
	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	enum FocusState {
		NoFocus, CanDuck, Focused
	}

	private static final String ACTION_PLAY = "com.Quasator.LaguJawa.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.Quasator.LaguJawa.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.Quasator.LaguJawa.audio.action.STOP";
	private static final String ACTION_NEXT = "com.Quasator.LaguJawa.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.Quasator.LaguJawa.audio.action.PREVIOUS";
	/**
	 * Broadcast action and extra names are built on these prefixes, for example BROADCAST +
	 * "ERROR".
	 */
	private static final String BROADCAST = "com.Quasator.LaguJawa.broadcast.";
	private static final String EXTRA = "com.Quasator.LaguJawa.extra.";
	private static final String CHANNEL_ID = "audio";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * How many tracks failed in a row. A screen that hands over a playlist sets it back to 0.
	 */
	public int failedTrackCount;
	PlayerState playerState = PlayerState.Stopped;
	Player player;
	FocusState focusState = FocusState.NoFocus;
	FocusHelper focusHelper;

	private Playlist playlist;
	private AudioItem currentItem;
	private boolean autoResume;

	/**
	 * The MediaPlayer, which also tells what it can do with the source it has prepared.
	 */
	static class Player extends MediaPlayer {
		enum Capability {
			SEEK_TO
		}

		/**
		 * Set only by onPrepared and cleared by reset, so it holds only while a source is
		 * prepared.
		 */
		private boolean prepared;

		Player(final OnPreparedListener listener) {
			// The wrapper marks the player as prepared before the service's own onPrepared runs.
			setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					listener.onPrepared(mp);
				}
			});
		}

		@Override
		public void reset() {
			prepared = false;
			super.reset();
		}

		/**
		 * A live stream has no duration, and cannot seek.
		 */
		boolean canPerform(Capability capability) {
			// Every capability needs a prepared source with a positive duration.
			return prepared && getDuration() > 0;
		}
	}

	/**
	 * Asks the system for audio focus on the service's behalf.
	 */
	static class FocusHelper {
		private final AudioManager audioManager;
		private final AudioManager.OnAudioFocusChangeListener listener;

		FocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
			audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
			this.listener = listener;
		}

		boolean requestFocus(int streamType) {
			// True only when the system grants the focus.
			return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager.abandonAudioFocus(listener);
		}
	}

	/**
	 * Another app's sound pauses playback or lowers its volume. A short loss resumes it when the
	 * focus comes back, unless the user paused meanwhile.
	 */
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int change) {
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
				// Back to full volume after a duck.
				player.setVolume(1f, 1f);
				if (autoResume && playerState == PlayerState.Paused) {
					resume();
				}
			} else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				focusState = FocusState.CanDuck;
				// Ducked to 20% volume while another app plays a short sound.
				player.setVolume(0.2f, 0.2f);
			} else {
				focusState = FocusState.NoFocus;
				// Only AUDIOFOCUS_LOSS_TRANSIENT pauses with autoResume on. A permanent loss
				// counts as a user pause and does not resume.
				pause(change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		player = new Player(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		focusHelper = new FocusHelper(this, focusListener);
	}

	@Override
	public void onDestroy() {
		// Frees the native player. The service is ending, so focus and the foreground notification
		// go too.
		player.release();
		focusHelper.abandonFocus();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Plays (the TRACK_INDEX extra), pauses, stops, or moves to the next or previous track. The
	 * START action only starts the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or any other action such as START, does nothing here.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			replay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause(true);
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			skip();
		} else if (ACTION_PREVIOUS.equals(action)) {
			rewind();
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Whether playback resumes when audio focus comes back.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/**
	 * A track is loaded: playing or paused.
	 */
	public boolean isPrepared() {
		return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
	}

	/**
	 * The track comes over the network.
	 */
	public boolean isStreaming() {
		// True for any web URL, whether it is a file or a live stream.
		return currentItem != null && currentItem.isWebUrl();
	}

	/**
	 * In milliseconds, or -1 when no track is loaded.
	 */
	public int getCurrentPosition() {
		// Also -1 while Stopped or Preparing.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared() && player.canPerform(Player.Capability.SEEK_TO)) {
			player.seekTo(position);
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/**
	 * The track last played, or null before the first.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	String getSongTitle() {
		if (currentItem == null) {
			return "";
		}
		// An empty or null title falls back to the uri.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * The title, then the album, artist and year that are known; empty before the first track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		String details = "";
		for (String detail : new String[]{currentItem.album, currentItem.artist, currentItem.year}) {
			if (detail != null && detail.length() > 0) {
				// Album "X", no artist and year "Y" give "Title (X, Y)".
				details += (details.length() > 0 ? ", " : "") + detail;
			}
		}
		return details.length() > 0 ? getSongTitle() + " (" + details + ")" : getSongTitle();
	}

	/**
	 * Plays the track at the intent's TRACK_INDEX. Without one, or with the paused track's, a
	 * paused track resumes and a stopped service plays the current track (else the first).
	 */
	void replay(Intent intent) {
		// -1 means that no index was given.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		if (playlist == null) {
			return;
		}
		// The paused track, or no index, resumes where it stopped instead of restarting.
		if (playerState == PlayerState.Paused && (index < 0 || AudioItem.areSame(playlist.getItem(index), currentItem))) {
			resume();
		} else if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			playCurrentTrack();
		} else if (playerState == PlayerState.Stopped
				&& (playlist.getCurrentItem() != null || playlist.moveToNext(Playlist.AdvanceReason.MANUAL))) {
			playCurrentTrack();
		}
	}

	/**
	 * Plays the intent's data URL as a playlist of its own.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			String[] type = {AudioItem.TrackType.FILE.name()};
			// A playlist with a single FILE track. The failure count restarts, as for any new
			// playlist.
			setPlaylist(new Playlist.PlaylistExpander(url, url).expand(new String[]{url}, new String[]{url}, new String[]{""}, type).toPlaylist());
			failedTrackCount = 0;
			playlist.setCurrentIndex(0);
			playCurrentTrack();
		}
	}

	/**
	 * A pause the user did not ask for (a short loss of audio focus) resumes when focus returns.
	 */
	void pause(boolean byUser) {
		if (playerState == PlayerState.Playing) {
			player.pause();
			// A user pause clears autoResume. A pause from focus loss sets it.
			autoResume = !byUser;
			setPlayerState(PlayerState.Paused);
			onPlaybackPaused();
		}
	}

	void pauseIfPlaying() {
		pause(true);
	}

	void playIfPaused(Intent intent) {
		if (playerState == PlayerState.Paused) {
			replay(intent);
		}
	}

	private void resume() {
		setPlayerState(PlayerState.Playing);
		startPlayer();
	}

	void skip() {
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
			onPlaybackSkipped();
			playCurrentTrack();
		}
	}

	void rewind() {
		if (playlist != null && playlist.moveToPrevious()) {
			playCurrentTrack();
		}
	}

	void stop() {
		if (playerState != PlayerState.Stopped) {
			// Returns the MediaPlayer to idle and clears the prepared flag.
			player.reset();
			autoResume = false;
			setPlayerState(PlayerState.Stopped);
			onPlaybackStopped();
		}
		// Even when already stopped, focus and the foreground are dropped and the service stops
		// itself.
		focusHelper.abandonFocus();
		focusState = FocusState.NoFocus;
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Loads the playlist's current track: an asset of the playlist folder, a local file or a URL.
	 */
	private void playCurrentTrack() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		currentItem = item;
		// A used MediaPlayer must be reset before setDataSource. Reset also clears the prepared
		// flag.
		player.reset();
		// Stays Preparing until onPrepared or onError follows prepareAsync.
		setPlayerState(PlayerState.Preparing);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			// AudioAttributes exist from Lollipop. Older systems take a stream type instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				player.setAudioAttributes(new AudioAttributes.Builder().setUsage(getAudioUsage()).setContentType(getContentType()).build());
			} else {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
				// An asset is read through its descriptor with its own offset and length.
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer allows the caller to close the descriptor as soon as setDataSource
				// returns.
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			onSourceChanged(item.uri);
			// Prepares off the main thread. The result arrives in onPrepared or onError.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// Setup failures take the same path as player errors, so the next track is tried.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlayerState(PlayerState.Playing);
		// The first prepared track puts the service in the foreground.
		updateNotification(getSongTitle());
		startPlayer();
	}

	void startPlayer() {
		// Focus is requested on each start unless it is already held.
		requestAudioFocus();
		player.start();
		// A track that starts ends the run of failures.
		failedTrackCount = 0;
		onPlaybackStarted();
		onDataChanged(getSongTitle(), player.getDuration());
	}

	/**
	 * A finished track moves on by the playlist's repeat and shuffle modes; at the end it stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When moveToNext finds no next track, playback stops.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			playCurrentTrack();
		} else {
			stop();
		}
	}

	/**
	 * Reports the track that cannot be played and moves on to the next one, until each track of
	 * the playlist has failed in turn.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, getSongTitle())));
		// The count rises before the check. With 3 tracks, the first and second failures move on,
		// and the third (3 < 3 is false) stops.
		if (playlist != null && ++failedTrackCount < playlist.size() && playlist.moveToNext(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			playCurrentTrack();
		} else {
			stop();
		}
		// True marks the error as handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			// Screens that read the playlist see the same state as the broadcast.
			playlist.playerState = state;
		}
		Intent changed = broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name());
		if (currentItem != null) {
			changed.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		}
		sendBroadcast(changed);
	}

	private Intent broadcast(String name) {
		// setPackage keeps these broadcasts inside this app.
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
	}

	void requestAudioFocus() {
		// If focus is refused, the state stays as it was, and the next start asks again.
		if (focusState != FocusState.Focused && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	/**
	 * Keeps the service in the foreground with a notification that shows the text.
	 */
	void updateNotification(String text) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Needed from Android O. Creating a channel with an existing id does not add a second
			// one.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// Each call replaces the notification that has the same id.
		startForeground(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build());
	}

	/**
	 * The usage of the audio attributes.
	 */
	int getAudioUsage() {
		return AudioAttributes.USAGE_MEDIA;
	}

	/**
	 * The content type of the audio attributes.
	 */
	int getContentType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	/**
	 * These hooks are empty here, for subclasses.
	 */
	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackSkipped() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onSourceChanged(String dataSource) {
	}

	protected void onDataChanged(String data, long songDuration) {
	}
}
