package com.E.L.I.lab.dev3939.andapps011;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for tests and the start command: each started service intent goes to the
 * real service, each bind gets the real service's binder, and the main looper, the services' worker
 * threads and AsyncTasks run.
 */
public final class AppHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Queue<Runnable> asyncTasks = new ArrayDeque<>();
    private static int startId;
    private static Intent lastDelivered;

    private AppHost() {
    }

    /**
     * Forgets the service instances of an earlier test and queues AsyncTask work for pump().
     */
    public static void reset() {
        services.clear();
        lastDelivered = null;
        // Process-wide singletons and registries outlive a test otherwise
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio50770_cache.dat", null);
        Audio50770_PlaylistManager.setCurrentPlaylist(null);
        synchronized (asyncTasks) {
            asyncTasks.clear();
        }
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (asyncTasks) {
                asyncTasks.add(task);
            }
        });
    }

    public static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * Launches the screen as from the home screen: create, start, resume, with both services
     * bindable, then runs everything that follows.
     */
    public static ActivityController<Audio50770> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName audio = new ComponentName(app, AudioService.class);
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio, service(AudioService.class).onBind(new Intent()));
        IBinder cacheBinder = service(AudioCacheService.class).onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache), cache, cacheBinder);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setComponent(new ComponentName(app, Audio50770.class));
        ActivityController<Audio50770> controller = Robolectric.buildActivity(Audio50770.class, intent).setup();
        pump();
        return controller;
    }

    /**
     * Runs started services, worker threads, AsyncTasks and the main looper until all are quiet.
     */
    public static void pump() {
        pumpUntil(() -> false, 0);
    }

    /**
     * Like pump(), but also waits, up to timeoutMillis, for the condition (work on a service's own
     * thread, such as a download, ends by itself).
     */
    public static boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quietRounds = 0;
        while (true) {
            boolean busy = runOnce();
            if (condition.getAsBoolean()) {
                return true;
            }
            quietRounds = busy ? 0 : quietRounds + 1;
            if (quietRounds >= 3 && System.currentTimeMillis() >= end) {
                return false;
            }
            if (!busy) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
    }

    private static boolean runOnce() {
        Application app = RuntimeEnvironment.getApplication();
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!isBindIntent(intent)) {
                deliver(intent);
            }
            lastDelivered = intent;
            busy = true;
        }
        for (Service service : services.values()) {
            Looper looper = workerLooper(service);
            if (looper != null) {
                shadowOf(looper).idle();
            }
        }
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            busy = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        Runnable task;
        while ((task = nextAsyncTask()) != null) {
            task.run();
            busy = true;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    /**
     * Robolectric lists bind intents among the started ones; a bind does not start a service. The
     * screen binds with AudioService's START action, with a plain AudioCacheService intent, and
     * with the PLAY intent it has just started (the same object, listed twice).
     */
    private static boolean isBindIntent(Intent intent) {
        String cls = intent.getComponent().getClassName();
        return intent == lastDelivered
                || (cls.equals(AudioCacheService.class.getName()) && intent.getAction() == null)
                || "com.E.L.I.lab.dev3939.andapps011.audio.action.START".equals(intent.getAction());
    }

    private static Runnable nextAsyncTask() {
        synchronized (asyncTasks) {
            return asyncTasks.poll();
        }
    }

    private static void deliver(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = service(cls.asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An IntentService's worker looper, idled (after every started intent has reached its service,
     * as on a device) so its queued intents are handled.
     */
    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
