/*
 * Reads track info for one url in the background with MediaMetadataRetriever, then passes the
 * first four entries of readTags' result to the listener's onTrackInfoReady.
 */
package com.cyrevik.almeaqli;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its url.
 */
public class ImageLoadTask extends AudioCacheConnection<String, String[]> {
    private final AudioCacheConnection.Listener listener;

    public ImageLoadTask(AudioCacheConnection.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // A url that cannot be opened is only logged, and readTags still runs on the
            // retriever.
            e.printStackTrace();
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Needs readTags to return at least four entries.
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
