package com.meldevio.dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.meldevio.connect.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.DartStandIn;

/**
 * The host's part for the dashcam tests: the Dart side, the app with its plugins, and the
 * connection service that DashcamPlugin starts and binds to, created as the system creates it.
 */
final class DashcamHost {
    static final String METHODS = "plugins.meldevio.com/dashcam/methods";

    final Application app = RuntimeEnvironment.getApplication();
    final DartStandIn dart = new DartStandIn(null);
    final ServiceController<DashcamConnectionService> service;

    DashcamHost() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(DashcamConnectionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DashcamConnectionService.class), DashcamConnectionService.Companion.getBinder());
        Robolectric.buildActivity(MainActivity.class).setup();
        DartStandIn.idle(20);
    }

    /** Hands each start of DashcamConnectionService that the app asked for to the service. */
    void deliverStarts() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (DashcamConnectionService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    void stop() {
        service.destroy();
    }
}
