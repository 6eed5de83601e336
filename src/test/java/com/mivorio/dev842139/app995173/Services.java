/*
 * Runs the app's services under Robolectric by keeping one ServiceController per service class,
 * creating each on first use, and registering its binder for the intents the app binds with.
 * runStarted turns the intents the app passed to startService into onStartCommand calls in order,
 * and skips the records Robolectric keeps of binds. await and settle repeatedly idle the main
 * looper, where LocalBroadcastManager delivers, and run newly started services until a condition
 * holds. All state is static and fresh resets it whenever Robolectric gives out a new Application,
 * which happens once per test; every entry point calls fresh first.
 */
package com.mivorio.dev842139.app995173;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's services as Android would: each service the app starts is created once and handed
 * the intent; waiting idles the main looper, where local broadcasts are delivered.
 */
final class Services {

    /**
     * One controller per class, so repeated get calls return the same instance until destroy
     * removes it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The application the controllers belong to; a different one signals that a new test has
     * started.
     */
    private static Application runningIn;
    /**
     * Increases with every start and is never reset, so each onStartCommand gets a distinct start
     * id.
     */
    private static int startId;

    private Services() {
    }

    /**
     * Starts afresh in a new test's application: the app's process-wide state of the last test (the
     * local broadcast manager, the cache registry) goes, as it would with a new process.
     */
    static void fresh() {
        // Compared by identity: a new test's application is a different object.
        if (runningIn != RuntimeEnvironment.getApplication()) {
            running.clear();
            runningIn = RuntimeEnvironment.getApplication();
            // Nulls the singleton so that the next getInstance creates one for the new
            // application; receivers registered in the previous test would otherwise still receive
            // broadcasts.
            clearStatic(LocalBroadcastManager.class, "mInstance");
            clearStatic(AudioCacheService.class, "caches");
            get(AudioCacheService.class);
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Sets the static field to null; a missing field becomes an IllegalStateException so
            // the test fails at once.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intents the app binds services with, which hand out the service's binder. */
    private static Intent[] bindIntents(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        if (type == AudioCacheService.class) {
            return new Intent[]{new Intent().setClass(app, type)};
        } else if (type == AudioService.class) {
            // The audio service is bound both with its START action and with its PLAY action, so
            // both intents must return its binder.
            return new Intent[]{new Intent(BIND_ONLY).setClass(app, type), new Intent("com.mivorio.dev842139.app995173.audio.action.PLAY").setClass(app, type)};
        }
        return new Intent[0];
    }

    /** The audio service's bind action, which it is never started with. */
    private static final String BIND_ONLY = "com.mivorio.dev842139.app995173.audio.action.START";

    /**
     * Robolectric records each bind as a start too: the binds that are not starts are the cache
     * service's, which has no action, and the audio service's START.
     */
    private static boolean isBindOnly(Intent intent) {
        String type = intent.getComponent().getClassName();
        // For the cache service any intent without an action is a bind, and for the audio service
        // only START is; intents for any other service are never treated as binds.
        return type.equals(AudioCacheService.class.getName()) ? intent.getAction() == null
                : type.equals(AudioService.class.getName()) && BIND_ONLY.equals(intent.getAction());
    }

    /** The running instance of a service class, created when it is not running. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T get(Class<T> type) {
        fresh();
        if (!running.containsKey(type)) {
            // create() runs only onCreate; onStartCommand happens later in runStarted.
            running.put(type, Robolectric.buildService(type).create());
            for (Intent bind : bindIntents(type)) {
                // Registers the binder from onBind for each bind intent, so later bindService
                // calls in the app receive it.
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), running.get(type).get().onBind(bind));
            }
        }
        return (T) running.get(type).get();
    }

    static void destroy(Class<? extends Service> type) {
        // Removes before destroying, so the next get builds a new instance; the class must
        // currently be running.
        running.remove(type).destroy();
    }

    /** Starts, in order, each service the app asked for since the last call. */
    @SuppressWarnings("unchecked")
    static void runStarted() {
        fresh();
        Application app = RuntimeEnvironment.getApplication();
        // Polls again after every start, so an intent queued while a service handles its own start
        // is run in the same call.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (isBindOnly(intent)) {
                continue;
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                get(type);
                // Start flags are 0 and the id comes from the shared counter.
                running.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs started services and delivers broadcasts until the condition holds, for at most 10 s. */
    static void await(BooleanSupplier condition) {
        // Wall-clock deadline 10 s ahead.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers the broadcasts from the previous round before newly started
            // services run and the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            runStarted();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The 10 ms pause gives background threads time to make progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs started services and delivers broadcasts for a second and a half, till the app is at rest. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        // The condition only becomes true after 1.5 s, so await keeps idling and starting services
        // for that whole time.
        await(() -> System.currentTimeMillis() > end);
    }

    /** Collects the local broadcasts with the given actions. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Recorder(String... actions) {
            // fresh runs first so the receiver is registered with the current test's
            // LocalBroadcastManager rather than the previous one's.
            fresh();
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** The received intents' actions without their prefix up to the last dot. */
        List<String> names() {
            List<String> names = new ArrayList<>();
            for (Intent intent : received) {
                // For example "…broadcast.STATE_CHANGED" gives "STATE_CHANGED"; the list stays
                // aligned with received, which the indexOf lookups in the tests rely on.
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return names;
        }

        boolean has(String name) {
            return names().contains(name);
        }
    }
}
