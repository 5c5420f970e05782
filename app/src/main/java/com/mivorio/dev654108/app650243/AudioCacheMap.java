/*
 * Keeps cache entries keyed by remote URI and reads them two ways: getItem answers without adding
 * anything, while entry adds an item from CacheItem.empty() on first use. The setters split on
 * this: setStatus, setProgressStatus and setPath create a missing entry, whereas setProgress and
 * setComplete ignore a URI that is not yet present. Only status changes reach the listener. The
 * same five fields per entry, in the same order, go to a DataOutput stream for the private file
 * and to a Parcel for intents, and each reader must consume them in that order.
 */
package com.mivorio.dev654108.app650243;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev654108.app650243.CacheItem.CacheState;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache kept in memory: one CacheItem per remote URI. It travels to the loader and saver
 * as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Creates on demand, so callers can assign fields on the result at once; read() and CREATOR
	 * also go through here, so a URI repeated in the input merges into one item holding the later
	 * values.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI gets CacheItem.empty() without being stored, so lookups never grow the
		// map.
		return (item != null) ? item : CacheItem.empty();
	}

	/** The app's cache folder on external storage (Context.getExternalCacheDir()'s place). */
	@Override
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev654108.app650243/cache/audio").getAbsolutePath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		CacheItem item = items.get(fromUri);
		// Progress for an unknown URI is dropped rather than creating an entry.
		if (item != null)
			item.progress = progress;
	}

	@Override
	public void setProgressStatus(String fromUri, int progress, CacheState status) {
		entry(fromUri).progress = progress;
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheState status) {
		entry(fromUri).state = status;
		// The listener is told on every call, even when the status has not changed.
		if (listener != null)
			listener.onStatusChanged(fromUri, status);
	}

	@Override
	public void setPath(String fromUri, String toPath) {
		// Keeping path non-null matters for write(), since writeUTF cannot take null.
		entry(fromUri).path = (toPath != null) ? toPath : "";
	}

	@Override
	public void setComplete(String fromUri, boolean complete) {
		CacheItem item = items.get(fromUri);
		if (item != null)
			item.complete = complete;
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean hasEntry(String fromUri) {
		// Same test as contains().
		return items.containsKey(fromUri);
	}

	@Override
	public CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	/** The URL's file name, after a hash of the whole URL so that equal names from two hosts differ. */
	@Override
	public String getFileName(String fromUri) {
		// For a URL ending in /show.mp3 the result is the hex of the URL's hashCode, an
		// underscore, then the name URLUtil guesses from the URL, here show.mp3.
		return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
	}

	@Override
	public String generatePath(String fromUri) {
		return new File(getCacheFolder(), getFileName(fromUri)).getAbsolutePath();
	}

	/** Writes the entries for read(): the file format of AudioCacheSaver and AudioCacheLoader. */
	void write(DataOutput out) throws IOException {
		// Entries come out in HashMap order, which is unspecified; read() does not depend on the
		// order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.complete);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInput in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count gives an empty map. An unknown state name makes valueOf throw
		// IllegalArgumentException, which AudioCacheLoader catches and reports as ERROR.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.entry(in.readUTF());
			item.state = CacheState.valueOf(in.readUTF());
			item.complete = in.readBoolean();
			item.path = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			// Stored as 1 or 0; the creator reads any nonzero value as true.
			out.writeInt(item.complete ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readString());
				item.state = CacheState.valueOf(in.readString());
				item.complete = in.readInt() != 0;
				item.path = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
