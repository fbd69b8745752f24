/*
 * Plays soundboard audio as a service driven by intent actions that map onto the playback
 * operations of its AudioService superclass. Media-player preparation starts playback and
 * refreshes the notification. A replay while already playing restarts from the beginning. The
 * superclass playback and data callbacks are overridden as no-ops, and public getters expose the
 * action strings that callers can send back to the service.
 */
package com.Quasator.LaguJawa;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
  @Override
	final void requestAudioFocus() {
		// Skips the request when focus is already held. The state changes only if the helper
		// grants focus, so a refused request is tried again on the next call.
		if (focusState != FocusState.Focused) {
			if (focusHelper != null) {
				if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) focusState = FocusState.Focused;
			}
		}
	}

	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and unrecognised actions are ignored.
		if (intent != null) {
			String action = intent.getAction();
			if (PlayAction.equals(action)) {
				replay(intent);
			} else if (PauseAction.equals(action)) {
				pause(true);
			} else if (SkipAction.equals(action)) {
				skip();
			} else if (StopAction.equals(action)) {
				stop();
			} else if (RewindAction.equals(action)) {
				rewind();
			} else if (UrlAction.equals(action)) {
				playUrl(intent);
			} else if (PauseIfPlayingAction.equals(action)) {
				pauseIfPlaying();
			} else if (PlayIfPausedAction.equals(action)) {
				playIfPaused(intent);
			}
		}
		// The system does not recreate this service after killing it unless new intents are
		// pending.
		return START_NOT_STICKY;
	}
	
	/**
	 * Called when the media player finishes preparing. The state is set to Playing before the
	 * notification text is built, so a song titled "Rain" shows "Rain (" plus the localized
	 * playing string plus ")" before audio starts.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlayerState(PlayerState.Playing);

		String title = getSongTitle();
		title += " (" + getString(R.string.audio_notification_playing) + ")";
		updateNotification(title);
		
		startPlayer();
	}
	
	/**
	 * The soundboard needs no extra work for these superclass playback hooks.
	 */
	@Override
	protected final void onPlaybackStarted() {}
	
	@Override
	protected final void onPlaybackPaused() {}
	
	@Override
	protected final void onPlaybackSkipped() {}
	
	@Override
	protected final void onPlaybackStopped() {}

	@Override
	final int getAudioUsage() {
		// Usage and content type describe this stream as media playback of music.
		return AudioAttributes.USAGE_MEDIA;
	}
	
	@Override
	final int getContentType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}
	
	@Override
	protected final void onSourceChanged(String dataSource) {}

	@Override
	protected final void onDataChanged(String data, long songDuration) {}
	
	@Override
	final void replay(Intent intent) {
		// Rewinds to the start only while playing and only if the player supports seeking. The
		// superclass replay runs in either case.
		if (playerState == PlayerState.Playing
				&& player != null && player.canPerform(Player.Capability.SEEK_TO)) {
			player.seekTo(0);
		}
		super.replay(intent);
	}
	
	/**
	 * These strings are matched in onStartCommand and returned by the getters below.
	 */
	static private final String PlayAction = "com.Quasator.LaguJawa.soundboard.action.PLAY";
	static private final String PauseAction = "com.Quasator.LaguJawa.soundboard.action.PAUSE";
	static private final String SkipAction = "com.Quasator.LaguJawa.soundboard.action.SKIP";
	static private final String StopAction = "com.Quasator.LaguJawa.soundboard.action.STOP";
	static private final String RewindAction = "com.Quasator.LaguJawa.soundboard.action.REWIND";
	static private final String UrlAction = "com.Quasator.LaguJawa.soundboard.action.URL";
	static private final String PauseIfPlayingAction = "com.Quasator.LaguJawa.soundboard.action.PAUSE_IF_PLAYING";
	static private final String PlayIfPausedAction = "com.Quasator.LaguJawa.soundboard.action.PLAY_IF_PAUSED";
	
	public final String getPlayAction() {
		return PlayAction;
	}

	public final String getPauseAction() {
		return PauseAction;
	}

	public final String getStopAction() {
		return StopAction;
	}

	/**
	 * The next action maps to skip and the previous action maps to rewind.
	 */
	public final String getNextAction() {
		return SkipAction;
	}

	public final String getPreviousAction() {
		return RewindAction;
	}
}
