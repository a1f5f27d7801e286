package com.cyrevik.almeaqli;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the playback and mode buttons, and as both listeners that
 * refreshList passes to AudioListAdapter together with the playlist, so track taps and
 * context-menu building both come back to this activity.
 */
public class Audio23354 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Shared end of every track-info fetch. It takes the item and the metadata the task produced,
     * which may be null or TrackInfo.empty(), and swaps the progress dialog (id 3) for the info
     * dialog (id 2).
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clear the current item and task so the progress dialog state can be derived from them.
        trackInfoTask = null;
        trackInfoItem = null;
        // Without the handler nothing is shown, but the task and item fields are already cleared,
        // so onSaveInstanceState no longer stores a pending fetch.
        if ( handler != null ) {
            // The dialog swap is posted so that removeDialog, showDialog and the field writes run
            // on the thread that created the handler, whatever thread delivers the task result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing, rather than dismissing, the progress dialog drops it from the
                    // managed set, so an activity restart does not bring the spinner back.
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    // A new result always opens at the top, while a restored dialog gets its
                    // scroll offset back from the bundle in onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBad(item.url);
                }
            });
        }
    }
    /**
     * Fills the info fields for a live stream. It clears artist, album and year, so
     * onPrepareDialog hides those three sections, and puts the listener statistics in the stream
     * section. Example: item title "Radio" with song title "News" gives a title of "Radio", two
     * line breaks, then "News".
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo info) {
        String description;
        // The comparison with TrackInfo.empty() is by reference. That is the value passed when the
        // stream's URL already failed once, so both it and null fall back to the bare item title
        // with an empty statistics block.
        if ( (info != null) && (info != TrackInfo.empty()) ) {
            String br = System.getProperty("line.separator");
            // An empty song title leaves only the item title, so the dialog does not end in two
            // blank lines.
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + br + br + info.getSongTitle()
                        : item.title;
            // A non-zero streamStatus selects the online label; zero selects the offline label.
            String status = getString(
                    (info.streamStatus != 0) ?
                            R.string.metadata_status_online
                            : R.string.metadata_status_offline
            );
            // Five lines joined with the platform line separator: status, current and unique
            // listeners, peak, maximum, then bitrate. Each figure is formatted through its own
            // string resource.
            description = status + br +
                    getString(R.string.metadata_current_listeners,
                         info.currentListeners, info.uniqueListeners)
                    + br +
                    getString(R.string.metadata_peak_listeners,
                         info.peakListeners)
                    + br +
                    getString(R.string.metadata_max_listeners,
                         info.maxListeners)
                    + br +
                    getString(R.string.metadata_bitrate,
                         info.bitrate)
            ;
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        // The statistics go in the stream section, which onPrepareDialog shows only when this text
        // is non-empty. In the fallback branch it is empty, so the section is hidden.
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, not from the stream metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Hands the UI playlist to the audio service, keeping the service's current track
     * selected in the new playlist when the playlists differ.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over until the service has connected and a playlist exists. This is
        // called from the playlist manager receiver after a load or an expansion.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                // Called before any comparison, so the Playlist class is initialised before the
                // fields below are read.
                Playlist.ensureInitialized();
                Playlist current = playlist;
                // unchanged starts true, so the UI and the service holding the very same Playlist
                // object counts as unchanged without comparing any fields.
                boolean unchanged = true;
                if ( current != servicePlaylist ) {
                    if ( current != null ) {
                        // Ten fields must all match, through PlaylistFieldComparator, for a
                        // distinct object to count as unchanged. A null UI playlist never counts
                        // as unchanged.
                        unchanged = PlaylistFieldComparator.equal(servicePlaylist.startMode, current.startMode)
                                && PlaylistFieldComparator.equal(servicePlaylist.id, current.id)
                                && PlaylistFieldComparator.equal(servicePlaylist.name, current.name)
                                && PlaylistFieldComparator.equal(servicePlaylist.folder, current.folder)
                                && PlaylistFieldComparator.equal(servicePlaylist.playMode, current.playMode)
                                && PlaylistFieldComparator.equal(servicePlaylist.title, current.title)
                                && PlaylistFieldComparator.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && PlaylistFieldComparator.equal(servicePlaylist.source, current.source)
                                && PlaylistFieldComparator.equal(servicePlaylist.items, current.items)
                                && PlaylistFieldComparator.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        unchanged = false;
                    }
                }

                if ( !unchanged ) {
                    // When the lists differ and the service's playlist is not the same list as the
                    // new one, the method returns before setPlaylist, so the service keeps the
                    // list it is playing.
                    if ( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // The service's own index is kept only when it points at the item the service
                    // is actually playing; otherwise that item is searched for in the new list.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if ( (newTrackIndex == -1) || !AudioItem.sameItem(
                            servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()) ) {
                        // The search tries object equality first, then a case-insensitive URL
                        // match. Example: if the service plays the item at URL u and the new list
                        // holds u at index 2, newTrackIndex becomes 2. If u is absent the index
                        // stays -1.
                        AudioItem oldPlayingItem = audioService.getCurrentItem();
                        newTrackIndex = -1;
                        if ( oldPlayingItem != null ) {
                            // First look for the playing item itself, then for its URL.
                            if ( newPlaylist.items != null ) {
                                int size = newPlaylist.items.size();
                                for ( int i = 0; i < size; i++ ) {
                                    if ( oldPlayingItem.equals(newPlaylist.items.get(i)) ) {
                                        newTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if ( newTrackIndex == -1 ) {
                                String url = oldPlayingItem.url;
                                if ( (newPlaylist.items != null) && (url != null) ) {
                                    int size = newPlaylist.items.size();
                                    for ( int i = 0; i < size; i++ ) {
                                        if ( url.equalsIgnoreCase(newPlaylist.items.get(i).url) ) {
                                            newTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // -1 and out-of-range values fail isValidIndex, so a track that cannot be
                    // found leaves the new playlist's current index as it was.
                    if ( newPlaylist.isValidIndex(newTrackIndex) ) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copying the service state lets savePreferences store the real player state with
                // the new playlist.
                newPlaylist.state = audioService.getState();
            }
            // The service receives the new list even when it had none before. Every hand-over in
            // this activity also sets playerType to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set first thing in onCreate; onStart and onStop use it to register and unregister the three
     * receivers below.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop; the null checks there keep a receiver from being registered twice.
     */
    private Audio23354.AudioServiceReceiver audioServiceReceiver;
    private Audio23354.SetRingtoneReceiver ringtoneReceiver;
    private Audio23354.PlaylistManagerReceiver playlistReceiver;
    /**
     * Last primary colour reported by onToolbarSwatchReady, used as the background of the music
     * control bar.
     */
    private int toolbarColor;
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio23354_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Builds the analytics event name. Example: "Audio" lower-cased gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Last text given to setTrackTitle. Several checks compare it with the no_track string to
     * decide whether a real title is shown, and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it may still hold the service
     * after onStop has unbound it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Context menu actions fall back to starting
     * AudioCacheService with intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Stays true from the cache connection until onStop unbinds or the service disconnects.
     * onStart binds again only when it is false.
     */
    private boolean cacheServiceBound;
    private CacheStatusHelper cacheStatusHelper;
    private Playlist playlist;
    /**
     * Position of this class in the activity_000_classes array, or -1 until onCreate finds it.
     * Share texts use it to look up the fallback label.
     */
    int activityIndex = -1;
    /**
     * Background pass that reconciles cache state, started on each cache connection and cancelled
     * in onStop.
     */
    private CacheSyncTask loadTask;
    /**
     * Root of the inflated track-info layout. It stays null until dialog 2 is first created, so
     * readers check it first.
     */
    private View trackInfoView;
    private boolean playlistExpandable;       // Can we expand the list?
    private boolean playFromStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu. It is null while the menu is not yet created or has no
     * refresh action, and the spinner methods depend on that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it. It is saved in the instance state for the same reason.
     */
    private boolean showRefreshProgress;
    /**
     * Decides whether the options menu keeps the refresh action. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The trackInfo fields below hold the contents of the info dialog. They are written by the
     * fetch callbacks, read by onPrepareDialog, and carried across a restart by
     * onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured on save and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. It is non-null only while the progress dialog
     * waits, and it is saved so that a restored activity counts as restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * URL of the last stream whose info lookup returned null. Volatile so that a write from the
     * task callback is seen by other threads.
     */
    volatile String lastBadUrl;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    AudioCacheConnection trackInfoTask;

    /**
     * Both colours start as 0xdfffffff, a mostly opaque white. applyThemeColors replaces them with
     * theme-derived values, and the indicators switch between them.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBinding is set as soon as bindService is called and cleared only in onStop.
     * serviceBound follows the connection callbacks. Together they keep onStart from binding twice
     * and let onStop unbind a bind that has not finished.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Looked up again in updatePlayerUi and set to null in onStop, so the receiver re-finds it
     * when a Stopped broadcast arrives.
     */
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Play and pause share one screen position: setPlayPauseVisible shows exactly one of them when
     * both are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The instance initializer sets all five feature switches to true. They decide which context
     * menu entries are offered and whether the share action sits in the toolbar.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareIconEnabled;
    private static boolean sFirstRun = true;
    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none. It
     * doubles as the permission request code, so onRequestPermissionsResult gets the type back.
     */
    private int pendingRequestCode;
    /**
     * List position of the track to turn into a sound. It is paired with pendingRequestCode, and
     * both are reset together whenever a request ends.
     */
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private StreamMode streamMode;
    // Blinks the current time while playback is paused.
    private RefreshTimer blinkTimer = new RefreshTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label between visible and invisible. stopBlink
            // always leaves it visible.
            if ( timeCurrentView != null ) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    /**
     * Created in the instance initializer, so it posts to the thread that constructed the
     * activity.
     */
    private final Handler handler;
    private Toast toast;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Track index from the "AutoPlayTrack" extra of the launch intent, or -1. It is consumed once,
     * either when the service connects or in refreshList, and then reset to -1.
     */
    private int pendingAutoPlayTrack;

    {
        // Defaults set before onCreate: no pending sound request, stream mode, every feature on,
        // both colours white, no recorded rotation and no auto-play track.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        streamMode = StreamMode.STREAM;
        toast = null;
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareIconEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        pendingAutoPlayTrack = -1;
    }
    /**
     * Builds share text for an item, formatted through the listening_to string. Example: title
     * "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". A remote item adds a
     * space and its URL after that.
     */
    private String getListeningText(AudioItem item) {
        String url = "";
        if (item != null) {
            String title = item.title;
            // An item without a title falls back to its URL. A null item, or one with neither
            // title nor URL, puts an empty string into the listening_to string.
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The bracketed details are added only when at least one of artist, album or year
                // is non-empty. Present parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    // Remote items carry their URL so the person receiving the share can open the
                    // stream.
                    url = ((title.length() > 0) ? title + " " : title) + item.url;
                } else {
                    url = title;
                }
            } else if ((item.url != null) && (item.url.length() > 0)) {
                url = item.url;
            }
        }
        return getString(R.string.listening_to, url);
    }
    /**
     * Records the request first, so that whichever path finishes it (the rationale dialog, the
     * system permission prompt or the direct branch) finds the same sound type and track.
     */
    private void requestSetSound(final int soundType, final int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        // Writing a sound needs external storage permission in addition to the system-settings
        // permission that onContextItemSelected checks.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) {
                // Explain why the permission is needed before asking for it.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch ( button ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code (1, 2 or 3) is used as the permission
                                // request code, so the result callback knows which sound type to
                                // apply.
                                ActivityCompat.requestPermissions(Audio23354.this,
                                       new String[]{
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                       pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any button other than OK, drops the pending
                                // request so a later settings result does not replay it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(message, onClick,
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing with back or a tap outside behaves like declining.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // The result is received in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                       soundType
                );
            }
        } else {
            // Apply the sound whose index is stored in pendingTrackIndex to the
            // destination given by the request code.
            switch (soundType) {
                // Maps the activity's codes 1, 2 and 3 onto the RingtoneManager types ringtone,
                // notification and alarm. Any other code sets nothing.
                case 1:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared once applied, so a later onActivityResult with code 50 does not apply the
            // same sound again.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * expireTimeMs, with 0 accepting any age. PlaylistManagerReceiver handles the loaded and
     * not-loaded broadcasts, and on not-loaded it expands the playlist from resources.
     */
    private void loadPlaylistFile(long expireTimeMs) {
        Intent intent = new Intent("com.cyrevik.almeaqli.Audio23354.PlaylistManager.action.LOAD",
                null,
                this,
                Audio23354_PlaylistManager.class
        );
        intent.putExtra("com.cyrevik.almeaqli.PlaylistManager.extra.FILENAME",
                "Audio23354_playlist.json");
        intent.putExtra("com.cyrevik.almeaqli.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expireTimeMs);
        startService(intent);
    }
    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so polling stops by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is passed to the bar as it is, while the label is reset to
                    // "0:00" instead of formatting -1.
                    if (pos != -1) {
                        bar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        bar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        bar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Dialog creation callback. This method is called the first time each dialog is required.
     *
     * @param id The ID of the dialog to be created.
     * @return The new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the metadata progress dialog. Any other id goes
        // to the base activity.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. A managed dialog is created only
                // once, until removeDialog(2) discards it.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so the dialog
                                        // is not reopened by a later restart and its scroll offset
                                        // stops being saved.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the tasks report no progress, only a final result.
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner also cancels the fetch and forgets the
                                // item, so a late result cannot open the info dialog.
                                // removeDialog(3) keeps the spinner from being restored.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = dlg;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called when the list item context menu is activated.
     *
     * @param menu
     * @param position
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null) {
            // An invalid position, or no playlist yet, leaves the menu empty.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs the switch and a device with a phone radio, matching
                // the check in setTrackSound.
                if((ringtoneEnabled) && (isPhone())) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if(notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if(alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Cache and player items, each offered under the condition its handler checks.
                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_play_after_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_save_locally);
                }
                // Cancel download is offered only while the cache service reports the URL as
                // queued or downloading, which needs the cache service bound.
                if ((item != null) && (cacheService != null) && (cacheService.cacheMap != null)) {
                    CacheItem.Status status = cacheService.cacheMap.getStatus(item.url);
                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                }
                // current means this list is the one the service holds and this row is its current
                // track. It decides whether Resume replaces Play, and whether Pause and Stop are
                // offered at all.
                boolean current = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (current && audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (current) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered only while the audio service is connected.
                if (audioService != null) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Called when a list item is clicked.
     *
     * @param position
     */
    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as a no-position value from the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system screen that requestWriteSettings opens. If the
        // permission is now granted, the stored request is replayed, which may still stop to ask
        // for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Still not allowed, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the music control buttons.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id. The play, pause and stop paths do nothing until the audio
        // service is connected.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Copies the field once, so the whole branch uses the same service.
            AudioService service = audioService;
            if (service != null) {
                // Play hands this playlist to the service first and then asks for the playlist's
                // current index, or 0 without a playlist, so the service plays the row the UI
                // shows as current.
                service.setPlaylist(playlist);
                service.playerType = 0;
                Intent intent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());
                intent.putExtra("com.cyrevik.almeaqli.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cyrevik.almeaqli.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            AudioService service = audioService;
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            AudioService service = audioService;
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, the service moves to the previous track and
            // its broadcasts update the UI. Otherwise only the local playlist index moves and the
            // list is redrawn.
            if (this.isPlayingThisPlaylist()) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getPrevAction(),
                        null, this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                // Needed otherwise track highlighting may not change properly when button pressed.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                AudioService service = audioService;
                Intent intent = new Intent(service.getNextAction(),
                        null, this, service.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.ChangeReason.MANUAL);
                // Needed otherwise track highlighting may not change properly when button pressed.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast saying which state
            // is now active.
            if ( getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.PlayMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
             } else {
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
             }
        } else if ( id == R.id.indicator_repeat ) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * This method is called when one of the options is selected from the context menu.
     *
     * @param item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // If the index is -1, could be a menu that we didn't add.
        int listIndex = item.getItemId();
        // Dispatches first on the item id (the list position) and then on the group id set in
        // onCreateItemContextMenu.
        if ( listIndex == -1 ) {
            return super.onContextItemSelected(item);
        }
        // ContextMenu.setHeaderTitle() shows up as a group 0 item even though we didn't
        // add it, so use groups with non-zero IDs to identify our items.
        int groupId = item.getGroupId();
        switch ( groupId ) {
            case 1:
                // Ringtone.
                if (ringtoneEnabled) {
                    // Setting a sound first needs permission to modify system settings. Without it
                    // the user is sent to the settings screen, and the request continues from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestSetSound(1, listIndex);
                    } else {
                        // Prompt the user to grant the permission that will allow us to
                        // do this transfer.
                        requestWriteSettings(1, listIndex);
                    }
                }
                break;
            case 2:
                // Notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, listIndex);
                    } else {
                        requestWriteSettings(2, listIndex);
                    }
                }
                break;
            case 3:
                // Alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, listIndex);
                    } else {
                        requestWriteSettings(3, listIndex);
                    }
                }
                break;
            case 4:
                // Share.
                if (shareEnabled) {
                    Intent intentShare = null;
                    if (playlist != null) {
                        // Share takes the long-pressed item, not the one that is playing, and
                        // sends plain text through ACTION_SEND.
                        AudioItem selItem = playlist.getItem(listIndex);
                        if (selItem != null) {
                            String shareText = getListeningText(selItem);
                            // The fallback uses this activity's label from AudioLabels in place of
                            // a track description.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AudioLabels.getLabel(this, activityIndex));
                            }
                            intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intentShare != null) {
                        startActivity(intentShare);
                    }
                }
                break;
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(listIndex);
                    if (selItem != null) {
                        selItem.type.isLiveStream();
                        // The chosen item is stored before the progress dialog is shown, because
                        // onPrepareDialog for id 3 reads trackInfoItem to start the fetch.
                        trackInfoItem = selItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Play after download.
                if(playlist != null) {
                    AudioItem selItem = playlist.getItem(listIndex);
                    if ((selItem != null) && selItem.isDownloadable()
                            && (!selItem.type.isLiveStream())) {
                        // Each PendingIntent gets its own id from PendingIntentIds, so the play
                        // intent and the load intent below do not replace one another.
                        int requestCode = PendingIntentIds.nextId();
                        String title = selItem.title;
                        // The play intent carries the track index, the playlist id and a prefix
                        // for the playlist manager's actions, so it can be fired after the
                        // download completes, even if this activity is gone by then.
                        Intent playIntent = new Intent("com.cyrevik.almeaqli.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.cyrevik.almeaqli.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.cyrevik.almeaqli.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                            playIntent.putExtra("com.cyrevik.almeaqli.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        // Identify how to load the playlist if needed.
                        playIntent.putExtra("com.cyrevik.almeaqli.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio23354_PlaylistManager.getActionPrefix());
                        if((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.cyrevik.almeaqli.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio23354_PlaylistManager.createLoadIntent(this,
                            "Audio23354_playlist.json");
                        // If the list is not yet loaded, intent to load it.
                        playIntent.putExtra("com.cyrevik.almeaqli.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, PendingIntentIds.nextId(),
                                        loadIntent, 0)
                        );
                        PendingIntent playAfterDownloadIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playAfterDownloadIntent != null) {
                            // Uses the bound cache service when there is one; otherwise the same
                            // request goes to AudioCacheService as an intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.startDownload(
                                    selItem.url, false,
                                    true,
                                    playAfterDownloadIntent);
                            } else {
                                Intent intent = new Intent("com.cyrevik.almeaqli.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.almeaqli.extra.FROM_URI", selItem.url);
                                intent.putExtra("com.cyrevik.almeaqli.extra.AUTOPLAY", true);
                                intent.putExtra("com.cyrevik.almeaqli.extra.AUTOPLAY_INTENT",
                                        playAfterDownloadIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null; the
                        // play-after-download request is then dropped.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                        ).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Save locally.
                if(playlist != null) {
                    AudioItem selItem = playlist.getItem(listIndex);
                    if ((selItem != null) && selItem.isDownloadable()
                        && (!selItem.type.isLiveStream())) {
                        // Save locally queues a plain download. The intent fallback sets AUTOPLAY
                        // to false, so nothing plays when it finishes.
                        if (cacheService != null) {
                            cacheService.queueDownload(selItem.url);
                            return true;
                        }
                        Intent saveLocalIntent = new Intent(
                                "com.cyrevik.almeaqli.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class
                        );
                        saveLocalIntent.putExtra("com.cyrevik.almeaqli.extra.FROM_URI",
                                selItem.url);
                        saveLocalIntent.putExtra("com.cyrevik.almeaqli.extra.AUTOPLAY",
                                false);
                        startService(saveLocalIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selItem = playlist.getItem(listIndex);
                    if (selItem != null) {
                        String uri = selItem.url;
                        if ((cacheService.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
                            if ((status == CacheItem.Status.QUEUED) ||
                                    (status == CacheItem.Status.DOWNLOADING)) {
                                // The cancel goes to FileDownloader with the URL, a timestamp and
                                // the current cache filename, and is started through the cache
                                // service's context.
                                Intent cancelIntent = new Intent(
                                        "com.cyrevik.almeaqli.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(),
                                        FileDownloader.class
                                );
                                cancelIntent.putExtra("com.cyrevik.almeaqli.extra.FROM_URI",
                                        uri);
                                cancelIntent.putExtra("com.cyrevik.almeaqli.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.cyrevik.almeaqli.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Play.
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 0;
                    audioService.setPlaylistDirty(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // Stop.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 0;
                    audioService.setPlaylistDirty(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // Rewind to the start of the track.
                if ((audioService != null) && (playlist != null)) {
                    // Rewind seeks the player to 0 when this row is playing, and also zeroes the
                    // position the cache keeps for the URL. For any other row it only zeroes that
                    // stored position, so its next playback starts from the beginning.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 0;
                        audioService.setPlaylistDirty(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUrl(listIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUrl(listIndex), 0);
                        changed = true;
                    }

                    // A redraw shows the reset position. Every handled path ends by returning
                    // true, either here or after the switch.
                    if (changed) {
                        RecyclerView.Adapter adp = recyclerView.getAdapter();
                        if (adp != null) {
                            adp.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete.
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(listIndex);
                    if (selItem != null) {
                        // Delete removes the cached copy of the track through the bound cache
                        // service, or through a DELETE intent while the service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCached(selItem.url);
                            return true;
                        }
                        Intent intent = new Intent
                        ("com.cyrevik.almeaqli.AudioCache.action.DELETE", null,
                         getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cyrevik.almeaqli.extra.FROM_URI", selItem.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                // Groups this activity did not add, including the header's group 0, go to the base
                // class.
                return super.onContextItemSelected(item);
        }
        // Reached for handled groups whose conditions failed; the selection is still consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio23354_activity_title);

        // Inflate the overlay that has the buttons.
        ViewStub musicControlsStub =
            findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Configure and activate the media buttons as well as the queue list.
        ImageButton b = playButton;
        if (b == null) {
            b = findViewById(R.id.play);
            playButton = b;
        }
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = pauseButton;
        if(b == null) {
            b = findViewById(R.id.pause);
            pauseButton = b;
        }
        if(b != null) {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Create and configure the recycler view that holds the list.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of its own bounds when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the activity_000_classes array by comparing package-qualified names.
        // Example: entries A and B, with this class named package.B, give activityIndex 1. If no
        // entry matches, it stays -1.
        if (activityIndex == -1) {
            String[] allActivities
                = getResources().getStringArray(R.array.activity_000_classes);
            String thisActivity = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0, n = allActivities.length; i < n; i++) {
                String listedClass = packagePrefix + allActivities[i];
                if (thisActivity.equals(listedClass)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoringTrackInfo = false;
        Bundle bundle = savedInstanceState;
        if ( bundle != null ) {
            // A restart while the info dialog was open, or while a fetch was pending, counts as
            // restoring track info, which lifts the age limit on the playlist file below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is written back into the label right away, before any service
            // broadcast arrives.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Check if this activity was started from an auto-play request.
        Intent intentIn = getIntent();
        if (intentIn != null) {
            // Read once here, then consumed when the service connects or the list refreshes.
            pendingAutoPlayTrack = intentIn.getIntExtra("AutoPlayTrack", -1);
            intentIn.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean refreshing = Audio23354_PlaylistManager.isLoadingOrExpanding(this);
        if (!refreshing) {
            // An expandable playlist comes from the manager service, so the list stays empty until
            // PlaylistManagerReceiver gets a result. Otherwise it is built here from the four
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist file only if it is less than one day old, unless
                // track info is being restored, in which case any age is accepted.
                long maxAgeMs = DateUtils.DAY_IN_MILLIS;
                if ( showingTrackInfo || restoringTrackInfo ) {
                    maxAgeMs = 0L;
                }
                loadPlaylistFile(maxAgeMs);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id is used when expanding, so isSameAs can match the resource-built
                // list, the expanded list and the service's copy.
                builder.id = "Audio23354/playlist_230463_62321_23354";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                    resources.getStringArray(R.array.Audio23354_track_files),
                    resources.getStringArray(R.array.Audio23354_track_titles),
                    resources.getStringArray(R.array.Audio23354_track_descriptions),
                    resources.getStringArray(R.array.Audio23354_track_types)
                );
                builder.startMode = Playlist.StartMode.AUTOMATIC;
                // Shuffle and repeat come from saved preferences, so the user's choice survives a
                // rebuild of the list.
                builder.playMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.tag = getClass().getName();
                playlist = builder.build();

                // audioService is normally still null here, so any auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; a restart keeps the values restored from
            // the bundle above.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // If the playlist is being expanded, start the progress spinner.
            if ( Audio23354_PlaylistManager.isExpanding(this) ) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
        findViewById(R.id.contentAdLayout))
        ;

        // The rotation is recorded for later comparison; the display can be null, in which case
        // lastRotation stays -1.
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE
        )).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar colour yet, so colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If sharing is enabled, show the share item as an action.
        if ( shareIconEnabled ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( showRefreshProgress ) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Called when the activity is finishing.
     */
    @Override
    protected void onDestroy() {
        // Cancel ongoing tasks and release references.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * This method is called when an option menu item is selected.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        // Handle only items added by this Activity. Let superclass handle others.
        int id = item.getItemId();
        // This menu item only shows a toast.
        if ( id == R.id.goto_current_track ) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG
            ).show();
            processed = true;
        } else if ( id == R.id.refresh ) {
            // Preferences are saved before expanding so the list position is kept when the adapter
            // gets the new list.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
        } else if ( id == R.id.share ) {
            String listeningText = "";
            AudioService service = audioService;

            // The service's now-playing text is used only while a track is prepared and the text
            // is not the no_track placeholder. A remote current item adds its URL, separated by a
            // space.
            if ( (service != null) && service.isPrepared() ) {
                String url = service.getNowPlayingText();
                if ( (url != null) && (url.length() > 0) && !url.equals(
                        getString(R.string.no_track)) ) {
                    listeningText = getString(R.string.listening_to, url);
                }

                AudioItem metaItem = service.getCurrentItem();
                if ( (metaItem != null) && metaItem.isRemote() ) {
                    if ( listeningText.length() > 0 ) {
                        listeningText += " ";
                    }
                    listeningText += metaItem.url;
                }
            } else if ( (playlist != null) && (playlist.getCurrentIndex() != -1)) {
                listeningText = getListeningText(playlist.getCurrentItem());
            }

            if ( listeningText.length() == 0 ) {
                listeningText = getString(R.string.listening_to,
                        AudioLabels.getLabel(this, activityIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);
            processed = true;
        } else if ( id == R.id.stop ) {
            AudioService service = audioService;
            if ( service != null ) {
                Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(intent);
            }
            processed = true;
        } else if ( id == R.id.shuffle_mode_on ) {
            // The shuffle entries leave processed false, so the base class also sees them.
            setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
        } else if ( id == R.id.shuffle_mode_off ) {
            setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
        } else if ( id == R.id.repeat_mode_off ) {
            // The repeat entries apply only when a playlist exists; otherwise the base class gets
            // them.
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if ( id == R.id.repeat_mode_single ) {
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if ( id == R.id.repeat_mode_all ) {
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        }
        // Returns false only when neither this activity nor the base class handled the item.
        if ( ! processed ) {
            processed = super.onOptionsItemSelected(item);
            if ( ! processed ) {
                return false;
            }
        }
        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save any audio preferences that are managed by this Activity.
        savePreferences();
        // The retain flag covers only one configuration change; the next pause clears it.
        retainingInstance = false;
    }

    /**
     * Called before showing a dialog.
     *
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Called before every showing. Case 2 fills the info view from the fields, and case 3
        // starts the metadata fetch for trackInfoItem.
        switch ( id ) {
            case 2: {
                // When the dialog is not meant to be showing, its view is left as it is.
                if ( showingTrackInfo && (trackInfoView != null) ) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    TextView text = null;
                    if ( title != null ) {
                        String titleText;
                        // An empty or null title shows the track_has_no_title string instead.
                        if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        title.setText(titleText);
                    }

                    // Artist, album, year, stream and description follow one pattern: heading,
                    // divider and text are shown when the field is non-empty and hidden with GONE
                    // otherwise, so no empty section takes up space.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                        if ( heading != null ) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if ( text != null ) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility(View.GONE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.GONE);
                        }
                        if ( text != null ) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                        if ( heading != null ) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if ( text != null ) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility(View.GONE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.GONE);
                        }
                        if ( text != null ) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                        if ( heading != null ) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if ( text != null ) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility(View.GONE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.GONE);
                        }
                        if ( text != null ) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // This section holds the stream statistics from setStreamTrackInfo. It is
                    // empty for files, so files never show it.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                        if ( heading != null ) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if ( text != null ) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility(View.GONE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.GONE);
                        }
                        if ( text != null ) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                        if ( heading != null ) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if ( text != null ) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog has been laid out.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if ( sv != null ) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if ( heading != null ) {
                            heading.setVisibility(View.GONE);
                        }
                        if ( divider != null ) {
                            divider.setVisibility(View.GONE);
                        }
                        if ( text != null ) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // Fetch track metadata for the selected item.
                final AudioItem item = trackInfoItem;
                if ( item != null ) {
                    // For a live stream, a URL that failed last time skips the network lookup and
                    // shows the item's own details through TrackInfo.empty(). Otherwise the status
                    // lookup runs in the background.
                    if ( item.type.isLiveStream() ) {
                        if ( isNewLastBad(item.url) ) {
                            trackInfoItem = item;
                            TrackInfoCallbacks infoTask = new TrackInfoCallbacks(
                                    new TrackInfoCallbacks.Listener() {
                                        @Override
                                        public void onTrackInfoReady(TrackInfo info) {
                                            // A null result marks this URL as bad, so the next
                                            // request for it skips the lookup.
                                            if ( info == null ) {
                                                // Remember the stream whose status page could not be read.
                                                lastBadUrl = item.url;
                                            }
                                            showTrackInfo(item, info);
                                        }
                                    });
                            trackInfoTask = infoTask;
                            // Returning leaves the progress dialog up until showTrackInfo replaces
                            // it.
                            infoTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }

                    // Files get their tags read instead. The listener clears the task state and
                    // then posts the dialog swap, like showTrackInfo.
                    trackInfoItem = item;
                    AudioCacheConnection.Listener tagListener = new AudioCacheConnection.Listener() {
                        @Override
                        public void onTrackInfoReady(final String title, final String album,
                                                     final String artist, final String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The dialog title is the playlist's title for the item,
                                        // not the tag title passed to the callback.
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened here and the descriptor is handed to the task. Example:
                    // folder "music" and url "a.mp3" give the asset path "music/a.mp3", while an
                    // empty folder leaves "a.mp3".
                    if (item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(tagListener);
                        trackInfoTask = assetTask;
                        // Open the file from assets and pass it to the task.
                        try {
                            String assetPath = item.url;
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setStreamTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other URL goes to ImageLoadTask, which reports through the same tag
                    // listener.
                    ImageLoadTask infoTask = new ImageLoadTask(tagListener);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[]{item.url});
                    return;
                }

                // No item to fetch, for example after the fetch was already delivered, so the
                // spinner is just removed.
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the saved modes each time the
        // menu opens.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if ( shuffle != null ) {
            // Check the submenu item that matches the current shuffle state.
            SubMenu subMenu = shuffle.getSubMenu();
            if ( subMenu != null ) {
                int xmlId = (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ) ?
                    R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                ;
                MenuItem setting = subMenu.findItem(xmlId);
                if ( setting != null ) {
                    setting.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if ( repeat != null ) {
            SubMenu subMenu = repeat.getSubMenu();
            if ( subMenu != null ) {
                // Repeat defaults to the off entry when the mode matches neither ONE_TRACK nor
                // ALL_TRACKS.
                int xmlId = R.id.repeat_mode_off;
                switch ( getRepeatMode() ) {
                    case ONE_TRACK:
                        xmlId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        xmlId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem setting = subMenu.findItem(xmlId);
                if ( setting != null ) {
                    setting.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestSetSound. A denial or an empty
        // result array applies nothing, and the pending request is cleared either way.
        switch (requestCode) {
            case 1:
                if ( (grantResults.length > 0) &&
                     (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    // Apply the sound whose index is stored in pendingTrackIndex as the ringtone.
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ( (grantResults.length > 0) &&
                     (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ( (grantResults.length > 0) &&
                     (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, returning to the screen either expands again when the manager
        // reports EXPANDED, or reloads the saved file (up to a day old) when it reports SAVED.
        if ( playlistExpandable ) {
            AdHelper.reset();
            PlaylistStatus listStatus = Audio23354_PlaylistManager.getStatus(
                    this);
            if ( listStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( listStatus == PlaylistStatus.SAVED ) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info state in a Bundle so it can be restored if the system kills
     * this Activity.
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item, so onCreate treats the restart as restoring
        // track info and loads the playlist file at any age.
        if ( trackInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if ( showingTrackInfo ) {
            if ( trackInfoView != null ) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if ( scrollView != null ) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The menu flags are saved so a restart rebuilds the same refresh action and spinner
        // state.
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Store the current preference for stream type
        streamMode = PodcastPreferences.getStreamMode(this);

        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind again. It stays set until onStop.
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;  // Cleared when the activity stops.
            // The bind intent carries the START action and player type 0.
            Intent bindIntent = new Intent("com.cyrevik.almeaqli.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.cyrevik.almeaqli.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if ( !cacheServiceBound ) {
            // The cache service is started before it is bound, so it keeps running when this
            // activity unbinds in onStop.
            startService(new Intent("com.cyrevik.almeaqli.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register to receive broadcast notifications from the service.
        if ( audioServiceReceiver == null ) {
            // These five service broadcasts drive AudioServiceReceiver. CATEGORY_DEFAULT is added
            // to each filter.
            IntentFilter filter = new IntentFilter("com.cyrevik.almeaqli.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.almeaqli.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.almeaqli.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.almeaqli.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.almeaqli.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter
                    = new IntentFilter("com.cyrevik.almeaqli.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.almeaqli.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if ( playlistReceiver == null ) {
            // Playlist manager results for this playlist; the SAVED action is received but not
            // acted on.
            IntentFilter filter = new IntentFilter(
                    "com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls in line with the service at once. Before the connection this shows
        // the stopped, no-track state.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on every stop unless the manager is already saving or expanding
        // it.
        if ( playlistExpandable ) {
            if ( ! Audio23354_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylistFile();
            }
        }

        // Cancelled so the background pass stops touching the playlist and cache service after the
        // screen stops.
        if ( loadTask != null ) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A bind still in progress, or one left after a disconnect, is released too.
        if ( serviceBound || serviceBinding ) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding leaves the started cache service running; only this activity's binding ends.
        if ( cacheServiceBound ) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        if ( trackTitleView != null ) {
            trackTitleView = null;
        }
        seekBar = null;

        // Collapses the refresh action and clears the pending spinner flag.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkPrimaryColor) {
        // -1 means no swatch colour, so the control bar keeps its background, and applyThemeColors
        // then derives colours from the theme.
        if ( primaryColor != -1 ) {
            toolbarColor = primaryColor;
            LinearLayout view = findViewById(R.id.music_controls);
            if(view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(darkPrimaryColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
        }
    }
    /**
     * Registered in onStart for the ringtone service's success and error actions; neither branch
     * changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if ( "com.cyrevik.almeaqli.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                ;
            } else if ( "com.cyrevik.almeaqli.SetRingtoneService.ERROR".equals(action) ) {
                ;
            }
        }
    }
    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the UI list, takes
     * the saved modes and goes to the service. A not-loaded result starts an expansion, and
     * expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();
            if ( "com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Hand the loaded playlist to the service only if it has none or the same one.
                boolean attachToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Restore the current repeat and shuffle modes in the loaded copy.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field on
                // Audio23354_PlaylistManager rather than through the intent.
                Playlist refreshedPlaylist = Audio23354_PlaylistManager.getLoadedPlaylist();
                if ( refreshedPlaylist != null ) {
                    playlist = refreshedPlaylist;
                    // The saved modes win over the modes stored in the file, so a reload never
                    // changes shuffle or repeat.
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back straight away, with the modes just applied.
                    savePlaylistFile();
                    if ( attachToService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();

                    // A service that is paused on this list gets the blinking time label again
                    // after the list is replaced.
                    if ( audioService != null && isPlayingThisPlaylist() &&
                         audioService.getState() == AudioService.State.Paused ) {
                        startBlink();
                    }
                }
                return;
            }
            if ( "com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            // Same hand-over as the loaded case, but without a save, because expandPlaylist
            // already asks the manager to save after expanding. It ends by stopping the spinner.
            if ( "com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean attachToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio23354_PlaylistManager.getLoadedPlaylist();
                if ( refreshedPlaylist != null ) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if ( attachToService ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR broadcast enters this branch; PLAYLIST_SAVED needs no reaction.
            if ( !"com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyrevik.almeaqli.Audio23354.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusStr = serviceIntent.getStringExtra(
                        "com.cyrevik.almeaqli.PlaylistManager.extra.STATUS");
                if ( statusStr != null ) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus listStatus = PlaylistStatus.valueOf(statusStr);
                    switch ( listStatus ) {
                        // Only an expansion error needs UI work, because the spinner is shown only
                        // while expanding.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Applies audio service broadcasts to the controls. All of them are ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent serviceIntent) {
            String action = serviceIntent.getAction();

            boolean activeThisPlaylist = isPlayingThisPlaylist();
            if ( !activeThisPlaylist ) {
                return;
            }

            if ( "com.cyrevik.almeaqli.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr
                    = serviceIntent.getStringExtra("com.cyrevik.almeaqli.extra.STATE");
                serviceIntent.getIntExtra("com.cyrevik.almeaqli.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of an AudioService.State; valueOf throws on
                // anything else and on null.
                AudioService.State state = AudioService.State.valueOf(stateStr);

                switch ( state ) {
                 // Preparing shows the new title and the pause button, and resets the time before
                 // any position arrives.
                 case Preparing: {
                    if ( audioService != null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisible(true);
                    stopBlink();
                    if ( seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                 }
                 break;
                 case Stopped: {
                    // seekBar is nulled in onStop, so it is looked up again here.
                    if ( seekBar == null ) {
                       seekBar = findViewById(R.id.seekbar);
                    }
                    if ( seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");

                    setPlayPauseVisible(false);
                    stopBlink();
                    // The title is cleared only when it shows something other than the no_track
                    // placeholder.
                    if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle("");
                    }
                 }
                 break;
                 case Playing: {
                    // updatePlayerUi also restarts the once-a-second position polling.
                    updatePlayerUi();
                    setPlayPauseVisible(true);
                    stopBlink();
                 }
                 break;
                 case Paused: {
                    // A paused track shows the play button and a blinking current time.
                    setPlayPauseVisible(false);
                    startBlink();
                 }
                 break;
                 default: {
                 }
                 break;
                }

                // Refresh the list so the highlighted track follows the state change.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if ( adp != null ) {
                    adp.notifyDataSetChanged();
                }
            } else if ( "com.cyrevik.almeaqli.broadcast.POSITION_CHANGED".equals(action)) {
                 if ( seekBar != null ) {
                    // The position value sets both the bar and the formatted label.
                    int pos = serviceIntent.getIntExtra("com.cyrevik.almeaqli.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                 }
            } else if ( "com.cyrevik.almeaqli.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = serviceIntent.getStringExtra("com.cyrevik.almeaqli.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no_track placeholder. While the service is
                // stopped and a title is showing, the label is blanked instead.
                if ( (nowPlaying == null) || (nowPlaying.length() == 0) ) {
                    nowPlaying = getString(R.string.no_track);
                } else if ( audioService != null ) {
                    boolean serviceIsStopped = audioService.getState() == AudioService.State.Stopped;
                    boolean statusIsEmpty = ((statusText == null) ||
                            statusText.equals(getString(R.string.no_track)));
                    if ( serviceIsStopped && !statusIsEmpty ) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ( "com.cyrevik.almeaqli.broadcast.TRACK_CHANGED".equals(action) ) {
                // Track changes need no handling here; the state broadcasts that accompany
                // playback refresh the list.
                ;
            } else if ( "com.cyrevik.almeaqli.broadcast.ERROR".equals(action) ) {
                // Show the error in place of the status message.
                String msg = serviceIntent.getStringExtra("com.cyrevik.almeaqli.extra.ERROR_MESSAGE");
                if ( msg != null ) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Save the list position and the playlist state.
     */
    private void savePreferences() {
        // Stores the first fully visible row, with NO_POSITION saved as 0, together with the
        // player state and current track. commit writes synchronously before onPause returns.
        if ( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * list by isSameAs. Most playback UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks if the app has permission to write to global system settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M the system-settings permission is granted at install time, so true is
        // returned there.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Return true unless the device reports that it has no phone radio.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules out ringtones.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Asks the playlist manager to build the full playlist from the four resource arrays and save
     * it to the playlist file. It seeds the manager with an empty playlist carrying this list's id
     * and current modes, and starts the refresh spinner.
     */
    private void expandPlaylist() {
        // Expansion runs in the playlist manager service.
        Intent intent = new Intent("com.cyrevik.almeaqli.Audio23354.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio23354_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio23354/playlist_230463_62321_23354";
        builder.startMode = Playlist.StartMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = getClass().getName();

        // The seed playlist is handed over before the intent starts, because the manager reads it
        // from the shared static field.
        Audio23354_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.cyrevik.almeaqli.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio23354_track_files);
        intent.putExtra("com.cyrevik.almeaqli.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio23354_track_titles);
        intent.putExtra("com.cyrevik.almeaqli.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio23354_track_descriptions);
        intent.putExtra("com.cyrevik.almeaqli.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio23354_track_types);
        intent.putExtra("com.cyrevik.almeaqli.PlaylistManager.extra.FILENAME",
                "Audio23354_playlist.json");
        intent.putExtra("com.cyrevik.almeaqli.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();

    }
    private void refreshList() {
        // Runs before onCreate has finished setting up only if recyclerView is still null, in
        // which case there is nothing to refresh.
        if ( recyclerView == null ) {
            return;
        }

        // Initialize the recycler view.
        if ( recyclerView.getAdapter() == null ) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                            playlist);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the index of the topmost visible item.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            // Scrolls back to the row saved by savePreferences, or the top when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ( playlist != null ) {
            // Without the service, auto-play waits for onServiceConnected, which checks the same
            // pending values.
            if ( audioService == null ) {
                return;
            }

            boolean isPlayingThisPlaylist;
            // An auto-play request starts only when the service is stopped, or paused on a
            // different list, so it never interrupts music that is already playing. The request is
            // cleared either way, so it runs at most once.
            if ( pendingAutoPlayTrack >= 0 ) {
                isPlayingThisPlaylist = playlist.isSameAs(
                    audioService.getPlaylist());

                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
                playFromStart = false;
            } else if ( playFromStart ) {
                isPlayingThisPlaylist = playlist.isSameAs(
                    audioService.getPlaylist());

                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }

                playFromStart = false;
            }
        }
    }

    /**
     * Returns the preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getSettings() {
        // Shuffle and repeat modes live in this named preference file, apart from the activity's
        // own preferences used for the list position.
        return getSharedPreferences("com.cyrevik.almeaqli.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // First try to query the current saved preferences for a user-set value
        Playlist.RepeatMode repeatState = null;

        SharedPreferences prefs = getSettings();
        if ( prefs != null ) {
            // The default OFF means a missing key still gives a value. The playlist and service
            // are consulted only when the preferences object is null. A stored name that is not a
            // RepeatMode makes valueOf throw.
            repeatState = Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()
                )
            );
        }

        // No repeat state prefs set yet? Just ask the playlist.
        if ( repeatState == null ) {
            if ( playlist != null ) {
                repeatState = playlist.repeatMode;
            } else {
                if( audioService != null ) {
                    repeatState = audioService.getRepeatMode();
                } else {
                    repeatState = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatState;
    }
    private Playlist.PlayMode getShuffleMode() {
        // First try to query the current saved preferences for a user-set value
        Playlist.PlayMode shuffleState = null;
        SharedPreferences prefs = getSettings();
        if ( prefs != null ) {
            // Same scheme as getRepeatMode, defaulting to SEQUENTIAL, with playlist and then
            // service as fallbacks only without preferences.
            shuffleState = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlayMode.SEQUENTIAL.name()));
        }

        // No shuffle state prefs set yet? Just ask the playlist.
        if ( shuffleState == null ) {
            if ( playlist != null ) {
                shuffleState = playlist.playMode;
            } else {
                if ( audioService != null ) {
                    shuffleState = audioService.getPlayMode();
                } else {
                    shuffleState = Playlist.PlayMode.SEQUENTIAL;
                }
            }
        }

        return shuffleState;
    }
    private void startRefreshSpinner() {
        // Without a menu item yet, remember to start once the menu is created.
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }
    private void stopRefreshSpinner() {
        // Stop the progress spinner in the menu bar, if there is one.
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Update the user interface after a data change or when recovering from a rotation.
     */
    private void updatePlayerUi() {
        // Looks up the seek bar on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            // Enabled only when the service plays this list; otherwise every control is reset to
            // the idle state below.
            if ( audioService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);

                if ( audioService.isPrepared() ) {
                    // The bar's range is the track duration as reported by the service.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when no view is cached yet or
                    // nothing real is shown, so an error message set by the receiver stays.
                    if ( (trackTitleView == null) || (statusText == null) ||
                          statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String durationStr = "";
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        durationStr = TimeFormatter.format(progress);
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                        durationStr = "0:00";
                    }
                    setTimeCurrent(durationStr);

                    // A duration of -1 shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    durationStr = "0:00";
                    if (duration != -1) {
                        durationStr = TimeFormatter.format(duration);
                    }
                    setTimeTotal(durationStr);

                    // Start the periodic position updates.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int pos, boolean touch) {
                                // Only user drags seek, and only when this list is playing;
                                // programmatic progress updates from polling never feed back into
                                // the player.
                                if ( touch && (audioService != null) ) {
                                    if ( isPlayingThisPlaylist() ) {
                                        audioService.seekTo(pos);
                                    }
                                    setTimeCurrent(TimeFormatter.format(pos));
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // The pause button shows while the service reports playing.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);

                // Clear all the other data controls.
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Make sure the list is normalized when nothing is playing.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if ( adp != null ) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Initiates saving of the playlist state to a file. The playlist manager
     * service handles the operation to keep the UI responsive.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.cyrevik.almeaqli.Audio23354.PlaylistManager.action.SAVE", null,
                this, Audio23354_PlaylistManager.class);
        intent.putExtra("com.cyrevik.almeaqli.PlaylistManager.extra.FILENAME",
                "Audio23354_playlist.json");
        Audio23354_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * The running flag keeps a second call from posting a second copy of the blink task.
     */
    private void startBlink() {
        if ( blinkTimer != null ) {
            RefreshTimer timer = blinkTimer;
            if ( !timer.running ) {
                timer.handler.postDelayed(timer.task, timer.intervalMs);
                timer.running = true;
            }
        }
    }
    private void stopBlink() {
        // Stopping always leaves the time label visible, so a blink does not end with it hidden.
        if ( (blinkTimer != null) && (timeCurrentView != null) ) {
            RefreshTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    private void setPlayPauseVisible(boolean showPause) {
        // Pause shows only for this activity's own playlist; for any other list the play button
        // stays visible.
        showPause = showPause && isPlayingThisPlaylist();
        ImageButton btn = playButton;
        if(btn == null) {
            btn = findViewById(R.id.play);
        }
        if(btn != null) {
            playButton = btn;
            if(showPause) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setVisibility(View.VISIBLE);
            }
        }

        btn = pauseButton;
        if(btn == null) {
            btn = findViewById(R.id.pause);
        }
        if(btn != null) {
            pauseButton = btn;
            if(showPause) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Changes the shuffle mode of the UI and service playlists, and updates the UI.
     *
     * @param shuffleMode New shuffle mode.
     * @param toastMessage Message to show, or null.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the UI list. Switching back only changes the mode and
        // keeps the order list.
        if ( playlist != null ) {
            playlist.playMode = shuffleMode;
            if ( shuffleMode == Playlist.PlayMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        AudioService service = audioService;
        Playlist servicePlaylist
            = (service != null) ? service.getPlaylist() : null;
        // The service's copy gets the same mode, so the next track it picks follows the new
        // setting.
        if ( servicePlaylist != null ) {
            servicePlaylist.playMode = shuffleMode;
            if ( shuffleMode == Playlist.PlayMode.SHUFFLE ) {
                // Reuse the UI playlist's shuffle order when it fits the service playlist.
                boolean shuffleOrderApplied = false;
                if ( (this.playlist != null) ) {
                    // The UI order is copied when it exists and its length matches the service
                    // list's item count, or when the service list has no items. Example: UI order
                    // [2, 0, 1] with three service items is copied; with four items the service
                    // list shuffles itself.
                    boolean sameLength = (playlist.shuffleOrder != null) &&
                        ((servicePlaylist.items == null) ||
                        (servicePlaylist.items.size() == 0) ||
                        (playlist.shuffleOrder.size() == servicePlaylist.items.size()));
                    if ( sameLength ) {
                        servicePlaylist.shuffleOrder =
                            new ArrayList<Integer>(playlist.shuffleOrder);
                        shuffleOrderApplied = true;
                    }
                }

                if ( !shuffleOrderApplied ) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the state to the preferences so the service can get it later.
        SharedPreferences prefs = getSettings();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE",
                    shuffleMode.name()
                );
                editor.commit();
            }
        }

        if ( (toastMessage != null) && (toastMessage.length() > 0) ) {
            showToast(toastMessage);
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current icon and
     * uses the active colour.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        int colour;
        ImageButton shuffleIndicator
            = findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            switch ( mode ) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    colour = inactiveColor;
                    break;
                case SHUFFLE:
                    colour = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    colour = inactiveColor;
                    shuffleIndicator.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Changes the repeat mode of the service and UI playlists, and updates the UI.
     *
     * @param repeatMode The new repeat mode.
     * @param message Message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first, then the UI playlist, and the indicator and saved preference
        // follow, so all four agree.
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the state to the preferences so the service can get it later.
        SharedPreferences prefs = getSettings();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator
            = findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            int colour;
            // OFF and ALL_TRACKS share the plain repeat icon, ONE_TRACK uses its own icon, and the
            // colour then separates off from all.
            switch ( mode ) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    colour = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    colour = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colour = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    colour = inactiveColor;
                    repeatIndicator.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * One click listener serves both OK and Cancel and tells them apart by the button argument;
     * back or a tap outside goes to onCancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel
    ) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick);
        dialogBuilder.setNegativeButton(android.R.string.cancel, onClick);
        dialogBuilder.setOnCancelListener(onCancel).create().show();
    }
    private boolean isNewLastBad(String url) {
        // Do not report multiple instances of the same error.
        return ((url != null) && (!url.equals(lastBadUrl)));
    }
    /**
     * The name is resolved through the cache service's file path; without the cache service, or
     * with a null or empty name, the answer is false.
     */
    private boolean cachedFileExists(String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists();
    }
    /**
     * Stores the request and asks the user to allow modifying system settings. OK opens the system
     * screen, and the answer comes back in onActivityResult with code 50.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch ( button ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Direct the user to the 'Modify system settings' permission screen.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                        );
                        // The package URI takes the user straight to this app's entry in the
                        // settings screen.
                        intent.setData(Uri.parse("package:com.cyrevik.almeaqli"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(message, onClick,
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }
    private void showToast(String toastText) {
        if ( (toastText != null) && (toastText.length() > 0) ) {
            // One Toast is reused, so quick mode changes replace its text rather than queueing
            // several toasts.
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastText);
            toast.show();
        }
    }
    private void applyThemeColors(int darkPrimaryColor) {
        // -1 means derive the active colour from the toolbar theme's text colour. If no toolbar
        // theme is set, activeColor keeps its earlier value, 0xdfffffff on first use.
        if ( darkPrimaryColor == -1 ) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                darkPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                activeColor = darkPrimaryColor;
            }
        } else {
            activeColor = darkPrimaryColor;
        }
        // The inactive colour starts equal to the active one and is dimmed through the toolbar
        // theme when there is one.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        // Transport buttons and time labels take the active colour. Both indicators start inactive
        // until updateShuffleIndicator and updateRepeatIndicator recolour them.
        ImageView playButton = findViewById(R.id.play);
        if ( playButton != null ) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if ( pauseButton != null ) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = findViewById(R.id.track_title);
        if ( trackText != null ) {
            trackText.setTextColor(activeColor);
        }
        trackText = findViewById(R.id.time_current);
        if ( trackText != null ) {
            trackText.setTextColor(activeColor);
        }
        ImageView largePrevButton = findViewById(R.id.prev);
        if ( largePrevButton != null ) {
            largePrevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView largeNextButton = findViewById(R.id.next);
        if ( largeNextButton != null ) {
            largeNextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView styledIndicator=findViewById(R.id.indicator_shuffle);
        if ( styledIndicator != null ) {
            styledIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        styledIndicator=findViewById(R.id.indicator_repeat);
        if ( styledIndicator != null ) {
            styledIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        trackText = findViewById(R.id.time_total);
        if ( trackText != null ) {
            trackText.setTextColor(activeColor);
        }
    }
    private void setTrackTitle(String title) {
        // statusText is updated even when the label cannot be found, so onSaveInstanceState and
        // the no_track checks still see the latest text.
        statusText = title;

        TextView tv = trackTitleView;
        if ( tv == null ) {
            tv = findViewById(R.id.track_title);
            trackTitleView = tv;
        }
        if ( tv != null ) {
            tv.setText(title);
        }
    }

    /**
     * Set as ringtone, notification sound, or alarm sound.
     *
     * @param index
     * @param type
     */
    private void setTrackSound(
            int index,
            int type
    ) {
        // Sounds are refused without mounted external storage, for live streams, and for ringtones
        // on a device without a phone radio. Otherwise SetRingtoneService receives the item, the
        // playlist folder and the RingtoneManager type.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( playlist != null ) {
                // An invalid index is treated like a missing item and reported with a toast.
                AudioItem selItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if ( selItem != null ) {
                    if ( selItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                        Toast.LENGTH_LONG
                        ).show();
                    } else if ( !isPhone() && (type == RingtoneManager.TYPE_RINGTONE) ) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.almeaqli.SetRingtoneService.AUDIO_ITEM", selItem);
                        intent.putExtra("com.cyrevik.almeaqli.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyrevik.almeaqli.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Return a localized String describing the type of sound
     * (ringtone, notification sound, or alarm sound).
     */
    private String getSoundTypeLabel(
            int type
    ) {
        int resId;
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by setTrackSound are valid; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void setTimeTotal(String totalTime) {
        TextView totalView = timeTotalView;
        if ( totalView == null ) {
            totalView = findViewById(R.id.time_total);
            timeTotalView = totalView;
        }
        if ( totalView != null ) {
            totalView.setText(totalTime);
        }
    }

    /**
     * Tells the audio service to play the given track of this playlist.
     */
    private void playTrack(int trackIndex) {
        // Marks the track as current in the UI list, then looks it up through the adapter's
        // playlist; nothing is sent without an item or a connected service.
        if( playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adp = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem selItem
                = (adp != null) ?
                ((adp.playlist != null) ? adp.playlist.getItem(trackIndex) : null) : null
        ;

        if ( (selItem != null) && (audioService != null) ) {
            // The service gets this playlist, and its playlist is marked not dirty, before the
            // play action starts.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlaylistDirty(false);

            // Send a start command, and bind if needed.
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            playIntent.putExtra("com.cyrevik.almeaqli.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Reached with a service reference but no live binding, as after onStop or a
            // disconnect. The play intent is reused to bind, and the UI is refreshed from
            // onServiceConnected.
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls, shares the playlist with the service and
        // then runs any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the audio service from the service binder.
            AudioService service = (AudioService)((ServiceBinder)
                    binder).serviceReference.get();
            audioService = service;
            serviceBound = true;

            updatePlayerUi();

            // A service that is already paused on this list gets the blinking time label back.
            if ( (audioService != null) && isPlayingThisPlaylist() ) {
                if ( audioService.getState() == AudioService.State.Paused ) {
                    startBlink();
                }
            }

            // Share the playlist with the service.
            if ( (playlist != null) && (audioService != null) ) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this list, the UI adopts that
                // object so both share one current index and order. An empty service gets the UI
                // list. A different non-empty list is left alone.
                if ( (serviceList != null) && (serviceList.size() != 0) ) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setPlaylistDirty(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlaylistDirty(false);
                }

                // The pending auto-play runs here without the stopped or paused check that
                // refreshList applies.
                if ( pendingAutoPlayTrack >= 0 ) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFromStart = false;
                } else if ( playFromStart ) {
                    playTrack(0);
                    playFromStart = false;
                }
            }
            // The indicators are redrawn because the modes may now come from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference, and onStop still unbinds
            // because serviceBinding stays set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Switches the cache service to the shared cache file, merges this activity's own
            // cache file into it and starts a reconciliation pass.
            cacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Switch the cache service to the shared cache file.
            AudioCacheService service = cacheService;
            String cacheFile = "audio_cache.dat";
            if ( cacheFile.length() > 0 ) {
                if ( service.cacheMap != null ) {
                    // With no current file, the shared file is set with true. A different open
                    // file is saved and closed first, and the shared file is then set with false.
                    // A cache service without a map is set with false at once.
                    if ( !cacheFile.equals(service.currentFilename) ) {
                        if ( (service.currentFilename == null) || (service.currentFilename.length() <= 0) ) {
                            service.setCurrentFile(cacheFile, true);
                        } else {
                            service.saveCache(service.currentFilename);
                            service.closeCache(service.currentFilename);
                            service.setCurrentFile(cacheFile, false);
                        }
                    }
                } else {
                    service.setCurrentFile(cacheFile, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            String mergeFile = "Audio23354_cache.dat";
            // The merge runs only if this activity's own cache file exists and is not already the
            // current one. AudioCacheLoader is asked to merge it in and delete it afterwards.
            if ( (mergeFile.length() > 0) && !AudioCacheService.isNotFound(service, mergeFile)
                    && !mergeFile.equals(service.currentFilename) ) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.cyrevik.almeaqli.extra.FILENAME", mergeFile);
                intent.putExtra("com.cyrevik.almeaqli.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // Bring the items' cache status in line with the cache folder and the player.
            loadTask = new CacheSyncTask();
            loadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Only the flag and the status helper are cleared; cacheService keeps its reference.
            cacheStatusHelper = null;
        }
    };
    private void setTimeCurrent(String curTime) {
        TextView currentView
            = timeCurrentView;
        if ( currentView == null ) {
            currentView = findViewById(R.id.time_current);
            timeCurrentView = currentView;
        }
        if ( currentView != null ) {
            currentView.setText(curTime);
        }
    }

    /**
     * Brings the cache status of the playlist items in line with the files in the
     * cache folder and with the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Called after doInBackground finishes
     */
    @Override
    protected final void onPostExecute(Boolean needUpdate) {
        // A cancelled pass, such as one stopped by onStop, never touches the adapter.
        if ( !isCancelled() && needUpdate && (recyclerView != null) ) {
            RecyclerView.Adapter adp = recyclerView.getAdapter();
            if ( adp != null ) {
                adp.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Updates the cache status of each item and reports whether anything changed.
     */
    @Override
    protected final Boolean doInBackground(Object[] params) {
        // Runs on a background thread while reading the activity's playlist and service fields.
        boolean changed = false;

        if ( (playlist != null) && (cacheService != null) ) {
            String storageState = Environment.getExternalStorageState();
            // Read-only storage still counts as mounted, because cached files only need to be
            // readable.
            boolean storageMounted = Environment.MEDIA_MOUNTED.equals(storageState) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
            boolean hasConnection = ConnectivityChecker.isConnected();
            if ( audioService != null ) {
                boolean thisPlaylistStarted
                    = playlist.isSameAs(audioService.getPlaylist());
                // With another list playing, the placeholder from AudioItem.empty() stands in for
                // the active item.
                AudioItem activeItem
                    = (thisPlaylistStarted) ?
                        audioService.getCurrentItem()
                            : AudioItem.empty()
                ;

                int numItems = playlist.size();
                for ( int i = 0; (i < numItems) && ! isCancelled(); i++ ) {
                    AudioItem playerItem = playlist.getItem(i);
                    if ( playerItem != null ) {
                        final String url = playerItem.url;
                        boolean currentItem = false;
                        // Items are compared by case-insensitive normalised URL. Example: if both
                        // URLs normalise to the same string and differ only in letter case, the
                        // row counts as the current item.
                        if ( (activeItem != null) && (playerItem.url != null) &&
                             (activeItem.url != null) ) {
                            String itemId
                                = AudioItem.normalizeUrl(playerItem.url);
                            String activeId
                                = AudioItem.normalizeUrl(activeItem.url);
                            currentItem = itemId.equalsIgnoreCase(activeId);
                        }

                        if (cacheService.hasCacheItem(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            // A saved item whose file is gone, or whose storage is unmounted,
                            // loses its saved flag. A DOWNLOADED item is marked saved if its file
                            // exists, otherwise reset to NONE.
                            if (cacheItem.saved) {
                                if (!(storageMounted && cachedFileExists(cacheItem.filename))) {
                                    cacheService.setSaved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageMounted && cachedFileExists(cacheItem.filename)) {
                                    cacheService.setSaved(url, true);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            // Start queued downloads now that there is a connection.
                            CacheItem.Status cacheStatus = cacheItem.status;
                            // With a network connection, queued items that can still be downloaded
                            // are queued again with the cache service.
                            if (hasConnection && cacheStatus == CacheItem.Status.QUEUED) {
                                if (playerItem.isDownloadable() && !playerItem.type.isLiveStream()) {
                                    cacheService.queueDownload(playerItem.url);
                                }
                            } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                                       cacheStatus == CacheItem.Status.STREAMING) &&
                                       (!thisPlaylistStarted || !currentItem)) {
                                cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // Mirror the service state on the item that is currently active.
                        if ( thisPlaylistStarted && currentItem ) {
                            CacheItem.Status status;
                            if ( audioService.isPlaying() ) {
                                status = (audioService.isStreaming()) ?
                                    CacheItem.Status.STREAMING
                                    : CacheItem.Status.PLAYING
                                ;
                            } else if (audioService.isPaused()) {
                                status = CacheItem.Status.PAUSED;
                            } else {
                                continue;
                            }
                            cacheService.setItemStatus(url, status);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the audio service only the saved and downloaded reconciliation runs; no
                // playback status is touched.
                int numItems = playlist.size();
                for ( int i = 0; (i < numItems) && ! isCancelled(); i++ ) {
                    AudioItem playerItem
                        = playlist.getItem(i);
                    if ( playerItem != null ) {
                        final String url = playerItem.url;
                        if (cacheService.hasCacheItem(url)) {
                            CacheItem cacheItem
                                = cacheService.getCacheItem(
                                url);
                            if (cacheItem.saved) {
                                if (storageMounted && cachedFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                cacheService.setSaved(url, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageMounted && cachedFileExists(cacheItem.filename)) {
                                    cacheService.setSaved(url, true);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }
    }
}
