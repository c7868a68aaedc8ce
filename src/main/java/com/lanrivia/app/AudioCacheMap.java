/*
 * Keeps cache items in an access-ordered LinkedHashMap: each get moves its key to the most recent
 * end, so the eldest entry is the least recently used one, and removeEldestEntry evicts past the
 * capacity. Setters create a missing item through item(); getters never do and return an empty
 * value instead. load and save share one binary layout, stored in map order so that a reload keeps
 * the recency order: a count, then each item's key, path, flag, status name and progress. Every
 * access to items holds the map's lock, and listeners are called with that lock held.
 */
package com.lanrivia.app;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The meta data of the audio cache: url -> CacheItem, least recently used first. Past its
 * capacity it drops the least recently used item and deletes that item's downloaded file. The
 * map is used from the main thread and from the saver's worker thread, so every access locks it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onItemDeleted(String key, String value, boolean success);
    }

    /**
     * With capacity 0 every put is evicted at once, so EMPTY never keeps an item, and a setter
     * called on it changes only a detached item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setItemStatus on the caller's thread, with the map's lock held, after the new
     * status is stored.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        // The third argument turns on access order: get and put move the key to the end, so
        // iteration runs least recently used first.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with capacity 2: after putting a, b and c the size is 3, so a, the least
                // recently used entry, is removed.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only an item with a downloaded file and a path has a file to delete. Other items
                // are dropped without a call to the listener.
                if (item.hasFile && item.path.length() > 0) {
                    File file = new File(item.path);
                    boolean success = file.delete() || !file.exists();
                    if (deleteListener != null) {
                        deleteListener.onItemDeleted(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Gets or creates the item for key, and the caller must hold the lock. Creating an item is a
     * put, so it can evict the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a new empty item that is not stored, so changing it does not change
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.hasFile;
    }

    public synchronized void setHasFile(String key, boolean hasFile) {
        item(key).hasFile = hasFile;
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getItemName(String key) {
        String path = getItemPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        notifyStatus(key, status);
    }

    public synchronized void setItemProgress(String key, int percent) {
        item(key).progress = percent;
    }

    /**
     * Progress is stored first, so the status listener already sees the new percent.
     */
    public synchronized void setItemProgressStatus(String key, int percent, CacheItem.CacheStatus status) {
        item(key).progress = percent;
        setItemStatus(key, status);
    }

    /**
     * The folder on external storage that holds the downloaded files.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "com.lanrivia.app/cache").getAbsolutePath();
    }

    /**
     * A file under the cache folder named after the url's MD5, with the url's extension.
     */
    public String createItemPath(String url) {
        String name;
        try {
            // %032x keeps leading zeros, so the name is always 32 hex digits; BigInteger(1, ...)
            // reads the digest as a positive number.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Example: a URL ending in song.mp3 gives the 32-digit name plus .mp3, and a URL without
        // an extension gives the bare name.
        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }
        return new File(getCachePath(), name).getAbsolutePath();
    }

    /**
     * Copies other's items into this map; where both hold a key, other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Copies other's entries under other's lock, then puts them under this map's lock, so the
        // two locks are never held at once. The CacheItem objects are shared, not copied, and the
        // puts may evict entries past this map's capacity.
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the items from the app's private file; a missing file throws FileNotFoundException.
     * A cancelled signal stops the reading and returns.
     */
    public void load(Context context, String filename, CancelSignal signal) throws IOException {
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            int count = in.readInt();
            // A cancel stops the loop before the next item, and the items read so far stay in the
            // map.
            for (int i = 0; i < count && !signal.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.hasFile = in.readBoolean();
                // Statuses are stored by name. Renaming a CacheStatus constant therefore makes
                // older files fail here with IllegalArgumentException, which is turned into an
                // IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("unknown status in " + filename, e);
        }
    }

    /**
     * Writes the items, least recently used first, to the app's private file. A cancelled signal
     * stops the work before the file is touched.
     */
    public void save(Context context, String filename, CancelSignal signal) throws IOException {
        // The items are written to memory under the lock and only then to the file. The lock is
        // not held during the file write, and a cancel leaves the old file untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (signal.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.hasFile);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }
}
