package com.cyrevik.almeaqli;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. It broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES) and then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * carrying back FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The file is
 * written under a ".part" name and renamed when complete, so a failed or cancelled download
 * leaves no file and does not touch an earlier one.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.cyrevik.almeaqli.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cyrevik.almeaqli.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.cyrevik.almeaqli.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cyrevik.almeaqli.extra.TO_PATH";

    /**
     * Urls whose cancel was asked for. A CANCEL request is queued behind the downloads started
     * before it, so when the worker reaches it those downloads have seen the mark and it is
     * removed; a later download of the url then runs again.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked here, on the main thread, so that a download already running sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The cancel intent is still queued, so onHandleIntent clears the mark in request order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) cancelled.remove(fromUri);
            return;
        }
        // TO_PATH must be set; a missing extra makes new File throw.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Written in the same folder as the target, so the finished download is only a rename
        // away.
        File partFile = new File(file.getPath() + ".part");
        String errorMessage = null;
        // A url marked before its turn came is skipped, with no DOWNLOADING broadcast.
        if (!cancelled.contains(fromUri)) {
            broadcast(intent, "DOWNLOADING");
            try {
                errorMessage = download(intent, fromUri, partFile);
            } catch (IOException e) {
                // Some IOExceptions carry no message; the exception's own text keeps ERROR_MESSAGE
                // non-null.
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        // Checked again after the transfer. download returns null when cancelled part way, so
        // without this check a partial file would be renamed and reported as DOWNLOADED.
        if (cancelled.contains(fromUri)) {
            partFile.delete();
            broadcast(intent, "CANCELLED");
            return;
        }
        if (errorMessage == null) {
            // Removes the old file first, so the rename can take its name.
            file.delete();
            if (!partFile.renameTo(file)) {
                errorMessage = "Unable to write " + file.getPath();
            }
        }
        if (errorMessage == null) {
            broadcast(intent, "DOWNLOADED");
        } else {
            // Drops whatever a failed or refused download wrote.
            partFile.delete();
            Intent eintent = createBroadcast(intent, "ERROR");
            eintent.putExtra("com.cyrevik.almeaqli.extra.ERROR_MESSAGE", errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(eintent);
        }
    }

    /**
     * Fetches the url into the file. Returns an error message when the server refuses or sends a
     * content type that is not accepted, null otherwise (also when cancelled part way).
     */
    private String download(Intent intent, String fromUri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Timeouts in ms: 15 s to connect, 30 s between reads. A timeout throws IOException
            // and ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String acceptHeader = intent.getStringExtra("com.cyrevik.almeaqli.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Anything but 200 ends as ERROR, and no file is written.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return "HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cyrevik.almeaqli.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null) {
                // Entries of UNACCEPTABLE_MIME_TYPES must be lowercase bare types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    return "Unacceptable content type " + mimeType + ": " + fromUri;
                }
            }

            // getContentLength is -1 when the size is unknown; TOTAL_BYTES is then 0, so 0 means
            // unknown.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS broadcast.
            long lastProgressTime = 0;
            // The cache folder may not exist yet.
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel mark is checked before every read, so a cancel takes effect within
                // one 16 KB chunk or one read timeout.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two progress broadcasts a second.
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent eintent = createBroadcast(intent, "PROGRESS");
                        eintent.putExtra("com.cyrevik.almeaqli.extra.PROGRESS_BYTES", progressBytes);
                        eintent.putExtra("com.cyrevik.almeaqli.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(eintent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return null;
        } finally {
            // Releases the connection on every path, including the early error returns.
            connection.disconnect();
        }
    }

    /**
     * Every broadcast repeats the request's extras, so a receiver can tell which request it
     * answers.
     */
    private Intent createBroadcast(Intent request, String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST + name);
        // A receiver's filter must list the DEFAULT category, or the broadcast does not match it.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra("com.cyrevik.almeaqli.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.cyrevik.almeaqli.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.cyrevik.almeaqli.extra.AUTOPLAY", request.getBooleanExtra("com.cyrevik.almeaqli.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.cyrevik.almeaqli.extra.AUTOPLAY_INTENT");
        // Put only when present, so receivers can test whether the extra is there.
        if (autoplayIntent != null) {
            intent.putExtra("com.cyrevik.almeaqli.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, name));
    }
}
