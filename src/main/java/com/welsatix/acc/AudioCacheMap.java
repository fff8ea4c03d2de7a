/*
 * Keeps cache entries in an access-ordered LinkedHashMap that drops its least recently used entry
 * once it holds more than maxSize, deleting that entry's saved file. Public methods lock on the
 * map itself, but setItemState notifies its listener after the lock is released. write and read
 * store the whole map as a flat record list, entry order included.
 */
package com.welsatix.acc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key, the most recently used last. Past its size the eldest item is dropped
 * and its saved file deleted. write and read are the file format that AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater share.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With a size of zero, any item put in is evicted by that same put, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile CacheDeleteListener deleteListener;

	public volatile AudioCacheController.CacheStatusListener statusListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order true: get and put both count as use, so the eldest entry is the least
		// recently used one.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each insertion; with maxSize 2, a third key makes the size 3, so
				// the eldest entry is removed.
				if (size() <= maxSize) {
					return false;
				}
				CacheItem item = eldest.getValue();
				CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
				// Items never saved, or without a path, are dropped without touching disk or
				// telling the listener.
				if (item.saved && item.path.length() > 0) {
					boolean success = new File(item.path).delete();
					if (listener != null) {
						listener.onDeleted(eldest.getKey(), item.path, success);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Creates a READY item for a new key, so every setter adds the key and may evict the eldest;
	 * callers hold the lock.
	 */
	private CacheItem item(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isInCache(String key) {
		return this.items.containsKey(key);
	}

	public synchronized boolean isSaved(String key) {
		return getCacheItem(key).saved;
	}

	public synchronized String getCachePath(String key) {
		return getCacheItem(key).path;
	}

	/**
	 * The path of the item's file while it is saved, else "".
	 */
	public synchronized String getCacheFilePath(String key) {
		CacheItem item = getCacheItem(key);
		return item.saved ? item.path : "";
	}

	/**
	 * Returns the stored item itself; an unknown key gets a fresh empty item that is not added to
	 * the map.
	 */
	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getItemState(String key) {
		return getCacheItem(key).state;
	}

	public void setItemState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = item(key);
			if (item.state == state) {
				return;
			}
			item.state = state;
		}
		AudioCacheController.CacheStatusListener listener = this.statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setItemFlag(String key, boolean saved) {
		item(key).saved = saved;
	}

	public synchronized void setItemPath(String key, String path) {
		item(key).path = path;
	}

	public synchronized void setItemNumber(String key, int number) {
		item(key).number = number;
	}

	public void setItemNumberAndState(String key, int number, CacheItem.CacheState state) {
		setItemNumber(key, number);
		setItemState(key, state);
	}

	public String getCacheDirectory() {
		return new File(NetworkChecker.getApplication().getCacheDir(), "audio").getPath();
	}

	public String generateCachePath(String key) {
		// Names the file by the key's String hashCode in hex: key "a" has hash 97, giving the file
		// "61".
		return new File(getCacheDirectory(), Integer.toHexString(key.hashCode())).getPath();
	}

	/**
	 * Adds the other map's items whose keys this one lacks.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> added;
		// The other map is copied under its own lock, released before this one is taken, so both
		// are never held together; keys already here keep their item.
		synchronized (other) {
			added = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
				if (!this.items.containsKey(entry.getKey())) {
					this.items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		// Layout: a count, then per entry the key, state name, saved flag, path and number, eldest
		// first so read rebuilds the same order.
		data.writeInt(this.items.size());
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.state.name());
			data.writeBoolean(item.saved);
			data.writeUTF(item.path);
			data.writeInt(item.number);
		}
		data.flush();
	}

	public synchronized void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		for (int count = data.readInt(); count > 0; count--) {
			CacheItem item = item(data.readUTF());
			item.state = CacheItem.CacheState.valueOf(data.readUTF());
			item.saved = data.readBoolean();
			item.path = data.readUTF();
			item.number = data.readInt();
		}
	}
}
