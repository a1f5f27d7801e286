package com.cyrevik.almeaqli;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app under Robolectric: creates each service once, delivers every
 * started intent (and sent PendingIntent) to it, hands bindService the real service's binder, and
 * runs the main looper and the services' worker threads until nothing is left.
 */
final class Host {
    /**
     * Every media source reports this length, so 3000 ms shows as "0:03" and advancing by
     * multiples of it ends that many tracks.
     */
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service type has at most one live instance until an
     * IntentService that stopped itself is removed.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Robolectric records bindService intents as started: these are only ever bound. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Each delivery takes the next id, so the first started intent gets 1.
     */
    private int startId;

    Host() {
        // A new process: no receivers or cache maps are left from an earlier app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The device's media player: every source plays for TRACK_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Background tasks run where they are started; their results still arrive through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The PLAY intent below is bound but not added to bindOnly: a started PLAY intent still
        // reaches onStartCommand.
        bindOnly.add(new Intent.FilterComparison(bindable(AudioService.class, "com.cyrevik.almeaqli.audio.action.START")));
        bindable(AudioService.class, "com.cyrevik.almeaqli.audio.action.PLAY");
        bindOnly.add(new Intent.FilterComparison(bindable(AudioCacheService.class, null)));
    }

    private Intent bindable(Class<? extends Service> type, String action) {
        Service service = service(type);
        Intent intent = new Intent(action, null, app, type);
        // bindService for this exact intent gets the binder the shared instance returned, so
        // callers talk to the same service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        return intent;
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // Only onCreate runs here; started intents arrive later through deliver.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** Launches the app as Android does: the manifest's launcher activity. */
    ActivityController<Audio23354> launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<Audio23354> controller = Robolectric.buildActivity(Audio23354.class, intent).setup();
        settle();
        return controller;
    }

    /** Hands one started intent to its service, as Android would. */
    void deliver(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; its class must be one of the app's services.
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        service(type).onStartCommand(intent, 0, ++startId);
    }

    /** Runs everything that is pending until nothing is left. */
    void settle() {
        // Capped at 200 rounds so work that keeps rescheduling itself cannot hang a test; past the
        // cap this returns without failing.
        for (int round = 0; round < 200; round++) {
            // The main looper runs first so messages it handles can start more services before
            // they are collected.
            shadowOf(Looper.getMainLooper()).idle();
            // This removes the intent from the started list, unlike the peek below, so each intent
            // is handled once.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                if (bindOnly.contains(new Intent.FilterComparison(next))) {
                    continue;
                }
                try {
                    deliver(next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // One intent per round: the main looper runs again before the next, keeping
                // Android's order of start and reply.
                continue;
            }
            boolean busy = false;
            // Iterates a copy because entries are removed from the map inside the loop.
            for (Map.Entry<String, Service> entry : new HashMap<>(services).entrySet()) {
                Service service = entry.getValue();
                if (service instanceof IntentService) {
                    // The worker looper is a private IntentService field; running it is what calls
                    // onHandleIntent for queued intents.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    if (!shadowOf(looper).isIdle()) {
                        shadowOf(looper).idle();
                        busy = true;
                    }
                    // An IntentService that stopped itself is destroyed; the next intent starts a new one.
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        services.remove(entry.getKey());
                        busy = true;
                    }
                }
            }
            // Done only when no worker ran, the main looper is idle and no started intent is
            // waiting.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Has the playlist manager load this playlist from its file, as the app loads any playlist. */
    void load(Playlist playlist) throws java.io.IOException {
        // The file name must match the one passed to createLoadIntent below.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(app.openFileOutput("Audio23354_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.Loader(playlist).write(out);
        }
        app.startService(Audio23354_PlaylistManager.createLoadIntent(app, "Audio23354_playlist.json"));
        settle();
    }

    /** Lets the clock run (the player's progress), then settles. */
    void advance(long ms) {
        // Advances the clock so delayed messages, such as progress updates and track completion,
        // run in time order.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    /**
     * Android's managed dialogs (set for all tests in robolectric.properties): Robolectric's prepares a
     * dialog only when it creates it, and never saves or restores it with the activity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Calls Activity's own method directly, skipping ShadowActivity's version, so the
            // dialog is prepared on every show.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
