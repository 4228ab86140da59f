/*
 * Test double for the parts of Android that start and bind services under Robolectric. The
 * constructor registers the activity's bind intents, so its bindService calls reach the real
 * service objects. runUntil then feeds started intents to onStartCommand and idles the main looper
 * while it polls a condition. Each service class is created once and shared by binds and starts,
 * so state a test sets through service(...) is the state the activity sees.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part that Robolectric leaves out: it creates each of the app's services once, answers
 * bindService with the service's own binder and hands every started intent to its service.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AppHost() {
        // The intents the activity binds with, as Audio227078.onStart writes them
        bind(new Intent("net.talnevik.soundtrackofpes2014.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Keyed by class name: the first request creates the service and runs its onCreate, and
        // later requests return that same instance.
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    void bind(Intent intent) {
        // The intent is recorded before binding so that runUntil can tell this bind apart from a
        // real start.
        bindIntents.add(intent);
        ComponentName name = intent.getComponent();
        try {
            // The intent must name its component explicitly, because name is used here without a
            // check.
            Service service = service(Class.forName(name.getClassName()).asSubclass(Service.class));
            // The binder comes from the service's own onBind for this intent, so the activity's
            // connection gets what the service itself hands out.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Runs the main looper and hands started intents to their services until the condition holds
     * (background work of IntentServices and AsyncTasks runs on real threads meanwhile).
     */
    void runUntil(BooleanSupplier condition) throws Exception {
        // A fixed 10 s deadline: a condition that never holds fails the test with the
        // AssertionError below instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        do {
            Intent intent;
            // The whole queue is drained before the looper idles, so work that an onStartCommand
            // posts runs in the same pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records bindService calls as started services too
                if (isBindIntent(intent)) {
                    continue;
                }
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // startId counts every delivered start across all services, beginning at 1; flags
                // are always 0.
                service(type).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The short sleep gives worker threads time to post their results before the next
            // pass.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in 10 s");
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals ignores extras, so a start that has the same action and component as a
            // bind intent is skipped as well.
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Lets started intents and posted work run for a while. */
    void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is only checked after a full pass, so run returns at the first pass after
        // the time is up, not exactly when it is up.
        runUntil(() -> System.currentTimeMillis() >= end);
    }
}
