/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records the current step as a PlaylistStatus in
 * private SharedPreferences, so other components can query it through the static getStatus
 * helpers. The playlist that was loaded or expanded is kept in a static field shared across
 * requests. Expand and save both work on that field, so a load (or setLoadedPlaylist) has to come
 * first. A cancel is acted on in onStartCommand on the main thread, by setting flags that the
 * worker checks between steps.
 */
package com.cyrevik.almeaqli;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands, and saves {@link Playlist}s.
 */
public class Audio23354_PlaylistManager extends IntentService
{

	/**
	 * Mirror of the last value passed to setStatus; broadcastError and onDestroy read it directly
	 * instead of going through SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save request; read on the main thread by onStartCommand and
	 * onDestroy to cancel the work in progress, hence volatile.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Set by a cancel request; the worker checks it after a load returns and before an expand
	 * starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; later expand and save requests read it from here.
	 */
	private static Playlist loadedPlaylist;

	// Intents
	private static final String ACTION_PREFIX = "com.cyrevik.almeaqli.Audio23354.PlaylistManager.";
	/**
	 * Action and broadcast names all start with this prefix, while extras use EXTRA_PREFIX
	 * instead.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// Preferences holding the current status
	private static final String PREFS_NAME = "com.cyrevik.almeaqli.Audio23354.PlaylistManager";

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand before the intent is queued, so it can interrupt a request
	 * already running on the worker.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	private static final String EXTRA_PREFIX = "com.cyrevik.almeaqli.PlaylistManager.extra.";
	/**
	 * Resource ids of the four string arrays that an expand request passes to the expander; each
	 * one is read with a default of 0.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of 0 or less accepts a file of any age (see loadPlaylist); createLoadIntent sets 0.
	 */
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename extra is not the empty string; a null name still reaches
	 * savePlaylist, which then reports ERROR_SAVING.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) together with
	 * the file name.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS, plus the file name or the playlist id when the caller has one.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Messages
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Returns the current {@link PlaylistStatus}.
	 *
	 * @return The current {@link PlaylistStatus}.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		// UNKNOWN is returned until setStatus has stored a value; the stored string is an enum
		// name written by setStatus, so valueOf can map it back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns <code>true</code>, if the {@link Playlist} is currently being
	 * expanded, otherwise returns <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code>, if the {@link Playlist} is currently being
	 * loaded or expanded, otherwise returns <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code>, if the {@link Playlist} is currently being
	 * saved or expanded, otherwise returns <code>false</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the current {@link PlaylistStatus}.
	 *
	 * @param status
	 *            The new {@link PlaylistStatus}.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so broadcasts built after this call carry the same status; commit
		// writes synchronously, so getStatus sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Helper method to create a "load" Intent for the playlist file with the
	 * given name.
	 *
	 * @param context
	 *            -
	 * @param fileName
	 *            -
	 * @return -
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		// Explicit intent aimed at this service, with no data URI.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio23354_PlaylistManager.class);
		intent.putExtra(Audio23354_PlaylistManager.EXTRA_FILENAME, fileName);
		// Max age 0 accepts any file age, whereas an intent without this extra is limited to one
		// day.
		intent.putExtra(Audio23354_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Creates the {@link IntentService}.
	 */
	public Audio23354_PlaylistManager()
	{
		// Used to name the worker thread, important only for debugging.
		super("Audio23354_PlaylistManager");
	}
	@Override // IntentService
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while onHandleIntent may be busy on the worker, which is what
		// lets a cancel stop a running request instead of waiting in the queue.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// The worker checks loader.isCancelled() after load returns and treats a cancelled
				// load as CANCELLED_LOADING.
				if (loader != null) loader.state = Playlist.Loader.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override // IntentService
	public void onDestroy()
	{
		// A loader is left alone while a save is in progress; otherwise one still LOADING or
		// SAVING is marked CANCELLED, and an expander is cancelled only while SEARCHING or ADDING.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
                final boolean isLoading = loader.state == Playlist.Loader.State.LOADING;
                final boolean isSaving = loader.state == Playlist.Loader.State.SAVING;
				if (isLoading || isSaving) loader.state = Playlist.Loader.State.CANCELLED;
			}
		}

		if (expander != null)
		{
            final boolean isSearching = expander.state == Playlist.Expander.State.SEARCHING;
            final boolean isAdding = expander.state == Playlist.Expander.State.ADDING;
			if (isSearching || isAdding) expander.cancel();
		}
		super.onDestroy();
	}

	@Override // IntentService
	protected void onHandleIntent(Intent intent)
	{
		final Playlist playlist;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before any check so isLoadingOrExpanding reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is one day.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, maxAgeInMillisecs);
				// && binds tighter than ||, so each null check guards only its own isCancelled
				// call.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist == null)
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}

				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so receivers that call getLoadedPlaylist get this
					// playlist; the status is already FRESH from loadPlaylist.
					setLoadedPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expand works on one playlist even if
				// setLoadedPlaylist is called meanwhile.
				final Playlist loadedPlaylist = Audio23354_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = loadedPlaylist.id;

				// All four ids must name string arrays, since each is passed to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// A cancel that arrived before this request started ends it here, before the
				// expander is created.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the loaded playlist's tracks, position,
							// index and options, so these carry into the built result.
							expander.tracks = loadedPlaylist.items;
							expander.currentPosition = loadedPlaylist.currentPosition;
							expander.currentIndex = loadedPlaylist.currentIndex;
							expander.options = loadedPlaylist.options;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel that arrived while expand was running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loadedPlaylist);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced by the expanded one before the broadcast; a
					// requested save then runs in this same request, so SAVED or ERROR follows
					// EXPANDED.
					setLoadedPlaylist(expandedPlaylist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);

					if (save) savePlaylist(expandedPlaylist, fileName);
					return;
				}
				// Reached when no expanded playlist was built, e.g. when getResources returned
				// null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio23354_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads the playlist file with the given <code>fileName</code>.
	 *
	 * @param fileName
	 *            -
	 * @param maxAgeInMillisecs
	 *            Maximum age of the file; values <= 0 accept any age.
	 * @return An {@link Playlist} object if successful, otherwise
	 *         <code>null</code>.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.Loader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request. Example: with maxAge one day (86,400,000 ms) and a file timestamp
				// 90,000,000 ms before now, fileAge exceeds the limit and the status becomes
				// STALE.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load returns null and leaves the status as it was, LOADING unless a
				// cancel changed it; a failed one reports ERROR_LOADING.
				if (!loader.isCancelled() && loader.state != Playlist.Loader.State.FAILED)
				{
					long fileAge = now - loader.timestamp;
					// With a positive max age, a timestamp later than now gives a negative fileAge
					// and is treated as stale.
					if (maxAgeInMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMillisecs))
					{
						// Only a fresh load builds a Playlist and notifies AudioService; a stale
						// one returns null, so the caller sends NOT_LOADED.
						result = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						// It's stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else
				{
					result = null;
					if (loader.state == Playlist.Loader.State.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves the given {@link Playlist} to the file with the given
	 * <code>fileName</code>.
	 *
	 * @param playlist
	 *            -
	 * @param fileName
	 *            -
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A missing playlist, a null name or an empty name each fails without touching any file.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the field so onStartCommand can still reach the loader; the SAVING status keeps
		// onDestroy from cancelling it.
		loader = new Playlist.Loader(playlist);

		try
		{
			loader.state = Playlist.Loader.State.SAVING;
			DataOutputStream dos = null;
			try
			{
				// openFileOutput with MODE_PRIVATE writes to the app's private files directory and
				// replaces any existing file of that name.
				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
				loader.write(dos);
				loader.state = Playlist.Loader.State.DONE;
			}
			catch (IOException e)
			{
				// Marks the loader FAILED, then rethrows so the outer catch sets ERROR_SAVING and
				// broadcasts it.
				loader.state = Playlist.Loader.State.FAILED;
				throw e;
			}
			finally
			{
				if (dos != null)
				{
					// An exception from flush or close here also goes to the outer catch, so SAVED
					// is never sent if it fails; the stream is closed even when flush fails.
					try
					{
						dos.flush();
					}
					finally
					{
						dos.close();
					}
				}
			}

			// Reached only when the write, flush and close all succeeded.
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(savedIntent);

		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The status sent is whatever the field holds, so callers call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the playlist set by the last successful load or expand, or by setLoadedPlaylist.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	/**
	 * Also callable from other classes in this package, to provide the playlist that later expand
	 * and save requests use.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio23354_PlaylistManager.loadedPlaylist = playlist;
	}

}
