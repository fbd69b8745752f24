package com.Quasator.LaguJawa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio277561Test {
	private ScreenTestSupport phone;
	private ActivityController<Audio277561> controller;
	private Audio277561 screen;

	@Before
	public void launch() {
		phone = new ScreenTestSupport();
		controller = phone.launch(Audio277561.class);
		screen = controller.get();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String trackTitle() {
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

	private String sharedText() {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void theListShowsThePlaylistAndATapPlaysWithTheControlsFollowing() {
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Lagu 7.1|A one-second tone of 640 Hz", text(row(0), R.id.title_text) + "|" + text(row(0), R.id.description_text));
		assertEquals("Lagu 7.2", text(row(1), R.id.title_text));

		row(1).performClick();
		phone.settle();
		AudioService service = phone.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertEquals("Lagu 7.2", trackTitle());
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertTrue(row(1).isActivated() && !row(0).isActivated());

		tap(R.id.pause);
		assertTrue(service.isPaused() && shows(R.id.play) && !shows(R.id.pause));
		tap(R.id.play);
		assertTrue(service.isPlaying() && shows(R.id.pause));
		tap(R.id.prev);
		assertEquals("Lagu 7.1", trackTitle());
		assertTrue(row(0).isActivated());
		tap(R.id.next);
		assertEquals("Lagu 7.2", service.getCurrentItem().title);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		phone.settle();
		assertTrue(service.isStopped() && shows(R.id.play));
		assertEquals("", trackTitle());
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

		screen = phone.launch(Audio277561.class).get();
		repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
	}

	@Test
	public void trackInfoShowsTheItemAloneAndRotationKeepsItAndTheStatus() {
		// every asset the app opens reads as one source, tagged; this screen shows the item alone
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Gending");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gamelan");
		row(1).performClick();
		phone.settle();
		contextMenu(0, "Track info");
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Lagu 7.1|A one-second tone of 640 Hz", text(info, R.id.title_text) + "|" + text(info, R.id.description_text));
		assertFalse(info.findViewById(R.id.artist_text).getVisibility() == View.VISIBLE
				|| info.findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE);

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		screen = controller.get();
		phone.settle();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals("Lagu 7.1", text(shown.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Lagu 7.2", trackTitle());
		// once bound again to both services, the screen marks the playing track in the cache
		assertEquals(CacheItem.CacheState.PLAYING, phone.service(AudioCacheService.class).getStatus("track2.ogg"));
	}

	@Test
	public void trackInfoOfAnUnreadableTrackOnlyClosesTheProgress() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
		contextMenu(1, "Track info");
		// the progress (dialog 3) is removed and no track info dialog follows it
		assertNull(shadowOf(screen).getDialogById(3));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		contextMenu(1, "Share");
		assertEquals("Listening to Lagu 7.2", sharedText());
		row(0).performClick();
		phone.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Lagu 7.1", sharedText());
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
		assertEquals("Lagu 7.2", ((AudioItem) set.getParcelableExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM")).title);
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
	}
}
