/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves a short fake
 * song, an HTML page and a slow track that stalls halfway. A receiver records the service's
 * broadcasts in order. await() delivers started intents to one service controller per class, idles
 * the main looper and scans the new broadcasts until a wanted action or status appears. The tests
 * cover downloading, serving from the cache with caching off, deleting, download errors,
 * cancelling, a deletion that ends after the service is destroyed, and saving and loading cache
 * files.
 */
package com.Quasator.LaguJawa;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.Quasator.LaguJawa.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Served as the body of /song.mp3 and compared byte for byte with the cached file.
	 */
	private static final byte[] SONG = "ID3 a short song".getBytes();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds back the second half of /slow.mp3 so that a download stays running; stop() releases it
	 * so the handler thread is not held for up to 10 seconds.
	 */
	private final CountDownLatch slowRest = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * Written on a server executor thread and read on the test thread, hence volatile.
	 */
	private volatile String accept;

	/**
	 * Maps each service class name to one controller, so repeated starts reach the same instance;
	 * stop() destroys every controller here.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	/**
	 * Every broadcast the receiver got, in arrival order.
	 */
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * Index of the first broadcast in heard that await() has not yet examined, so back-to-back
	 * awaits pick up consecutive broadcasts.
	 */
	private int read;

	@Before
	public void serveAndListen() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool keeps the blocked slow handler from stalling other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", exchange -> {
			// Recorded so the download test can check the Accept header the service sends.
			accept = exchange.getRequestHeaders().getFirst("Accept");
			answer(exchange, "audio/mpeg", SONG);
		});
		server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 sends a chunked body of unknown length, so the client cannot tell from
			// the headers that the rest is still to come.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(new byte[16384]);
				body.flush();
				// Waits up to 10 seconds for the test to release the rest; a failed write means
				// the client has closed the connection.
				slowRest.await(10, TimeUnit.SECONDS);
				body.write(new byte[16384]);
			}
			catch (InterruptedException | IOException e) {
				// the client has gone
			}
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
				AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
				AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		// An intent matches a filter only if the filter holds every category the intent carries,
		// so this lets broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void stop() {
		// Released first so that a slow handler can finish before the server stops.
		slowRest.countDown();
		for (ServiceController<? extends Service> service : services.values()) service.destroy();
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// An exact length gives a fixed-length body.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService service() {
		// Needs an AudioCacheService to have been delivered already; otherwise the map lookup
		// gives null and this throws.
		return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
	}

	/** As the system does: hands each intent started so far to its service, one instance a class. */
	private void deliverStarted() {
		// Each call takes the next started intent off the queue, so the loop ends once every
		// pending start has been delivered.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				try {
					// The first intent for a class builds and creates its service; later intents
					// reuse it.
					service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				}
				catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				services.put(name, service);
			}
			// Each delivery gets a new start id, counting up from 1 across the test.
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * Runs the services and the main looper until AudioCacheService broadcasts one of the given
	 * actions, or a status change to one of the given states.
	 */
	private Intent await(String... answers) throws InterruptedException {
		List<String> wanted = Arrays.asList(answers);
		// Polls every 10 ms for up to 10 seconds; each round also delivers intents started while
		// waiting, so commands the service starts itself are run too.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			deliverStarted();
			shadowOf(getMainLooper()).idle();
			while (read < heard.size()) {
				Intent broadcast = heard.get(read++);
				// Matches either the action or the status extra; for example, the cancel test
				// waits for "CANCELLED" in EXTRA_STATUS of a status change.
				if (wanted.contains(broadcast.getAction()) || wanted.contains(broadcast.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
					return broadcast;
				}
			}
		}
		throw new AssertionError("no " + wanted);
	}

	private Intent command(String action, String extra, String value, String... answers) throws InterruptedException {
		// An explicit intent to AudioCacheService with no data URI, carrying a single string
		// extra.
		app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
		return await(answers);
	}

	private void setCachingEnabled(boolean enabled) {
		// commit() writes synchronously, so the service reads the new setting on its next command.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CacheSettings.KEY_ENABLED, enabled).commit();
	}

	@Test
	public void downloadCachesTheTrackWhichIsThenServedFromTheCacheUntilDeleted() throws Exception {
		String uri = url("/song.mp3");
		Intent done = command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri,
				AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR);
		assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, done.getAction());
		String path = done.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// The file must be stored under the app's cache directory.
		assertTrue(path.startsWith(app.getCacheDir().getPath()));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", accept);
		assertTrue(service().getItem(uri).downloaded);
		assertEquals(CacheState.DOWNLOADED, service().getItem(uri).state);

		// with caching off, the cached track is still served, but nothing new is downloaded
		setCachingEnabled(false);
		// DOWNLOADING is also awaited so that a wrongly started new download ends the wait at once
		// instead of timing out.
		Intent cached = command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DOWNLOADING);
		assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, cached.getAction());
		assertEquals(path, cached.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// With caching off, a URL that is not already cached is refused.
		assertFalse(service().download(url("/other.mp3"), false, false));
		setCachingEnabled(true);

		Intent deleted = command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR);
		assertEquals(AudioCacheService.BROADCAST_DELETED, deleted.getAction());
		assertFalse(new File(path).exists());
		// Deleting the track removes both the file and the downloaded flag.
		assertFalse(service().isDownloaded(uri));
	}

	@Test
	public void aPageOrAMissingFileEndsInErrorAndLeavesNoFile() throws Exception {
		// The HTML content type and the 404 for a path with no server context must both end in an
		// error.
		for (String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
			Intent error = command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri,
					AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR);
			assertEquals(uri, AudioCacheService.BROADCAST_ERROR, error.getAction());
			// The error broadcast must name a file.
			assertFalse(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE).isEmpty());
			assertEquals(CacheState.ERROR, service().getStatus(uri));
			assertFalse(service().isDownloaded(uri));
			assertFalse(new File(service().getPath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownloadAndDropsItsFile() throws Exception {
		String uri = url("/slow.mp3");
		// Waiting for DOWNLOADING guarantees the transfer has begun; the server then holds back
		// the second 16384 bytes.
		String path = command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri,
				AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		service().cancelDownload(uri);
		// Delivers any intents the cancel started before the stalled server is released.
		deliverStarted();
		// Lets the stream go on so the download loop can see the cancel and end.
		slowRest.countDown();

		// The wanted list holds the status name, which matches the CANCELLED status change;
		// DOWNLOADED and ERROR stop the wait if the cancel fails.
		assertEquals(CacheState.CANCELLED.name(), await(CacheState.CANCELLED.name(), AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertFalse(service().isDownloaded(uri));
		assertFalse(new File(path).exists());
	}

	@Test
	public void aDeletionThatEndsAfterTheServiceIsGoneIsStillReported() throws Exception {
		// ACTION_START only creates the service, so the cache can be filled directly.
		app.startService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
		deliverStarted();
		File song = new File(app.getCacheDir(), "one.mp3");
		Files.write(song.toPath(), SONG);
		service().setPath("http://a/one.mp3", song.getPath());
		// Marks the written file as a finished download so that deleteItem has a file to remove.
		service().setDownloadComplete("http://a/one.mp3", true);
		assertTrue(service().deleteItem("http://a/one.mp3"));
		// Destroying the service right after the deletion is accepted checks that its DELETED
		// broadcast still arrives.
		services.remove(AudioCacheService.class.getName()).destroy();

		assertEquals(AudioCacheService.BROADCAST_DELETED, await(AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR).getAction());
		assertFalse(song.exists());
	}

	@Test
	public void aSavedCacheComesBackInAFreshServiceAndRequestCacheSavesBeforeSwitching() throws Exception {
		app.startService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
		deliverStarted();
		AudioCacheService first = service();
		first.setPath("http://a/one.mp3", "/cache/one");
		first.setDownloadComplete("http://a/one.mp3", true);
		// QUEUED must survive a save and load unchanged.
		first.setStatus("http://a/one.mp3", CacheState.QUEUED);
		assertEquals(AudioCacheService.BROADCAST_SAVED, command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME,
				"one.dat", AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR).getAction());
		// Removed from the map so the load builds a new instance, which assertNotSame confirms.
		services.remove(AudioCacheService.class.getName()).destroy();

		assertEquals(AudioCacheService.BROADCAST_LOADED, command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME,
				"one.dat", AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR).getAction());
		AudioCacheService fresh = service();
		assertNotSame(first, fresh);
		CacheItem item = fresh.getItem("http://a/one.mp3");
		assertTrue(item.downloaded);
		assertEquals("/cache/one", item.path);
		assertEquals(CacheState.QUEUED, item.state);

		// switching files saves the loaded one first, then loads the other (never saved: empty)
		fresh.setStatus("http://a/two.mp3", CacheState.DOWNLOADED);
		fresh.requestCache("two.dat");
		String[] ends = {AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR};
		// The save of the current file must come before the load of the requested one.
		Intent saved = await(ends);
		assertEquals(AudioCacheService.BROADCAST_SAVED, saved.getAction());
		assertEquals("one.dat", saved.getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// two.dat was never saved, so only its file name is checked, not whether it loaded or
		// failed.
		assertEquals("two.dat", await(ends).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertFalse(fresh.contains("http://a/one.mp3"));

		fresh.requestCache("one.dat");
		// Switching back first saves two.dat.
		assertEquals("two.dat", await(ends).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		Intent loaded = await(ends);
		assertEquals(AudioCacheService.BROADCAST_LOADED, loaded.getAction());
		assertEquals("one.dat", loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));
		// two.mp3 returns with one.dat because it was saved into that file before the first
		// switch.
		assertEquals(CacheState.DOWNLOADED, fresh.getStatus("http://a/two.mp3"));
	}
}
