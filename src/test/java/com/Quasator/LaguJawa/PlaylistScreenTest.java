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
import android.os.Looper;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every playlist screen does alike, run for each screen by its own test class, which gives
 * the screen, its number N in the titles "Lagu N.M", whether its list arrives through its playlist
 * manager and its tracks' descriptions as listed, and overrides or adds the tests where its own
 * code does otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistScreenTest<T extends Activity> {
	/**
	 * descriptions also sets how many tracks the screen is expected to list.
	 */
	private final Class<T> type;
	private final int number;
	private final boolean listedByManager;
	private final String[] descriptions;
	protected ScreenTestSupport phone;
	protected ActivityController<T> controller;
	protected T screen;

	protected PlaylistScreenTest(Class<T> type, int number, boolean listedByManager, String... descriptions) {
		this.type = type;
		this.number = number;
		this.listedByManager = listedByManager;
		this.descriptions = descriptions;
	}

	@Before
	public void launch() {
		phone = new ScreenTestSupport();
		controller = phone.launch(type);
		screen = controller.get();
	}

	/** The title of the track listed at this position: "Lagu N.M". */
	protected String title(int position) {
		// Positions count from 0 and M from 1: for screen 2, position 0 is "Lagu 2.1".
		return "Lagu " + number + "." + (position + 1);
	}

	protected View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row not laid out, so only rows on
		// screen can be used.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Each row's title and description, a line a row. */
	protected String rows() {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			// The '|' and line breaks let one assertEquals compare the whole list against
			// playlist().
			rows.append(text(row(i), R.id.title_text)).append('|').append(text(row(i), R.id.description_text)).append('\n');
		}
		return rows.toString();
	}

	/** What rows() gives when the screen lists its whole playlist. */
	protected String playlist() {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < descriptions.length; i++) {
			rows.append(title(i)).append('|').append(descriptions[i]).append('\n');
		}
		return rows.toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The title of the track the controls show. */
	protected String trackTitle() {
		return text(screen.getWindow().getDecorView(), R.id.track_title);
	}

	protected void tap(int id) {
		screen.findViewById(id).performClick();
		phone.settle();
	}

	protected void play(int position) {
		row(position).performClick();
		phone.settle();
	}

	private boolean shows(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Long-presses a row and picks an entry of the context menu that opens. */
	protected void contextMenu(int position, String entry) {
		pick(position, entry);
		phone.settle();
	}

	/** The same, leaving what the pick starts for later: only the screen's own thread runs. */
	private void pick(int position, String entry) {
		row(position).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are compared as strings, and every entry whose text matches is clicked.
			if (entry.equals(String.valueOf(items.getItemAtPosition(i)))) {
				items.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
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

	protected String sharedText() {
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The actions the screen has sent its playlist manager, from the given started intent on, without their prefix. */
	protected List<String> managerActions(int from) {
		// For Audio277553 the prefix is
		// "com.Quasator.LaguJawa.Audio277553.PlaylistManager.action.", so "...action.LOAD" gives
		// "LOAD".
		String prefix = "com.Quasator.LaguJawa." + type.getSimpleName() + ".PlaylistManager.action.";
		List<String> actions = new ArrayList<>();
		for (Intent intent : phone.started().subList(from, phone.started().size())) {
			// Started intents with no action are skipped, as are those with other actions.
			if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
				actions.add(intent.getAction().substring(prefix.length()));
			}
		}
		return actions;
	}

	/** Leaves the screen and opens it again from the launcher; gives the manager actions since it was left. */
	protected List<String> reopen() {
		// Counted before leaving, so only actions sent from the reopen on are returned.
		int left = phone.started().size();
		controller.pause().stop().destroy();
		phone.settle();
		controller = phone.launch(type);
		screen = controller.get();
		return managerActions(left);
	}

	/** Picks Refresh in the menu; gives the manager actions that follow. */
	protected List<String> refresh() {
		int picked = phone.started().size();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		phone.settle();
		return managerActions(picked);
	}

	/**
	 * On the first open, LOAD finds no saved list, so the screen asks for EXPAND, which saves the
	 * list: the status (as the screen's manager reads it) is SAVED and the screen's file, given, is there.
	 */
	protected File assertExpandedAndSavedOnFirstOpen(PlaylistStatus status) {
		assertEquals(List.of("LOAD", "EXPAND"), managerActions(0));
		assertEquals(PlaylistStatus.SAVED, status);
		File saved = screen.getFileStreamPath(type.getSimpleName() + "_playlist.json");
		assertTrue(saved.exists());
		return saved;
	}

	/** The screen's folder of packed tracks. */
	private String folder() {
		// For Audio277553 this is "Audio277553/playlist_762363_633959_277553".
		return type.getSimpleName() + "/playlist_762363_633959_" + type.getSimpleName().substring("Audio".length());
	}

	/**
	 * Has the "device" decode tags from the screen's first track, the packed asset known by where
	 * it starts in the package: title Gending, artist Gamelan, album Jawa, year 1999.
	 */
	protected void tagTheFirstTrack() throws IOException {
		long offset;
		// The packed asset's start offset is what tells it apart from the other tracks.
		try (AssetFileDescriptor afd = screen.getAssets().openFd(folder() + "/track1.ogg")) {
			offset = afd.getStartOffset();
		}
		// Any descriptor the screen opens is keyed by its start offset. The tags added below for
		// "asset@<offset>" are then what it reads for track1.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource track1 = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Gending");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gamelan");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jawa");
		ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	@Test
	public void theListShowsThePlaylistAndATapPlaysWithTheControlsFollowing() {
		assertEquals(playlist(), rows());
		// The tests index last - 1, so each screen needs at least two tracks.
		int last = descriptions.length - 1;

		// The second-to-last track is played so that next still has a track ahead.
		play(last - 1);
		AudioService service = phone.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertEquals(title(last - 1), trackTitle());
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals(ScreenTestSupport.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(row(last - 1).isActivated() && !row(last).isActivated());

		tap(R.id.pause);
		assertTrue(service.isPaused() && shows(R.id.play) && !shows(R.id.pause));
		tap(R.id.play);
		assertTrue(service.isPlaying() && shows(R.id.pause));
		tap(R.id.next);
		assertEquals(title(last), trackTitle());
		assertTrue(row(last).isActivated());
		// From the last track, one step back per remaining track ends on the first.
		for (int i = 0; i < last; i++) {
			tap(R.id.prev);
		}
		assertEquals(title(0), service.getCurrentItem().title);
		assertTrue(row(0).isActivated());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		phone.settle();
		assertTrue(service.isStopped() && shows(R.id.play));
		// Once stopped, the controls show no track title.
		assertEquals("", trackTitle());
	}

	@Test
	public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
		ImageView play = (ImageView) screen.findViewById(R.id.play);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		// An indicator shows "on" by taking the play button's colour filter; "off" has a different
		// filter.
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
		// Both modes are kept in the "com.Quasator.LaguJawa.AudioActivity" preferences, under
		// REPEAT_MODE and PLAYLIST_MODE.
		assertEquals("ALL_TRACKS|SHUFFLE", prefs.getString("REPEAT_MODE", "") + "|" + prefs.getString("PLAYLIST_MODE", ""));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

		// A new launch reads ALL_TRACKS back from the preferences, so the repeat indicator starts
		// on.
		screen = phone.launch(type).get();
		repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
		// From ALL_TRACKS, one tap on the repeat indicator turns repeat off.
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// The shuffle_mode_off picked before the relaunch was kept as SEQUENTIAL.
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
	}

	/**
	 * The info of the first track, asked for while the second plays, is still shown after a
	 * rotation, and the screen, bound again to both services, goes on with the cache.
	 */
	@Test
	public void trackInfoShowsTheTrackAndRotationKeepsItAndTheStatus() throws Exception {
		tagTheFirstTrack();
		play(1);
		contextMenu(0, "Track info");
		assertTrackInfo(ShadowDialog.getLatestDialog().getWindow().getDecorView());

		// "+land" adds landscape to the current qualifiers; recreate() then rebuilds the screen as
		// a rotation does.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		screen = controller.get();
		phone.settle();
		Dialog kept = ShadowDialog.getLatestDialog();
		assertTrue(kept.isShowing());
		assertTrackInfo(kept.getWindow().getDecorView());
		assertEquals(title(1), trackTitle());
		assertRebound();
	}

	/**
	 * What the track info of the first track, tagged, shows: here its title with the title tag
	 * under it, its artist, album and year tags, and its description.
	 */
	protected void assertTrackInfo(View info) {
		String newLine = System.lineSeparator();
		// The title view holds the track's title, two line breaks and the title tag, e.g. "Lagu
		// 2.1" + sep + sep + "Gending".
		assertEquals(title(0) + newLine + newLine + "Gending|Gamelan|Jawa|1999|" + descriptions[0], tags(info));
	}

	/**
	 * A rotation while the first track's info is still read, before the list is back: the progress
	 * comes back (the system restores it; Robolectric leaves that to the test), and the info
	 * follows once read.
	 */
	@Test
	public void rotationWhileTheInfoIsReadShowsItOnceRead() throws Exception {
		tagTheFirstTrack();
		pick(0, "Track info");

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		screen = controller.get();
		screen.showDialog(3);
		phone.settle();
		assertTrackInfo(shadowOf(screen).getDialogById(2).getWindow().getDecorView());
	}

	/**
	 * What the screens that show no stream section for a file show for the first track: its own
	 * title, its artist, album and year tags, and its description.
	 */
	protected void assertTitleAndTags(View info) {
		assertEquals(title(0) + "|Gamelan|Jawa|1999|" + descriptions[0], tags(info));
		// A file has no stream section, so shoutcast_text is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** A track info's title, artist, album, year and description. */
	protected static String tags(View info) {
		return text(info, R.id.title_text) + "|" + text(info, R.id.artist_text) + "|" + text(info, R.id.album_text)
				+ "|" + text(info, R.id.year_text) + "|" + text(info, R.id.description_text);
	}

	/**
	 * Once bound again to both services after the rotation, the screen marks the playing track in
	 * the cache; one whose list comes from its manager after that does so once it is left and
	 * started again.
	 */
	protected void assertRebound() {
		if (listedByManager) {
			// A screen listed by its manager marks the playing track only after a stop and restart
			// like this one.
			controller.pause().stop().restart().start().resume();
			phone.settle();
		}
		String playing = phone.service(AudioService.class).getCurrentItem().uri;
		assertEquals(CacheItem.CacheState.PLAYING, phone.service(AudioCacheService.class).getStatus(playing));
	}

	/** The screen's receivers hear the app's own broadcasts alone. */
	@Test
	public void theReceiversAreNotExported() {
		int receivers = 0;
		for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Only the screen's own inner classes count; their names start with the screen's class
			// name and "$".
			if (registered.broadcastReceiver.getClass().getName().startsWith(type.getName() + "$")) {
				// Masked so that other flags set on the registration do not matter.
				assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags & Context.RECEIVER_NOT_EXPORTED);
				receivers++;
			}
		}
		// The screen registers exactly three receivers.
		assertEquals(3, receivers);
	}

	@Test
	public void shareSendsWhatIsListenedTo() {
		int last = descriptions.length - 1;
		contextMenu(last, "Share");
		// From the context menu, the shared text names that row's track, not the one playing.
		assertEquals("Listening to " + title(last), sharedText());
		play(last - 1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to " + title(last - 1), sharedText());
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// The WRITE_SETTINGS app-op for this uid and package decides whether the screen may write
		// settings.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
	}

	@Test
	public void ringtoneAsksForTheSettingsAndStorageThenSetsIt() {
		int last = descriptions.length - 1;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_ERRORED makes the screen ask before it opens the settings page.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(last, "Set as ringtone");
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		allowWriteSettings(AppOpsManager.MODE_ALLOWED); // the user allows it there and comes back
		// The screen goes on by the app-op mode, not the result code: RESULT_CANCELED still leads
		// to the storage request.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered as the system would; 0 is PERMISSION_GRANTED.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
		phone.settle();

		// The last intent started is the one to SetRingtoneService.
		Intent set = phone.started().get(phone.started().size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(title(last), ((AudioItem) set.getParcelableExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(folder(), set.getStringExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER"));
		// The default ringtone has been set to something.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	/** Up leaves the screen for the launcher; run by the screens whose tests check it. */
	protected void assertUpReturnsToTheLauncher() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Going up also finishes this screen.
		assertTrue(screen.isFinishing());
	}
}
