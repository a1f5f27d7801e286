/*
 * Drives the app through Robolectric as a user would and checks what the screen, the AudioService
 * and its local broadcasts report back. Each test calls start, which builds a fresh Host and
 * registers a receiver that records every state and track change. It then launches the launcher
 * activity and gives the window a fixed 480 by 800 size. The helpers act on views or menus and
 * always finish with host.settle(), so the service work, the broadcasts and the UI updates they
 * trigger have run before anything is asserted. The last test exercises Playlist's next and
 * previous rules directly, with no screen.
 */
package com.cyrevik.almeaqli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio23354 screen;
    private AudioService service;
    /** STATE_CHANGED states and TRACK_CHANGED tracks, in the order the service sends them. */
    private final List<String> states = new ArrayList<>();
    private final List<String> tracks = new ArrayList<>();

    private void start(Intent extras) {
        // The Host constructor clears LocalBroadcastManager's singleton, so the receiver must be
        // registered after it or it would sit on the discarded instance.
        host = new Host();
        IntentFilter filter = new IntentFilter("com.cyrevik.almeaqli.broadcast.STATE_CHANGED");
        filter.addAction("com.cyrevik.almeaqli.broadcast.TRACK_CHANGED");
        // An intent matches a filter only if every one of its categories is in the filter, so
        // broadcasts carrying the default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.cyrevik.almeaqli.extra.STATE");
                if (state != null) {
                    states.add(state);
                } else {
                    // A change with no STATE extra is taken as a track change, and its title is
                    // read from the service at the moment of receipt, not from the intent.
                    tracks.add(service.getCurrentItem().title);
                }
            }
        }, filter);
        // The Host already created AudioService when it registered the binders, so this is the
        // same instance the activity binds to.
        service = host.service(AudioService.class);
        screen = host.launch(extras).get();
        // Giving the window a fixed size lets the list create its rows and gives the seek bar a
        // real width for touch positions.
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private View row(int i) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A spec of 0 is UNSPECIFIED with size 0, and the forced 480 by 800 layout then makes the
        // RecyclerView attach its rows, so child i is row i while all of them fit.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i);
    }

    /** The rows drawn highlighted. */
    private List<Integer> lit() {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Any colour other than transparent counts as lit, and each of the first three rows is
            // expected to have a plain colour background.
            if (((ColorDrawable) row(i).getBackground()).getColor() != Color.TRANSPARENT) {
                rows.add(i);
            }
        }
        return rows;
    }

    private void tap(int i) {
        row(i).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SharedPreferences settings() {
        return screen.getSharedPreferences("com.cyrevik.almeaqli.AudioActivity", Context.MODE_PRIVATE);
    }

    private Menu menu() {
        // The menu is rebuilt through the looper, so settling first makes checked states reflect
        // the latest mode changes.
        screen.invalidateOptionsMenu();
        host.settle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
        host.settle();
    }

    /** Long-presses row i and picks the context menu item with that title. */
    private void rowMenu(int i, String title) {
        row(i).performLongClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        Adapter items = dialog.getAdapter();
        for (int k = 0; k < items.getCount(); k++) {
            // The first item whose title matches is clicked, and a missing title fails the test
            // with AssertionError.
            if (((MenuItem) items.getItem(k)).getTitle().toString().equals(title)) {
                dialog.clickOnItem(k);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    @Test
    public void tapPlaysTrack() {
        start(null);
        assertEquals(Arrays.asList(), lit());
        tap(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track Two", text(R.id.track_title));
        // Host.TRACK_MS is 3000, so the total shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(Arrays.asList(1), lit());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        int before = bar.getProgress();
        host.advance(1000);
        // Advancing the clock by 1000 must move the bar by at least 900, which allows 100 of
        // slack.
        assertTrue(bar.getProgress() >= before + 900);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseStop() {
        start(null);
        tap(0);
        host.advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        int at = service.getCurrentPosition();
        List<Boolean> blink = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            host.advance(500);
            blink.add(shown(R.id.time_current));
        }
        // While paused, the current time toggles its visibility on each 500 ms step, so the three
        // reads come out hidden, shown, hidden.
        assertEquals(Arrays.asList(false, true, false), blink);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // The 1500 ms that passed while paused must not move the position beyond 100 of where it
        // stopped.
        assertEquals(at, service.getCurrentPosition(), 100);
        assertTrue(shown(R.id.time_current));
        option(R.id.stop);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void rowMenuPlayPauseStop() {
        start(null);
        rowMenu(2, "Play");
        assertEquals("Track Three", text(R.id.track_title));
        rowMenu(2, "Pause");
        assertEquals(AudioService.State.Paused, service.getState());
        rowMenu(2, "Resume");
        assertEquals(AudioService.State.Playing, service.getState());
        rowMenu(2, "Stop");
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousNext() {
        start(null);
        tap(1);
        click(R.id.next);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(Arrays.asList("Track Two", "Track Three", "Track Two", "Track One"), tracks);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(Arrays.asList(0), lit());
        // Another playlist plays: the buttons only move this list's highlight.
        Playlist other = new Playlist.Builder(screen).build();
        other.id = "other";
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        assertEquals(Arrays.asList(2), lit());
        assertEquals("Track One", service.getCurrentItem().title);
        assertEquals(4, tracks.size());
    }

    @Test
    public void seekByDrag() {
        start(null);
        // The provider is replaced after the Host set its own and before the tap, so Track One
        // reports 7,200,000 ms, shown as 2:00:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7200000, 0));
        tap(0);
        assertEquals("2:00:00", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // This is 80% of the way along the track between the paddings, and DOWN then UP at the
        // same point makes one seek.
        float x = bar.getPaddingLeft() + 0.8f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
        host.settle();
        // 0.8 × 7,200,000 = 5,760,000 ms, which is 1:36:00, and the 30,000 tolerance gives 1:35:30
        // to 1:36:30, hence the pattern on the next line.
        assertEquals(5760000, service.getCurrentPosition(), 30000);
        assertTrue(text(R.id.time_current).matches("1:3[56]:\\d\\d"));
    }

    @Test
    public void shuffleAndRepeat() {
        start(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        // The shuffle choice is saved under PLAYLIST_MODE as the enum name.
        assertEquals("SHUFFLE", settings().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", settings().getString("PLAYLIST_MODE", null));
        option(R.id.shuffle_mode_on);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        List<String> toasts = new ArrayList<>();
        // Starting from OFF, each click moves the repeat mode one step along the cycle, and the
        // toast and the mode are recorded together.
        for (int i = 0; i < 4; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast() + "/" + service.getRepeatMode());
        }
        assertEquals(Arrays.asList("Repeating the current track/ONE_TRACK", "Repeating all tracks/ALL_TRACKS",
                "Repeat is off/OFF", "Repeating the current track/ONE_TRACK"), toasts);
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", settings().getString("REPEAT_MODE", null));
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackEndFollowsModes() {
        start(null);
        tap(1);
        // With repeat off, Track Two plays on to Track Three and then stops, since 9000 ms is more
        // than both tracks take.
        host.advance(Host.TRACK_MS * 3);
        assertEquals(Arrays.asList("Track Two", "Track Three"), tracks);
        assertEquals(AudioService.State.Stopped, service.getState());
        // One click moves repeat from OFF to ONE_TRACK, so after 3100 ms Track One starts again.
        click(R.id.indicator_repeat);
        tap(0);
        host.advance(Host.TRACK_MS + 100);
        assertEquals(Arrays.asList("Track Two", "Track Three", "Track One", "Track One"), tracks);
        // The second click gives ALL_TRACKS, so the end of Track Three wraps round to Track One,
        // making six entries in all.
        click(R.id.indicator_repeat);
        tap(2);
        host.advance(Host.TRACK_MS + 100);
        assertEquals("Track One", tracks.get(tracks.size() - 1));
        assertEquals(6, tracks.size());
        option(R.id.repeat_mode_off);
        tap(1);
        click(R.id.indicator_shuffle);
        // The order is read after shuffle is turned on. The assertion below treats the playing
        // track as shuffle position 0, so the next two tracks are positions 1 and 2, after which
        // playback stops because repeat is off.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tracks.clear();
        host.advance(Host.TRACK_MS * 4);
        List<String> titles = Arrays.asList("Track One", "Track Two", "Track Three");
        assertEquals(Arrays.asList(titles.get(order.get(1)), titles.get(order.get(2))), tracks);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void autoPlay() {
        Intent extras = new Intent();
        // The track index goes in the launch intent's extras, and the activity starts the third
        // row's track on launch.
        extras.putExtra("AutoPlayTrack", 2);
        start(extras);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track Three", text(R.id.track_title));
        assertEquals(Arrays.asList(2), lit());
    }

    @Test
    public void gotoCurrentTrack() {
        start(null);
        option(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerErrorShowsAsTitle() {
        start(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 0);
            // The error fires 500 ms into the track, and its codes MEDIA_ERROR_UNKNOWN (1) and
            // MEDIA_ERROR_IO (-1004) appear in the title.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        tap(1);
        host.advance(1000);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states);
        assertEquals("Unable to play Track Two (1, -1004)", text(R.id.track_title));
        // With no media info for any source, Track One cannot start, which adds one state change
        // and a title carrying the failure text.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(0);
        assertEquals(4, states.size());
        assertTrue(text(R.id.track_title).startsWith("Unable to play Track One: "));
    }

    @Test
    public void nextPreviousOrder() {
        Playlist p = new Playlist.Builder(RuntimeEnvironment.getApplication())
                .setTracks(new String[] {"a", "b", "c"}, null, null, null).build();
        List<String> seen = new ArrayList<>();
        p.next(Playlist.ChangeReason.MANUAL);
        // The leading "" turns the sum into string concatenation, which runs its calls left to
        // right. Starting at index 0, the calls give 1, then true 2, then false with no wrap at
        // the end, then true 1.
        seen.add(p.getCurrentIndex() + "" + p.next(Playlist.ChangeReason.MANUAL) + p.getCurrentIndex()
                + p.next(Playlist.ChangeReason.COMPLETED) + p.previous() + p.getCurrentIndex());
        p.setCurrentIndex(0);
        // At the first track, previous() fails with repeat off and the index stays 0.
        seen.add("" + p.previous() + p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous wraps from 0 to 2 and a completed next wraps from 2 to 0.
        seen.add("" + p.previous() + p.getCurrentIndex() + p.next(Playlist.ChangeReason.COMPLETED) + p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track stays at index 0, but a manual next still moves on to
        // 1.
        seen.add("" + p.next(Playlist.ChangeReason.COMPLETED) + p.getCurrentIndex()
                + p.next(Playlist.ChangeReason.MANUAL) + p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
        // With order 1, 2, 0 and the current index 1 at shuffle position 0, next visits 2 and then
        // 0 and fails at the end. Previous then goes back through 2 and 1 and fails at the start.
        seen.add("" + p.next(Playlist.ChangeReason.MANUAL) + p.getCurrentIndex() + p.next(Playlist.ChangeReason.MANUAL)
                + p.getCurrentIndex() + p.next(Playlist.ChangeReason.MANUAL) + p.previous() + p.getCurrentIndex()
                + p.previous() + p.getCurrentIndex() + p.previous());
        assertEquals(Arrays.asList("1true2falsetrue1", "false0", "true2true0", "true0true1",
                "true2true0falsetrue2true1false"), seen);
    }
}
