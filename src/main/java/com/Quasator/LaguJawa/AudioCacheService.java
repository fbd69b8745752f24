/*
 * Keeps an in-memory audio cache map and coordinates three helper services through intents: one
 * writes the map to a named file, one reads it back, and one downloads audio from a URI to a local
 * path. Requests arrive through onStartCommand or through bound calls. Each helper reports back by
 * broadcast; the inner receivers turn these reports into changes on the map and send them on as
 * this service's own BROADCAST_ actions. Only one save and one load are tracked at a time, through
 * savingFile and loadingFile, and requestCache switches files by saving first and then loading
 * pendingFile. Status changes on the map are broadcast and passed on to an optional listener.
 */
package com.Quasator.LaguJawa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Quasator.LaguJawa.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Optional outside listener; it receives every status change that the map reports, after the
	 * STATUS_CHANGE broadcast has gone out.
	 */
	private Listener listener;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * The map is replaced as a whole by the one a loader returns, and it is set to null in
	 * onDestroy, which is why every delegate method checks it for null.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	/**
	 * Name of the file the current map came from. It stays empty until the first load succeeds,
	 * and both requestCache and onDestroy rely on it.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the current save reports back; requestCache sets it.
	 */
	private String pendingFile = "";
	
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Identifies the save in flight, so the saver receiver only acts on broadcasts for this file;
	 * onCreate sets it to the empty string.
	 */
	private String savingFile;
	/**
	 * Skips an empty name, a missing map, or a second save of the file already being saved. The
	 * whole map goes to AudioCacheSaver as a parcelable extra.
	 */
	private void saveCache(final String file) {
		if (file == null || file.length() == 0 || cache == null || file.equals(savingFile)) return;
		Intent service = new Intent(this, AudioCacheSaver.class);
		// The cast holds because every value this class assigns to cache is an AudioCacheMap.
		service.putExtra("com.Quasator.LaguJawa.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		service.putExtra(EXTRA_FILENAME, file);
		saving = true;
		savingFile = file;
		startService(service);
	}
	
	/**
	 * SAVED, CANCELLED and ERROR all clear the save state and then start any pending load. They
	 * differ only in the broadcast they send on.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Quasator.LaguJawa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Comparing with savingFile means a late result from an earlier save is ignored.
				if (filename != null && filename.equals(savingFile)) {
					// Tell the world we are done
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					
					saving = false;
					savingFile = "";
					
					// Example: the map came from a.dat and requestCache("b.dat") ran. When SAVED
					// arrives for a.dat, b.dat is loaded here, and loadCache clears pendingFile
					// itself.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.Quasator.LaguJawa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					
					saving = false;
					savingFile = "";
					
					// A cancelled save still goes on to the pending load, so the switch that
					// requestCache asked for happens either way.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.Quasator.LaguJawa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					
					saving = false;
					savingFile = "";
					
					// The same holds for a failed save.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	private String loadingFile;
	/**
	 * Ignores an empty name, a missing map, or a load of the file already being loaded. It does
	 * not wait for a running save; requestCache provides that ordering.
	 */
	final void loadCache(final String file) {
		if (file == null || file.length() == 0 || cache == null || file.equals(loadingFile)) return;
		Intent service = new Intent(this, AudioCacheLoader.class);
		service.putExtra(EXTRA_FILENAME, file);
		loading = true;
		loadingFile = file;
		startService(service);
		
		// Clears pendingFile when it names this file, so the saver receiver does not load it a
		// second time.
		if (file.equals(pendingFile)) pendingFile = "";
	}
	
	/**
	 * On LOADED, the map from the broadcast replaces cache. Because it is a different object, the
	 * status listener is attached to it again here; without this, its status changes would reach
	 * neither the broadcasts nor the listener.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Quasator.LaguJawa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					// Recorded so that later saves and requestCache refer to the file just loaded.
					loadedFile = filename;
					cache = (AudioCacheMap)intent.getParcelableExtra("com.Quasator.LaguJawa.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile)) pendingFile = "";
					
					cache.setListener(new Listener() {
						@Override
						public void onStatusChanged(String uri, CacheState status) {
							broadcastStatus(uri, status);
							
							if (listener != null) listener.onStatusChanged(uri, status);
						}
					});
					
					// Tell the world we are done
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.Quasator.LaguJawa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// On cancel or error, loadedFile and cache keep their old values, so the previous
				// map stays in use.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.Quasator.LaguJawa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Maps downloader reports onto items already in the map. URIs the map does not contain are
	 * ignored. Each setStatus here also passes through the map's listener, so a STATUS_CHANGE
	 * broadcast can go out alongside the specific one.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Quasator.LaguJawa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheState.DOWNLOADING);
					
					// tell the world there is a download running
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
					broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
					sendBroadcast(broadcast);
				}
			}
			
			if ("com.Quasator.LaguJawa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Completion is recorded before the status becomes DOWNLOADED, so isDownloaded
					// is already true when that status is set.
					cache.setDownloadComplete(fromUri, true);
					cache.setStatus(fromUri, CacheState.DOWNLOADED);
					// The autoplay flag from the original download request comes back through the
					// downloader and is passed on unchanged.
					boolean shouldPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					
					// tell the world file at fromUri was downloaded to toPath and is ready to play
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
					broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
					broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, shouldPlay);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.Quasator.LaguJawa.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					// A cancelled download only changes the status; no separate cancel broadcast
					// is sent.
					cache.setStatus(fromUri, CacheState.CANCELLED);
				}
			}
			else if ("com.Quasator.LaguJawa.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheState.ERROR);
					
					// tell the world we failed
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A non-empty message from the downloader is passed on. Otherwise the generic
					// error broadcast with an empty file extra is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
						sendBroadcast(broadcast);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}
	
	private final Handler handler = new Handler();
	
	/**
	 * From TIRAMISU on, the overload with flags is used, and RECEIVER_NOT_EXPORTED limits the
	 * receiver to broadcasts sent from within the app. Earlier versions have no such overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, intentFilter);
		}
	}
	
	
	/**
	 * Actions this service broadcasts; each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_SAVED = "com.Quasator.LaguJawa.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.Quasator.LaguJawa.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING = "com.Quasator.LaguJawa.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.Quasator.LaguJawa.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.Quasator.LaguJawa.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.Quasator.LaguJawa.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.Quasator.LaguJawa.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_CANCELLED = "com.Quasator.LaguJawa.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.Quasator.LaguJawa.AudioCache.broadcast.ERROR";
	
	/**
	 * Extra keys shared with the helper services and with receivers of this service's broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.Quasator.LaguJawa.extra.FILENAME";
	public static final String EXTRA_FILE = "com.Quasator.LaguJawa.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.Quasator.LaguJawa.extra.FROM_URI";
	public static final String EXTRA_STATUS = "com.Quasator.LaguJawa.extra.STATUS";
	public static final String EXTRA_TO_PATH = "com.Quasator.LaguJawa.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.Quasator.LaguJawa.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "com.Quasator.LaguJawa.extra.ERROR_MESSAGE";
	
	/**
	 * Actions that onStartCommand dispatches on. ACTION_START only makes sure the service is
	 * running.
	 */
	public static final String ACTION_START = "com.Quasator.LaguJawa.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.Quasator.LaguJawa.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.Quasator.LaguJawa.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.Quasator.LaguJawa.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.Quasator.LaguJawa.AudioCache.action.DELETE";
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance and call its methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// Settings are initialised first because download and deleteItem read
		// CacheSettings.isEnabled.
		CacheSettings.init(this);
		// A null map or the DEFAULT_CACHE instance is replaced with a fresh map before the
		// listener is attached, so the listener is never set on DEFAULT_CACHE.
		if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) cache = new AudioCacheMap();
		
		// Handle events from the cache
		cache.setListener(new Listener() {
			@Override
			public void onStatusChanged(String uri, CacheState status) {
				broadcastStatus(uri, status);
				
				if (listener != null) listener.onStatusChanged(uri, status);
			}
		});
		
		// Handle events from file downloader
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Quasator.LaguJawa.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Quasator.LaguJawa.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Quasator.LaguJawa.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Quasator.LaguJawa.FileDownloader.broadcast.ERROR");
			// An intent matches a filter only if the filter lists all of the intent's categories,
			// so CATEGORY_DEFAULT is added here.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Quasator.LaguJawa.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.Quasator.LaguJawa.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Quasator.LaguJawa.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				
				// Save and load state start cleared, and only once their receiver is registered.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Quasator.LaguJawa.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.Quasator.LaguJawa.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Quasator.LaguJawa.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so no result of that save is handled
		// here.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// savingFile is cleared before saveCache below, so the final save is not skipped as a
			// duplicate of a save still in flight.
			savingFile = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// Save cache before losing AudioCacheService
		saveCache(loadedFile);
		
		// After this, the delegate methods return their empty defaults, and the delete callback
		// skips its map updates.
		if (cache != null) cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String file = intent.getStringExtra(EXTRA_FILENAME);
			// When the request names no file, the default cache file name is used.
			if (file == null || file.length() == 0) file = "com.Quasator.LaguJawa_cache.dat";
			saveCache(file);
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String file = intent.getStringExtra(EXTRA_FILENAME);
			if (file == null || file.length() == 0) file = "com.Quasator.LaguJawa_cache.dat";
			loadCache(file);
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean shouldOverwrite = intent.getBooleanExtra("com.Quasator.LaguJawa.extra.OVERWRITE", false);
			boolean shouldPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			
			download(fromUri, shouldOverwrite, shouldPlay);
		}
		else if (action.equals(ACTION_DELETE)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}
		
		// START_NOT_STICKY: the system does not restart the service with a null intent after
		// killing it.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Automatically call onRebind next
		return true;
	}
	
	
	/**
	 * Returns false for a missing map, an empty URI or disabled caching. If overwrite is false and
	 * the item is marked downloaded with its file still on disk, it sends ALREADY_IN_CACHE and
	 * returns true without downloading. Otherwise it marks the item QUEUED, assigns a new path and
	 * starts FileDownloader. Example: an item marked downloaded whose file has been removed falls
	 * through and is fetched again.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
		if (!overwrite && cache.isDownloaded(fromUri)) {
			final String toPath = cache.getPath(fromUri);
			if (new File(toPath).exists()) {
				cache.setStatus(fromUri, CacheState.READY);
				
				// tell the world file at fromUri is ready to play
				Intent broadcast = new Intent();
				broadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
				broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
				sendBroadcast(broadcast);
				return true;
			}
		}
		
		// The already-cached check comes first, so cached files are still served while caching is
		// disabled.
		if (!CacheSettings.isEnabled()) return false;
		
		// Mark this item as queued for download
		cache.setStatus(fromUri, CacheState.QUEUED);
		
		// Make sure the cache directory exists
		File cacheFolder = new File(cache.getCacheFolder());
		// Creates any missing parent folders; does nothing when the folder already exists.
		cacheFolder.mkdirs();
		final String toPath = cache.createPath(fromUri);
		cache.setPath(fromUri, toPath);
		
		Intent service = new Intent(this, FileDownloader.class);
		service.putExtra(EXTRA_FROM_URI, fromUri);
		service.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
		// Asks for audio and lists text/html as unacceptable, so the downloader can reject an HTML
		// page served in place of audio.
		service.putExtra("com.Quasator.LaguJawa.extra.ACCEPT_HEADER", "audio/*");
		service.putExtra(EXTRA_AUTOPLAY, autoPlay);
		service.putExtra("com.Quasator.LaguJawa.extra.OVERWRITE", false);
		ArrayList<String> badMimeTypes = new ArrayList<String>();
		badMimeTypes.add("text/html");
		service.putStringArrayListExtra("com.Quasator.LaguJawa.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
		
		startService(service);
		
		return true;
	}
	
	/**
	 * Generic error broadcast; the file extra is an empty string.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
	
	/**
	 * The status is sent as its enum name; receivers can turn it back with CacheState.valueOf.
	 */
	final void broadcastStatus(String uri, CacheState status) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, uri);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Only an item in DOWNLOADING state gets a cancel request. The downloader's CANCELLED
	 * broadcast then sets the item's status to CANCELLED through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) return;
		
		CacheState status = cache.getStatus(fromUri);
		if (status == CacheState.QUEUED) {
			// TODO: dequeue fromUri from FileDownloader.java
		}
		else if (status == CacheState.DOWNLOADING) {
			Intent cancelIntent = new Intent("com.Quasator.LaguJawa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
			startService(cancelIntent);
		}
	}
	
	
	/**
	 * These store methods forward to the current map and do nothing while cache is null, as it is
	 * after onDestroy.
	 */
	@Override
	public final void setStatus(String uri, CacheState status) {
		if (cache != null) cache.setStatus(uri, status);
	}
	
	
	@Override
	public final void setItemState(String uri, int size, CacheState status) {
		if (cache != null) cache.setItemState(uri, size, status);
	}
	
	
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) cache.setProgress(uri, progress);
	}
	
	
	@Override
	public final void setPath(String uri, String path) {
		if (cache != null) cache.setPath(uri, path);
	}
	
	@Override
	public final void setDownloadComplete(String uri, boolean complete) {
		if (cache != null) cache.setDownloadComplete(uri, complete);
	}
	
	/**
	 * Set current listener
	 * @param listener
	 */
	@Override
	public final void setListener(Listener listener) {
		this.listener  = listener;
	}
	@Override
	public final CacheItem getItem(String uri) {
		// With no map, the getters return neutral values: an empty item, NONE, false or the empty
		// string.
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	
	@Override
	public final boolean contains(String uri) {
		return cache != null && cache.contains(uri);
	}
	
	@Override
	public final boolean isDownloaded(String uri) {
		return cache != null && cache.isDownloaded(uri);
	}
	
	
	/**
	 *
	 * @param uri
	 * @return The status of the cached item specified by the supplied uri
	 */
	@Override
	public final CacheState getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheState.NONE;
	}
	
	@Override
	public final String getDisplayName(String uri) {
		return cache != null ? cache.getDisplayName(uri) : "";
	}
	
	@Override
	public final String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}
	
	
	/**
	 * Returns false while caching is disabled, with no map, with an empty URI, or when the item is
	 * not marked downloaded. Otherwise it returns true, even though deleting an existing file runs
	 * later through FileDeleteTask and its outcome is only reported by broadcast.
	 */
	public final boolean deleteItem(final String uri) {
		if (cache == null || uri == null || uri.length() <= 0 || !CacheSettings.isEnabled()) return false;
		if (!cache.isDownloaded(uri)) return false;
		
		final String path = cache.getPath(uri);
		// With no recorded path there is nothing on disk to remove, so the item's state is left
		// unchanged.
		if (path == null || path.length() <= 0) return true;
		
		if (new File(path).exists()) {
			FileDeleteTask.Callback callback = new FileDeleteTask.Callback() {
				@Override
				public void onResult(boolean success) {
					if (success) {
						// The service may have been destroyed meanwhile, and its cache with it.
						if (cache != null) {
							cache.setDownloadComplete(uri, false);
							// The item is set to READY and no longer counts as downloaded, the
							// same as in the branch for a missing file below.
							cache.setStatus(uri, CacheState.READY);
						}
						
						// tell the world uri has been removed from the cache
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_DELETED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FROM_URI, uri);
						broadcast.putExtra(EXTRA_TO_PATH, path);
						sendBroadcast(broadcast);
					}
					else {
						// tell the world the file could not be deleted
						String errorMessage = getString(R.string.unable_to_delete_file, path);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						broadcast.putExtra(EXTRA_FILE, uri);
						sendBroadcast(broadcast);
					}
				}
			};
			new FileDeleteTask(callback).execute(path);
		}
		else {
			// The file is already gone, so the item's state is updated at once and no DELETED
			// broadcast is sent.
			cache.setDownloadComplete(uri, false);
			cache.setStatus(uri, CacheState.READY);
		}
		
		return true;
	}
	
	@Override
	public final String getCacheFolder() {
		return cache != null ? cache.getCacheFolder() : "";
	}
	
	
	@Override
	public final String createPath(String uri) {
		return cache != null ? cache.createPath(uri) : "";
	}
	
	/**
	 * Ignores an empty name. With nothing loaded yet, it loads the file directly. For a different
	 * file, it saves the current one and lets the saver receiver load the new one. Asking for the
	 * file already loaded cancels any pending switch. Example: loaded a.dat, requestCache("b.dat")
	 * sets pendingFile to b.dat and saves a.dat.
	 */
	public final void requestCache(String file) {
		if (file.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				// initial load
				loadCache(file);
			}
			else if (!file.equals(loadedFile)) {
				// save the current cache first, the pending file is loaded once saving ends
				pendingFile = file;
				saveCache(loadedFile);
			}
			else {
				pendingFile = "";
			}
		}
	}
	
}
