package com.meldevio.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.meldevio.plugins.dashcam.Dashcam;
import com.meldevio.plugins.dashcam.Enumerations.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DartStandIn;

@RunWith(RobolectricTestRunner.class)
public class PairingAndTransferTest {
    private static final String ADDRESS = "00:11:22:33:44:77";
    private DashcamHost host;
    private BluetoothDevice camera;
    private final byte[] request = Dashcam.DashcamRequest.newBuilder()
            .setDevice(DashcamHost.device(ADDRESS, 16, Transport.btClassic)).build().toByteArray();

    @Before
    public void start() {
        host = new DashcamHost();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        camera = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() {
        host.stop();
    }

    private Object call(String method) {
        DartStandIn.Reply reply = host.dart.callAndWait(DashcamHost.METHODS, method, request, 5000);
        return reply.errorCode != null ? reply.errorCode : reply.value;
    }

    @Test
    public void connectBondsOverBtClassicAndUnpairNowRemovesTheBond() {
        shadowOf(camera).setCreatedBond(true);
        assertEquals(false, call("bt.isPaired"));
        DartStandIn.Reply connect = host.dart.call(DashcamHost.METHODS, "connect", request);
        // The user accepts the discoverable request; the system reports the scan mode, then the bond.
        DashcamHost.await(() -> shadowOf(host.app).peekNextStartedActivity() != null, 2000);
        Intent discoverable = shadowOf(host.app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(20, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        assertTrue(DashcamHost.await(() -> camera.getBondState() == BluetoothDevice.BOND_BONDED, 3000));
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, camera).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(DashcamHost.await(() -> connect.done, 5000));
        assertEquals(true, connect.value);
        assertTrue(host.connectedOverBtClassic());
        assertEquals(true, call("bt.isPaired"));

        assertEquals(true, call("bt.removeBond"));
        assertTrue(DashcamPreferences.Companion.from(host.app).isDeviceMarkedForUnpair(ADDRESS));
        assertEquals(true, call("bt.unpairNow"));
        assertEquals(false, call("bt.isPaired"));
    }
}
