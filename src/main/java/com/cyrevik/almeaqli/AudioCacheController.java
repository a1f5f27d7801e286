package com.cyrevik.almeaqli;

/**
 * What a cache service offers to the classes that use it.
 */
public interface AudioCacheController {
    /**
     * Every method keys the item by fromUri, the same url string for setting and reading.
     */
    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemCached(String fromUri, boolean cached);

    boolean queueDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasCacheItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);
}
