package com.Quasator.LaguJawa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio277559Test {
	private ScreenTestSupport phone;
	private ActivityController<Audio277559> controller;
	private Audio277559 screen;

	@Before
	public void launch() {
		phone = new ScreenTestSupport();
		controller = phone.launch(Audio277559.class);
		screen = controller.get();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		phone.settle();
	}

	private boolean shows(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Long-presses a row and picks an entry of the context menu that opens. */
	private void contextMenu(int position, String entry) {
		row(position).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(String.valueOf(items.getItemAtPosition(i)))) {
				items.performItemClick(null, i, i);
			}
		}
		phone.settle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals("com.Quasator.LaguJawa.broadcast.STATE_CHANGED")) {
				states.add(intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE"));
			}
		}
		return states;
	}

	private String sharedText() {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void theListShowsThePlaylistAndATapPlaysWithTheControlsFollowing() {
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Lagu 6.1|A one-second tone of 580 Hz", text(row(0), R.id.title_text) + "|" + text(row(0), R.id.description_text));
		assertEquals("Lagu 6.3", text(row(2), R.id.title_text));

		row(1).performClick();
		phone.settle();
		AudioService service = phone.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertEquals("Lagu 6.2", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(ScreenTestSupport.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(row(1).isActivated() && !row(0).isActivated());

		tap(R.id.pause);
		assertTrue(service.isPaused() && shows(R.id.play) && !shows(R.id.pause));
		tap(R.id.play);
		assertTrue(service.isPlaying() && shows(R.id.pause));
		tap(R.id.next);
		assertEquals("Lagu 6.3", text(screen.getWindow().getDecorView(), R.id.track_title));
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals("Lagu 6.1", service.getCurrentItem().title);
		assertTrue(row(0).isActivated());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		phone.settle();
		assertTrue(service.isStopped() && shows(R.id.play));
		assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
		ImageView play = (ImageView) screen.findViewById(R.id.play);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		assertNotEquals(play.getColorFilter(), repeat.getColorFilter());

		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, phone.service(AudioService.class).getRepeatMode());
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		SharedPreferences prefs = screen.getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ALL_TRACKS|SHUFFLE", prefs.getString("REPEAT_MODE", "") + "|" + prefs.getString("PLAYLIST_MODE", ""));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

		screen = phone.launch(Audio277559.class).get();
		repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
	}

	@Test
	public void trackInfoShowsTheTrackAndRotationKeepsItAndTheStatus() {
		row(1).performClick();
		phone.settle();
		contextMenu(0, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Lagu 6.1|A one-second tone of 580 Hz", text(info.getWindow().getDecorView(), R.id.title_text) + "|" + text(info.getWindow().getDecorView(), R.id.description_text));

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		screen = controller.get();
		phone.settle();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Lagu 6.1", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Lagu 6.2", text(screen.getWindow().getDecorView(), R.id.track_title));
		// once bound again to both services, the screen marks the playing track in the cache
		assertEquals(CacheItem.CacheState.PLAYING, phone.service(AudioCacheService.class).getStatus("track2.ogg"));
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		contextMenu(2, "Share");
		assertEquals("Listening to Lagu 6.3", sharedText());
		row(1).performClick();
		phone.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Lagu 6.2", sharedText());
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void ringtoneAsksForTheSettingsAndStorageThenSetsIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(0, "Set as ringtone");
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		allowWriteSettings(AppOpsManager.MODE_ALLOWED); // the user allows it there and comes back
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
		phone.settle();

		Intent set = phone.started().get(phone.started().size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Lagu 6.1", ((AudioItem) set.getParcelableExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM")).title);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	private List<String> managerActions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : phone.started()) {
			if (intent.getAction() != null && intent.getAction().startsWith("com.Quasator.LaguJawa.Audio277559.PlaylistManager.action.")) {
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		phone.started().clear();
		return actions;
	}

	@Test
	public void thePlaylistIsExpandedAndSavedOnFirstOpenThenLoadedFromTheFileAndRefreshExpandsItAgain() {
		assertEquals(List.of("LOAD", "EXPAND"), managerActions());
		assertEquals(PlaylistStatus.SAVED, Audio277559_PlaylistManager.readStatus(screen));
		assertTrue(screen.getFileStreamPath("Audio277559_playlist.json").exists());
		assertEquals("Lagu 6.3", text(row(2), R.id.title_text));

		controller.pause().stop().destroy();
		screen = phone.launch(Audio277559.class).get();
		// the loaded list is saved again at once
		assertEquals(List.of("SAVE", "LOAD", "SAVE"), managerActions());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		phone.settle();
		assertEquals(List.of("EXPAND"), managerActions());
		assertEquals(PlaylistStatus.SAVED, Audio277559_PlaylistManager.readStatus(screen));
		assertEquals("Lagu 6.2", text(row(1), R.id.title_text));
	}
}
