/*
 * Runs the app's services the way the system would inside a Robolectric test, keeping one live
 * instance per service class, created the first time the class is bound or started. runUntilIdle
 * loops until nothing is pending. Each round drains the main looper, hands queued startService
 * intents to onStartCommand, and drains each IntentService's worker looper. It destroys an
 * IntentService that stopped itself and was never bound. The live and bound maps are the state
 * shared by bind, deliverStarted and runUntilIdle. waitFor repeats runUntilIdle until a condition
 * holds, for work that finishes on real background threads.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: runs the app's services as the system would under Robolectric. Started services get
 * their intents through onStartCommand, one instance a class; an IntentService that stopped itself
 * once its queue is done is destroyed; bound services connect to their own onBind() binder.
 */
final class ServiceRunner {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, in insertion order; obtain adds entries, and only
     * runUntilIdle removes them, when it destroys a self-stopped IntentService.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> live = new LinkedHashMap<>();
    /**
     * Classes ever bound; runUntilIdle never destroys these even when they stop themselves, as the
     * platform keeps a bound service alive.
     */
    private final Map<Class<?>, Boolean> bound = new LinkedHashMap<>();
    /**
     * Pre-incremented before each delivery, so the first onStartCommand gets startId 1 and each
     * later start a higher one.
     */
    private int startId;

    <T extends Service> T bind(Class<T> c) {
        T service = obtain(c);
        bound.put(c, true);
        // Registers this service's own onBind binder as the default answer to bindService calls
        // made through the application.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, c),
                service.onBind(new Intent(app, c)));
        return service;
    }

    <T extends Service> T get(Class<T> c) {
        ServiceController<? extends Service> controller = live.get(c);
        // Null when the class was never started or bound, or after runUntilIdle destroyed it.
        return controller == null ? null : c.cast(controller.get());
    }

    void deliverStarted() {
        Intent intent;
        // Takes started intents in order until the queue is empty, so intents started while
        // earlier ones are delivered are also picked up here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The intent must name a component; the class is loaded by that name, and a class
                // that cannot be found fails the test.
                Class<? extends Service> c = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                obtain(c);
                // A second start of the same class reaches the existing instance, with flags 0 and
                // the next startId.
                live.get(c).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    void runUntilIdle() {
        // Capped at 200 rounds so work that keeps rescheduling itself cannot hang the test; at the
        // cap the method returns without failing.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarted();
            // Iterates over a copy because destroying a service removes it from live inside the
            // loop.
            for (ServiceController<? extends Service> controller : new ArrayList<>(live.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    // IntentService queues its intents on its own looper; idling that looper runs
                    // the queued work before the stopped-by-self check below.
                    shadowOf(workerLooper((IntentService) service)).idle();
                    if (shadowOf(service).isStoppedBySelf() && !bound.containsKey(service.getClass())) {
                        controller.destroy();
                        live.remove(service.getClass());
                    }
                }
            }
            // A second pass runs whatever the services posted back to the main looper during this
            // round.
            shadowOf(Looper.getMainLooper()).idle();
            // Idle means no started intent is waiting and the main looper has nothing left;
            // otherwise another round runs.
            if (shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    void waitFor(BooleanSupplier condition) {
        // 20 s wall-clock limit; short sleeps between rounds give real background threads time to
        // finish.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runUntilIdle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private <T extends Service> T obtain(Class<T> c) {
        // Lazily builds and creates (onCreate) the service on first use, so bind and start share
        // one instance.
        if (!live.containsKey(c)) {
            live.put(c, Robolectric.buildService(c).create());
        }
        return c.cast(live.get(c).get());
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // Reads IntentService's private looper field by reflection; any reflection failure
            // surfaces as an AssertionError.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
