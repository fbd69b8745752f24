package com.Quasator.LaguJawa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is a web URL, a local file path, or a file name relative to
 * the playlist's asset folder.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of track, as the playlists' track type arrays name it.
	 */
	public enum TrackType {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * A name that is no TrackType counts as FILE.
		 */
		static TrackType fromName(String name) {
			// Trimmed and case-blind, so " live_stream " is LIVE_STREAM. A null, an empty string
			// or any other word is FILE.
			return name != null && LIVE_STREAM.name().equalsIgnoreCase(name.trim()) ? LIVE_STREAM : FILE;
		}
	}

	public String title;
	public String description;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes FILE. writeToParcel calls trackType.name(), so the type must not be
		// null.
		this.trackType = trackType != null ? trackType : TrackType.FILE;
	}

	/**
	 * An item with no uri, which is the same as no playlist item.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	/**
	 * Two nulls are the same; a null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	/**
	 * The same track: the same uri and title.
	 */
	public boolean isSameAs(AudioItem other) {
		// Description, album, artist and year are not compared.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public boolean isWebUrl() {
		String lower = uri != null ? uri.toLowerCase() : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * A name relative to the asset folder: no scheme and no absolute path.
	 */
	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
	}

	/**
	 * Only a file served over the web can be downloaded into the cache.
	 */
	public boolean isDownloadable() {
		return isWebUrl();
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order must match the reads in createFromParcel. The type is written by name, so
		// valueOf can read it back.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments from left to right, so uri, title, description and type are
			// read in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
