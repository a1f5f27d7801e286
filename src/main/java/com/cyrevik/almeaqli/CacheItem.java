package com.cyrevik.almeaqli;

/**
 * One entry of an AudioCacheMap: the state of a url in the download cache.
 */
public class CacheItem {
    /**
     * Every status a download or playback can be in; a new item starts at NONE.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Starts at NONE, so an item that was never queued reads as having no download.
     */
    public Status status = Status.NONE;
    /** True while the downloaded file is kept in the cache folder. */
    public boolean saved;
    /** The file's name inside the cache folder, empty when there is none. */
    public String filename = "";
    public int progress;
    /** Playback position in milliseconds. */
    public int position;

    /**
     * A new item that is in no map, so callers may read it without checks.
     */
    public static CacheItem empty() {
        // A fresh object on every call, so a caller that changes it changes no other item.
        return new CacheItem();
    }
}
