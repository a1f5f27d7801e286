/*
 * Exercises the playlist manager service under Robolectric. Tests point the app's track arrays at
 * playlist files that a local StreamServer serves from a temporary folder. They then launch the
 * screen or start the service, and compare the broadcasts recorded in got and the rows the screen
 * shows. The Arrays shadow lets a test replace chosen string arrays, and setUp clears it so each
 * test starts from the app's own arrays. age rewrites the saved file's timestamp to simulate
 * elapsed time, and pause holds the service's looper so a cancel can be queued behind a pending
 * job.
 */
package com.cyrevik.almeaqli;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.Arrays.class)
public class PlaylistManagerTest {
    /** The app's arrays, or the ones a test puts here in their place. */
    @Implements(Resources.class)
    public static class Arrays extends ShadowResources {
        /**
         * Replacement arrays keyed by resource id. The field is static because Robolectric creates
         * the shadow, so tests can only reach it through the class, and setUp clears it between
         * tests.
         */
        static final Map<Integer, String[]> SET = new HashMap<>();
        /**
         * The Resources object being shadowed, injected by Robolectric and used to fall through to
         * the real lookup.
         */
        @RealObject Resources res;

        @Implementation
        protected String[] getStringArray(int id) {
            // An id present in SET gets the test's array. Any other id goes to the real Resources
            // method through the reflector, whose @Direct call bypasses this shadow and so does
            // not recurse into it.
            return SET.containsKey(id) ? SET.get(id) : reflector(Real.class, res).getStringArray(id);
        }

        /**
         * Reflector view of Resources, used only to reach the unshadowed getStringArray.
         */
        @ForType(Resources.class)
        interface Real {
            @Direct String[] getStringArray(int id);
        }
    }

    /**
     * Broadcast actions add "broadcast." (10 characters) after this prefix, which is why the
     * receiver strips ACTION_PREFIX.length() + 10 characters.
     */
    static final String ACTION_PREFIX = "com.cyrevik.almeaqli.Audio23354.PlaylistManager.";
    static final String EXTRA_PREFIX = "com.cyrevik.almeaqli.PlaylistManager.extra.";
    /**
     * Name of the playlist file saved to and loaded from the app's private files folder, reached
     * through getFileStreamPath.
     */
    static final String FILE = "Audio23354_playlist.json";
    static final long HOUR = DateUtils.HOUR_IN_MILLIS;

    Host host;
    StreamServer server;
    File root;
    String base;
    /**
     * Each received broadcast, stored as the action's last part plus " STATUS" when the intent
     * carries a status extra, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // SET is static and outlives each test instance, so arrays set by an earlier test must be
        // cleared here.
        Arrays.SET.clear();
        root = Files.createTempDirectory("lists").toFile();
        server = new StreamServer(root, new File(root, "a.m3u"));
        server.start(0);
        // base is built from the port the server reports after starting, and links() and the
        // expected URLs both depend on it.
        base = "http://127.0.0.1:" + server.getPort();
        // An M3U with one relative file entry and one entry pointing at the server's stream.
        // expandSaveThenLoad expects the relative entry to be resolved against base and the stream
        // entry to be typed STREAM.
        put("a.m3u", "#EXTM3U\r\n#EXTINF:120,Song A\r\nsongs/a.mp3\r\n#EXTINF:-1,Radio\r\n" + server.getStreamUrl() + "\r\n");
        // A PLS whose keys are out of order, with entry 2 before entry 1. The expected rows list
        // Song B before Song C, so entries must come out in number order, not file order.
        put("b.pls", "[playlist]\nTitle2=Song C\nFile2=c.mp3\nFile1=b.mp3\nTitle1=Song B\nLength1=60\nNumberOfEntries=2\n");
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(ACTION_PREFIX + "broadcast." + b);
        }
        // An intent with categories matches a filter only if the filter holds every one of them,
        // so this keeps broadcasts with the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                // For example, an action ending in broadcast.ERROR with status ERROR_EXPANDING is
                // recorded as "ERROR ERROR_EXPANDING".
                got.add(intent.getAction().substring(ACTION_PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void put(String name, String body) throws Exception {
        Files.write(new File(root, name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Removes both served playlists, so any later launch can show their tracks only from the saved
     * file, or else fails to expand them.
     */
    void unlink() {
        new File(root, "a.m3u").delete();
        new File(root, "b.pls").delete();
    }

    void links() {
        // Four parallel arrays with one entry per track: a local file, then the two served
        // playlists, which the manager expands into their own tracks.
        Arrays.SET.put(R.array.Audio23354_track_files, new String[] {"track1.wav", base + "/a.m3u", base + "/b.pls"});
        Arrays.SET.put(R.array.Audio23354_track_titles, new String[] {"Track One", "List A", "List B"});
        Arrays.SET.put(R.array.Audio23354_track_descriptions, new String[] {"A low tone.", "", ""});
        Arrays.SET.put(R.array.Audio23354_track_types, new String[] {"file", "playlist", "playlist"});
    }

    /**
     * Lays the list out by hand at 480x2000 so the RecyclerView creates child views, then reads
     * each row's title. Only rows that fit that height are counted.
     */
    static List<String> rows(Audio23354 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Returns null when the toolbar menu has no refresh item, as the refresh test expects before
     * links() is called.
     */
    static MenuItem refresh(Audio23354 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    void start(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    Intent load(String file, long maxAge) {
        // The saved file's age is checked against this maximum. In fileRoundTripAgeAndEmptyNames a
        // value of 0 loads a two-hour-old file while HOUR reports it STALE.
        return Audio23354_PlaylistManager.createLoadIntent(host.app, file).putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Makes the saved file older by the given time. */
    void age(long ms) throws Exception {
        // Moves "timestamp" back by ms and writes the JSON back, so a file saved now looks ms old.
        // For example, age(25 * HOUR) makes the launch in staleFileAndBadLink report STALE.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") - ms);
        Files.write(host.app.getFileStreamPath(FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The local track first, then the M3U's two entries, then the PLS entries in number order.
     */
    static final List<String> EXPANDED = asList("Track One", "Song A", "Radio", "Song B", "Song C");

    @Test
    public void expandSaveThenLoad() throws Exception {
        links();
        ActivityController<Audio23354> first = host.launch(null);
        // On the first launch there is no saved file (NOT_FOUND), so the links are expanded and
        // the result is saved.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(EXPANDED, rows(first.get()));
        StringBuilder items = new StringBuilder();
        for (AudioItem item : Audio23354_PlaylistManager.getLoadedPlaylist().items) {
            items.append(item.url).append(' ').append(item.type).append(';');
        }
        // Relative entries resolve against the URL of their playlist. The stream URL entry is
        // typed STREAM and every other entry FILE.
        assertEquals("track1.wav FILE;" + base + "/songs/a.mp3 FILE;" + server.getStreamUrl() + " STREAM;"
                + base + "/b.mp3 FILE;" + base + "/c.mp3 FILE;", items.toString());
        assertFalse(refresh(first.get()).isActionViewExpanded());

        // Deleting the saved file ensures that the next PLAYLIST_SAVED comes from stopping the
        // screen, not from the first launch.
        assertTrue(host.app.deleteFile(FILE));
        got.clear();
        first.pause().stop();
        host.settle();
        assertEquals(asList("PLAYLIST_SAVED"), got);

        // With the source playlists gone, the expanded rows can only come from the file saved on
        // stop. The load is followed by another save.
        unlink();
        got.clear();
        Audio23354 next = host.launch(null).get();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
        assertEquals(EXPANDED, rows(next));
    }

    @Test
    public void staleFileAndBadLink() throws Exception {
        links();
        // This saves a playlist, ages it past what the launch accepts and removes the links, so
        // the fallback expansion fails with ERROR_EXPANDING.
        host.launch(null).pause().stop();
        host.settle();
        age(25 * HOUR);
        unlink();
        got.clear();
        Audio23354 screen = host.launch(null).get();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "ERROR ERROR_EXPANDING"), got);
        assertFalse(refresh(screen).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio23354_PlaylistManager.getStatus(screen));
    }

    @Test
    public void refresh() throws Exception {
        // Before links() the app's own arrays are used, and the toolbar has no refresh item.
        assertNull(refresh(host.launch(null).get()));

        links();
        Audio23354 screen = host.launch(null).get();
        // Changing a served playlist after launch checks that refresh fetches the links again
        // instead of reusing the saved playlist: Song A and Radio are replaced by Song D.
        put("a.m3u", "#EXTINF:60,Song D\nd.mp3\n");
        got.clear();
        MenuItem item = refresh(screen);
        screen.onOptionsItemSelected(item);
        // The action view stays expanded while the refresh is pending and collapses once it
        // finishes.
        assertTrue(item.isActionViewExpanded());
        host.settle();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertFalse(item.isActionViewExpanded());
        assertEquals(asList("Track One", "Song D", "Song B", "Song C"), rows(screen));
    }

    @Test
    public void cancel() throws Exception {
        links();
        Audio23354 screen = host.launch(null).get();
        // Built by hand so the cancel can be delivered straight to the service behind a queued
        // job.
        Intent cancel = new Intent(ACTION_PREFIX + "action.CANCEL", null, host.app, Audio23354_PlaylistManager.class);
        // The held looper keeps the refresh job pending, so the cancel is delivered before the
        // expansion runs.
        pause();
        screen.onOptionsItemSelected(refresh(screen));
        // The refresh started the service through the application. The test hands that intent to
        // the service itself, followed by the cancel.
        host.deliver(shadowOf(host.app).getNextStartedService());
        host.deliver(cancel);
        got.clear();
        host.settle();
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), got);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio23354_PlaylistManager.getStatus(screen));
        // The rows keep the expansion from the launch after the cancelled refresh.
        assertEquals(EXPANDED, rows(screen));

        pause();
        // The same check for a load request, which should end as CANCELLED_LOADING.
        host.deliver(load(FILE, 0));
        host.deliver(cancel);
        got.clear();
        host.settle();
        assertEquals(asList("ERROR CANCELLED_LOADING"), got);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio23354_PlaylistManager.getStatus(screen));
    }

    void pause() {
        Object manager = host.service(Audio23354_PlaylistManager.class);
        // Pauses the Robolectric shadow of the manager's private mServiceLooper, so delivered
        // requests wait in its queue until the test settles.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).pause();
    }

    @Test
    public void fileRoundTripAgeAndEmptyNames() throws Exception {
        // Every field that is written to the file is given a value, and the playlist is shuffled
        // with its index and position moved, so a SAVE then LOAD round trip can be compared field
        // by field.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "L";
        builder.playMode = Playlist.PlayMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.startMode = Playlist.StartMode.MANUAL;
        builder.tag = "t";
        builder.setTracks(new String[] {"a.wav", base + "/r", "c.wav"}, new String[] {"A", "R", "C"},
                new String[] {"x", "y", ""}, new String[] {"file", "stream", "file"});
        Playlist saved = builder.build();
        saved.shuffle();
        saved.setCurrentIndex(2);
        saved.currentPosition = 1500;
        // SAVE writes the manager's loaded playlist, so that playlist is set first. It is cleared
        // before the load to prove the result is read from the file.
        Audio23354_PlaylistManager.setLoadedPlaylist(saved);
        start(new Intent(ACTION_PREFIX + "action.SAVE", null, host.app, Audio23354_PlaylistManager.class).putExtra(EXTRA_PREFIX + "FILENAME", FILE));
        Audio23354_PlaylistManager.setLoadedPlaylist(null);
        start(load(FILE, 0));
        Playlist loaded = Audio23354_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(asList("L", "t", "SHUFFLE", "ALL_TRACKS", "MANUAL", 2, 1500),
                asList(loaded.id, loaded.tag, loaded.playMode.name(), loaded.repeatMode.name(),
                        loaded.startMode.name(), loaded.currentIndex, loaded.currentPosition));

        // Trace of the calls below on a two-hour-old file: max age HOUR is STALE, 3 hours and 0
        // both load, a missing name is NOT_FOUND, an empty name fails with ERROR_LOADING, and
        // saving under an empty name fails with ERROR_SAVING.
        age(2 * HOUR);
        start(load(FILE, HOUR));
        start(load(FILE, 3 * HOUR));
        start(load(FILE, 0));
        start(load("other.json", 3 * HOUR));
        start(load("", 3 * HOUR));
        start(new Intent(ACTION_PREFIX + "action.SAVE", null, host.app, Audio23354_PlaylistManager.class).putExtra(EXTRA_PREFIX + "FILENAME", ""));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), got);
    }
}
