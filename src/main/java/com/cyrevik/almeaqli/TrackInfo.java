package com.cyrevik.almeaqli;

/**
 * What a stream server's status page tells about a live stream.
 */
public class TrackInfo {
    /**
     * Seven zeros and an empty title. An instance with the same fields is still not "empty"; only
     * this object counts.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * The song now playing; empty when unknown, never null.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one shared instance standing for "no info"; callers compare against it by identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
