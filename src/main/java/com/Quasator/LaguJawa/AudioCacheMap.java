/*
 * Keeps one CacheItem per track URI in insertion order. Any setter creates the entry on first use,
 * while reads hand back a fresh, unstored empty item for an unknown URI. Only status changes reach
 * the listener. The Parcel form is a count followed by six fields per entry, and writeToParcel and
 * CREATOR must keep that order in step.
 */
package com.Quasator.LaguJawa;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.Quasator.LaguJawa.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory. It is Parcelable, so it travels to AudioCacheSaver and back from
 * AudioCacheLoader; its listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();
	
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private Listener listener;
	
	/**
	 * Stores the new entry, so every setter adds its URI to the map; getItem never does.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}
	
	@Override
	public void setStatus(String uri, CacheState status) {
		item(uri).state = status;
		// setItemState also ends here, so the listener sees the status only after the size is
		// already stored.
		if (listener != null) listener.onStatusChanged(uri, status);
	}
	
	@Override
	public void setItemState(String uri, int size, CacheState status) {
		item(uri).size = size;
		setStatus(uri, status);
	}
	
	@Override
	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}
	
	@Override
	public void setPath(String uri, String path) {
		item(uri).path = path;
	}
	
	@Override
	public void setDownloadComplete(String uri, boolean complete) {
		item(uri).downloaded = complete;
	}
	
	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown URI gets a new empty item that is not stored, so changing it leaves the map
		// as it was.
		return item != null ? item : CacheItem.empty();
	}
	
	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}
	
	@Override
	public boolean isDownloaded(String uri) {
		return getItem(uri).downloaded;
	}
	
	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).state;
	}
	
	@Override
	public String getDisplayName(String uri) {
		String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
		return name != null ? name : "";
	}
	
	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}
	
	@Override
	public String getCacheFolder() {
		return CacheSettings.getFolder();
	}
	
	@Override
	public String createPath(String uri) {
		// The name is the URI's hash in hex plus the current time in milliseconds, so calls for
		// the same uri made in different milliseconds get different paths.
		return new File(getCacheFolder(), Integer.toHexString(uri.hashCode()) + "-" + System.currentTimeMillis()).getPath();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			// The state is stored by enum name; CacheState.valueOf in CREATOR throws on a name
			// that is not a constant.
			dest.writeString(item.state.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.path);
			dest.writeInt(item.size);
			dest.writeInt(item.progress);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			// Entries are rebuilt through item() in the order they were written, which keeps the
			// LinkedHashMap order; a repeated key would overwrite the earlier entry.
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.item(source.readString());
				item.state = CacheState.valueOf(source.readString());
				item.downloaded = source.readInt() != 0;
				item.path = source.readString();
				item.size = source.readInt();
				item.progress = source.readInt();
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
