package com.branerix.souidane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part for the app under Robolectric: it binds the screen to the
 * app's services and hands every started service its intent, the way a device would.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;
    private static AppHost last;

    AppHost() {
        // Robolectric keeps the app's static state between tests: the last test's services and
        // receivers would otherwise go on hearing this one's broadcasts.
        if (last != null) {
            for (final ServiceController<? extends Service> controller : last.running.values()) {
                try {
                    controller.destroy();
                } catch (final IllegalArgumentException e) {
                    // Its receivers went with the last test's application.
                }
            }
        }
        last = this;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bindOnly.add(bind(AudioService.class, new Intent("com.branerix.souidane.audio.action.START", null, app, AudioService.class)));
        bind(AudioService.class, new Intent("com.branerix.souidane.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bind(AudioCacheService.class, new Intent(app, AudioCacheService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T)controller.get();
    }

    private Intent bind(final Class<? extends Service> type, final Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
        return intent;
    }

    /**
     * Delivers the started service intents (Robolectric also lists the intents of bindService,
     * which a device does not start) and runs the main looper until nothing more happens.
     */
    void settle() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            boolean started = true;
            for (final Intent bound : bindOnly)
                started &= !bound.filterEquals(intent);
            if (started)
                deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    void deliver(final Intent intent) throws Exception {
        final Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
            final long end = System.currentTimeMillis() + 10000;
            while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end)
                Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            controller.destroy();
        } else {
            service(type);
            running.get(type).withIntent(intent).startCommand(0, ++startId);
        }
    }
}
