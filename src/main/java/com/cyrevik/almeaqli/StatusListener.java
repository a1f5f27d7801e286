/*
 * Callback receiving a url and its new cache item status.
 */
package com.cyrevik.almeaqli;

public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
