/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, folder and
 * type extras, opens the track's bytes from assets, cache or network, then registers a copy with
 * the MediaStore and sets it as the system default sound for that type. On Android 10 and later
 * the bytes are streamed into the new MediaStore entry after it is inserted; earlier, they are
 * written to a public folder first and the file path is stored. Any exception along the way ends
 * in an ERROR broadcast carrying the exception's text.
 */
package com.cyrevik.almeaqli;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. Reports back with a RINGTONE_SET or
 * ERROR (with ERROR_MESSAGE) local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra keys read here and the broadcast actions sent, so senders and
     * listeners must build names from the same string.
     */
    private static final String PREFIX = "com.cyrevik.almeaqli.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone, and any type other than alarm or notification lands
        // in the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            InputStream in = openTrack(item, folder);
            String dirName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the url's last path segment, e.g. a url ending in /music/song.mp3
            // gives song.mp3; its extension drives the guessed MIME type, with audio/mpeg used
            // when nothing is guessed.
            String name = Uri.parse(item.url).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // Only the flag matching the chosen type is true, and IS_MUSIC is cleared so the copy
            // is not listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 the MediaStore names the file and takes its bytes; before, the file is
            // written into the folder and its path handed over.
            String where;
            String[] args;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                args = new String[]{dirName + "/", name};
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // If the folder still does not exist, opening the output stream throws and the
                // ERROR broadcast is sent.
                dir.mkdirs();
                File file = new File(dir, name);
                // copy closes both streams, so the input is used up here and not touched again on
                // this branch.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                where = MediaStore.MediaColumns.DATA + "=?";
                args = new String[]{file.getAbsolutePath()};
            }

            // A track set before is already in the MediaStore: replace its entry.
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor old = getContentResolver().query(media, new String[]{BaseColumns._ID}, where, args, null);
            if (old != null) {
                while (old.moveToNext()) {
                    // Each matching row is deleted before the insert, so setting the same track
                    // again does not leave duplicate entries for one path.
                    getContentResolver().delete(ContentUris.withAppendedId(media, old.getLong(0)), null, null);
                }
                old.close();
            }
            // insert returns null when the provider rejects the values; that is turned into an
            // exception so the ERROR broadcast reports it.
            Uri uri = getContentResolver().insert(media, values);
            if (uri == null) {
                throw new IllegalStateException("MediaStore refused " + name);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On this branch the input has not been read yet; its bytes go into the new entry,
                // and copy closes both streams.
                copy(in, getContentResolver().openOutputStream(uri));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (Exception e) {
            e.printStackTrace();
            Intent error = new Intent(PREFIX + "ERROR");
            error.putExtra("com.cyrevik.almeaqli.extra.ERROR_MESSAGE", e.toString());
            broadcast(error);
        }
    }

    /**
     * Opens the track: from the assets (under the playlist folder when one is given), from the
     * cache when it holds a downloaded copy, else from its url.
     */
    private InputStream openTrack(AudioItem item, String folder) throws Exception {
        if (item.isAsset()) {
            // A null or empty folder means the asset path is the url itself; otherwise folder pl
            // and url a.mp3 give pl/a.mp3.
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url;
            return getAssets().open(path);
        }
        // The cache map may be null, and a url marked cached whose file has vanished falls through
        // to the network.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cacheMap != null) && cacheMap.isCached(item.url)) {
            File cached = new File(cacheMap.getPath(item.url));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.url).openStream();
    }

    /**
     * Copies in 8 KB chunks until end of stream, then closes the output and the input even when a
     * read or write throws, so callers must not reuse either stream.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list the default category too, or this intent does not match
        // them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
