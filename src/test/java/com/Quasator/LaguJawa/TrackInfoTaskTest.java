/*
 * Runs the three TrackInfoTask subclasses as a screen would. The asset and local readers get their
 * tags from ShadowMediaMetadataRetriever, and the remote reader reads a status page from a
 * loopback HttpServer. run executes a task, waits for it, then idles the main looper so callbacks
 * posted there reach the shared callback. That callback's fields hold the last completed result,
 * the track URI and the error code. Each failure must yield the shared LookupResult.empty()
 * instance, so those cases are checked with assertSame.
 */
package com.Quasator.LaguJawa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set only by onTaskCompleted and never cleared by run, so it is checked only right after a
	 * successful call.
	 */
	private String completedUri;
	private LookupResult completed;
	private int errorCode;

	private final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
		@Override
		public void onTaskCompleted(String trackUri, LookupResult lookup) {
			completedUri = trackUri;
			completed = lookup;
		}

		@Override
		public void onError(String trackUri, int code) {
			errorCode = code;
		}
	};

	/** Runs the task as a screen does and answers what its callback heard on the main thread. */
	@SafeVarargs
	private final <S> LookupResult run(TrackInfoTask<S> task, S... source) throws Exception {
		completed = null;
		errorCode = 0;
		// get() waits only for the background work; the callback is posted to the main looper and
		// needs the idle below before the fields change.
		task.execute(source).get();
		shadowOf(Looper.getMainLooper()).idle();
		return completed;
	}

	/**
	 * Tags are keyed by the DataSource, so the task must open exactly the same source for the
	 * shadow to return them.
	 */
	private static void tags(DataSource source, String title, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	@Test
	public void assetAndLocalFilesGiveTheirTagsAndAnUnreadableFileGivesEmpty() throws Exception {
		File file = folder.newFile("a.mp3");
		// Start 0 and length 0 match the offset and length used as the key on the next line.
		AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		tags(DataSource.toDataSource(afd.getFileDescriptor(), 0, 0), "Gending", "Gamelan", "Jawa", "1999");
		LookupResult asset = run(new AssetInfoTask(callback), afd);
		// Joining the four fields lets one assertion check them all.
		assertEquals("Gending|Gamelan|Jawa|1999", asset.getSongTitle() + "|" + asset.artist + "|" + asset.album + "|" + asset.year);

		String path = folder.newFile("b.mp3").getPath();
		tags(DataSource.toDataSource(path), "Lir Ilir", "Sunan", "Tembang", "2001");
		LookupResult local = run(new LocalInfoTask(callback), path);
		assertEquals(path, completedUri);
		assertEquals("Lir Ilir|Sunan|Tembang|2001", local.getSongTitle() + "|" + local.artist + "|" + local.album + "|" + local.year);

		// Any setDataSource on this path throws, which the task must turn into the empty result.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp3"), new IllegalArgumentException());
		assertSame(LookupResult.empty(), run(new LocalInfoTask(callback), "/bad.mp3"));
	}

	private HttpServer serve(final String page) throws Exception {
		// Port 0 lets the system pick a free port, read back via getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The remote task has to request /7.html on the stream's host and port; any other path
		// gets the server's 404 instead of this page.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String streamUrl(int port) {
		// Only the host and port carry over to the status request; the path is the stream's own.
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/;stream.mp3";
	}

	@Test
	public void liveStreamGivesItsServerStatusAndADownOrGarbledServerGivesEmpty() throws Exception {
		// The first six comma fields are numbers, read as current 12, status 1, peak 40, max 100,
		// unique 9 and bitrate 128. The rest, comma included, is kept whole as the song title.
		HttpServer server = serve("<html><head></head><BODY>12,1,40,100,9,128,Didi Kempot - Stasiun Balapan, Live</BODY></html>");
		try {
			String url = streamUrl(server.getAddress().getPort());
			LookupResult lookup = run(new RemoteInfoTask(callback), url);
			assertEquals(url, completedUri);
			assertEquals("12 1 40 100 9 128", lookup.currentListeners + " " + lookup.status + " " + lookup.peakListeners + " "
					+ lookup.maxListeners + " " + lookup.uniqueListeners + " " + lookup.bitrate);
			assertEquals("Didi Kempot - Stasiun Balapan, Live", lookup.getSongTitle());
			assertEquals(0, errorCode);
		} finally {
			server.stop(0);
		}

		// A page without the comma fields must give the empty result and error code -3.
		server = serve("<html><body>ICY 404 Resource Not Found</body></html>");
		try {
			assertSame(LookupResult.empty(), run(new RemoteInfoTask(callback), streamUrl(server.getAddress().getPort())));
			assertEquals(-3, errorCode);
		} finally {
			server.stop(0);
		}

		int closedPort;
		// Binding and then closing frees a port that nothing listens on, so the connection fails
		// and the task reports -1.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertSame(LookupResult.empty(), run(new RemoteInfoTask(callback), streamUrl(closedPort)));
		assertEquals(-1, errorCode);
	}
}
