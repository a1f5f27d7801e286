/*
 * Reads the saved stream mode from private shared preferences, falling back to STREAM when none is
 * stored.
 */
package com.cyrevik.almeaqli;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static StreamMode getStreamMode(Context context) {
        return StreamMode.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_MODE", StreamMode.STREAM.name()));
    }
}
