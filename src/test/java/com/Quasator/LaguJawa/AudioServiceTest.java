/*
 * Tests AudioService and SoundboardService by building each one, binding it as a screen would, and
 * giving it Audio277552's three-track playlist. Start commands are then sent, and the
 * STATE_CHANGED and other broadcasts, the foreground notification and the player state are
 * checked. The shadow media player decodes every source as one second long, so advancing the main
 * looper 1000 ms plays a track to its end. Each send first clears the recorded broadcasts, so
 * states() reports only what that command caused.
 */
package com.Quasator.LaguJawa;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.Quasator.LaguJawa.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<? extends AudioService> controller;
	private int startId;

	@Before
	public void everyTrackDecodesAsOneSecond() {
		// MediaInfo(1000, 0) gives each source a duration of 1000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Binds the service as a screen does, and hands it Audio277552's playlist.
	 */
	private AudioService bind(Class<? extends AudioService> type) {
		Intent start = new Intent("com.Quasator.LaguJawa.audio.action.START", null, app, type);
		controller = Robolectric.buildService(type, start).create();
		// onBind returns a ServiceBinder, and its serviceReference gives back the service
		// instance.
		AudioService service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceReference.get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio277552/playlist_762363_633959_277552";
		// Expands the titles "Lagu 1.1" to "Lagu 1.3" from Audio277552's resource arrays.
		service.setPlaylist(expander.addTracks(app, R.array.Audio277552_track_files, R.array.Audio277552_track_titles,
				R.array.Audio277552_track_descriptions, R.array.Audio277552_track_types).build());
		// Starts with no failed tracks and with auto resume off.
		service.failedTrackCount = 0;
		service.setAutoResume(false);
		return service;
	}

	private void send(AudioService service, String action, int trackIndex) {
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative index sends no TRACK_INDEX extra, for commands that take none.
		if (trackIndex >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		// Runs the work the command posted, such as preparing and starting the player.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals("com.Quasator.LaguJawa.broadcast.STATE_CHANGED")) {
				// Every state broadcast must carry the default category.
				assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		return states;
	}

	private Intent sent(String broadcast) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().equals("com.Quasator.LaguJawa.broadcast." + broadcast)) {
				return intent;
			}
		}
		// Gives null when no such broadcast was sent since the last clear.
		return null;
	}

	private void playToTheEnd() {
		shadowOf(app).clearBroadcastIntents();
		// 1000 ms is exactly one track as decoded here, so the completion handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void theScreensActionsPlayPauseStopAndMoveThroughThePlaylist() {
		AudioService service = bind(AudioService.class);
		// Index 1 is the second track, "Lagu 1.2".
		send(service, service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Lagu 1.2", sent("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals("Lagu 1.2", ((AudioItem) sent("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
		assertTrue(service.isPlaying() && service.isPrepared());
		assertEquals(1000, service.getDuration());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Lagu 1.2", notification.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(shadowOf(app.getSystemService(android.media.AudioManager.class)).getLastAudioFocusRequest());

		service.seekTo(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(400, sent("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
		assertEquals(400, service.getCurrentPosition());

		send(service, service.getPauseAction(), -1);
		assertEquals(Arrays.asList("Paused"), states());
		// Resuming keeps position 400 and skips "Preparing" because the track is already prepared.
		send(service, service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Playing"), states());
		assertEquals(400, service.getCurrentPosition());

		// Next moves from index 1 to index 2, "Lagu 1.3".
		send(service, service.getNextAction(), -1);
		assertEquals("Lagu 1.3", service.getCurrentItem().title);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		send(service, service.getPreviousAction(), -1);
		// Two steps back from index 2 reach index 0, "Lagu 1.1".
		send(service, service.getPreviousAction(), -1);
		assertEquals("Lagu 1.1", service.getNowPlayingText());

		send(service, service.getStopAction(), -1);
		assertEquals(Arrays.asList("Stopped"), states());
		assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
		// A stopped service reports its position as -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void aFinishedTrackMovesOnByTheRepeatModeAndAnErrorIsReported() {
		AudioService service = bind(AudioService.class);
		// Track 2 is the last one, so under the starting repeat mode its end stops playback.
		send(service, service.getPlayAction(), 2);
		playToTheEnd();
		assertEquals(Arrays.asList("Stopped"), states());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK the same track prepares and plays again.
		send(service, service.getPlayAction(), 2);
		playToTheEnd();
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Lagu 1.3", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of the last track wraps to the first.
		playToTheEnd();
		assertEquals("Lagu 1.1", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		shadowOf(app).clearBroadcastIntents();
		// A server-died error must be reported by track title, and once the looper runs, playback
		// moves on to the next track.
		shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals("Unable to play Lagu 1.1", sent("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Lagu 1.2", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void soundboardActionsDriveTheSameService() {
		AudioService service = bind(SoundboardService.class);
		send(service, service.getPlayAction(), 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		// The soundboard notification adds " (playing)" after the title.
		assertEquals("Lagu 1.1 (playing)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
		send(service, service.getPauseAction(), -1);
		send(service, "com.Quasator.LaguJawa.soundboard.action.PLAY_IF_PAUSED", -1);
		assertEquals(Arrays.asList("Playing"), states());
		send(service, "com.Quasator.LaguJawa.soundboard.action.PAUSE_IF_PLAYING", -1);
		assertEquals(Arrays.asList("Paused"), states());

		send(service, service.getNextAction(), -1);
		assertEquals("Lagu 1.2", service.getCurrentItem().title);
		send(service, service.getPreviousAction(), -1);
		assertEquals("Lagu 1.1", service.getCurrentItem().title);

		shadowOf(app).clearBroadcastIntents();
		// A URL action plays the intent's data URI as a stream, replacing the playlist track.
		controller.withIntent(new Intent("com.Quasator.LaguJawa.soundboard.action.URL", Uri.parse("http://localhost/tone.ogg"))).startCommand(0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://localhost/tone.ogg", service.getCurrentItem().uri);
		assertTrue(service.isPlaying() && service.isStreaming());

		send(service, service.getStopAction(), -1);
		assertEquals(Arrays.asList("Stopped"), states());
	}
}
