/*
 * Background task that points a MediaMetadataRetriever at an asset's byte range and collects its
 * four tags through readTags. It hands them to the listener in onPostExecute, which AsyncTask runs
 * on the main thread.
 */
package com.cyrevik.almeaqli;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets. The descriptor is closed once read.
 */
public class AssetLoadTask extends AudioCacheConnection<AssetFileDescriptor, String[]> {
    private final AudioCacheConnection.Listener listener;

    public AssetLoadTask(AudioCacheConnection.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, so a caller passes exactly one.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        String[] tags = readTags(retriever);
        try {
            // The descriptor is closed after readTags, so the retriever has finished with it
            // first.
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tags;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // readTags always returns four entries in title, album, artist, year order, which this
        // call spreads into the listener's arguments.
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
