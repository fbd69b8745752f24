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
public class Audio277562Test {
	private static final String MANAGER = "com.Quasator.LaguJawa.Audio277562.PlaylistManager.action.";

	private ScreenTestSupport phone;
	private ActivityController<Audio277562> controller;
	private Audio277562 screen;

	@Before
	public void launch() {
		phone = new ScreenTestSupport();
		controller = phone.launch(Audio277562.class);
		screen = controller.get();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String title() {
		return text(screen.getWindow().getDecorView(), R.id.track_title);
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

	/** The actions the screen sent its playlist manager, from the given one on, as LOAD|EXPAND|... */
	private String managerActions(int from) {
		StringBuilder actions = new StringBuilder();
		for (Intent intent : phone.started().subList(from, phone.started().size())) {
			if (intent.getAction() != null && intent.getAction().startsWith(MANAGER)) {
				actions.append(actions.length() > 0 ? "|" : "").append(intent.getAction().substring(MANAGER.length()));
			}
		}
		return actions.toString();
	}

	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			titles.append(i > 0 ? "|" : "").append(text(row(i), R.id.title_text));
		}
		return titles.toString();
	}

	private String sharedText() {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void theListShowsThePlaylistAndATapPlaysWithTheControlsFollowing() {
		assertEquals("Lagu 8.1|Lagu 8.2|Lagu 8.3", titles());
		assertEquals("A one-second tone of 680 Hz", text(row(0), R.id.description_text));

		row(1).performClick();
		phone.settle();
		AudioService service = phone.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertEquals("Lagu 8.2", title());
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(ScreenTestSupport.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(row(1).isActivated() && !row(0).isActivated());

		tap(R.id.pause);
		assertTrue(service.isPaused() && shows(R.id.play) && !shows(R.id.pause));
		tap(R.id.next);
		assertEquals("Lagu 8.3", title());
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals("Lagu 8.1", service.getCurrentItem().title);
		assertTrue(row(0).isActivated());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		phone.settle();
		assertTrue(service.isStopped() && shows(R.id.play));
		assertEquals("", title());
	}

	@Test
	public void thePlaylistIsExpandedAndSavedOnFirstOpenThenLoadedFromItsFileAndRefreshExpandsIt() {
		// first open: LOAD finds no file, so the screen asks for EXPAND, which saves; the screen
		// saves the list it was handed as well
		assertEquals("LOAD|EXPAND", managerActions(0));
		assertEquals(PlaylistStatus.SAVED, Audio277562_PlaylistManager.readStatus(screen));
		assertTrue(screen.getFileStreamPath("Audio277562_playlist.json").exists());

		controller.pause().stop().destroy();
		phone.settle();
		int opened = phone.started().size();
		controller = phone.launch(Audio277562.class);
		screen = controller.get();
		assertEquals("LOAD|SAVE", managerActions(opened));
		assertEquals("Lagu 8.1|Lagu 8.2|Lagu 8.3", titles());

		int refreshed = phone.started().size();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		phone.settle();
		assertEquals("EXPAND", managerActions(refreshed));
		assertEquals("Lagu 8.1|Lagu 8.2|Lagu 8.3", titles());

		// a screen left while a load is under way does not save over it
		screen.getSharedPreferences("com.Quasator.LaguJawa.Audio277562.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", "LOADING").commit();
		int left = phone.started().size();
		controller.pause().stop();
		phone.settle();
		assertEquals("", managerActions(left));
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

		screen = phone.launch(Audio277562.class).get();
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
		contextMenu(2, "Track info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Lagu 8.3|Tones of 700 and 720 Hz", text(info.getWindow().getDecorView(), R.id.title_text) + "|" + text(info.getWindow().getDecorView(), R.id.description_text));

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		screen = controller.get();
		phone.settle();
		info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Lagu 8.3", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Lagu 8.2", title());

		// the list comes from the manager after both services are bound again; once the screen
		// is left and started again, it marks the playing track in the cache
		controller.pause().stop().restart().start().resume();
		phone.settle();
		assertEquals(CacheItem.CacheState.PLAYING, phone.service(AudioCacheService.class).getStatus(phone.service(AudioService.class).getCurrentItem().uri));
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		contextMenu(2, "Share");
		assertEquals("Listening to Lagu 8.3", sharedText());
		row(0).performClick();
		phone.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Lagu 8.1", sharedText());
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void ringtoneAsksForTheSettingsAndStorageThenSetsIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(1, "Set as ringtone");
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
		assertEquals("Lagu 8.2", ((AudioItem) set.getParcelableExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio277562/playlist_762363_633959_277562", set.getStringExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER"));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}
}
