/*
 * Drives the row context menus of the main screen to set tracks as ringtone, notification or alarm
 * sound, and to share them. Each test starts the screen with external storage mounted or removed
 * and the write-settings app op allowed or refused. It then picks menu labels, answers confirm
 * dialogs, returns results from the settings screen and answers the storage permission request.
 * Outcomes are read back from RingtoneManager defaults and the MediaStore row they point at, from
 * toasts, and from the RINGTONE_SET and ERROR broadcasts collected in reports. load hands the
 * screen other tracks, so rows can be streams, unreachable URLs or items with partial tags.
 */
package com.cyrevik.almeaqli;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the set-ringtone service's broadcast actions. reports keeps only the part that
     * follows it.
     */
    static final String SET = "com.cyrevik.almeaqli.SetRingtoneService.";
    static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final Host host = new Host();
    final List<String> reports = new ArrayList<>();

    /** The device: storage mounted or not, "modify system settings" allowed or not. */
    Audio23354 start(boolean storage, boolean canWrite) {
        ShadowEnvironment.setExternalStorageState(storage ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        allowSettings(canWrite);
        IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
        filter.addAction(SET + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getAction().substring(SET.length()));
            }
        }, filter);
        // The receiver is registered before the launch, so no broadcast from the launch onward is
        // missed.
        return host.launch(null).get();
    }

    void allowSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package. MODE_ERRORED is how a
        // refusal is set up.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row and returns its context menu. */
    static ListView rowMenu(Audio23354 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Layout at 480x800 creates the row views. The long click then opens the context menu,
        // which is a framework AlertDialog whose list holds the labels.
        list.layout(0, 0, 480, 800);
        list.getChildAt(row).performLongClick();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Clicks the entry with the given label, or fails the test with that label as the message when
     * the menu lacks it.
     */
    void pick(Audio23354 screen, int row, String label) {
        ListView menu = rowMenu(screen, row);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(label)) {
                menu.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        fail(label);
    }

    /** Answers the confirm dialog with one of its buttons, or (0) backs out of it. */
    void answer(int button) {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // The confirm dialog is the latest shown dialog and is a support-library AlertDialog,
        // unlike the framework one rowMenu reads. cancel() stands for backing out without pressing
        // a button.
        AlertDialog dialog = (AlertDialog) shown.get(shown.size() - 1);
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        host.settle();
    }

    void grantStorage(Audio23354 screen, boolean granted) {
        // Checks that the screen asked for the storage permission alone, updates the app's grants
        // to match the answer, and replays the request's code into onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        if (granted) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.settle();
    }

    /** The default sound of the type is the asset's copy in the shared folder, flagged in MediaStore. */
    void assertSet(int type, String folder, String asset) throws Exception {
        // Follows the type's default URI into MediaStore. It checks that the file sits directly in
        // that type's folder, that only the flag of this type is set, and that the file's bytes
        // equal the asset.
        Cursor cursor = host.app.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(host.app, type), null, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
        assertEquals(type == TYPE_RINGTONE ? 1 : 0, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        assertEquals(type == TYPE_NOTIFICATION ? 1 : 0, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        assertEquals(type == TYPE_ALARM ? 1 : 0, cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM)));
        cursor.close();
        try (InputStream in = host.app.getAssets().open(asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    /** Hands the screen a playlist file of other tracks ("url|type|title|artist|album|year") through the manager. */
    void load(String... rows) throws Exception {
        // An empty playlist from the builder, filled by hand and given a fixed id.
        Playlist p = new Playlist.Builder(host.app).setTracks(new String[0], null, null, null).build();
        p.id = "Audio23354/playlist_230463_62321_23354";
        for (String row : rows) {
            // Each row is padded with five pipes and split with limit -1, so absent fields come
            // out empty. For example, "b.wav|file|B" gives title B and empty artist, album and
            // year.
            String[] fields = (row + "|||||").split("\\|", -1);
            AudioItem item = new AudioItem(fields[0], fields[2], "", AudioItem.Type.parse(fields[1]));
            item.artist = fields[3];
            item.album = fields[4];
            item.year = fields[5];
            p.items.add(item);
        }
        // The last row becomes the current track.
        p.currentIndex = rows.length - 1;
        host.load(p);
    }

    @Test
    public void notificationSoundAfterBothPermissions() throws Exception {
        // Storage is mounted but settings are refused. Confirming opens the settings screen for
        // request code 50 with the app's package URI. After settings are allowed and the result is
        // OK, the storage request follows, and the copy of track2.wav becomes the notification
        // sound.
        Audio23354 screen = start(true, false);
        pick(screen, 1, "Set as notification sound");
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals("package:com.cyrevik.almeaqli", settings.intent.getDataString());
        allowSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage(screen, true);
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.wav");
        assertEquals(List.of("RINGTONE_SET"), reports);
    }

    @Test
    public void ringtoneAndAlarmWithPermissionsHeld() throws Exception {
        // With both permissions held, no dialog or request comes between the pick and the result.
        // Setting the same alarm twice still leaves only one MediaStore row flagged as alarm, and
        // each of the three sets sends its own report.
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio23354 screen = start(true, true);
        pick(screen, 0, "Set as ringtone");
        pick(screen, 2, "Set as alarm sound");
        pick(screen, 2, "Set as alarm sound");
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav");
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track3.wav");
        Cursor alarms = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.AudioColumns.IS_ALARM + "=1", null, null);
        assertEquals(1, alarms.getCount());
        alarms.close();
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), reports);
    }

    @Test
    public void deniedOrCancelledPermissionsSetNothing() {
        // Declining or backing out of each confirm dialog starts nothing. A RESULT_CANCELED from
        // settings ends the attempt, so a later RESULT_OK, even with settings now allowed, does
        // not lead to a storage request.
        Audio23354 screen = start(true, false);
        pick(screen, 0, "Set as notification sound");
        answer(AlertDialog.BUTTON_NEGATIVE);
        pick(screen, 0, "Set as notification sound");
        answer(0);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        pick(screen, 0, "Set as notification sound");
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        allowSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // With a rationale due, a confirm dialog comes before the storage request. A denial, or a
        // stray result with another code and no permissions, sets nothing and sends no report.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(screen, 0, "Set as alarm sound");
        answer(AlertDialog.BUTTON_NEGATIVE);
        pick(screen, 0, "Set as alarm sound");
        answer(0);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        pick(screen, 0, "Set as alarm sound");
        answer(AlertDialog.BUTTON_POSITIVE);
        grantStorage(screen, false);
        screen.onRequestPermissionsResult(3, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        assertEquals(List.of(), reports);
    }

    @Test
    public void refusalsAndFailedCopy() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Storage removed while both permissions are held: the pick only shows a toast.
        Audio23354 screen = start(false, true);
        pick(screen, 0, "Set as ringtone");
        assertEquals("Storage is not available, so the track cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StreamServer server = new StreamServer(new File("src/main/assets"), new File("src/main/assets/track1.wav"));
        server.start(0);
        try {
            // Row 0 is the server's live stream and row 1 an HTTP file URL under the server. The
            // stream is refused with a toast, while the attempt on the URL ends in the single
            // ERROR report.
            load(server.getStreamUrl() + "|stream", "http://127.0.0.1:" + server.getPort() + "/gone.wav");
            pick(screen, 0, "Set as alarm sound");
            assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
            pick(screen, 1, "Set as alarm sound");
        } finally {
            server.stop();
        }
        assertEquals(List.of("ERROR"), reports);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        // Without a phone, the menu leaves out "Set as ringtone".
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ListView menu = rowMenu(screen, 0);
        for (int i = 0; i < menu.getCount(); i++) {
            assertFalse(menu.getAdapter().getItem(i).toString().equals("Set as ringtone"));
        }
    }

    String shared(Audio23354 screen) {
        // Takes the next started activity, which must be a plain-text ACTION_SEND, and returns its
        // text.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTrackFromRowMenu() throws Exception {
        Audio23354 screen = start(true, true);
        pick(screen, 0, "Share");
        assertEquals("Listening to Track One", shared(screen));
        // Fields that are present among artist, album and year go in parentheses, comma-separated,
        // and the parentheses are dropped when all three are empty. The URL is appended for the
        // http items, and the untitled item shows only its URL.
        load("http://127.0.0.1/a.mp3|file|A|Art|Alb|1999", "b.wav|file|B||Alb|2001", "http://127.0.0.1/c.mp3",
                "d.wav|file|D|Art||1999", "e.wav|file|E|||2002");
        String[] expected = {"A (Art, Alb, 1999) http://127.0.0.1/a.mp3", "B (Alb, 2001)", "http://127.0.0.1/c.mp3",
                "D (Art, 1999)", "E (2002)"};
        for (int row = 0; row < expected.length; row++) {
            pick(screen, row, "Share");
            assertEquals("Listening to " + expected[row], shared(screen));
        }
    }

    @Test
    public void shareFromOptionsMenu() throws Exception {
        Audio23354 screen = start(true, true);
        RoboMenuItem share = new RoboMenuItem(R.id.share);
        load("b.wav|file|B|Art", "http://127.0.0.1/a.mp3|file|A|Art");
        // Options-menu share uses the current track, which after load is the last row.
        screen.onOptionsItemSelected(share);
        assertEquals("Listening to A (Art) http://127.0.0.1/a.mp3", shared(screen));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // After row 1 is clicked and 500 ms pass, the shared text no longer includes the artist.
        host.advance(500);
        screen.onOptionsItemSelected(share);
        assertEquals("Listening to A http://127.0.0.1/a.mp3", shared(screen));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        // With playback stopped and an empty playlist loaded, sharing falls back to a fixed text.
        load();
        screen.onOptionsItemSelected(share);
        assertEquals("Listening to Almeaqli Audio", shared(screen));
    }
}
