package com.solvira.Quran.audioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the Android system's part for the app's services on Robolectric: one running instance per
 * service, created on its first start or bind; the starts that the app's services make are
 * delivered in turn; a service that has stopped itself is destroyed once its worker is done; and
 * every local broadcast that the app sends is kept, in order.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = ShadowLocalBroadcastManager.SENT;
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final AtomicInteger tasksRunning = new AtomicInteger();
    private int lastStartId;

    public Host() {
        // Each run is a new process: the broadcast manager is made anew for this application.
        broadcasts.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run on threads of their own, counted so that run() waits for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRunning.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    tasksRunning.decrementAndGet();
                }
            }).start();
        });
    }

    private ServiceController<? extends Service> instance(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + name, e);
            }
            running.put(name, controller);
        }
        return controller;
    }

    /** Starts the service, creating it when it is not running, and returns the instance. */
    public Service start(Intent intent) {
        return instance(intent).withIntent(intent).startCommand(0, ++lastStartId).get();
    }

    /** Binds to the service, creating it when it is not running, and returns what onBind gives. */
    public IBinder bind(Intent intent) {
        return instance(intent).get().onBind(intent);
    }

    /** The running instance of the service, or null. */
    public Service get(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : controller.get();
    }

    /** Runs the services' work and the main looper until nothing is left. */
    public void run() {
        for (int quiet = 0; quiet < 3; ) {
            quiet = step() ? 0 : quiet + 1;
        }
    }

    private boolean step() {
        int sent = broadcasts.size();
        boolean busy = deliver();
        for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            Service service = controller.get();
            Looper worker = service instanceof IntentService ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
            if (worker != null) {
                shadowOf(worker).idle();
            }
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
                if (worker != null) {
                    // Its looper has quit: the thread ends once its last message has run.
                    join(worker.getThread());
                }
                busy = true;
            }
        }
        if (tasksRunning.get() > 0) {
            busy = true;
            sleep();
        }
        return busy || sent != broadcasts.size() || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Runs the main looper and delivers the starts the app made; true when there were any. */
    private boolean deliver() {
        boolean started = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; started = true) {
            start(next);
        }
        return started;
    }

    /**
     * Runs the main looper and delivers the starts the app made, without waiting for the services'
     * workers, until the app has sent a broadcast with this action; returns it.
     */
    public Intent await(String action) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep()) {
            deliver();
            for (Intent broadcast : broadcasts) {
                if (action.equals(broadcast.getAction())) {
                    return broadcast;
                }
            }
        }
        throw new AssertionError("No broadcast " + action);
    }

    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
