/*
 * Drives SetRingtoneService under Robolectric once for each of the ringtone, notification and
 * alarm types, and then with two tracks that cannot be read. For each type it checks that the
 * asset track is copied byte for byte into the matching public folder. It also checks that the
 * track is recorded as a media store row with only the matching flag set, and that it becomes the
 * default sound for that type. MediaStoreStandIn keeps every inserted row so the test can inspect
 * them, and its ids let the test predict each default URI. The failing calls must broadcast the
 * error action and add no rows.
 */
package com.Quasator.LaguJawa;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Asset folder handed to the service; the test reads track1.ogg from this same folder to get
	 * the bytes the copy must match.
	 */
	private static final String FOLDER = "Audio277552/playlist_762363_633959_277552";

	/** The device's media store: it takes the rows the service inserts and tells their type. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Rows are kept in insert order, so row i belongs to the i-th successful call in the test
		 * loop.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids count from 1: the first insert answers .../1 and the second .../2, which is why
			// the test expects id i + 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/ogg";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered under MediaStore.AUTHORITY, so the service's resolver calls to media store URIs
	 * land on this instance and its rows list.
	 */
	private final MediaStoreStandIn mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY).get();

	/** Starts the service as a screen does and answers the action it broadcast. */
	private String setRingtone(AudioItem item, int type) {
		// Clearing first lets the single-broadcast check see only what this call sent.
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", type);
		// The service does its work on its own looper, read below through the mServiceLooper
		// field, so nothing has run yet when startCommand returns.
		ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		// Idling the worker runs the queued job; without it no copy, row or broadcast would exist
		// when the checks run.
		shadowOf(worker).idle();
		service.destroy();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Exactly one broadcast per call, whether it reports success or error.
		assertEquals(1, broadcasts.size());
		assertTrue(broadcasts.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
		return broadcasts.get(0).getAction();
	}

	@Test
	public void anAssetTrackBecomesEachDefaultSoundAndAnUnreadableTrackReportsError() throws Exception {
		AudioItem item = new AudioItem("track1.ogg", "Lagu 1.1", "", AudioItem.TrackType.FILE);
		byte[] track;
		try (InputStream in = app.getAssets().open(FOLDER + "/track1.ogg")) {
			track = in.readAllBytes();
		}
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		// Index i selects the type, its flag column and its public folder together.
		for (int i = 0; i < types.length; i++) {
			assertEquals("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET", setRingtone(item, types[i]));
			ContentValues row = mediaStore.rows.get(i);
			File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
			assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
			assertEquals("Lagu 1.1", row.getAsString(MediaStore.MediaColumns.TITLE));
			for (int j = 0; j < flags.length; j++) {
				// Only the flag for this type is true; for TYPE_NOTIFICATION (i = 1),
				// IS_NOTIFICATION is true and IS_RINGTONE and IS_ALARM are false.
				assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
			}
			Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), i + 1);
			assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}

		// A name absent from the asset folder.
		assertEquals("com.Quasator.LaguJawa.SetRingtoneService.ERROR",
				setRingtone(new AudioItem("missing.ogg", "Gone", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_RINGTONE));
		// An absolute path under the cache directory that was never created.
		assertEquals("com.Quasator.LaguJawa.SetRingtoneService.ERROR",
				setRingtone(new AudioItem(new File(app.getCacheDir(), "gone.ogg").getPath(), "Gone", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM));
		// Neither failure inserted a row, so the three rows from the loop remain.
		assertEquals(3, mediaStore.rows.size());
	}
}
