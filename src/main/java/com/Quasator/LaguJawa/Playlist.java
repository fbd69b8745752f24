package com.Quasator.LaguJawa;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, the track being played, and the order and repeat rules that move
 * from one track to the next. Its id is the playlist's asset path, which is also the folder its
 * asset tracks are read from.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Why the playlist moves on: the user asked for it, or the track played to its end.
	 */
	public enum AdvanceReason {
		MANUAL, TRACK_COMPLETED
	}

	/**
	 * How the playlist is made: from its screen's resource arrays.
	 */
	public enum PlaylistType {
		AUTOMATIC
	}

	private static final String TAG = "Playlist";

	/**
	 * The application context, handed over by every call that is given a context. The manager's
	 * expander is made from a playlist id alone and reads playlist files through it.
	 */
	private static Context appContext;
	/**
	 * Counts every Playlist constructed, for logDebugInfo only.
	 */
	private static int made;

	public String id;
	public String title;
	public String folder;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public String ownerClassName;
	public PlaylistType type = PlaylistType.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/**
	 * The shuffled play order: order[n] is the index of the n-th track to play.
	 */
	private int[] order;
	/**
	 * -1 means no current track. setCurrentIndex keeps this either -1 or a valid index.
	 */
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		// Starts as the identity order so trackAt answers before any shuffle. Its length always
		// equals the item count.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		made++;
	}

	static void remember(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}

	public static void logDebugInfo() {
		Log.d(TAG, made + " playlists made");
	}

	/**
	 * True when the resource arrays name a playlist file, which only expanding turns into tracks.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		remember(context);
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		String[] files = resources.getStringArray(filesId);
		for (int i = 0; i < files.length; i++) {
			// A types array shorter than files gives "" for the missing entries rather than an
			// index error.
			if (isPlaylistFile(files[i], AudioItem.TrackType.fromName(entry(types, i)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An M3U file that ships as an asset. A live stream's URL is played as it is.
	 */
	private static boolean isPlaylistFile(String file, AudioItem.TrackType trackType) {
		// A throwaway AudioItem is built only to ask whether the file is an asset.
		return !trackType.isLiveStream() && file.toLowerCase().endsWith(".m3u")
				&& new AudioItem(file, null, null, trackType).isAsset();
	}

	private static String entry(String[] array, int i) {
		// Lets the titles, descriptions and types arrays be shorter than files.
		return i < array.length ? array[i] : "";
	}

	/**
	 * The asset path of a file named relative to the playlist folder.
	 */
	static String assetPath(String folder, String file) {
		// Folder "pl" and file "a.m3u" give "pl/a.m3u". A null or empty folder gives "a.m3u".
		return folder == null || "".equals(folder) ? file : folder + "/" + file;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index outside the list leaves no current track.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentTrack(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		// The order array is read only under SHUFFLE, so switching back to SEQUENTIAL plays by
		// index and keeps the shuffled order.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private int positionOf(int index) {
		// Any invalid index, -1 included, gives -1, which callers treat as "before the first
		// position".
		for (int position = 0; isValidIndex(index) && position < items.size(); position++) {
			if (trackAt(position) == index) {
				return position;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A finished track is played again under ONE_TRACK; at
	 * the end the playlist starts over unless repeat is OFF, when it stays and gives false. With no
	 * current track it moves to the first.
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK replays only on completion and only with a current track. A manual next still
		// moves on.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track this is -1 + 1 = 0, the first position in play order.
		int position = positionOf(currentIndex) + 1;
		// With 3 tracks, position 3 wraps to 0 under both ALL_TRACKS and ONE_TRACK.
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order. At the first track it goes to the last one unless
	 * repeat is OFF, when it stays and gives false. With no current track it moves to the first.
	 */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		int position = positionOf(currentIndex);
		if (position < 0) {
			// No current track: start at the first position instead of wrapping.
			position = 0;
		} else if (--position < 0) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Makes a new random play order that starts with the current track, so every other track
	 * follows it once.
	 */
	public void shuffle() {
		List<Integer> shuffled = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes this remove(Object). An int would remove by position instead.
			shuffled.remove(Integer.valueOf(currentIndex));
			shuffled.add(0, currentIndex);
		}
		// shuffled holds exactly items.size() entries, the length of order.
		for (int i = 0; i < order.length; i++) {
			order[i] = shuffled.get(i);
		}
	}

	/**
	 * The same tracks, played in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int position = 0; position < size(); position++) {
			// Each side maps positions through its own shuffle mode. A shuffled and a sequential
			// playlist match only when the shuffled order is the identity.
			if (trackAt(position) != other.trackAt(position) || !items.get(position).isSameAs(other.items.get(position))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The same playlist, though perhaps another copy or another expansion of it.
	 */
	public boolean isSameAs(Playlist other) {
		// Two playlists with a null id are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdenticalTo(Object other) {
		// Reference identity only. Two copies of one playlist are not identical.
		return this == other;
	}

	/**
	 * Builds a Playlist from a screen's resource arrays. On the main thread addTracks(...).build()
	 * takes each entry as a track. In a manager's worker thread expand(...).toPlaylist() also puts
	 * the tracks of each playlist file (M3U) in place of its entry, and can be cancelled.
	 */
	public static class PlaylistExpander {
		public String path;
		public PlaylistType type = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String creator;
		public String info;
		public String annotation;
		public String image;

		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel() may come from another thread while expand() runs.
		 */
		private volatile PlaylistFile.PlaylistTaskState state = PlaylistFile.PlaylistTaskState.PENDING;

		public PlaylistExpander(Context context) {
			remember(context);
			// No title. The path is set through the public field.
			title = null;
		}

		public PlaylistExpander(String id, String title) {
			path = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			remember(context);
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.fromName(entry(types, i))));
			}
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// An expander expands once. A second call, or a call after cancel(), returns it
			// unchanged.
			if (state != PlaylistFile.PlaylistTaskState.PENDING) {
				return this;
			}
			state = PlaylistFile.PlaylistTaskState.RUNNING;
			try {
				// Cancellation is seen between entries, not while one M3U file is being read.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType trackType = AudioItem.TrackType.fromName(entry(types, i));
					if (isPlaylistFile(files[i], trackType)) {
						readPlaylistFile(files[i], entry(titles, i), entry(descriptions, i), trackType);
					} else {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), trackType));
					}
				}
				// A cancel during the run leaves CANCELLED, so toPlaylist() gives null even though
				// items were added.
				if (!isCancelled()) {
					state = PlaylistFile.PlaylistTaskState.FINISHED;
				}
			} catch (IOException e) {
				// One unreadable M3U fails the whole expansion. Items read so far stay, but
				// toPlaylist() gives null.
				Log.w(TAG, "cannot expand " + path, e);
				state = PlaylistFile.PlaylistTaskState.FAILED;
			}
			return this;
		}

		/**
		 * Each file line of the M3U is a track named relative to the M3U's own folder; an #EXTINF
		 * line gives the title of the track after it.
		 */
		private void readPlaylistFile(String file, String title, String description, AudioItem.TrackType trackType) throws IOException {
			// appContext is set only by calls that were given a context. An expander made from an
			// id alone relies on one made earlier.
			if (appContext == null) {
				throw new IOException("no context to read " + file);
			}
			// "shows/list.m3u" gives "shows/". A name with no slash gives "", since lastIndexOf is
			// -1 and -1 + 1 = 0.
			String folder = file.substring(0, file.lastIndexOf('/') + 1);
			// With path "pl" the M3U is opened at "pl/shows/list.m3u". Its tracks keep the
			// "shows/" prefix and stay relative to the playlist folder.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(appContext.getAssets().open(assetPath(path, file)), "UTF-8"))) {
				String trackTitle = title;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// "#EXTINF:123,Song" gives the title "Song". An #EXTINF line without a comma,
					// like any other # line, is skipped.
					if (line.startsWith("#EXTINF:") && line.contains(",")) {
						trackTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						AudioItem track = new AudioItem(line, trackTitle, description, trackType);
						// Only asset tracks get the M3U's folder prefixed. Anything isAsset
						// rejects, such as a URL, is kept as written.
						items.add(track.isAsset() ? new AudioItem(folder + line, trackTitle, description, trackType) : track);
						// An #EXTINF title names one track only. The next track falls back to the
						// entry's title.
						trackTitle = title;
					}
				}
			}
		}

		public Playlist build() {
			// A copy, so the built playlist does not change if the expander's list grows later.
			// build() may be called more than once.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = path;
			// The folder is the id, so asset tracks are opened relative to the playlist's own
			// path.
			playlist.folder = path;
			playlist.title = title;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.ownerClassName = ownerClassName;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// currentIndex is still -1 here, so the whole order is random.
				playlist.shuffle();
			}
			return playlist;
		}

		/**
		 * The expanded playlist, or null when expanding was cancelled or failed.
		 */
		public Playlist toPlaylist() {
			return state == PlaylistFile.PlaylistTaskState.FINISHED ? build() : null;
		}

		public void cancel() {
			// Overrides every state, FINISHED included, so toPlaylist() gives null after any
			// cancel.
			state = PlaylistFile.PlaylistTaskState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.PlaylistTaskState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.PlaylistTaskState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.PlaylistTaskState.RUNNING;
		}
	}

	/**
	 * A playlist in a file of the app's private files: a first line with the time it was written,
	 * then the playlist as JSON. open() reads the first line only, so a stale file is never parsed;
	 * read() parses the rest. A missing file throws FileNotFoundException.
	 */
	public static class PlaylistFile {
		public enum PlaylistTaskState {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public volatile PlaylistTaskState state = PlaylistTaskState.PENDING;
		public long timestamp;

		private final Playlist playlist;
		private String filename;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == PlaylistTaskState.CANCELLED;
		}

		public boolean isFailed() {
			return state == PlaylistTaskState.FAILED;
		}

		public boolean isPending() {
			return state == PlaylistTaskState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistTaskState.RUNNING;
		}

		public void open(Context context, String filename) throws IOException {
			remember(context);
			// A cancelled task stays cancelled and is not opened.
			if (isCancelled()) {
				return;
			}
			state = PlaylistTaskState.RUNNING;
			this.filename = filename;
			try (BufferedReader reader = reader(context)) {
				// An empty file reads as null, which String.valueOf turns into "null". JSONObject
				// rejects that, and the task fails.
				timestamp = new JSONObject(String.valueOf(reader.readLine())).getLong("timestamp");
			} catch (IOException | JSONException e) {
				throw failed(e);
			}
		}

		/**
		 * The playlist of the opened file, or null when the task was cancelled.
		 */
		public Playlist read(Context context) throws IOException {
			if (isCancelled()) {
				return null;
			}
			try (BufferedReader reader = reader(context)) {
				// Skips the timestamp line that open() reads.
				reader.readLine();
				StringBuilder text = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
				Playlist read = fromJson(new JSONObject(text.toString()));
				// A cancel during parsing keeps CANCELLED, but the parsed playlist is still
				// returned.
				if (!isCancelled()) {
					state = PlaylistTaskState.FINISHED;
				}
				return read;
			} catch (IOException | JSONException e) {
				throw failed(e);
			}
		}

		public void write(Context context, String filename) throws IOException {
			remember(context);
			state = PlaylistTaskState.RUNNING;
			// Milliseconds since the epoch, taken at write time. This is what open() reads back.
			timestamp = System.currentTimeMillis();
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
				// Two lines: the timestamp object, then the playlist JSON on one line.
				writer.write(new JSONObject().put("timestamp", timestamp) + "\n" + toJson(playlist) + "\n");
				state = PlaylistTaskState.FINISHED;
			} catch (IOException | JSONException e) {
				throw failed(e);
			}
		}

		private BufferedReader reader(Context context) throws IOException {
			return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		}

		private IOException failed(Exception e) {
			state = PlaylistTaskState.FAILED;
			return e instanceof IOException ? (IOException) e : new IOException(e);
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("trackType", item.trackType.name())
						.put("album", item.album).put("artist", item.artist).put("year", item.year));
			}
			// Shuffle mode, repeat mode and player state are not written, so a read playlist has
			// the defaults: SEQUENTIAL, repeat OFF, Stopped.
			return new JSONObject().put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
					.put("creator", playlist.creator).put("info", playlist.info).put("annotation", playlist.annotation)
					.put("image", playlist.image).put("ownerClassName", playlist.ownerClassName)
					.put("type", playlist.type.name()).put("currentIndex", playlist.currentIndex).put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// put() with a null value leaves the key out. optString's null fallback then
				// brings null fields back as null.
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
				item.album = track.optString("album", null);
				item.artist = track.optString("artist", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.folder = json.optString("folder", null);
			playlist.creator = json.optString("creator", null);
			playlist.info = json.optString("info", null);
			playlist.annotation = json.optString("annotation", null);
			playlist.image = json.optString("image", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.type = PlaylistType.valueOf(json.getString("type"));
			// A stored index outside the tracks leaves no current track.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}
}
