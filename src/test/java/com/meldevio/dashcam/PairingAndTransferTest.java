/*
 * Drives the dashcam plugin over Bluetooth Classic under Robolectric. Each test builds a
 * DashcamHost and a started DashcamStandIn camera, then calls plugin methods through host.dart as
 * Dart would and checks replies and shadowed Android state. Pairing is played out by answering the
 * discoverable-request activity and by sending the scan-mode and bond broadcasts by hand. File
 * transfers go through the data socket that bt.openSocket opens. The CameraServices shadow records
 * which service UUIDs the plugin asks for, so tests can check the socket chosen for a firmware
 * number and whether releasing the bridge closes it.
 */
package com.meldevio.dashcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.meldevio.dashcam.connection.classic.BtClassicServiceUuidHelpers;
import com.meldevio.plugins.dashcam.Dashcam;
import com.meldevio.plugins.dashcam.Enumerations.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.observers.TestObserver;

import standin.DartStandIn;
import standin.DashcamStandIn;

@RunWith(RobolectricTestRunner.class)
public class PairingAndTransferTest {
    private DashcamHost host;
    private DashcamStandIn dashcam;
    private BluetoothDevice camera;

    /**
     * Each test gets a new host, a started camera, an enabled default adapter and location with
     * the GPS provider switched on; the camera is looked up by DashcamStandIn.ADDRESS only after
     * the adapter is enabled.
     */
    @Before
    public void start() throws IOException {
        host = new DashcamHost();
        dashcam = DashcamStandIn.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        camera = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DashcamStandIn.ADDRESS);
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() {
        // The camera closes before the host stops, the reverse of the start order.
        dashcam.close();
        host.stop();
    }

    /** A request for the camera over Bluetooth Classic, naming the file if given. */
    private static byte[] request(File file) {
        // The second argument to DashcamHost.device is 16 here, while
        // firmware18_0ConnectsOnTheBqbCommandService builds its own request with 18.
        Dashcam.DashcamRequest.Builder request = Dashcam.DashcamRequest.newBuilder()
                .setDevice(DashcamHost.device(DashcamStandIn.ADDRESS, 16, Transport.btClassic));
        // With no file the request has no file field, as for connect and the bt control calls.
        if (file != null) request.setFile(file.getPath());
        return request.build().toByteArray();
    }

    /**
     * Blocks up to 5000 ms for the reply and folds failure and success into one value: the error
     * code when the call failed, otherwise the reply value, so one assertEquals covers either.
     */
    private Object call(String method, File file) {
        DartStandIn.Reply reply = host.dart.callAndWait(DashcamHost.METHODS, method, request(file), 5000);
        return reply.errorCode != null ? reply.errorCode : reply.value;
    }

    private Object call(String method) {
        return call(method, null);
    }

    /** The camera is paired and the phone already discoverable, so connect asks for neither. */
    private void alreadyPairedAndDiscoverable() {
        // Lets connect finish through callAndWait, with no activity to answer and no broadcast to
        // send.
        shadowOf(camera).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    }

    @Test
    public void connectBondsOverBtClassicAndUnpairNowRemovesTheBond() {
        // setCreatedBond(true) lets the plugin's bond request succeed on the shadowed camera.
        shadowOf(camera).setCreatedBond(true);
        assertEquals(false, call("bt.isPaired"));
        // connect is started without waiting, since it only finishes after the broadcasts this
        // test sends below.
        DartStandIn.Reply connect = host.dart.call(DashcamHost.METHODS, "connect", request(null));
        // The user accepts the discoverable request; the system reports the scan mode, then the bond.
        DashcamHost.await(() -> shadowOf(host.app).peekNextStartedActivity() != null, 2000);
        Intent discoverable = shadowOf(host.app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        // The discoverable request asks for 20 seconds.
        assertEquals(20, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        // The bond is awaited before ACTION_BOND_STATE_CHANGED is sent, so the broadcast reports a
        // bond that the shadow already holds.
        assertTrue(DashcamHost.await(() -> camera.getBondState() == BluetoothDevice.BOND_BONDED, 3000));
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, camera).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(DashcamHost.await(() -> connect.done, 5000));
        assertEquals(true, connect.value);
        assertTrue(host.connectedOverBtClassic());
        assertEquals(true, call("bt.isPaired"));

        // bt.removeBond only records the address as marked for unpair in DashcamPreferences;
        // bt.unpairNow is what makes bt.isPaired report false.
        assertEquals(true, call("bt.removeBond"));
        assertTrue(DashcamPreferences.Companion.from(host.app).isDeviceMarkedForUnpair(DashcamStandIn.ADDRESS));
        assertEquals(true, call("bt.unpairNow"));
        assertEquals(false, call("bt.isPaired"));
    }

    @Test
    public void filesGoBothWaysOverTheDataSocket() throws IOException {
        alreadyPairedAndDiscoverable();
        assertEquals(true, call("connect"));
        assertTrue(host.connectedOverBtClassic());
        dashcam.download = "a recorded clip".getBytes(StandardCharsets.UTF_8);
        File clip = new File(host.app.getCacheDir(), "clip"), settings = new File(host.app.getCacheDir(), "settings");
        Files.write(settings.toPath(), "new settings".getBytes(StandardCharsets.UTF_8));

        assertEquals(true, call("bt.openSocket"));
        // Cancelling stops what runs and leaves later transfers working.
        assertEquals(true, call("bt.cancel"));
        // bt.download answers with the number of bytes written to clip: "a recorded clip" is 15
        // bytes in UTF-8.
        assertEquals(15, call("bt.download", clip));
        assertArrayEquals(dashcam.download, Files.readAllBytes(clip.toPath()));
        // bt.upload answers 12, the length of "new settings"; the camera receives it on its own,
        // hence the wait on dashcam.uploaded.
        assertEquals(12, call("bt.upload", settings));
        assertTrue(DashcamHost.await(() -> dashcam.uploaded.toString().equals("new settings"), 2000));
        assertEquals(true, call("bt.closeSocket"));
        // Closing a second time answers false, since the socket is already closed.
        assertEquals(false, call("bt.closeSocket"));
    }

    /** The service UUIDs that the phone asks the camera for, each with its socket. */
    @Implements(BluetoothDevice.class)
    public static class CameraServices extends ShadowBluetoothDevice {
        /**
         * Static, so it outlives each shadow instance; the tests that use this shadow clear it
         * themselves before connecting.
         */
        static final Map<UUID, BluetoothSocket> asked = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            // A null uuid is still passed to the superclass but not recorded, because
            // ConcurrentHashMap rejects null keys.
            if (uuid != null) asked.put(uuid, socket);
            return socket;
        }
    }

    @Test
    @Config(shadows = CameraServices.class)
    public void firmware18_0ConnectsOnTheBqbCommandService() {
        CameraServices.asked.clear();
        alreadyPairedAndDiscoverable();
        // Same as request(null) except that the firmware number is 18.
        byte[] firmware18 = Dashcam.DashcamRequest.newBuilder()
                .setDevice(DashcamHost.device(DashcamStandIn.ADDRESS, 18, Transport.btClassic)).build().toByteArray();
        assertEquals(true, host.dart.callAndWait(DashcamHost.METHODS, "connect", firmware18, 5000).value);
        // Set equality means connect asked for exactly this one UUID and for no other.
        assertEquals(Set.of(UUID.fromString("4E424443-0000-1000-8000-00805F9B34FB")), CameraServices.asked.keySet());
    }

    @Test
    @Config(shadows = CameraServices.class)
    public void releasingTheBridgeClosesTheDataSocket() {
        CameraServices.asked.clear();
        alreadyPairedAndDiscoverable();
        assertEquals(true, call("connect"));
        assertEquals(true, call("bt.openSocket"));
        // The socket the plugin created for this UUID during bt.openSocket is the data socket
        // checked below.
        BluetoothSocket data = CameraServices.asked.get(UUID.fromString("00001103-0000-1000-8000-00805F9B34FB"));
        assertTrue(data.isConnected());
        // The bridge is released directly, with no bt.closeSocket, and that alone must disconnect
        // the socket.
        host.service.get().getBridge().release();
        assertFalse(data.isConnected());
    }

    @Test
    public void serviceUuidsAreTheAskedDevicesOnes() {
        // test() subscribes at once; the idle gives the subscription time to register before the
        // broadcasts go out.
        TestObserver<Intent> uuids = BtClassicServiceUuidHelpers.INSTANCE.discoverServiceUuid(host.app, camera).test();
        DartStandIn.idle(50);
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:0D:C3");
        // The headset's broadcast comes first, so a first value that names the camera shows that
        // other devices' broadcasts are dropped.
        for (BluetoothDevice device : List.of(headset, camera)) {
            host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        assertTrue(DashcamHost.await(() -> uuids.valueCount() > 0, 2000));
        assertEquals(camera, uuids.values().get(0).getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }
}
