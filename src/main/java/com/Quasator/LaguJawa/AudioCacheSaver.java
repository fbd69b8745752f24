/*
 * Turns the given cache into a Parcel and writes its raw bytes to the app's private file,
 * replacing what was there. It then broadcasts the outcome with the file name. AudioCacheLoader
 * reads the file back by unmarshalling those bytes.
 */
package com.Quasator.LaguJawa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in EXTRA_AUDIO_CACHE to the app's private file EXTRA_FILENAME,
 * and answers with BROADCAST_SAVED or BROADCAST_ERROR carrying the file name.
 */
public class AudioCacheSaver extends IntentService {
	public static final String EXTRA_AUDIO_CACHE = "com.Quasator.LaguJawa.extra.AUDIO_CACHE";
	public static final String BROADCAST_SAVED = "com.Quasator.LaguJawa.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.Quasator.LaguJawa.AudioCacheSaver.broadcast.ERROR";
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		Intent broadcast = new Intent(BROADCAST_SAVED);
		Parcel parcel = Parcel.obtain();
		try {
			cache.writeToParcel(parcel, 0);
			FileOutputStream out = openFileOutput(file, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			// Only I/O failures switch the answer to BROADCAST_ERROR.
			broadcast.setAction(BROADCAST_ERROR);
		}
		finally {
			// Recycling in finally returns the parcel even when the write fails.
			parcel.recycle();
		}
		// The category and file name go on both outcomes, so a receiver can tell which file the
		// answer is for.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
		sendBroadcast(broadcast);
	}
}
