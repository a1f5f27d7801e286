package com.cyrevik.almeaqli;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file named by the FILENAME extra into a new map, registers it under that
 * name and answers with LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A new map holding the items of the app-private file.
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException {
        // The loaded map gets no delete listener.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        // A missing file throws FileNotFoundException here, which is reported as FILE_NOT_FOUND
        // rather than ERROR.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cacheMap.read(in);
        } finally {
            in.close();
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
        String result;
        try {
            // The map is registered only after the whole file was read; a failed read registers
            // nothing.
            AudioCacheService.registerCacheMap(filename, readCacheFile(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent eintent = new Intent();
        eintent.setAction("com.cyrevik.almeaqli.AudioCacheLoader.broadcast." + result);
        eintent.addCategory("android.intent.category.DEFAULT");
        eintent.putExtra("com.cyrevik.almeaqli.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back, false when absent.
        eintent.putExtra("com.cyrevik.almeaqli.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.cyrevik.almeaqli.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(eintent);
    }
}
