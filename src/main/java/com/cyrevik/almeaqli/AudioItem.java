package com.cyrevik.almeaqli;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One track of a {@link Playlist}: an asset, a remote file, a live stream, or a link to a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named by the entries of R.array.Audio23354_track_types.
     */
    public enum Type {
        FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track type string ("file", "stream", "playlist") to a Type; unknown strings give FILE.
         */
        public static Type parse(String s) {
            if (s != null) {
                for (Type type : values()) {
                    // Input is trimmed and matched ignoring case, e.g. " Stream " gives STREAM.
                    if (type.name().equalsIgnoreCase(s.trim())) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    /**
     * A scheme is a letter, then letters, digits, '+', '.' or '-', then ':'. DOTALL lets urls with
     * line breaks still match.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*", Pattern.DOTALL);

    public String url;
    public String title;
    public String description;
    /**
     * Tags start empty, not null, like the ones the Listener receives.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Type is written by name, so type must not be null here, and the names must match between
        // write and read.
        dest.writeString(type.name());
    }

    /**
     * An item with empty strings, for "nothing playing".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * True when the url is an http or https url.
     */
    public boolean isRemote() {
        if (url == null) {
            return false;
        }
        // Locale.US keeps lower-casing independent of the device language.
        String u = url.trim().toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * True when the url has no scheme: the track is a file in the app's assets (under the playlist folder).
     */
    public boolean isAsset() {
        // A null url is neither asset nor remote; "content:" or "ftp:" urls are neither either.
        return (url != null) && !SCHEME.matcher(url.trim()).matches();
    }

    /**
     * True when the track can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Null-safe {@link #equals(Object)}.
     */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Trims the url, lower-cases its scheme and host and drops a trailing '/'.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        int schemeEnd = u.indexOf("://");
        // "://" at the very start does not count as a scheme.
        if (schemeEnd > 0) {
            int hostStart = schemeEnd + 3;
            int hostEnd = hostStart;
            // The host runs up to the first '/', '?' or '#'.
            while ((hostEnd < u.length()) && ("/?#".indexOf(u.charAt(hostEnd)) < 0)) {
                hostEnd++;
            }
            // User info before '@' keeps its case.
            int at = u.lastIndexOf('@', hostEnd - 1);
            if (at >= hostStart) {
                hostStart = at + 1;
            }
            u = u.substring(0, schemeEnd).toLowerCase(Locale.US) + u.substring(schemeEnd, hostStart)
                    + u.substring(hostStart, hostEnd).toLowerCase(Locale.US) + u.substring(hostEnd);
        }
        if (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // artist, album and year are left out, so tags filled in later do not change equality.
        return PlaylistFieldComparator.equal(url, other.url)
                && PlaylistFieldComparator.equal(title, other.title)
                && PlaylistFieldComparator.equal(description, other.description)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping equal items at equal hashes.
        int h = (url != null) ? url.hashCode() : 0;
        h = 31 * h + ((title != null) ? title.hashCode() : 0);
        h = 31 * h + ((description != null) ? description.hashCode() : 0);
        return 31 * h + ((type != null) ? type.hashCode() : 0);
    }
}
