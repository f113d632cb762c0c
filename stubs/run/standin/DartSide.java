// The start: runs the app's Android side under Robolectric with the Dart side played by
// DartStandIn. It starts the dashcam and alert-service stand-ins on loopback, points the settings
// at them, grants the permissions a user grants, builds MainActivity (so GeneratedPluginRegistrant
// registers every plugin), then runs a calls file, one line each:
//   call CHANNEL METHOD [JSON argument]   ("base64:..." strings stand for byte arrays)
//   listen CHANNEL
//   wait MILLISECONDS
//   # comment
// and prints every reply, event and platform-to-Dart call.
//   mvn -q test -Dtest=DartSide -Dcalls=stubs/run/example.calls
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.meldevio.connect.MainActivity;
import com.meldevio.dashcam.DashcamConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DartSide {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneHost.setUp(app);
        // The camera is paired and the phone discoverable, as its user set them up.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(adapter.getRemoteDevice(DashcamStandIn.ADDRESS)).setBondState(BluetoothDevice.BOND_BONDED);
        DashcamStandIn camera = DashcamStandIn.start();
        System.setProperty("dashcam.wifi.address", "127.0.0.1");
        System.setProperty("dashcam.wifi.port", String.valueOf(camera.port()));
        AlertServiceStandIn alerts = new AlertServiceStandIn().start().install();
        DartStandIn dart = new DartStandIn(System.out);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<DashcamConnectionService> service = PhoneHost.connectionService(app);
        DartStandIn.idle(50);
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/run/example.calls")))) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] part = line.split("\\s+", 4);
            switch (part[0]) {
                case "call":
                    dart.callAndWait(part[1], part[2], part.length > 3 ? DartStandIn.parse(part[3]) : null, 15000);
                    break;
                case "listen":
                    dart.listen(part[1]);
                    break;
                case "wait":
                    DartStandIn.idle(Long.parseLong(part[1]));
                    break;
                default:
                    throw new IllegalArgumentException("not a calls line: " + line);
            }
        }
        activity.pause().stop().destroy();
        service.destroy();
        camera.close();
        alerts.close();
    }
}
