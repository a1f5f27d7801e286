package com.cyrevik.almeaqli;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by url. The saver, loader and updater touch a map on their
 * worker threads, so the items are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String url, String path, boolean deleted);
    }

    /** Shared and never given listeners; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap takes no null keys: getItem and hasItem check for a null url, while the
     * setters throw NullPointerException on one.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder on external storage.
     */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Almeaqli/audio_cache").getAbsolutePath();
    }

    /**
     * The item of the url, CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // Callers never get null.
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * The item of the url, added when there is none.
     */
    private CacheItem putItem(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        putItem(url).status = status;
        // Called after the status is stored, on the caller's thread, which may be a worker thread.
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public void setProgress(String url, int progress) {
        putItem(url).progress = progress;
    }

    public void setPosition(String url, int ms) {
        putItem(url).position = ms;
    }

    public void setSaved(String url, boolean saved) {
        putItem(url).saved = saved;
    }

    /**
     * Cached means the downloaded file is kept, which is what the item's saved flag records.
     */
    public boolean isCached(String url) {
        // Same field as setSaved and setCached.
        return getItem(url).saved;
    }

    public void setCached(String url, boolean cached) {
        putItem(url).saved = cached;
    }

    /**
     * The full path of the url's file in the cache folder, empty when it has none.
     */
    public String getPath(String url) {
        String filename = getItem(url).filename;
        // An item with no file gives "" rather than the cache folder itself.
        if (filename == null || filename.length() == 0) {
            return "";
        }
        return new File(getDirectory(), filename).getAbsolutePath();
    }

    /**
     * Keeps only the file's name; the file is expected in the cache folder.
     */
    public void setPath(String url, String path) {
        // A path outside the cache folder is later resolved inside it by getPath.
        putItem(url).filename = new File(path).getName();
    }

    /**
     * A path in the cache folder for the url: the name of the url's last path segment, made safe,
     * followed by the url's hash, which keeps urls with the same name apart, and the extension.
     * Example: "http://host/a/Track 1.mp3" gives "Track_1_1f2e3d4c.mp3".
     */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        String extension = "";
        int dot = name.lastIndexOf('.');
        // The last dot splits off the extension; ".mp3" alone leaves an empty name.
        if (dot >= 0) {
            // The extension keeps its dot and loses every other character but letters and digits.
            extension = name.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
            name = name.substring(0, dot);
        }
        name = name.replaceAll("[^A-Za-z0-9_-]", "_");
        // Cut to 64 characters before the hash, which comes from the whole url, so cut names still
        // differ.
        if (name.length() > 64) {
            name = name.substring(0, 64);
        }
        return new File(getDirectory(), name + "_" + Integer.toHexString(url.hashCode()) + extension).getAbsolutePath();
    }

    /**
     * Adds the other map's items that this map lacks, and those that are cached there but not
     * here.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            // The other map's item object is put as is, not copied, so both maps then share it.
            // Items present in both with no such saved difference keep this map's item.
            if (item == null || (entry.getValue().saved && !item.saved)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items as a count followed by, for each one, the url, status name, saved flag,
     * file name, progress and position.
     */
    public void write(DataOutputStream out) throws IOException {
        // A snapshot keeps the written count equal to the entries written while other threads add
        // items.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Status is stored by name, so renaming a Status constant makes read's valueOf throw
            // IllegalArgumentException on files written before.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.saved);
            // A null file name is written as "", which getPath treats the same way.
            out.writeUTF(item.filename != null ? item.filename : "");
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
    }

    /**
     * Adds the items that write wrote.
     */
    public void read(DataInputStream in) throws IOException {
        // Fields are read in write's order. Items are added to those already here, and a url read
        // twice keeps the later item. A count of zero or less reads nothing.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.saved = in.readBoolean();
            item.filename = in.readUTF();
            item.progress = in.readInt();
            item.position = in.readInt();
            items.put(url, item);
        }
    }
}
