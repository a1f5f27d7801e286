/*
 * Checks the track info dialog opened from a row's context menu. Asset and remote files get their
 * metadata from the MediaMetadataRetriever shadow, and streams get theirs from the local
 * StreamServer's status page, parsed by TrackInfoCallbacks.parse. launch hands the screen a custom
 * playlist, info selects the menu entry with a built menu item, and text and assertTexts read each
 * section, treating hidden ones as null. Further tests cover an unreadable status page that is not
 * fetched again, cancelling the progress dialog, rebuilding the dialog after recreate, and parsing
 * of raw status lines.
 */
package com.cyrevik.almeaqli;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The platform line separator, which the expected dialog texts use between lines.
     */
    private static final String BR = System.lineSeparator();
    private Host host;
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Serves the app's asset folder, so remote tests can fetch real asset files and the
        // stream.
        server = new StreamServer(new File("src/main/assets"), new File("src/main/assets/track2.wav"));
        server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches the app and has the playlist manager load a playlist of these tracks (url, title, type). */
    private Audio23354 launch(String... tracks) throws Exception {
        Audio23354 screen = host.launch(null).get();
        // Tracks come in triples of url, title and type. columns holds the four arrays setTracks
        // takes, with the description built as "About " + title; for example ("u", "Radio",
        // "stream") gives "About Radio".
        int n = tracks.length / 3;
        String[][] columns = new String[4][n];
        for (int i = 0; i < n; i++) {
            columns[0][i] = tracks[3 * i];
            columns[1][i] = tracks[3 * i + 1];
            columns[2][i] = "About " + tracks[3 * i + 1];
            columns[3][i] = tracks[3 * i + 2];
        }
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.id = "test";
        host.load(builder.setTracks(columns[0], columns[1], columns[2], columns[3]).build());
        return screen;
    }

    /** Chooses "Track info" in the row's context menu. */
    private Dialog info(Audio23354 screen, int row) {
        // A menu item with the row index as id and group 6, as the info entry is selected by the
        // screen's context-item handler.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section of dialog 2, null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A section that is not VISIBLE reads as null, so a test can tell a hidden section from an
        // empty one.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private static void assertTexts(Dialog dialog, String title, String artist, String album, String year,
                                    String status, String description) {
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(artist, text(dialog, R.id.artist_text));
        assertEquals(album, text(dialog, R.id.album_text));
        assertEquals(year, text(dialog, R.id.year_text));
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        assertEquals(description, text(dialog, R.id.description_text));
    }

    private static void tagAsset(Audio23354 screen, String name) throws Exception {
        // Robolectric keys retriever data by a data-source string. The transform maps each file
        // descriptor to "asset@offset", so metadata added under the asset's start offset is found
        // when the screen reads that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source;
        try (AssetFileDescriptor afd = screen.getAssets().openFd(name)) {
            source = "asset@" + afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
    }

    @Test
    public void assetTrack() throws Exception {
        Audio23354 screen = host.launch(null).get();
        tagAsset(screen, "track2.wav");
        assertTexts(info(screen, 1), "Track Two", "Ann", "Tones", null, null, "A middle tone.");
    }

    @Test
    public void remoteFile() throws Exception {
        String url = "http://127.0.0.1:" + server.getPort() + "/track1.wav";
        // Metadata for a remote file is keyed by its URL. The missing album shows as a hidden
        // section.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_ARTIST, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_YEAR, "1999");
        Audio23354 screen = launch(url, "Remote", "file");
        assertTexts(info(screen, 0), "Remote", "Bo", null, "1999", null, "About Remote");
    }

    @Test
    public void liveStream() throws Exception {
        // An open listener connection makes the status page count one listener, matching the
        // expected block, which also shows the bitrate of 64.
        server.setSongTitle("Song, live");
        server.setBitrate(64);
        Audio23354 screen = launch(server.getStreamUrl(), "Radio", "stream");
        InputStream listener = new URL(server.getStreamUrl()).openStream();
        listener.read();
        String block = "Listeners: 1 (unique 1)" + BR + "Peak listeners: 1" + BR + "Max listeners: 32" + BR
                + "Bitrate: 64 kbps";
        Dialog dialog = info(screen, 0);
        // The stream's song title follows the track title after a blank line.
        assertTexts(dialog, "Radio" + BR + BR + "Song, live", null, null, null,
                "Stream is online" + BR + block, "About Radio");
        dialog.dismiss();
        listener.close();
        // Offline and with no song title, the title shows alone and the status starts with the
        // offline line.
        server.setOnline(false);
        server.setSongTitle("");
        dialog = info(screen, 0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is offline" + BR));
    }

    @Test
    public void unreadableStatusPage() throws Exception {
        server.setStatusPageMissing(true);
        Audio23354 screen = launch(server.getStreamUrl(), "Radio", "stream");
        Dialog dialog = info(screen, 0);
        assertTexts(dialog, "Radio", null, null, null, null, "About Radio");
        dialog.dismiss();
        // Readable now, but the stream is known bad: no second fetch.
        server.setStatusPageMissing(false);
        assertTexts(info(screen, 0), "Radio", null, null, null, null, "About Radio");
    }

    @Test
    public void cancel() throws Exception {
        Audio23354 screen = host.launch(null).get();
        List<Runnable> running = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the progress dialog stays up until the
        // back press. Running the work afterwards checks that a cancelled task shows no new dialog
        // and leaves showingTrackInfo false.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        Dialog progress = info(screen, 0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.onBackPressed();
        host.settle();
        running.forEach(Runnable::run);
        host.settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void recreate() throws Exception {
        ActivityController<Audio23354> controller = host.launch(null);
        tagAsset(controller.get(), "track1.wav");
        Dialog before = info(controller.get(), 0);
        // After recreate, a new dialog is built with the same content as before.
        controller.recreate();
        host.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after != before);
        assertTexts(after, "Track One", "Ann", "Tones", null, null, "A low tone.");
    }

    @Test
    public void fallbacks() throws Exception {
        String url = "http://127.0.0.1:" + server.getPort() + "/none.mp3";
        // The remote URL makes the retriever throw, and missing.wav is not an asset, so both rows
        // show only the title and description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        Audio23354 screen = launch("missing.wav", "Gone", "file", url, "Broken", "file");
        assertTexts(info(screen, 0), "Gone", null, null, null, null, "About Gone");
        ShadowDialog.getLatestDialog().dismiss();
        assertTexts(info(screen, 1), "Broken", null, null, null, null, "About Broken");
    }

    @Test
    public void statusPage() {
        // Comma-separated fields in this order: current listeners, status, peak, max, unique and
        // bitrate, then the song title, which keeps its own commas. The HTML tags around the body
        // are dropped. A trailing empty title gives "", while a missing title field, an empty body
        // or a non-number gives null.
        TrackInfo info = TrackInfoCallbacks.parse("<html><body>3,1,5,50,2,96,A, B</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(5, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("A, B", info.getSongTitle());
        assertEquals("", TrackInfoCallbacks.parse("0,0,0,0,0,0,").getSongTitle());
        assertNull(TrackInfoCallbacks.parse("3,1,5,50,2,96"));
        assertNull(TrackInfoCallbacks.parse("<html><body></body></html>"));
        assertNull(TrackInfoCallbacks.parse("3,1,x,50,2,96,Song"));
    }
}
