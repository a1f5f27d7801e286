/*
 * Keeps an in-memory map from audio URIs to cache entries for one current cache file at a time. It
 * downloads missing audio into the cache folder, and saves or reloads that map by starting
 * separate saver, loader and updater services. Those helpers and the downloader report back
 * through local broadcasts, which the inner receivers turn into map updates and into AudioCache
 * broadcasts for the rest of the app. The static cacheMaps registry hands maps over by file name:
 * startSaving registers a map before starting the saver, and setCurrentFile and the loader
 * receiver take maps found under a name. Each started download adds one to activeDownloads and
 * puts the service in the foreground. Each finished, cancelled or failed download subtracts one,
 * and at zero the service saves if lastChangeTime is newer than lastSaveTime and leaves the
 * foreground.
 */
package com.cyrevik.almeaqli;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, where onBind hands out a ServiceBinder over this instance for the
 * AudioCacheController calls, and as a started service driven by the actions in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static, so it outlives any one service instance and the saver can look a map up by name
     * through getCacheMap. It stays null until the first registerCacheMap with a non-empty name. A
     * ConcurrentHashMap takes no null values, which is why a null map is turned into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Set to the current time on every status change reported by broadcastStatusListener and after
     * each successful load or merge. hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when startSaving launches the saver. It is copied into lastSaveTime only when the
     * matching SAVED broadcast arrives.
     */
    private long saveStartTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs that were queued by startDownload or reported as DOWNLOADING. Every removal path sets
     * the field back to null when the set empties, and addPendingDownload recreates it, so null
     * means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by startDownload. The receivers subtract one per finished,
     * cancelled or failed download that was pending or belonged to the current file, and clamp the
     * count at zero. Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Name of the cache file that cacheMap belongs to. It is empty until setCurrentFile runs, and
     * downloads are tagged with it so results can be matched to this map.
     */
    String currentFilename = "";
    /**
     * A load that waits for the running save. After the saver reports SAVED, CANCELLED or ERROR, a
     * non-empty value is passed to startLoading and cleared. startLoading and a LOADED broadcast
     * for the same name also clear it.
     */
    private String pendingLoadFilename = "";
    /**
     * Names of the load and save in flight. startLoading and startSaving refuse to start a second
     * job for the same name. The fields are reset to "" when the matching result broadcast
     * arrives, and in onCreate and onDestroy.
     */
    private String loadingFilename, savingFilename;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receives deletion results that a map reports. A success becomes a DELETED broadcast, and a
     * failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastFileError(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the object and given broadcastStatusListener in onCreate. setCurrentFile and
     * the loader receiver may swap it for a registered map, and onDestroy sets it to null, which
     * is why the accessors below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Extra listener that broadcastStatusListener calls after sending its broadcast, and only when
     * it is not null.
     */
    private StatusListener statusListener;

    /**
     * Attached as the status listener of whichever map is in use. Updating lastChangeTime first
     * means any status change makes hasPendingChanges true until a save that started later
     * completes. The broadcast carries the enum constant's name and the URI.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cyrevik.almeaqli.extra.STATUS", status.name());
            intent.putExtra("com.cyrevik.almeaqli.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * A null or empty name is ignored. A null map removes the entry, for example
     * registerCacheMap("a", null) drops "a". Otherwise the map replaces whatever was registered
     * under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, under the key "notfound_" plus the name, in the
     * private "AudioCacheService" preferences. An empty name, or a name never marked, gives false.
     * The name must not be null, because length() is called on it.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Saves only when a change is newer than the start of the last completed save, and always
     * saves the current file's map.
     */
    private void saveIfChanged() {
        // With an empty currentFilename, or while a save of the same file is still running,
        // startSaving does nothing.
        if (this.hasPendingChanges()) {
            this.startSaving(this.currentFilename, cacheMap);
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name that is already being saved.
     * The map is registered before the saver starts, because the saver only receives the file name
     * and has to fetch the map through getCacheMap. ContextCompat uses startForegroundService on
     * Android O and later, and startService before that.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.cyrevik.almeaqli.extra.FILENAME", filename);
            // The saver receiver ignores results whose FILENAME differs from this, so the name
            // must be recorded before the saver can answer.
            this.savingFilename = filename;
            // Taken before the saver starts, so any change stamped during the save is later than
            // this value and still counts as unsaved.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets the flag that isNotFound reads. apply() queues the write asynchronously, so a read in
     * the same process still sees the new value from the in-memory preferences.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both values are wall-clock milliseconds. Status changes and loads set lastChangeTime, and
     * only a SAVED broadcast for the file being saved sets lastSaveTime, to the time that save
     * started, so a change made while it ran still counts.
     */
    private boolean hasPendingChanges() {
        // Example: a change at 1000 and a save started at 1500 whose SAVED arrives make this 1000
        // > 1500, which is false. A further change at 1600 makes it true again.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates in the downloader receiver change the same
     * notification that startForeground posted. It uses the "audio_cache" channel created in
     * onCreate, and setOnlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created lazily because the removal paths null the set when it empties. Adding a URI that is
     * already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Generic failure broadcast with an empty FILE extra and no ERROR_MESSAGE. Used for saver,
     * loader and downloader errors that carry no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.almeaqli.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always writes the map in use, registered under the given name. The name only chooses the
     * registry key and the file the saver writes, not which map is saved.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Detaches this service's listeners from the file's map. The map stays registered, so a save
     * already started can still find and write it.
     */
    final void closeCache(String filename) {
        // A null result, for an unknown or empty name, leaves nothing to detach.
        AudioCacheMap previousCacheMap = getCacheMap(filename);
        if (previousCacheMap != null) {
            previousCacheMap.statusListener = null;
            previousCacheMap.deleteListener = null;
        }
    }

    /**
     * The path of a file of that name in the cache folder.
     */
    final String getFilePath(String fileName) {
        return new File(AudioCacheMap.getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * These setters forward to the map in use and do nothing after onDestroy has set it to null.
     * Status changes reach broadcastStatusListener through the map.
     */
    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    final void setPosition(String fromUri, int ms) {
        if (cacheMap != null) cacheMap.setPosition(fromUri, ms);
    }

    final void setSaved(String fromUri, boolean saved) {
        if (cacheMap != null) cacheMap.setSaved(fromUri, saved);
    }

    /**
     * Sent after a downloader or updater reports success, with the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.almeaqli.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyrevik.almeaqli.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When nothing is registered under the name, a fresh map is registered and a load is started,
     * and the loader's LOADED broadcast later calls this again with update true. When a map is
     * registered, it gets this service's listeners. If update is true and the map differs from the
     * one in use, the map in use is merged into it before it replaces cacheMap.
     */
    final void setCurrentFile(String filename, boolean update) {
        AudioCacheMap previousCacheMap = getCacheMap(filename);
        if (previousCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = broadcastStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            previousCacheMap.deleteListener = deleteListener;
            previousCacheMap.statusListener = broadcastStatusListener;
            if (update && cacheMap != null && previousCacheMap != cacheMap)
                previousCacheMap.merge(cacheMap);
            cacheMap = previousCacheMap;
        }
        // Set last. From here on the downloader receiver treats broadcasts tagged with this name
        // as belonging to the current map.
        this.currentFilename = filename;
    }

    /**
     * Returns true if the URI is already pending, already cached on disk, or was queued. It
     * returns false when there is no map, the URI is empty, or there is no connectivity. Only a
     * download that is started adds one to activeDownloads and puts the service in the foreground.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean play, PendingIntent pi) {
        // A URI that is already queued or downloading is not started twice, and the caller still
        // gets true.
        if (isPendingDownload(fromUri)) {
            return true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file still exists is only marked READY and announced as
                // ALREADY_IN_CACHE. If the file has disappeared, the code falls through and
                // downloads it again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    if ((new File(toPath)).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.cyrevik.almeaqli.extra.FROM_URI", fromUri);
                        intent.putExtra("com.cyrevik.almeaqli.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                // Without connectivity, nothing changes and the method returns false.
                if (ConnectivityChecker.isAvailable()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // A fresh path is created and stored in the map first. The intent then reads
                    // it back through getPath, so the map and the downloader agree on the target.
                    String toPath = cacheMap.createPath(fromUri);
                    cacheMap.setPath(fromUri, toPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.cyrevik.almeaqli.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.cyrevik.almeaqli.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.cyrevik.almeaqli.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.cyrevik.almeaqli.extra.AUTOPLAY", play);
                    // Tags the download with the current cache file. The downloader receiver uses
                    // this tag to decide whether a result belongs to the map in use or must be
                    // handed to the updater.
                    downloadIntent.putExtra("com.cyrevik.almeaqli.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.cyrevik.almeaqli.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pi != null) {
                        downloadIntent.putExtra("com.cyrevik.almeaqli.extra.AUTOPLAY_INTENT", pi);
                    }
                    // The downloader is always told not to overwrite. The overwrite parameter here
                    // only decides whether the cached-file check above is skipped.
                    downloadIntent.putExtra("com.cyrevik.almeaqli.extra.OVERWRITE", false);
                    // Responses of type text/html are listed as unacceptable, and the downloader
                    // receives that list.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.cyrevik.almeaqli.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The empty text clears any file name left over from an earlier download's
                    // progress updates.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Incremented before startForeground, so each started download is matched by
                    // exactly one decrement in a receiver.
                    ++this.activeDownloads;
                    // Entering the foreground before the downloader starts keeps the service
                    // running while the download proceeds.
                    this.startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    // Added only after the downloader has been started. From then on, repeated
                    // calls for the same URI return true at the first check.
                    this.addPendingDownload(fromUri);
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Refuses a null or empty name and a name already loading. The loader replies with LOADED,
     * FILE_NOT_FOUND, CANCELLED or ERROR, and the loader receiver clears loadingFilename for a
     * matching name on each of these.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyrevik.almeaqli.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // A load that was waiting for this name has now started, so the waiting entry is
            // cleared.
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * Also sent by deleteListener when a map reports a successful deletion.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.almeaqli.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyrevik.almeaqli.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemCached(String fromUri, boolean cached) {
        if (cacheMap != null) cacheMap.setCached(fromUri, cached);
    }

    /**
     * Unlike broadcastError, this carries a message and names the URI or file concerned.
     */
    final void broadcastFileError(String file, String errorMessage) {
        Intent eintent = new Intent();
        eintent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.ERROR");
        eintent.addCategory("android.intent.category.DEFAULT");
        eintent.putExtra("com.cyrevik.almeaqli.extra.ERROR_MESSAGE", errorMessage);
        eintent.putExtra("com.cyrevik.almeaqli.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(eintent);
    }

    /**
     * False for a null URI and whenever the set is null, which means no downloads are pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * Acts only on a cached, non-empty URI while the map exists and connectivity is available, and
     * returns false otherwise. An existing file is deleted in the background and the result is
     * reported later. A missing file just has its entry reset at once. An empty path changes
     * nothing but still returns true.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isAvailable() && cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // The listener runs after the deletion finishes. On success the entry is
                    // marked not cached and READY and a DELETED broadcast goes out; on failure an
                    // ERROR broadcast names the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                // The service may have been destroyed meanwhile, leaving no map.
                                AudioCacheService.this.setItemCached(fromUri, false);
                                AudioCacheService.this.setItemStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else {
                                AudioCacheService.this.broadcastFileError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    // True here means only that the deletion was started, not that it succeeded.
                    return true;
                } else {
                    // The file is already gone, so the entry is reset without starting a task and
                    // without sending DELETED.
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers always get an item.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    /**
     * Without a map, every URI counts as not cached.
     */
    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * An empty string, not null, is returned when there is no map.
     */
    @Override
    public final String getCachedPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Sent after a load for the current file, or after a merge-and-delete load, has been applied.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.almeaqli.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers for a cancelled job, naming the file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.almeaqli.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder over this instance. Because onUnbind returns true,
     * Android calls onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Order matters: connectivity checking is set up before any download, the broadcast manager
     * before any receiver registration, and on Android O and later the channel before the first
     * notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(getApplicationContext());

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, and without badge, lights or vibration,
            // because the channel only shows download progress.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so the listener below
        // is never attached to the EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = broadcastStatusListener;

        // Each receiver is registered only once per instance, and onDestroy unregisters it and
        // nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.almeaqli.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyrevik.almeaqli.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyrevik.almeaqli.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyrevik.almeaqli.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.almeaqli.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.almeaqli.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyrevik.almeaqli.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.almeaqli.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a newly created instance's receiver, so the guard
                // name is cleared.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.almeaqli.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyrevik.almeaqli.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyrevik.almeaqli.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.almeaqli.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.cyrevik.almeaqli.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cyrevik.almeaqli.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cyrevik.almeaqli.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late result touches the map after it is set to null.
     * saveIfChanged still runs before that, and because startSaving registers the map statically,
     * the saver can write it after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on every accessor falls back to its empty result, and setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be present. For SAVE_CACHE and LOAD_CACHE, a
     * missing or empty FILENAME falls back to currentFilename. SET_ITEM and any unknown action do
     * nothing. START_NOT_STICKY means the system does not recreate the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cyrevik.almeaqli.AudioCache.action.START")) {
            // nothing to do, the service only has to be running
        } else if (action.equals("com.cyrevik.almeaqli.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // completed save.
            if (!intent.getBooleanExtra("com.cyrevik.almeaqli.extra.ONLY_IF_CHANGED", false) || this.hasPendingChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.cyrevik.almeaqli.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            this.startLoading(filename);
        } else if (action.equals("com.cyrevik.almeaqli.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.cyrevik.almeaqli.AudioCache.action.DOWNLOAD")) {
            // The boolean result is ignored. Failures show up only as missing broadcasts, or as
            // ERROR broadcasts later.
            this.startDownload(intent.getStringExtra("com.cyrevik.almeaqli.extra.FROM_URI"), intent.getBooleanExtra("com.cyrevik.almeaqli.extra.OVERWRITE", false), intent.getBooleanExtra("com.cyrevik.almeaqli.extra.AUTOPLAY", false), intent.getParcelableExtra("com.cyrevik.almeaqli.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.cyrevik.almeaqli.AudioCache.action.DELETE")) {
            this.deleteCached(intent.getStringExtra("com.cyrevik.almeaqli.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Turns downloader broadcasts into map updates and AudioCache broadcasts. A result counts as
     * current when its AUDIO_CACHE_FILENAME tag equals currentFilename. Results tagged for another
     * file are still applied to the map in use when it already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.AUDIO_CACHE_FILENAME");
            boolean current = filename != null && filename.equals(currentFilename);
            if ("com.cyrevik.almeaqli.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyrevik.almeaqli.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0) && (current || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.cyrevik.almeaqli.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Covers downloads started elsewhere that the map knows about, so their later
                    // result is counted as finishing.
                    addPendingDownload(fromUri);
                    Intent eintent = new Intent();
                    eintent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.DOWNLOADING");
                    eintent.addCategory("android.intent.category.DEFAULT");
                    eintent.putExtra("com.cyrevik.almeaqli.extra.FROM_URI", fromUri);
                    eintent.putExtra("com.cyrevik.almeaqli.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(eintent);
                }
            }

            // Uses a separate if rather than else-if, but DOWNLOADING and DOWNLOADED are different
            // actions, so at most one of the two blocks runs.
            if ("com.cyrevik.almeaqli.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyrevik.almeaqli.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0)) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.cyrevik.almeaqli.extra.TO_PATH");
                        // The cached flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the entry as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The pending intent that startDownload forwarded is fired only when
                        // autoplay was requested, and a cancelled pending intent is ignored.
                        if (intent.getBooleanExtra("com.cyrevik.almeaqli.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.almeaqli.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }

                        // Computed before the URI is removed below, because after the removal
                        // isPendingDownload would return false.
                        boolean finishing = current || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the last counted download ends, the map is saved if changed and the
                        // foreground notification is removed. Example: two downloads leave
                        // activeDownloads at 2; the first result brings it to 1, and the second
                        // brings it to 0 and triggers the save.
                        if (finishing) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the map in use also held the URI and was updated above, so
                    // the file named in the tag is updated too.
                    if (!current) {
                        // the download belongs to another cache file, let the updater store it there
                        String toPath = intent.getStringExtra("com.cyrevik.almeaqli.extra.TO_PATH");
                        // All three of the tagged file name, the URI and the path are required to
                        // start the updater.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent eintent = new Intent("com.cyrevik.almeaqli.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater can pass them back. AUTOPLAY is
                                // dropped when the map in memory had the URI and already played it.
                                eintent.putExtras(intent.getExtras());
                                if (cacheMap.hasItem(fromUri)) eintent.removeExtra("com.cyrevik.almeaqli.extra.AUTOPLAY");
                            }
                            eintent.putExtra("com.cyrevik.almeaqli.extra.AUDIO_CACHE_FILENAME", filename);
                            eintent.putExtra("com.cyrevik.almeaqli.extra.KEY", fromUri);
                            eintent.putExtra("com.cyrevik.almeaqli.extra.PATH", toPath);
                            // Started in the foreground on Android O and later. Its SAVED,
                            // CANCELLED or ERROR reply arrives in AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, eintent);
                        }
                    }
                }
            } else if ("com.cyrevik.almeaqli.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyrevik.almeaqli.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0) && (current || cacheMap.hasItem(fromUri))) {
                    // Both counts default to 0 when the downloader omits them. They are cast to
                    // int for setProgress, so counts above Integer.MAX_VALUE wrap when cast.
                    long progressBytes = intent.getLongExtra("com.cyrevik.almeaqli.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.cyrevik.almeaqli.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.cyrevik.almeaqli.extra.TO_PATH");
                    String file = "";
                    if (toPath != null) {
                        file = toPath;
                        // Only the file name after the last '/' or '\' is shown. Example:
                        // "a/b/c.mp3" shows "c.mp3".
                        int separatorIndex = toPath.lastIndexOf('/');
                        // A path without '/' is searched for '\' instead. A path with neither
                        // separator is shown whole.
                        if (separatorIndex < 0) {
                            separatorIndex = toPath.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            file = toPath.substring(separatorIndex + 1);
                        }
                    }
                    // Posting under the id used by startForeground replaces the foreground
                    // notification in place rather than adding a second one.
                    Notification notification = getNotificationBuilder().setContentText(file).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cyrevik.almeaqli.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyrevik.almeaqli.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0) && (current || cacheMap.hasItem(fromUri))) {
                    // The status becomes CANCELLED even for a URI that was neither pending nor
                    // current, but only pending or current downloads change the counter.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean finishing = current || isPendingDownload(fromUri);
                    if (finishing) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyrevik.almeaqli.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyrevik.almeaqli.extra.FROM_URI");
                if ((fromUri != null && fromUri.length() > 0) && (current || cacheMap.hasItem(fromUri))) {
                    // The downloader's message, when present, is sent in the FILE extra of the
                    // ERROR broadcast rather than in ERROR_MESSAGE.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.cyrevik.almeaqli.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent eintent = new Intent();
                        eintent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.ERROR");
                        eintent.addCategory("android.intent.category.DEFAULT");
                        eintent.putExtra("com.cyrevik.almeaqli.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(eintent);
                    } else {
                        broadcastError();
                    }

                    // The same end-of-download accounting as for DOWNLOADED and CANCELLED: remove
                    // the URI, subtract one, and save and leave the foreground at zero.
                    boolean finishing = current || isPendingDownload(fromUri);
                    if (finishing) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies only for the file in savingFilename, so replies for other names are
     * ignored. On SAVED, CANCELLED and ERROR alike it clears savingFilename and starts any load
     * that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.almeaqli.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the changes made before this save started as saved.
                    lastSaveTime = saveStartTime;

                    Intent eintent = new Intent();
                    eintent.setAction("com.cyrevik.almeaqli.AudioCache.broadcast.SAVED");
                    eintent.addCategory("android.intent.category.DEFAULT");
                    eintent.putExtra("com.cyrevik.almeaqli.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(eintent);

                    // Cleared after the broadcast, so the next startSaving for the same file is
                    // allowed again.
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cyrevik.almeaqli.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as pending.
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.cyrevik.almeaqli.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
                    // will try again.
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A plain LOADED for the current file adopts the map registered under
     * it. A LOADED flagged MERGE_AND_DELETE for another name merges the in-use map into that
     * file's map, makes the result the current map, and deletes the other file. The other replies
     * only clear loadingFilename and report the outcome.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.almeaqli.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.cyrevik.almeaqli.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedAndDeleted = false;
                        // The merge path never runs for the current file, which would otherwise
                        // delete its own storage.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap previousCacheMap = getCacheMap(filename);
                            if (previousCacheMap != null) {
                                previousCacheMap.deleteListener = deleteListener;
                                previousCacheMap.statusListener = broadcastStatusListener;
                                // Entries from the map in use are merged into the map loaded from
                                // the other file, and the combined map becomes the current one.
                                if (previousCacheMap != cacheMap && cacheMap != null) {
                                    previousCacheMap.merge(cacheMap);
                                }
                                cacheMap = previousCacheMap;
                                // Re-registered under the current name so that the next save
                                // writes the combined map to the current file.
                                registerCacheMap(currentFilename, cacheMap);
                                // The old file is looked up in the app's private files folder and
                                // deleted in the background, and the result of the deletion is not
                                // used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean deleted) {

                                        }
                                    });
                                    fileDeleteTask.execute(path);
                                }
                                // Marked as not found so isNotFound reports it from now on, and
                                // its registry entry is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Stamping a change makes hasPendingChanges true, so the merged map is
                            // saved later. loadingFilename is left as it was on this path.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Passing true merges whatever the map in use gathered while loading into
                        // the loaded map.
                        setCurrentFile(filename, true);


                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.cyrevik.almeaqli.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cyrevik.almeaqli.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
                // For a merge load, a missing file is only recorded as not found. No error is
                // broadcast and loadingFilename is left unchanged.
                if (intent.getBooleanExtra("com.cyrevik.almeaqli.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.cyrevik.almeaqli.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.almeaqli.extra.FILENAME");
                // Errors from merge loads are dropped silently. Other errors are reported only for
                // the name currently loading.
                if (!intent.getBooleanExtra("com.cyrevik.almeaqli.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from the updater that records downloads tagged for a file other than the
     * current one. SAVED fires any autoplay intent and announces the download. All three replies
     * finish the download accounting when the URI was still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.cyrevik.almeaqli.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.cyrevik.almeaqli.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.cyrevik.almeaqli.extra.PATH");
                    // AUTOPLAY is present only when the downloader receiver copied it and the map
                    // in use did not hold the URI, so a track is not played twice.
                    if (intent.getBooleanExtra("com.cyrevik.almeaqli.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrevik.almeaqli.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }

                    // A URI that is still pending counts as one finished download. Otherwise only
                    // the DOWNLOADED broadcast is sent.
                    if (AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.cyrevik.almeaqli.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.cyrevik.almeaqli.extra.KEY");
                // A cancelled update sends no broadcast of its own and only ends the accounting
                // for a pending URI.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPendingDownload(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.cyrevik.almeaqli.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.cyrevik.almeaqli.extra.KEY");
                // Like a cancellation, an updater error only ends the accounting for a pending URI
                // and sends no ERROR broadcast.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPendingDownload(fromUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
