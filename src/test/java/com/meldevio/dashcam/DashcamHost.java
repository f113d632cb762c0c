package com.meldevio.dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.meldevio.connect.MainActivity;
import com.meldevio.plugins.dashcam.Dashcam;
import com.meldevio.plugins.dashcam.Enumerations;
import com.meldevio.plugins.dashcam.Enumerations.Transport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.DartStandIn;
import standin.PhoneHost;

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
        PhoneHost.setUp(app);
        service = PhoneHost.connectionService(app);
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

    /** Runs the main looper until the condition holds, for at most timeoutMs. */
    static boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) DartStandIn.idle(20);
        return condition.getAsBoolean();
    }

    /** Whether the service reports Bluetooth Classic connected, within a few seconds. */
    boolean connectedOverBtClassic() {
        return await(() -> service.get().observeConnectionStatus().blockingFirst().get(Transport.btClassic).getStatus()
                == Enumerations.Status.connected, 5000);
    }

    static Dashcam.DashcamDevice device(String address, int major, Transport transport) {
        return Dashcam.DashcamDevice.newBuilder().setAddress(address).setName("10000").setTransport(transport)
                .setVersion(Dashcam.DashcamVersion.newBuilder().setMajor(major).setMinor(0)).build();
    }

    void stop() {
        service.destroy();
    }
}
