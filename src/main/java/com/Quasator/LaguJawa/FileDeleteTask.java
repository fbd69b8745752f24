package com.Quasator.LaguJawa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells its callback on the main thread whether
 * every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onResult(boolean success);
	}
	
	private final Callback callback;
	
	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		// &= rather than && lets every path be tried after a failure. One failure gives false, and
		// no paths give true.
		for (String path : paths) success &= new File(path).delete();
		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
