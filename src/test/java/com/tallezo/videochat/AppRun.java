/*
 * Drives the app under Robolectric for tests. start brings up one content server per test JVM,
 * points the app at it, resets the broadcast manager and builds MainActivity; the controller it
 * returns is kept so close can destroy it. home and homeController additionally dismiss the intro.
 * run advances the shadow clock while draining background loopers, and until polls on real time,
 * calling run between checks.
 */
package com.tallezo.videochat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.callfromsantamessagesvideophone.R;

import contentserver.ContentServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: starts the app against the content server stand-in and moves its clocks.
 */
public final class AppRun {
    /**
     * Started on first use and reused by every later test in the JVM; nothing here stops it.
     */
    private static ContentServer server;
    /**
     * Only the latest controller is tracked, so a second start without close leaves the earlier
     * activity alive.
     */
    private static ActivityController<MainActivity> last;

    /**
     * Starts MainActivity with the app's content urls pointed at the content server, on a fresh
     * LocalBroadcastManager: the androidx singleton outlives each test's application, so activities
     * of earlier tests would otherwise keep receiving this one's broadcasts.
     */
    public static ActivityController<MainActivity> start() throws Exception {
        if (server == null) {
            server = ContentServer.start(ContentServer.defaultRoot());
        }
        server.pointApp();
        // Nulling this static field makes the next getInstance build a new manager; this relies on
        // the androidx class keeping that field name.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // setup takes the activity through create, start and resume.
        last = Robolectric.buildActivity(MainActivity.class).setup();
        return last;
    }

    /** Destroys the last started activity, so its players, threads and receivers stop with the test. */
    public static void close() {
        if (last != null) {
            last.close();
            last = null;
        }
    }

    /** Starts the app and skips the intro to Home. */
    public static MainActivity home() throws Exception {
        return homeController().get();
    }

    /** Like home, for tests that also pause or resume the activity. */
    public static ActivityController<MainActivity> homeController() throws Exception {
        ActivityController<MainActivity> controller = start();
        // Tapping close dismisses the intro; the 50 ms that follow let the switch to Home settle.
        controller.get().findViewById(R.id.textViewClose).performClick();
        run(50);
        return controller;
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutHolder);
    }

    public static void click(MainActivity activity, int id) {
        // Looks the id up in the current fragment's view, not the whole activity; requireView
        // throws when that fragment has no view.
        View view = screen(activity).requireView().findViewById(id);
        view.performClick();
        run(20);
    }

    /** Advances the shadow clock in 10 ms steps, letting the player threads work in between. */
    public static void run(long millis) {
        // Time moves in whole 10 ms steps, so partial steps round up: run(15) does two steps and
        // advances 20 ms.
        for (long t = 0; t < millis; t += 10) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Dead looper threads are skipped, and the main looper is handled below so the
                // clock moves only once per step.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Reads a private field of the app's code. */
    public static Object field(Object owner, String name) {
        try {
            // Only fields declared on the object's own runtime class are found; a missing one
            // surfaces as IllegalStateException.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until the condition holds, for background threads too, for up to 10 s. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is on wall-clock time; each round sleeps 20 ms of real time and advances
        // the shadow clock by 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            run(10);
        }
        return true;
    }
}
