// The host's part that the system and the phone's user play on a device: the permissions granted
// at install and by the user, location, Bluetooth, Wi-Fi and Wi-Fi Direct switched on, the
// manifest's providers installed (WorkManager starts from one), and DashcamConnectionService run
// and bound to as the system runs it. Used by the start and by the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.meldevio.dashcam.DashcamConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

public final class PhoneHost {
    private PhoneHost() {
    }

    public static void setUp(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Wi-Fi and Wi-Fi Direct are on, as the system's sticky broadcasts tell.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // A process has one application, but the sandbox keeps library singletons from earlier
        // tests: they start afresh with this one's.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.meldevio.connect.androidx-startup");
    }

    /** Robolectric's Wi-Fi Direct channels have no link to the system to close: closing one does nothing. */
    @Implements(WifiP2pManager.Channel.class)
    public static class P2pChannel {
        @Implementation
        protected void close() {
        }
    }

    /** The connection service that DashcamPlugin starts and binds to. */
    public static ServiceController<DashcamConnectionService> connectionService(Application app) {
        ServiceController<DashcamConnectionService> service = Robolectric.buildService(DashcamConnectionService.class);
        // Registered before create(), which runs the main looper: a bind that is due then reaches
        // this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DashcamConnectionService.class),
                new DashcamConnectionService.Companion.LocalBinder(service.get()));
        return service.create();
    }
}
