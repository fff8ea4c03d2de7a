package com.welsatix.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for the app inside Robolectric: it creates each service the app starts
 * or binds, hands it the app's start intents, destroys one that stops itself at once, and runs the
 * main looper.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AppHost() {
        // Each host is a new process: the statics that the one before left are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clearing the registry stops one test's cache maps from reaching the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        cacheService = service(AudioCacheService.class);
        // Binding then yields this instance's binder, so the app binds to the same service that
        // the host starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(new Intent(app, AudioCacheService.class)));
    }

    <T extends Service> T service(Class<T> type) {
        // There is one controller per service class, so repeated starts reach the same instance
        // until it is destroyed.
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return type.cast(controller.get());
    }

    void start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioCacheService.class && intent.getAction() == null) {
                return; // the player's bindService, which Robolectric lists with the starts
            }
            Service service = service(type);
            ShadowService shadow = shadowOf(service);
            // This is read before the start so a stop made by this start can be told apart.
            int stopId = shadow.getStopSelfId();
            // The flag is cleared so that a stop from an earlier start is not taken for one made
            // by this start.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            // Start ids rise by one for every start, across all services.
            service.onStartCommand(intent, 0, ++startId);
            // stopSelf() leaves the id as it was: Android destroys the service then, dropping
            // the intents still queued for it.
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stopId) {
                // Dropping the controller makes the next start create a fresh service.
                running.remove(type).destroy();
            }
        } catch (ClassNotFoundException e) {
            // An intent naming an unknown class fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Collects the app's local broadcasts of the given actions.
     */
    List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if all its categories are in the filter, so broadcasts that carry
        // DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Asynchronous local broadcasts arrive only while the main looper runs, as in
                // runUntil.
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Runs the main looper and the services the app starts until the condition holds.
     */
    void runUntil(BooleanSupplier condition) {
        // This gives up after 15 seconds of wall-clock time.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper clock moves 10 ms per pass, so delayed posts become due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent;
            // The looper is drained after each start, since a start can post work or start further
            // services.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The condition is checked only after a full pass, so runUntil(() -> true) runs
            // exactly one pass to let queued work settle.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // This sleeps in real time so that download threads can make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
