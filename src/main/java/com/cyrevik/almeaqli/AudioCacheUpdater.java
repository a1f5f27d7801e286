package com.cyrevik.almeaqli;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores a finished download in a cache file other than the one in memory. Action SET_DOWNLOADED
 * marks KEY cached at PATH in the map of the file named AUDIO_CACHE_FILENAME (the registered map,
 * else the file's, else a new one), saves it and answers with SAVED or ERROR carrying every extra
 * it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started the same way as AudioCacheSaver, so it goes to the foreground on every start
        // too.
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends without a broadcast.
        if (!"com.cyrevik.almeaqli.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrevik.almeaqli.extra.KEY");
        String path = intent.getStringExtra("com.cyrevik.almeaqli.extra.PATH");
        String result;
        try {
            // The registered map comes first, so the in-memory map gets the change too and its
            // next save keeps it.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.readCacheFile(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map; any other read failure ends as ERROR.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Status is set last, so a status listener already sees the item's path and cached
            // flag.
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this, filename, cacheMap);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent eintent = new Intent();
        eintent.setAction("com.cyrevik.almeaqli.AudioCacheUpdater.broadcast." + result);
        eintent.addCategory("android.intent.category.DEFAULT");
        // Every extra given is copied, so receivers can tell which KEY and PATH the answer is for.
        eintent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(eintent);
    }
}
