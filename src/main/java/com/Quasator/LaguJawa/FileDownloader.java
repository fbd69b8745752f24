/*
 * Runs HTTP downloads for the audio cache as a queued background service. Each request's intent
 * passes through onHandleIntent in turn on one worker thread, which announces the start, streams
 * the body to the target file and announces the outcome, deleting the file unless it finished. A
 * cancel acts in two steps: onStartCommand marks the URI on the main thread the moment the cancel
 * arrives, and the copy loop checks and clears that mark between chunks. The queued cancel intent
 * later clears any mark that no download used.
 */
package com.Quasator.LaguJawa;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one file at a time. It broadcasts
 * BROADCAST_DOWNLOADING as it starts, then BROADCAST_DOWNLOADED, BROADCAST_CANCELLED or
 * BROADCAST_ERROR (with EXTRA_ERROR_MESSAGE); each carries the URI, the path and EXTRA_AUTOPLAY.
 * ACTION_CANCEL with EXTRA_FROM_URI stops that URI's download, running or queued.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.Quasator.LaguJawa.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.Quasator.LaguJawa.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.Quasator.LaguJawa.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.Quasator.LaguJawa.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.Quasator.LaguJawa.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ACCEPT_HEADER = "com.Quasator.LaguJawa.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Quasator.LaguJawa.extra.UNACCEPTABLE_MIME_TYPES";
	
	// A cancel marks its URI as soon as it arrives, while the downloads run in turn on the worker
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before the worker reaches it, so a
		// cancel takes effect while an earlier download of that URI is mid-copy; the intent still
		// goes to super so it is queued as well.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The downloads queued before this cancel have ended, so a mark still left stops nothing
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		Intent broadcast = new Intent(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// A copy goes out so that the same intent, with its URI, path and autoplay extras, can be
		// given the outcome action and sent again at the end.
		sendBroadcast(new Intent(broadcast));
		
		try {
			broadcast.setAction(download(fromUri, toPath, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
					intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)));
		}
		catch (IOException e) {
			// Falls back to toString when the exception has no message, so the extra is never
			// null.
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		// A cancelled or failed download leaves no partial file at toPath.
		if (!BROADCAST_DOWNLOADED.equals(broadcast.getAction())) new File(toPath).delete();
		sendBroadcast(broadcast);
	}
	
	/** Returns BROADCAST_DOWNLOADED or BROADCAST_CANCELLED. */
	private String download(String fromUri, String toPath, String accept, ArrayList<String> unacceptableTypes) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
		try {
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, such as 404 or 500, fails with the code and reason in
			// the message.
			if (code < 200 || code >= 300) {
				throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
			}
			String type = connection.getContentType();
			// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
			// the lookup, so the list must hold lower-case types without parameters.
			if (type != null && unacceptableTypes != null
					&& unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(getString(R.string.download_unacceptable_type, type));
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toPath);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					// Checked after each read and before writing that chunk; remove uses up the
					// mark, so one cancel stops one download, and this return still runs both
					// finally blocks.
					if (cancelled.remove(fromUri)) return BROADCAST_CANCELLED;
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
				in.close();
			}
			return BROADCAST_DOWNLOADED;
		}
		finally {
			// Runs on every exit, including the exceptions thrown above and the cancel return.
			connection.disconnect();
		}
	}
}
