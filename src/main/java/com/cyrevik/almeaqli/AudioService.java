/*
 * Drives one MediaPlayer at a time through a Playlist. Start intents (PLAY, PAUSE, STOP, PREV,
 * NEXT) and the playlist manager's static callbacks are the inputs; the callbacks hop to the main
 * thread and reach the running service through the static instance. Every track change closes the
 * old player and builds a new one from the asset, the cached file or the url. It then prepares the
 * player asynchronously, and preparedListener seeks to any stored position and starts it. All
 * state changes go through setState, which copies the state into the playlist for the list
 * adapter. Positions are kept in the cache map registered under audio_cache.dat, and only for urls
 * that map already holds.
 */
package com.cyrevik.almeaqli;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer and reports its state through local
 * broadcasts.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from startTrack until onPrepared. Only Playing and Paused count as prepared.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    static final String ACTION_START = "com.cyrevik.almeaqli.audio.action.START";
    static final String ACTION_PLAY = "com.cyrevik.almeaqli.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.cyrevik.almeaqli.audio.action.PAUSE";
    static final String ACTION_STOP = "com.cyrevik.almeaqli.audio.action.STOP";
    static final String ACTION_PREV = "com.cyrevik.almeaqli.audio.action.PREV";
    static final String ACTION_NEXT = "com.cyrevik.almeaqli.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.cyrevik.almeaqli.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.cyrevik.almeaqli.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.cyrevik.almeaqli.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyrevik.almeaqli.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The name of the cache map looked up through AudioCacheService.getCacheMap. A null result is
     * treated everywhere as no cache and no stored positions.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, so the static playlist callbacks can reach it. */
    private static AudioService instance;
    /** A play request waiting for its playlist to be loaded; null when none. */
    private static String pendingPlaylistId;
    /**
     * -1 means no index was requested, which play treats as resume or play the current track.
     */
    private static int pendingTrackIndex = -1;

    /**
     * Kept from the last intent that carried EXTRA_PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    int playerType;

    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean playlistDirty;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A player that has already been replaced by a later startTrack must not start or
            // change the state.
            if (mp != player) {
                return;
            }
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if ((cacheMap != null) && (currentItem != null) && cacheMap.hasItem(currentItem.url)) {
                int position = cacheMap.getItem(currentItem.url).position;
                // A stored position of 0 (a finished track, or none saved yet) plays from the
                // start.
                if (position > 0) {
                    mp.seekTo(position);
                }
            }
            mp.start();
            setState(State.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // The player is released without closePlayer, so its end position is not stored; the
            // next line stores 0 instead.
            releasePlayer();
            // A finished track starts from the beginning next time.
            storePosition(0);
            // Only AUTOMATIC start mode moves on by itself, and only when next returns true;
            // otherwise playback ends in Stopped.
            if ((playlist != null) && (playlist.startMode == Playlist.StartMode.AUTOMATIC)
                    && playlist.next(Playlist.ChangeReason.COMPLETED)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                setState(State.Stopped);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail("Unable to play " + getNowPlayingText() + " (" + what + ", " + extra + ")");
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This lets the static onPlaylistLoaded and onPlaylistExpanded reach the running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        stop();
        // The field is cleared only while it still points here, so a newer instance is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action does nothing. START_NOT_STICKY keeps the
        // system from recreating the service after it is killed.
        String action = (intent != null) ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY request naming a playlist other than the loaded one, or arriving before any
            // playlist is loaded, has to wait for that playlist. Without a load intent nothing is
            // queued.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // The playlist is not here yet: have it loaded and play once onPlaylistLoaded
                // hands it over.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    // The request is recorded before send, so a load that finishes quickly still
                    // finds it; a newer PLAY replaces an older waiting request.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Clearing the id keeps a later unrelated load from starting playback.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // When previous cannot move, playback stops instead of staying on the track.
            if ((playlist != null) && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.ChangeReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
        // START only keeps the service running.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager (on its worker thread) with each freshly loaded playlist.
     * Plays the waiting request when the playlist is the one it asked for.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps the pending fields and the player on the thread that
        // also runs onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((loaded == null) || (pendingPlaylistId == null) || !pendingPlaylistId.equals(loaded.id)) {
                    return;
                }
                int index = pendingTrackIndex;
                // The request is cleared before playing, so it runs at most once; if no service is
                // running it is simply dropped.
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
                AudioService service = instance;
                if (service != null) {
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by the playlist manager when a playlist has been expanded; takes it in place of a
     * playlist with the same id.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((expanded != null) && (service != null) && expanded.isSameAs(service.playlist)) {
                    // Only the playlist object is swapped; the current track and player carry on,
                    // and setPlaylist copies the state into it.
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index, or resumes when paused on that track (or when index is -1).
     * An invalid index plays the playlist's current track, or its first one.
     */
    private void play(int index) {
        // Nothing can play before a playlist has been set or loaded.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            if ((state == State.Paused) && (player != null)) {
                resume();
                return;
            }
            // Example: with a current index of 2 in a five-track list, play(-1) while stopped
            // plays track 2. With no valid current index it plays track 0. In an empty list index
            // 0 is invalid too, so startTrack stops.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Items are compared with equals (url, title, description, type). So asking for the same
        // track, or an identical one at another index, only moves the current index; it resumes
        // when paused and leaves a playing or preparing player alone.
        if ((player != null) && (currentItem != null) && AudioItem.sameItem(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    private void resume() {
        // The caller has checked that player is non-null and in a prepared state.
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Pausing is ignored while Preparing or Stopped. The position is stored before the pause
        // so it can be restored on the next prepare.
        if (state == State.Playing) {
            storePosition(player.getCurrentPosition());
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        closePlayer();
        // Repeated STOP requests broadcast Stopped only once.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    /**
     * Starts the track at index from the asset, the cached file or its url.
     */
    private void startTrack(int index) {
        // The old player is closed while currentItem still names the old track, so its position is
        // stored for that track and not the new one.
        closePlayer();
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // TRACK_CHANGED and the new text go out before the data source is set, so listeners update
        // even when opening the source then fails.
        broadcast(new Intent("com.cyrevik.almeaqli.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.cyrevik.almeaqli.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.cyrevik.almeaqli.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        String url = currentItem.url;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset urls are relative to the playlist folder; for example folder "audio" and
                // url "a.mp3" open "audio/a.mp3".
                String path = ((folder == null) || folder.isEmpty()) ? url : folder + "/" + url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
                String path = ((cacheMap != null) && cacheMap.isCached(url)) ? cacheMap.getPath(url) : null;
                // The cached file is used only when it is marked cached and still exists on disk;
                // otherwise the url is handed to the player directly.
                player.setDataSource(((path != null) && new File(path).exists()) ? path : url);
            }
        } catch (IOException | RuntimeException e) {
            // fail releases the half-built player and reports ERROR, so the state never reaches
            // Preparing.
            fail("Unable to play " + getNowPlayingText() + ": " + e.getMessage());
            return;
        }
        // onPrepared moves on from Preparing to Playing once prepareAsync completes.
        setState(State.Preparing);
        player.prepareAsync();
    }

    /**
     * Stores the position of a prepared player and releases it.
     */
    private void closePlayer() {
        // Only a prepared player has a position worth keeping; while Preparing the previously
        // stored position stays as it was.
        if ((player != null) && isPrepared()) {
            storePosition(player.getCurrentPosition());
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Goes Stopped, then reports the error (the screen clears its title on Stopped and shows the
     * message on ERROR).
     */
    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent("com.cyrevik.almeaqli.broadcast.ERROR");
        intent.putExtra("com.cyrevik.almeaqli.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    /**
     * Keeps the current track's position in the shared cache map, when the map has the track.
     */
    private void storePosition(int ms) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // This only writes to the map in memory; urls the map does not already hold get no entry.
        if ((cacheMap != null) && (currentItem != null) && cacheMap.hasItem(currentItem.url)) {
            cacheMap.setPosition(currentItem.url, ms);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The list adapter reads this copy to decide which row to highlight.
            playlist.state = newState;
        }
        Intent intent = new Intent("com.cyrevik.almeaqli.broadcast.STATE_CHANGED");
        intent.putExtra("com.cyrevik.almeaqli.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers only to filters that list every category of the intent,
        // so receivers must include DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return (state == State.Playing) || (state == State.Paused);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && (currentItem.type != null) && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Returns the title as stored, which may be empty; the no_track string is used only when
        // there is no current item.
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    /** The position in ms, 0 while preparing, -1 when there is no player. */
    public int getCurrentPosition() {
        if (player == null) {
            return -1;
        }
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Seeks are ignored unless prepared, and the new position is saved to the cache map only
        // when the player is later paused or closed.
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent("com.cyrevik.almeaqli.broadcast.POSITION_CHANGED");
            intent.putExtra("com.cyrevik.almeaqli.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The incoming playlist takes the service's current state, but its current index and the
        // player are left as they are.
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public void setPlaylistDirty(boolean dirty) {
        playlistDirty = dirty;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist these getters report OFF and SEQUENTIAL, and setRepeatMode does
        // nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return (playlist != null) ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }
}
