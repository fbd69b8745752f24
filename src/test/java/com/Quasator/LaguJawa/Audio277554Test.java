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
import android.content.res.AssetFileDescriptor;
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio277554Test {
	private ScreenTestSupport phone;
	private ActivityController<Audio277554> controller;
	private Audio277554 screen;

	@Before
	public void launch() {
		phone = new ScreenTestSupport();
		controller = phone.launch(Audio277554.class);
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

	/** What the playlist manager has reported so far, in order; then forgets it. */
	private List<String> managerRound() {
		List<String> round = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().startsWith("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.")) {
				round.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return round;
	}

	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.append(text(row(i), R.id.title_text)).append('|');
		}
		return titles.toString();
	}

	private String sharedText() {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void theListComesThroughTheManagerAndATapPlaysWithTheControlsFollowing() {
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerRound());
		assertEquals("Lagu 3.1|Lagu 3.2|Lagu 3.3|", titles());
		assertEquals("A one-second tone of 420 Hz", text(row(0), R.id.description_text));

		row(1).performClick();
		phone.settle();
		AudioService service = phone.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertEquals("Lagu 3.2", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));

		tap(R.id.pause);
		assertTrue(service.isPaused() && shows(R.id.play) && !shows(R.id.pause));
		tap(R.id.play);
		assertTrue(service.isPlaying() && shows(R.id.pause));
		tap(R.id.next);
		assertEquals("Lagu 3.3", text(screen.getWindow().getDecorView(), R.id.track_title));
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals("Lagu 3.1", service.getCurrentItem().title);
		assertTrue(row(0).isActivated());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		phone.settle();
		assertTrue(service.isStopped() && shows(R.id.play));
	}

	@Test
	public void aLaterOpenLoadsTheSavedFileAndRefreshExpandsAgain() {
		controller.pause().stop().destroy();
		phone.settle();
		managerRound();
		screen = phone.launch(Audio277554.class).get();
		assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerRound());
		assertEquals("Lagu 3.1|Lagu 3.2|Lagu 3.3|", titles());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		phone.settle();
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerRound());
		assertEquals("Lagu 3.1|Lagu 3.2|Lagu 3.3|", titles());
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

		screen = phone.launch(Audio277554.class).get();
		repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTagsTheTrackCarriesAndRotationKeepsIt() throws Exception {
		// the "device" decodes the tags of the packed asset, known by where it starts in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = screen.getAssets().openFd("Audio277554/playlist_762363_633959_277554/track1.ogg");
		DataSource track1 = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gamelan");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jawa");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		contextMenu(0, "Track info");
		DataSource.reset();
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Lagu 3.1|Gamelan|Jawa|1999|A one-second tone of 420 Hz", text(info, R.id.title_text) + "|" + text(info, R.id.artist_text) + "|"
				+ text(info, R.id.album_text) + "|" + text(info, R.id.year_text) + "|" + text(info, R.id.description_text));

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		screen = controller.get();
		phone.settle();
		Dialog kept = ShadowDialog.getLatestDialog();
		assertTrue(kept.isShowing());
		assertEquals("Gamelan", text(kept.getWindow().getDecorView(), R.id.artist_text));
		PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		assertEquals("Lagu 3.3", list.getItem(2).title);
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		contextMenu(2, "Share");
		assertEquals("Listening to Lagu 3.3", sharedText());
		row(1).performClick();
		phone.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Lagu 3.2", sharedText());
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void ringtoneAsksForTheSettingsAndStorageThenSetsIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(2, "Set as ringtone");
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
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
		assertEquals("Lagu 3.3", ((AudioItem) set.getParcelableExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM")).title);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}
}
