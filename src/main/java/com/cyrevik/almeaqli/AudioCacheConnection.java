package com.cyrevik.almeaqli;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch track info for the screen, which keeps the running one as a raw
 * AudioCacheConnection so it can cancel it. A cancelled task never calls its listener.
 *
 * @param <P> what the task reads: a url or an asset file descriptor
 * @param <R> what doInBackground hands to onPostExecute
 */
public abstract class AudioCacheConnection<P, R> extends AsyncTask<P, Void, R> {
    /**
     * Receives the tags of a track; missing tags are empty strings, never null.
     */
    public interface Listener {
        void onTrackInfoReady(String title, String album, String artist, String year);
    }

    /**
     * This order fixes the index of each tag in readTags' result, which listeners take as title,
     * album, artist, year.
     */
    private static final int[] TAG_KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    /**
     * Reads title, album, artist and year from a retriever whose source was set (or failed to
     * be set: every tag is then empty), and releases it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Starts all empty so a tag the source lacks stays "" instead of null.
        String[] tags = {"", "", "", ""};
        try {
            for (int i = 0; i < TAG_KEYS.length; i++) {
                String value = retriever.extractMetadata(TAG_KEYS[i]);
                if (value != null) {
                    tags[i] = value;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Release runs even after a failure, and its own failure is only logged, so the tags
            // are still returned.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tags;
    }
}
