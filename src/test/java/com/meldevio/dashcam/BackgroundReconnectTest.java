/*
 * Checks each path by which a remembered dashcam is reconnected in the background. The triggers
 * are an airplane-mode change, Bluetooth turning on, a service start, an ACL connection, a scan
 * result sent to the background scan's PendingIntent, and the legacy scan service. Each test gets
 * a fresh DashcamHost with the adapter enabled and the device at ADDRESS bonded, then stores that
 * device in DashcamPreferences. It fires one trigger and waits on the main looper for queued
 * "reconnect" work, a started service, or a Bluetooth Classic connection. Started
 * DashcamConnectionService intents are handed to the service through deliverStarts.
 */
package com.meldevio.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.meldevio.dashcam.connection.ScanPriority;
import com.meldevio.plugins.dashcam.Enumerations.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.DartStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackgroundReconnectTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private DashcamHost host;
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        // A new host per test creates the app's plugins and the connection service. stop()
        // destroys that service after each test.
        host = new DashcamHost();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setBondState(BluetoothDevice.BOND_BONDED);
    }

    @After
    public void stop() {
        host.stop();
    }

    /** An advertisement as the dashcam sends it: manufacturer data 0x2143, 9 bytes. */
    private ScanResult scanResult() {
        byte[] record = {12, (byte) 0xFF, 0x43, 0x21, 1, 16, 0, 0x10, 0x27, 0, 0, 0, 1};
        // Built for the device at ADDRESS, so the result matches the device that remember()
        // stored.
        return new ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(record), -50, 0);
    }

    private void remember(int major) {
        // Stores a Bluetooth Classic device at ADDRESS. major sets its version's major number; the
        // tests use 16 and 9.
        DashcamPreferences.Companion.from(host.app).rememberDevice(Transport.btClassic, DashcamHost.device(ADDRESS, major, Transport.btClassic));
    }

    /** The queued reconnect work, or null. */
    private WorkInfo reconnectWork() {
        try {
            // Blocks on WorkManager's future and looks only at the first entry of the unique
            // "reconnect" work. Any failure becomes an AssertionError, so the lambdas passed to
            // await need no checked-exception handling.
            List<WorkInfo> work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("reconnect").get();
            return work.isEmpty() ? null : work.get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private UUID reconnectId() {
        // Queries the work again for its ID. It returns null while no reconnect work is queued.
        return reconnectWork() == null ? null : reconnectWork().getId();
    }

    @Test
    public void airplaneModeOffQueuesTheReconnectWhoseScanResultReconnectsOverBtClassic() throws Exception {
        remember(16);
        // A "state" of false means airplane mode was turned off. The work must reach SUCCEEDED
        // before the scanner is inspected.
        host.app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertTrue(DashcamHost.await(() -> reconnectId() != null && reconnectWork().getState() == WorkInfo.State.SUCCEEDED, 5000));

        // The welcome-back broadcast of the work restarted the background scan; the system delivers its result.
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Exactly one active scan must exist, the one restarted by the work.
        assertEquals(1, scanner.getActiveScans().size());
        ArrayList<ScanResult> results = new ArrayList<>(List.of(scanResult()));
        // Fires the scan's own PendingIntent with a callback type and the result list, the way the
        // system reports results for a PendingIntent scan.
        scanner.getActiveScans().get(0).pendingIntent().send(host.app, 0, new Intent()
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
        // The result of this wait is ignored. deliverStarts passes on whatever starts were queued,
        // and connectedOverBtClassic makes the actual assertion.
        DashcamHost.await(() -> shadowOf(host.app).peekNextStartedService() != null, 2000);
        host.deliverStarts();
        assertTrue(host.connectedOverBtClassic());
    }

    @Test
    public void aclConnectedOfTheRememberedDeviceReconnects() {
        remember(9);
        // An ACL event for an address that is not remembered comes first. The null peek after
        // idling shows that such an event starts no service.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:66")));
        DartStandIn.idle(50);
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS)));
        DartStandIn.idle(50);
        host.deliverStarts();
        assertTrue(host.connectedOverBtClassic());
    }

    @Test
    public void legacyScanHandsTheFoundDeviceToTheServiceWhichReconnects() {
        remember(16);
        // Starts the legacy service directly with the remembered address. startCommand(0, 1)
        // passes flags 0 and start ID 1.
        Robolectric.buildService(LegacyBackgroundScanService.class, new Intent(LegacyBackgroundScanService.ACTION_SCAN_FOR_DEVICE)
                .putExtra(LegacyBackgroundScanService.EXTRA_MAC_ADDRESS, ADDRESS)).create().startCommand(0, 1);
        // The system reports the advertisement to the scan's callback.
        assertTrue(DashcamHost.await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 2000));
        // Hands the advertisement to the first registered callback with callback type 1, as the
        // system would.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(1, scanResult());
        assertTrue(DashcamHost.await(() -> shadowOf(host.app).peekNextStartedService() != null, 2000));
        Intent start = shadowOf(host.app).peekNextStartedService();
        // The action is checked by peeking, before deliverStarts consumes the intent through
        // getNextStartedService.
        assertEquals(DashcamConnectionService.ACTION_LEGACY_BLE_DEVICE_DISCOVERED, start.getAction());
        host.deliverStarts();
        assertTrue(host.connectedOverBtClassic());
    }

    @Test
    public void bluetoothOnAndTheServiceStartsQueueTheReconnectOrScan() {
        remember(16);
        // Turning Bluetooth on queues reconnect work. Its ID is kept so the next step can detect
        // that different work is now queued.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(DashcamHost.await(() -> reconnectId() != null, 2000));
        UUID first = reconnectId();
        host.service.withIntent(DashcamConnectionService.createPluginStartIntent(host.app)).startCommand(0, 1);
        // Passes once the queued ID is no longer the first one. first is non-null, so this also
        // passes if the work was removed entirely.
        assertTrue(DashcamHost.await(() -> !first.equals(reconnectId()), 2000));
        // The boot intent starts a scan, seen as a callback registering with the scanner.
        host.service.withIntent(DashcamConnectionService.createStartScanOnBootIntent(host.app)).startCommand(0, 1);
        assertTrue(DashcamHost.await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 2000));
    }

    @Test
    public void aBackgroundScanResultListingTheRememberedDeviceSecondStartsTheReconnect() throws Exception {
        remember(16);
        // Starts the background scan directly, without going through reconnect work.
        BackgroundScanHandler.INSTANCE.startBackgroundScan(host.app, DashcamHost.device(ADDRESS, 16, Transport.btClassic), ScanPriority.Background);
        // Another device with the same record comes first in the result list. The service must
        // still start, so the handler looks past the first result to the remembered address.
        ScanResult other = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), scanResult().getScanRecord(), -40, 0);
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).pendingIntent().send(host.app, 0, new Intent()
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(List.of(other, scanResult()))));
        assertTrue(DashcamHost.await(() -> shadowOf(host.app).peekNextStartedService() != null, 2000));
        assertEquals(DashcamConnectionService.ACTION_BLE_DEVICE_DISCOVERED, shadowOf(host.app).peekNextStartedService().getAction());
    }
}
