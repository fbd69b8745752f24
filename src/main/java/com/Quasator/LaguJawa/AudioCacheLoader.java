package com.Quasator.LaguJawa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app's private file EXTRA_FILENAME, and
 * answers with BROADCAST_LOADED carrying it in EXTRA_AUDIO_CACHE (an empty map when nothing was
 * saved yet), or with BROADCAST_ERROR; both carry the file name.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED = "com.Quasator.LaguJawa.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.Quasator.LaguJawa.AudioCacheLoader.broadcast.ERROR";
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent broadcast = new Intent(BROADCAST_LOADED);
		// Obtained from the pool, so it must be recycled; the finally block does that on every
		// path.
		Parcel parcel = Parcel.obtain();
		try {
			// Created before the read, so the missing-file path broadcasts an empty map rather
			// than none.
			AudioCacheMap cache = new AudioCacheMap();
			try {
				byte[] data = readAll(openFileInput(file));
				parcel.unmarshall(data, 0, data.length);
				// unmarshall leaves the position at the end; rewinding to 0 lets createFromParcel
				// read from the start.
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			}
			catch (FileNotFoundException e) {
				// nothing saved yet: the cache starts empty
			}
			// Reached only when the read succeeded or the file was missing; an error broadcast
			// carries no cache.
			broadcast.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, cache);
		}
		catch (IOException | RuntimeException e) {
			// unreadable, or cut short
			broadcast.setAction(BROADCAST_ERROR);
		}
		finally {
			parcel.recycle();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Both LOADED and ERROR carry the file name, so a receiver can tell which file the answer
		// is for.
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
		sendBroadcast(broadcast);
	}
	
	private static byte[] readAll(FileInputStream in) throws IOException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// read returns -1 only at end of stream; each chunk of up to 8192 bytes is appended.
			for (int count; (count = in.read(buffer)) != -1; ) data.write(buffer, 0, count);
			return data.toByteArray();
		}
		finally {
			// The stream is closed even when reading throws.
			in.close();
		}
	}
}
