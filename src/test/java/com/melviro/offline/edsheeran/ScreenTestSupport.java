/*
 * Sets up Robolectric so Audio528668 runs as on a device. One AudioService and one
 * AudioCacheService are created, and their onBind binders are registered for bindService. Every
 * MediaPlayer source reports the same duration, and AsyncTask work runs on the calling thread.
 * launch, recreate and chooseFromTrackMenu end in settle, which delivers start intents to these
 * same instances, so tests assert on player and cache directly. close must follow every launch.
 */
package com.melviro.offline.edsheeran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches the screen as the system would: the player and cache services exist, bindService
 * connects to them, and each started service gets its start command.
 */
final class ScreenTestSupport {
    static final int DURATION = 180000;
    final Application app = RuntimeEnvironment.getApplication();
    // Robolectric lists bindService intents among the started ones; these are only bound.
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * create() runs onCreate only; the controllers are kept so close can destroy both services.
     */
    private final ServiceController<AudioService> playerController = Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
    final AudioService player = playerController.get();
    final AudioCacheService cache = cacheController.get();
    ActivityController<Audio528668> controller;
    Audio528668 screen;

    ScreenTestSupport() {
        // Every track is three minutes long; AsyncTasks run as soon as they are executed.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Runnable::run executes each task inside execute(); what the task posts to the main
        // thread still waits for the looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowApplication shadowApp = shadowOf(app);
        bindable(shadowApp, new Intent("com.melviro.offline.edsheeran.audio.action.START", null, app, AudioService.class), player);
        bindable(shadowApp, new Intent(app, AudioCacheService.class), cache);
    }

    /**
     * Records the intent for settle and hands Robolectric the service's own onBind binder, to be
     * returned when something binds with this intent.
     */
    private void bindable(ShadowApplication shadowApp, Intent intent, Service service) {
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * setup() takes the activity through create, start and resume; settle then runs what that
     * posted and delivers the services it started.
     */
    Audio528668 launch() {
        controller = Robolectric.buildActivity(Audio528668.class).setup();
        screen = controller.get();
        settle();
        return screen;
    }

    // Closes the screen and ends the services, so nothing of theirs reaches later tests.
    void close() {
        controller.pause().stop().destroy();
        playerController.destroy();
        cacheController.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Audio528668 recreate() {
        // The activity instance is replaced, so screen is refreshed; references kept from before
        // still point at the destroyed one.
        controller.recreate();
        screen = controller.get();
        settle();
        return screen;
    }

    /**
     * Runs what the main thread has queued and hands each started service its intent, until
     * nothing more is started.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void settle() {
        // Each round idles the main looper and then takes one started intent, and the round number
        // doubles as startId. Example: if one start command starts a second service, round 0
        // delivers the first, round 1 the second, and round 2 finds none and returns. After 50
        // rounds the loop ends even if intents remain.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            // Skipping matches keeps onStartCommand from running for a mere bind.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, i);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, i);
            } else {
                // Other services are built fresh for this one intent and are never kept or
                // destroyed; an IntentService handles it synchronously through handleIntent.
                try {
                    Class cls = Class.forName(name);
                    if (IntentService.class.isAssignableFrom(cls)) {
                        Robolectric.buildIntentService(cls, intent).create().handleIntent();
                    } else {
                        Robolectric.buildService(cls, intent).create().startCommand(0, i);
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen work here.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row: the index of the entry titled title in its context menu, or -1. */
    int findInTrackMenu(int row, int title) {
        row(row).performLongClick();
        // The menu lists its MenuItems, whose text is their title.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // title is a string resource id; the first matching entry wins.
            if (((MenuItem) items.getItem(i)).getTitle().equals(app.getString(title))) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the entry titled title from the row's context menu, then settles. */
    void chooseFromTrackMenu(int row, int title) {
        int i = findInTrackMenu(row, title);
        if (i < 0) {
            throw new AssertionError("no entry " + app.getString(title));
        }
        // The latest dialog is the menu that findInTrackMenu just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        settle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String[] titles() {
        return app.getResources().getStringArray(R.array.Audio528668_track_titles);
    }
}
