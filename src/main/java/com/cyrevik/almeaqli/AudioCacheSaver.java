package com.cyrevik.almeaqli;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra to that app-private file and answers with
 * SAVED, CANCELLED (no map is registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must go to the foreground. They share the
     * cache service's notification id, so the system keeps its notification while either runs.
     */
    static void showForeground(Service service) {
        // This runs on every start, so setOnlyAlertOnce keeps repeat calls from alerting again.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache").setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).build());
    }

    /**
     * Writes the map to the app-private file, replacing it.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE makes the file readable only by the app and writes it from the start,
        // replacing what it held.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
        try {
            cacheMap.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called here, on the main thread, instead of in onHandleIntent, so it runs at once even
        // while earlier intents are still queued.
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
        // The registered map itself is written, so the file gets its items as they are at the time
        // of the write.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result;
        // With no map registered, the file is left as it is.
        if (cacheMap == null) {
            result = "CANCELLED";
        } else {
            try {
                writeCacheFile(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent eintent = new Intent();
        eintent.setAction("com.cyrevik.almeaqli.AudioCacheSaver.broadcast." + result);
        eintent.addCategory("android.intent.category.DEFAULT");
        eintent.putExtra("com.cyrevik.almeaqli.extra.FILENAME", filename);
        // Only FILENAME is sent back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(eintent);
    }
}
