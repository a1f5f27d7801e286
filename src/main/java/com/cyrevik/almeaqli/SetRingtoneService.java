package com.cyrevik.almeaqli;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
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
    private static final String PREFIX = "com.cyrevik.almeaqli.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String dirName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            copy(openTrack(item, folder), file);

            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A track set before is already in the MediaStore: replace its entry.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IllegalStateException("MediaStore refused " + file.getAbsolutePath());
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
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url;
            return getAssets().open(path);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cacheMap != null) && cacheMap.isCached(item.url)) {
            File cached = new File(cacheMap.getPath(item.url));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream in, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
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
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
