package com.cyrevik.almeaqli;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list of {@link AudioItem}s with a current track and the modes that choose the next one.
 */
public class Playlist {

    /** AUTOMATIC moves on to the next track when one completes; MANUAL stops after each track. */
    public enum StartMode { AUTOMATIC, MANUAL }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only when a track completes; a manual next still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the track changes: the user asked, or the current track completed. */
    public enum ChangeReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String title;
    /** Assets folder of the asset tracks, or null. */
    public String folder;
    public String tag;
    public Builder.Source source;
    public StartMode startMode = StartMode.AUTOMATIC;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Track indexes in the order SHUFFLE plays them. */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    /**
     * -1 means no current track.
     */
    public int currentIndex = -1;
    /** Position in the current track, ms. */
    public int currentPosition;
    public int options;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the loader has read from its file.
     */
    public Playlist(Loader loader, Context context) {
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        folder = p.folder;
        tag = p.tag;
        source = p.source;
        startMode = p.startMode;
        playMode = p.playMode;
        repeatMode = p.repeatMode;
        items = new ArrayList<AudioItem>(p.items);
        shuffleOrder = new ArrayList<Integer>(p.shuffleOrder);
        currentIndex = p.currentIndex;
        currentPosition = p.currentPosition;
        options = p.options;
    }

    /**
     * Does nothing: calling it loads the class.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when the app's track types hold a playlist entry (an M3U or PLS link), whose tracks are
     * only known after reading it.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio23354_track_types);
        for (String type : types) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public boolean isSameAs(Playlist other) {
        // Playlists match by id alone, so a reloaded copy with other tracks still counts as the
        // same.
        return (other != null) && PlaylistFieldComparator.equal(id, other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * The item at the index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the index current; a new index starts at position 0.
     */
    public void setCurrentIndex(int index) {
        // Setting the same index keeps the position, so resuming a track does not rewind it.
        if (index != currentIndex) {
            currentPosition = 0;
        }
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in the play mode's order. ONE_TRACK stays on the current track when it
     * completed, ALL_TRACKS wraps at the end, OFF stops there.
     *
     * @return true when there is a track to play (moved, or repeating), false at the end.
     */
    public boolean next(ChangeReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // A completed track repeats only while the index is valid; otherwise it falls through to
        // the play order.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == ChangeReason.COMPLETED) && isValidIndex(currentIndex)) {
            currentPosition = 0;
            return true;
        }
        // This is -1 when there is no current track, so pos + 1 is 0 and next starts at the first
        // track of the order.
        int pos = orderPosition();
        if (pos + 1 < size) {
            pos++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            pos = 0;
        } else {
            return false;
        }
        setCurrentIndex(trackAt(pos));
        return true;
    }

    /**
     * Moves to the previous track in the play mode's order; ALL_TRACKS wraps at the start.
     *
     * @return true when it moved.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        int pos = orderPosition();
        // With no current track, previous goes to the first track of the order instead of failing.
        if (pos < 0) {
            pos = 0;
        } else if (pos > 0) {
            pos--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps from the first position to the last, e.g. 0 to 2 for three tracks.
            pos = size - 1;
        } else {
            return false;
        }
        setCurrentIndex(trackAt(pos));
        return true;
    }

    /**
     * Makes a new random order in {@link #shuffleOrder}, starting with the current track.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), which removes the value currentIndex and
            // not the entry at that position.
            order.remove(Integer.valueOf(currentIndex));
            // The current track goes first, so switching to SHUFFLE keeps it playing and next goes
            // on to the others. For example, four tracks with current 2 give something like [2, 3,
            // 0, 1].
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** Position of the current track in the play order, -1 when there is none. */
    private int orderPosition() {
        if (playMode == PlayMode.SHUFFLE) {
            // Rebuilt only when missing or of another length; an order of the same length is kept
            // as it is.
            if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
                shuffle();
            }
            // -1 when currentIndex is not in the order, e.g. when it is -1.
            return shuffleOrder.indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    private int trackAt(int pos) {
        // pos is a position in the order from orderPosition, whose length equals items.
        return (playMode == PlayMode.SHUFFLE) ? shuffleOrder.get(pos) : pos;
    }

    private static String entry(String[] array, int i) {
        // Null arrays, short arrays and null entries give "", so the other arrays may be shorter
        // than files.
        return ((array != null) && (i < array.length) && (array[i] != null)) ? array[i] : "";
    }

    /**
     * The item of entry i of the parallel track arrays.
     */
    private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // files sets the count, so entry i of files must exist.
        return new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.parse(entry(types, i)));
    }

    /**
     * Builds a playlist from the app's track arrays.
     */
    public static class Builder {

        public enum Source { RESOURCES, FILE }

        public String id;
        public Source source;
        public StartMode startMode = StartMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String tag;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        /**
         * Sets the tracks from parallel arrays; a missing title or description is "".
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            // One item per file; files must not be null.
            for (int i = 0; i < files.length; i++) {
                tracks.add(makeItem(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.source = source;
            p.startMode = startMode;
            p.playMode = playMode;
            p.repeatMode = repeatMode;
            p.tag = tag;
            // Copied, so a later setTracks does not change playlists already built.
            p.items = new ArrayList<AudioItem>(tracks);
            // Starts at the first track. shuffleOrder stays empty until SHUFFLE first asks for the
            // order.
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
            return p;
        }
    }

    /**
     * Reads a playlist from, or writes it to, an app-private JSON file (UTF-8).
     */
    public static class Loader {

        public enum State { LOADING, SAVING, CANCELLED, FAILED, DONE }

        /**
         * Another thread sets CANCELLED to stop a load; volatile so the loading thread sees it.
         */
        public volatile State state;
        /** When the file was saved, ms. */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
            state = State.LOADING;
        }

        /**
         * A loader that writes the given playlist.
         */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
            state = State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; stops early when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is malformed (state FAILED)
         */
        public void load(Context context, String fileName) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Checked before each 8 KB read, so a cancel stops within one buffer.
                while (!isCancelled() && ((n = in.read(buffer)) != -1)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                // A cancelled load returns without an exception; state stays CANCELLED and no
                // playlist is set.
                return;
            }

            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                // write drops null fields, because put with a null value removes the key. An
                // absent key reads back here as null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.tag = json.optString("tag", null);
                if (json.has("source")) {
                    // Optional key; an unknown name throws IllegalArgumentException, which ends as
                    // FAILED below.
                    p.source = Builder.Source.valueOf(json.getString("source"));
                }
                // Required keys: a missing one throws JSONException and an unknown name throws
                // IllegalArgumentException. Both end as FAILED.
                p.startMode = StartMode.valueOf(json.getString("startMode"));
                p.playMode = PlayMode.valueOf(json.getString("playMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        // Returning here leaves playlist unset and state CANCELLED.
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
                // Not checked against the item count; getItem returns null for an index out of
                // range.
                p.currentIndex = json.getInt("currentIndex");
                p.currentPosition = json.getInt("currentPosition");
                p.options = json.getInt("options");
                timestamp = json.getLong("timestamp");
                playlist = p;
                // A cancel during parsing keeps state CANCELLED, although playlist is already set.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Set before the throw, so state agrees with the exception.
                state = State.FAILED;
                throw new IOException("Malformed playlist file " + fileName, e);
            }
        }

        /**
         * Writes the playlist as JSON (UTF-8 bytes), stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The save time is stamped here; load reads it into the loader, not into the
                // playlist.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("tag", playlist.tag);
                if (playlist.source != null) {
                    json.put("source", playlist.source.name());
                }
                json.put("startMode", playlist.startMode.name());
                json.put("playMode", playlist.playMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    // type must not be null; name() gives the exact string load passes to valueOf.
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                JSONArray order = new JSONArray();
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
                json.put("shuffleOrder", order);
                json.put("currentIndex", playlist.currentIndex);
                json.put("currentPosition", playlist.currentPosition);
                json.put("options", playlist.options);
                // Writes raw UTF-8 bytes rather than writeUTF, to match load, which decodes the
                // whole file as UTF-8.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Adds the app's track entries to a start list of tracks, reading each playlist entry (an M3U or
     * PLS link) over HTTP and adding its entries instead.
     */
    public static class Expander {

        public enum State { SEARCHING, ADDING, CANCELLED, FAILED, DONE }

        /**
         * Volatile because cancel may come from another thread while expand runs.
         */
        public volatile State state = State.SEARCHING;
        /** The start list; it is copied, never changed. */
        public List<AudioItem> tracks = new ArrayList<AudioItem>();
        public int currentPosition;
        public int currentIndex = -1;
        public int options;

        private final String id;
        private final String name;
        private volatile boolean cancelled;
        private List<AudioItem> result;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Once cancelled, no later state replaces CANCELLED.
         */
        private void setState(State newState) {
            if (!cancelled) {
                state = newState;
            }
        }

        /**
         * Adds one track per entry of the parallel arrays. When a link cannot be read, or when
         * cancelled, {@link #build()} then returns null.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cleared first, so build returns null unless this run completes.
            result = null;
            setState(State.SEARCHING);
            // Every link is read before any item is added, so one unreadable link fails the whole
            // expansion and nothing is built.
            Map<Integer, List<AudioItem>> linked = new HashMap<Integer, List<AudioItem>>();
            for (int i = 0; i < files.length; i++) {
                if (cancelled) {
                    return this;
                }
                if (AudioItem.Type.parse(entry(types, i)) == AudioItem.Type.PLAYLIST) {
                    try {
                        // Network I/O on the calling thread, so expand must run off the main
                        // thread.
                        linked.put(i, readList(files[i]));
                    } catch (IOException e) {
                        e.printStackTrace();
                        setState(State.FAILED);
                        return this;
                    }
                }
            }

            setState(State.ADDING);
            List<AudioItem> items = new ArrayList<AudioItem>();
            if (tracks != null) {
                // The start list comes first, then the entries in array order, with each link
                // replaced in place by its tracks.
                items.addAll(tracks);
            }
            for (int i = 0; i < files.length; i++) {
                if (cancelled) {
                    return this;
                }
                if (linked.containsKey(i)) {
                    // A link with no tracks adds nothing for its entry.
                    items.addAll(linked.get(i));
                } else {
                    items.add(makeItem(files, titles, descriptions, types, i));
                }
            }
            // A last check, so a cancel during the loop never leaves a result.
            if (cancelled) {
                return this;
            }
            result = items;
            setState(State.DONE);
            return this;
        }

        /**
         * The expanded playlist, or null when expanding failed or was cancelled.
         */
        public Playlist build() {
            if (result == null) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.items = new ArrayList<AudioItem>(result);
            // The given index is kept only when it fits the expanded list. For example, index 5
            // with three items falls back to track 0 at position 0.
            if (p.isValidIndex(currentIndex)) {
                p.currentIndex = currentIndex;
                p.currentPosition = currentPosition;
            } else {
                p.currentIndex = p.items.isEmpty() ? -1 : 0;
            }
            // Modes, source and shuffleOrder keep the Playlist defaults.
            p.options = options;
            return p;
        }

        /**
         * Reads the M3U or PLS list at the url.
         */
        private List<AudioItem> readList(String url) throws IOException {
            List<String> lines = new ArrayList<String>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and between reads; a timeout throws IOException, which fails the
            // expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " reading " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // A cancel ends the read early. The lines read so far are still parsed, but expand
                // then returns without a result.
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    // Removes a byte order mark, which UTF-8 decoding leaves at the start of the
                    // first line and which would hide the [playlist] header.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // PLS is recognised only by its [playlist] first line; anything else is read as M3U.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                return parsePls(url, lines);
            }
            return parseM3u(url, lines);
        }

        /**
         * M3U: every non-comment line is a track, titled by the #EXTINF line before it. A length of
         * -1 marks a live stream.
         */
        private static List<AudioItem> parseM3u(String base, List<String> lines) {
            List<AudioItem> items = new ArrayList<AudioItem>();
            String title = "";
            boolean live = false;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    // 8 is the length of "#EXTINF:". For example, "#EXTINF:-1,Radio" gives the
                    // title "Radio" and live true.
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    title = (comma >= 0) ? info.substring(comma + 1).trim() : "";
                    live = ((comma >= 0) ? info.substring(0, comma) : info).trim().startsWith("-");
                } else if (!line.startsWith("#")) {
                    items.add(new AudioItem(resolve(base, line), title, "",
                            live ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
                    // An #EXTINF line applies only to the next track.
                    title = "";
                    live = false;
                }
            }
            return items;
        }

        /**
         * PLS: FileN=, TitleN= and LengthN= keys, in the order of N. A length of -1 marks a live stream.
         */
        private static List<AudioItem> parsePls(String base, List<String> lines) {
            // The TreeMap orders entries by N whatever the order of the lines, so File2 before
            // File1 still yields track 1 first.
            Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            for (String line : lines) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                // Keys match case-insensitively, so File1 and file1 are the same key.
                String key = line.substring(0, eq).trim().toLowerCase(java.util.Locale.US);
                String value = line.substring(eq + 1).trim();
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field < 0) {
                    continue;
                }
                try {
                    // The number follows the prefix, whose lengths are 4, 5 and 6 for file, title
                    // and length.
                    Integer n = Integer.valueOf(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
                    if (!entries.containsKey(n)) {
                        entries.put(n, new String[3]);
                    }
                    // A repeated key for the same N keeps the last value.
                    entries.get(n)[field] = value;
                } catch (NumberFormatException e) {
                    // Not a numbered entry key (e.g. NumberOfEntries).
                }
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] fields : entries.values()) {
                // An entry without a FileN line is dropped, even if it has a title.
                if (fields[0] != null) {
                    boolean live = (fields[2] != null) && fields[2].startsWith("-");
                    items.add(new AudioItem(resolve(base, fields[0]), (fields[1] != null) ? fields[1] : "", "",
                            live ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
                }
            }
            return items;
        }

        private static String resolve(String base, String ref) {
            try {
                // A relative entry is taken relative to the list's url; an absolute url stays as
                // it is.
                return new URL(new URL(base), ref).toString();
            } catch (MalformedURLException e) {
                // An unparsable base or entry is kept as written.
                return ref;
            }
        }
    }
}
