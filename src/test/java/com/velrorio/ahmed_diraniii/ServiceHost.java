package com.velrorio.ahmed_diraniii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the system's part for services under Robolectric, which records started and bound services but does not run
 * them: hands each started intent to its service (created once, as the system would) and connects bindings.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** The running instance of a service class, created on first use. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    /** Lets bindService with an intent like this one (same action, data and component) reach its service. */
    public void connect(Intent intent) {
        Service service = controller(intent.getComponent().getClassName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Connects the two bindings that every screen makes in onStart: the offline cache's and the player's. */
    public void connectScreenBindings() {
        // The cache first: AudioService binds it too, when it is created.
        connect(new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, app, AudioCacheService.class));
        connect(new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, app, AudioService.class));
    }

    /**
     * Hands every started intent to its service, lets the services' worker threads and the main thread finish what
     * that posts, and goes on until no service is started any more.
     */
    public void settle() {
        boolean more = true;
        while (more) {
            Intent intent;
            more = false;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                more = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            more |= shadowOf(app).peekNextStartedService() != null;
        }
    }

    /** Ends the services it runs, so that their receivers leave the shared LocalBroadcastManager. */
    public void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + className, e);
            }
            running.put(className, controller);
        }
        return controller;
    }
}
