/*
 * Stands in for the Android system in tests. await repeatedly idles the main looper, takes the
 * next intent the app started and dispatches it through run, and checks the condition only once no
 * started request is left. The one AudioCacheService built in the constructor receives every
 * started cache command and every bindService call for that class, so its state carries across a
 * test. Requests are handled synchronously on the calling thread, in the order they were started.
 */
package com.lanrivia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Test helper that does what Android does for the app under Robolectric: it runs the services
 * the app starts (one AudioCacheService, bound too; each IntentService request on a new instance,
 * on the test thread) and runs the main looper, until a condition holds.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;

    AppHost() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Registers the binder so a later bindService for AudioCacheService connects to this same
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs started services and the main looper until the condition holds; fails after 10 s. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Looping back here drains every queued start before the condition is tested, so the
            // condition is never checked while requests are pending.
            if (intent != null) {
                run(intent);
                continue;
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // The short sleep gives other threads time to progress between polls.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        try {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioCacheService.class) {
                // Cache commands go straight to the shared instance's onStartCommand with start id
                // 1.
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other service gets a fresh IntentService built around the intent, and
                // handleIntent runs onHandleIntent synchronously on this thread.
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
