/*
 * Robolectric tests of the audio cache, driven through the screen's long-press menu. Each test
 * starts a local StreamServer serving a copy of track1.wav and an html file, opens a playlist of
 * those remote urls, picks menu items, then checks item statuses, files on disk, broadcast
 * statuses and which source the player uses. open must run before item, pick, play or audio, since
 * it sets screen, cache and the status receiver; mapRules works on AudioCacheMap alone.
 */
package com.cyrevik.almeaqli;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Real WAV file, used both as the served track and as the byte-for-byte expected download.
     */
    static final Path WAV = Paths.get("src/main/assets/track1.wav");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    StreamServer server;
    Host host;
    ActivityController<Audio23354> controller;
    Audio23354 screen;
    AudioCacheService cache;
    String base, url;
    File root;
    /**
     * Status strings from STATUS_CHANGE broadcasts in arrival order, collected only after open
     * registers the receiver.
     */
    final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = tmp.newFolder();
        Files.copy(WAV, root.toPath().resolve("x.wav"));
        // x.html is a short non-audio body, used where a download is expected to fail.
        Files.write(root.toPath().resolve("x.html"), "<p>".getBytes());
        server = new StreamServer(root, WAV.toFile());
        // Port 0 lets the server choose a free port, which is read back to build base.
        server.start(0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        url = base + "x.wav";
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app and loads a playlist file of these remote tracks, as the manager does. */
    void open(String... urls) throws Exception {
        String[] types = new String[urls.length];
        // Every track gets the type file, and the same urls array fills the first three track
        // arrays.
        Arrays.fill(types, "file");
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio23354/playlist_230463_62321_23354";
        controller = host.launch(null);
        screen = controller.get();
        host.load(builder.setTracks(urls, urls, urls, types).build());
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.cyrevik.almeaqli.AudioCache.broadcast.STATUS_CHANGE");
        // The default category lets the filter match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.cyrevik.almeaqli.extra.STATUS"));
            }
        }, filter);
    }

    /** The row's long-press menu item of that title, null when it is not offered. */
    MenuItem item(int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row view builds its context menu into menu, which is then searched by title text.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item whose text equals the resource string is returned.
            if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    boolean pick(int row, int title) {
        MenuItem item = item(row, title);
        // Returns false without touching the screen when the option is not offered, so tests can
        // assert on availability.
        if (item == null) {
            return false;
        }
        screen.onContextItemSelected(item);
        host.settle();
        return true;
    }

    void play(int row) {
        screen.onTrackClicked(row);
        host.settle();
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    boolean playsFrom(String source) {
        // Reads the service's private player field by reflection and compares its shadow's data
        // source with the expected path or url.
        MediaPlayer player = ReflectionHelpers.getField(audio(), "player");
        return shadowOf(player).getDataSource().equals(DataSource.toDataSource(source));
    }

    @Test
    public void saveLocally() throws Exception {
        open(url);
        // Saving should broadcast QUEUED, DOWNLOADING and DOWNLOADED in that order, leave a
        // byte-identical file under the cache directory and persist the url as cached in
        // audio_cache.dat.
        assertTrue(pick(0, R.string.audio_context_menu_save_locally));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        String path = cache.getCachedPath(url);
        assertTrue(path.startsWith(AudioCacheMap.getDirectory()));
        assertArrayEquals(Files.readAllBytes(WAV), Files.readAllBytes(Paths.get(path)));
        assertTrue(AudioCacheLoader.readCacheFile(host.app, "audio_cache.dat").isCached(url));
        play(0);
        assertTrue(playsFrom(path));
        // Saving a track already in the cache does not put the service back in the foreground.
        pick(0, R.string.audio_context_menu_save_locally);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void playAfterDownload() throws Exception {
        // Row 0 is the html track and row 1 the real one; play after download on row 1 ends with
        // that url playing from its cached file.
        open(base + "x.html", url);
        assertTrue(pick(1, R.string.audio_context_menu_play_after_download));
        assertEquals(AudioService.State.Playing, audio().getState());
        assertEquals(url, audio().getCurrentItem().url);
        assertTrue(playsFrom(cache.getCachedPath(url)));
    }

    @Test
    public void cancelDownload() throws Exception {
        // The stream url never ends, so the download cannot finish on its own.
        String stream = server.getStreamUrl();
        open(stream);
        host.advance(1000); // past the downloader's first progress tick
        // Before saving starts, no cancel option is offered for the row.
        assertNull(item(0, R.string.audio_context_menu_cancel_download));
        screen.onContextItemSelected(item(0, R.string.audio_context_menu_save_locally));
        // The stream never ends: the download runs on until cancelled, its progress in the notification.
        host.deliver(shadowOf(host.app).getNextStartedService());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to about ten seconds, 1000 rounds of 10 ms, idling the main looper each
        // round until the notification shows progress.
        for (int i = 0; i < 1000 && progress(nm) <= 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(progress(nm) > 0);
        assertTrue(pick(0, R.string.audio_context_menu_cancel_download));
        // After cancelling, neither the cached file nor its .part partial may remain.
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(stream).status);
        String path = cache.getCachedPath(stream);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    int progress(NotificationManager nm) {
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        // Progress from the download notification's extras, or 0 while no notification is posted.
        return n == null ? 0 : n.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    @Test
    public void delete() throws Exception {
        open(url);
        pick(0, R.string.audio_context_menu_save_locally);
        String path = cache.getCachedPath(url);
        // Deleting clears both the file and the cached flag, so the next play falls back to the
        // remote url.
        assertTrue(pick(0, R.string.audio_context_menu_delete));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        play(0);
        assertTrue(playsFrom(url));
        // The service may end while a file is being deleted.
        pick(0, R.string.audio_context_menu_save_locally);
        screen.onContextItemSelected(item(0, R.string.audio_context_menu_delete));
        // Delete is selected without settling and the service is destroyed before the queued work
        // runs; the file must still be gone afterwards.
        cache.onDestroy();
        host.settle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void rewind() throws Exception {
        open(url);
        pick(0, R.string.audio_context_menu_save_locally);
        play(0);
        host.advance(1000);
        pick(0, R.string.audio_context_menu_stop);
        // After a second of playback and a stop the stored position is at least 1000 ms; rewind
        // resets it to 0 and the next play starts near the beginning.
        assertTrue(cache.getCacheItem(url).position >= 1000);
        assertTrue(pick(0, R.string.audio_context_menu_rewind));
        assertEquals(0, cache.getCacheItem(url).position);
        play(0);
        assertTrue(audio().getCurrentPosition() < 1000);
    }

    @Test
    public void keepMap() throws Exception {
        String old = base + "y.wav";
        AudioCacheMap oldMap = new AudioCacheMap(null);
        oldMap.setStatus(old, CacheItem.Status.STOPPED);
        // One STOPPED url is written under the Audio23354_cache.dat name; opening must merge it
        // into the service and remove that file.
        AudioCacheSaver.writeCacheFile(host.app, "Audio23354_cache.dat", oldMap);
        open(url);
        assertTrue(cache.hasCacheItem(old));
        assertFalse(host.app.getFileStreamPath("Audio23354_cache.dat").exists());
        pick(0, R.string.audio_context_menu_save_locally);
        // A fresh host acts as a restart: the saved url stays cached, the old entry stays STOPPED
        // and the old file name reports not found.
        host = new Host();
        open(url);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem(old).status);
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio23354_cache.dat"));
        play(0);
        assertTrue(playsFrom(cache.getCachedPath(url)));
    }

    @Test
    public void errors() throws Exception {
        open(base + "x.html", url);
        pick(0, R.string.audio_context_menu_save_locally);
        // The html download ends in ERROR and leaves no file behind.
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(base + "x.html").status);
        assertFalse(new File(cache.getCachedPath(base + "x.html")).exists());
        pick(1, R.string.audio_context_menu_save_locally);
        // The cached file is removed on disk; stopping and starting the screen makes the service
        // see it as no longer cached.
        new File(cache.getCachedPath(url)).delete();
        controller.stop().start();
        host.settle();
        assertFalse(cache.isCached(url));
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, saving again sends no status, starts no service and keeps the
        // cache service out of the foreground.
        shadowOf(cm).setActiveNetworkInfo(null);
        statuses.clear();
        pick(1, R.string.audio_context_menu_save_locally);
        assertTrue(statuses.isEmpty());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloaderErrors() throws Exception {
        open(url);
        pick(0, R.string.audio_context_menu_save_locally);
        new File(root, "x.wav").delete();
        // With the served file gone, url now fails, and port 1 fails to connect; both must end in
        // ERROR.
        for (String u : new String[] {url, "http://127.0.0.1:1/x.wav"}) {
            cache.startDownload(u, true, false, null);
            host.settle();
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(u).status);
        }
        // The failed download leaves the earlier file as it was.
        assertArrayEquals(Files.readAllBytes(WAV), Files.readAllBytes(Paths.get(cache.getCachedPath(url))));
        // Nor may a .part file be left from the failed attempts.
        assertFalse(new File(cache.getCachedPath(url) + ".part").exists());
    }

    @Test
    public void mapRules() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        map.statusListener = (u, status) -> told.add(u + status);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setCached("b", true);
        map.setPath("b", "/x/b1.wav");
        other.setCached("a", true);
        other.setPath("a", "/x/a.wav");
        other.setPath("b", "/x/b2.wav");
        other.setPosition("c", 7);
        other.setProgress("c", 3);
        map.merge(other);
        // Only setStatus notifies here; cached flags, paths, positions, progress and the merge
        // produce no notification.
        assertEquals(Arrays.asList("aDOWNLOADED"), told);
        AudioCacheSaver.writeCacheFile(RuntimeEnvironment.getApplication(), "m.dat", map);
        AudioCacheMap read = AudioCacheLoader.readCacheFile(RuntimeEnvironment.getApplication(), "m.dat");
        for (AudioCacheMap m : new AudioCacheMap[] {map, read}) {
            // After merging, a is cached from other, b keeps its own path b1 rather than other's
            // b2, and c takes position and progress but is not cached; the file round trip keeps
            // all of this.
            assertTrue(m.isCached("a") && m.isCached("b") && !m.isCached("c"));
            // Paths are kept as file names under the cache directory, so a's /x/a.wav comes back
            // inside AudioCacheMap.getDirectory().
            assertEquals(new File(AudioCacheMap.getDirectory(), "a.wav").getPath(), m.getPath("a"));
            assertEquals("b1.wav", m.getItem("b").filename);
            assertEquals(7, m.getItem("c").position);
            assertEquals(3, m.getItem("c").progress);
        }
        // Status is not saved: the read map reports NONE for a although the in-memory map had
        // DOWNLOADED.
        assertEquals(CacheItem.Status.NONE, read.getStatus("a"));
    }
}
