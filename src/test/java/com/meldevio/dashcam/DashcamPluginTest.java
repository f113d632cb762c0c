/*
 * Runs the dashcam plugin end to end under Robolectric. MainActivity and DashcamConnectionService
 * are created as the system creates them, and a camera from DashcamStandIn.start() serves on a
 * local port that the "dashcam.wifi" system properties point the Wi-Fi link at. A DartStandIn
 * calls the plugin's "methods" channel with protobuf-encoded requests, and events from the scan,
 * connectionStatus and responses streams are collected into three lists. The helpers read those
 * lists back: scan returns the devices of a non-empty scan event, and history condenses status
 * events per transport. Radio state is scripted through Robolectric shadows and broadcasts, and
 * each test then checks replies, stored preferences, the foreground notification and the status
 * history.
 */
package com.meldevio.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.meldevio.connect.MainActivity;
import com.meldevio.plugins.dashcam.Dashcam.DashcamConnectionStatus;
import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice;
import com.meldevio.plugins.dashcam.Dashcam.DashcamLanguage;
import com.meldevio.plugins.dashcam.Dashcam.DashcamModel;
import com.meldevio.plugins.dashcam.Dashcam.DashcamRequest;
import com.meldevio.plugins.dashcam.Dashcam.DashcamVersion;
import com.meldevio.plugins.dashcam.Dashcam.Initialization;
import com.meldevio.plugins.dashcam.Enumerations.Transport;

import io.flutter.embedding.engine.dart.DartMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.DartStandIn;
import standin.DashcamStandIn;
import standin.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class DashcamPluginTest {
    private static final String NS = "plugins.meldevio.com/dashcam/", SSID = "NEXTBASE 522GW-B0D2";
    /**
     * These are copy-on-write lists, so the event callback can append while history's for-each or
     * an await condition is reading them, without a ConcurrentModificationException.
     */
    private final List<Object> scans = new CopyOnWriteArrayList<>(), statuses = new CopyOnWriteArrayList<>(),
            responses = new CopyOnWriteArrayList<>();
    private DartStandIn dart;
    private DashcamStandIn camera;
    private Application app;
    private ActivityController<MainActivity> activity;
    private ServiceController<DashcamConnectionService> service;

    @Before
    public void start() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PhoneHost.setUp(app);
        camera = DashcamStandIn.start();
        // Points the Wi-Fi link at the camera on loopback. useAnAddressOfThisMachine overwrites
        // the address for the Wi-Fi Direct tests.
        System.setProperty("dashcam.wifi.address", "127.0.0.1");
        System.setProperty("dashcam.wifi.port", String.valueOf(camera.port()));
        // Only these three channels may deliver events. For any other channel, streams.get returns
        // null and the add in event() would throw.
        Map<String, List<Object>> streams = Map.of(NS + "scan", scans, NS + "connectionStatus", statuses, NS + "responses", responses);
        dart = new DartStandIn(null) {
            @Override public void event(DartMessenger messenger, String channel, Object event) {
                super.event(messenger, channel, event);
                streams.get(channel).add(event);
            }
        };
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        service = PhoneHost.connectionService(app);
        streams.keySet().forEach(dart::listen);
    }

    @After
    public void stop() {
        camera.close();
        // Teardown closes the camera, takes the activity through pause, stop and destroy, then
        // destroys the service.
        activity.pause().stop().destroy();
        service.destroy();
    }

    private static void await(BooleanSupplier condition) {
        // Polls up to 1500 times with 10 ms idles, about 15 s, then asserts. A wait that times out
        // fails the test here, whereas DashcamHost.await returns false.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) DartStandIn.idle(10);
        assertTrue(condition.getAsBoolean());
    }

    private DartStandIn.Reply call(String method, Object arguments) {
        // Allows 15 s per call. The returned Reply carries either value, errorCode or
        // errorMessage.
        return dart.callAndWait(NS + "methods", method, arguments, 15000);
    }

    private static byte[] request(Transport transport, String address, String command) {
        // Every request uses timeout 5 and version major 16. A null command leaves fullCommand
        // unset.
        DashcamRequest.Builder request = DashcamRequest.newBuilder().setTimeout(5).setDevice(DashcamDevice.newBuilder()
                .setAddress(address).setTransport(transport).setVersion(DashcamVersion.newBuilder().setMajor(16)));
        if (command != null) request.setFullCommand(command);
        return request.build().toByteArray();
    }

    private static byte[] bluetooth(String command) {
        return request(Transport.btClassic, DashcamStandIn.ADDRESS, command);
    }

    /** Scans while the radio reports what it finds: the devices of the scan stream's first non-empty list. */
    private List<DashcamDevice> scan(Transport transport, Runnable radio) throws Exception {
        // Remembers the list's length, so only events that arrive after this scan starts are
        // counted.
        int from = scans.size();
        assertEquals(true, call("scan", transport.getNumber()).value);
        // The idle lets the scan start before radio.run(), so broadcasts sent by the radio reach
        // receivers that are already registered.
        DartStandIn.idle(100);
        radio.run();
        // Waits for a non-empty event after from. The devices are then taken from the latest event
        // at the moment the wait ends.
        await(() -> scans.size() > from && !((List<?>) scans.get(scans.size() - 1)).isEmpty());
        List<DashcamDevice> devices = new ArrayList<>();
        // Each element of the event is a serialized DashcamDevice.
        for (Object device : (List<?>) scans.get(scans.size() - 1)) devices.add(DashcamDevice.parseFrom((byte[]) device));
        assertEquals(true, call("stopScan", transport.getNumber()).value);
        return devices;
    }

    private String status(Transport transport) throws Exception {
        // The connectionStatus reply maps transport numbers to serialized DashcamConnectionStatus
        // values. This returns the status enum's name, such as "connected".
        return DashcamConnectionStatus.parseFrom((byte[]) ((Map<?, ?>) call("connectionStatus", null).value)
                .get(transport.getNumber())).getStatus().name();
    }

    /** The transport's statuses on the connectionStatus stream, with their errors, repeats left out. */
    private List<String> history(Transport transport) throws Exception {
        List<String> seen = new ArrayList<>();
        for (Object event : statuses) {
            // Skips events that carry nothing for this transport.
            byte[] bytes = (byte[]) ((Map<?, ?>) event).get(transport.getNumber());
            if (bytes == null) continue;
            DashcamConnectionStatus status = DashcamConnectionStatus.parseFrom(bytes);
            // Joins the status and its error into one entry. Consecutive equal entries collapse,
            // so notScanning, notScanning, connecting becomes notScanning, connecting.
            String entry = status.getStatus() + (status.hasError() ? " " + status.getError() : "");
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(entry)) seen.add(entry);
        }
        return seen;
    }

    /** The camera is paired; asked to make the phone discoverable, the user agrees. */
    private void connectBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DashcamStandIn.ADDRESS)).setBondState(BluetoothDevice.BOND_BONDED);
        // dart.call does not wait, because connect is answered only after the discoverable request
        // below is granted.
        DartStandIn.Reply connect = dart.call(NS + "methods", "connect", bluetooth(null));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the request, so later peeks see only newer activities.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());
        // Reports the phone as connectable and discoverable, which lets the pending connect reply
        // arrive.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        await(() -> connect.done);
        assertEquals(true, connect.value);
    }

    /** The phone is on the camera's access point. */
    private WifiInfo joinCameraWifi() {
        // WifiManager now reports this SSID. The info is returned so callers can add an address or
        // a frequency to it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return info;
    }

    private String notificationText() {
        return shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void scanBringsEachTransportsDevicesToTheScanStream() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The name, and maker data 0x2143: model 2, version 16.1, number 10000, language 0, connectable.
        byte[] advertisement = {9, 0x09, 'N', 'E', 'X', 'T', 'B', 'A', 'S', 'E', 12, (byte) 0xFF, 0x43, 0x21, 2, 16, 1, 0x10, 0x27, 0, 0, 0, 1};
        // The result is queued in the shadow scanner before scanning, so the radio step for BLE
        // does nothing.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(DashcamStandIn.ADDRESS), ScanRecord.parseFromBytes(advertisement), -50, 0));
        assertEquals(List.of(DashcamDevice.newBuilder().setModel(DashcamModel.series522)
                .setVersion(DashcamVersion.newBuilder().setMajor(16).setMinor(1)).setName("10000")
                .setLanguage(DashcamLanguage.languageUnknown).setConnectable(true).setAddress(DashcamStandIn.ADDRESS)
                .setTransport(Transport.ble).build()), scan(Transport.ble, () -> { }));

        List<DashcamDevice> wifi = scan(Transport.wifi, () -> {
            // Two networks are reported, and only the camera's comes back, with its SSID used as
            // the device address.
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(
                    ShadowScanResult.newInstance("Home", "02:00:00:00:00:02", "", 0, 2412),
                    ShadowScanResult.newInstance(SSID, "02:00:00:00:00:01", "", 0, 2412)));
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        });
        assertEquals(1, wifi.size());
        assertEquals(SSID, wifi.get(0).getAddress());

        List<DashcamDevice> classic = scan(Transport.btClassic, () -> {
            // The name and classic type are set on the device before ACTION_FOUND announces it.
            BluetoothDevice found = adapter.getRemoteDevice(DashcamStandIn.ADDRESS);
            shadowOf(found).setName("NBDVR522GW");
            shadowOf(found).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        });
        assertEquals(1, classic.size());
        assertEquals("NBDVR522GW", classic.get(0).getName());
        // DartStandIn.show renders both values for comparison. scannedDevices must return the same
        // list as the last scan event.
        assertEquals(DartStandIn.show(scans.get(scans.size() - 1)), DartStandIn.show(call("scannedDevices", null).value));
    }

    @Test
    public void connectAndDisconnectOverBluetoothThenWifi() throws Exception {
        connectBluetooth();
        joinCameraWifi();
        // The Wi-Fi connect runs only after Bluetooth Classic is connected and the camera's
        // network has been joined.
        assertEquals(true, call("connect", request(Transport.wifi, SSID, "password")).value);
        assertEquals("connected", status(Transport.wifi));
        DashcamPreferences preferences = DashcamPreferences.Companion.from(app);
        assertNotNull(preferences.lastDevice(Transport.wifi));
        // Without a command the device is forgotten.
        assertEquals(true, call("disconnect", request(Transport.wifi, SSID, null)).value);
        assertNull(preferences.lastDevice(Transport.wifi));
        assertEquals(true, call("disconnect", bluetooth(null)).value);
        assertEquals("notScanning", status(Transport.btClassic));
        // Both transports must show the same four condensed steps.
        List<String> expected = List.of("notScanning", "connecting", "connected", "notScanning");
        assertEquals(expected, history(Transport.btClassic));
        assertEquals(expected, history(Transport.wifi));
    }

    @Test
    public void wifiConnectToASilentCameraEndsInItsError() throws Exception {
        // With the camera closed, connect still replies true; the failure shows up only on the
        // status stream.
        camera.close();
        joinCameraWifi();
        assertEquals(true, call("connect", request(Transport.wifi, SSID, "password")).value);
        // subList(0, 3) checks only the first three entries; any later statuses are ignored.
        assertEquals(List.of("notScanning", "connecting", "connectionError connectionFailedManualWifiConnectionRequired"),
                history(Transport.wifi).subList(0, 3));
    }

    /** The system's peer list, with the camera in the given P2P status. */
    private void peers(int status) {
        WifiP2pDevice camera = new WifiP2pDevice();
        camera.deviceName = SSID;
        camera.deviceAddress = "02:00:00:00:0D:C2";
        camera.status = status;
        // A sticky broadcast, so a receiver that registers later still gets the latest peer list.
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(List.of(camera)))));
    }

    @Test
    @Config(shadows = PhoneHost.P2pChannel.class)
    public void wifiDirectScanConnectSendAndDisconnect() throws Exception {
        // Must run before the scan, so the bridge finds a non-loopback address in the property.
        useAnAddressOfThisMachine();
        // Discovery fails here, so each peer list comes after the bridge's retries, about 6 s.
        assertEquals(List.of(DashcamDevice.newBuilder().setModel(DashcamModel.series522).setName(SSID)
                .setAddress("02:00:00:00:0D:C2").setTransport(Transport.wifiDirect).build()),
                scan(Transport.wifiDirect, () -> peers(WifiP2pDevice.AVAILABLE)));
        // This intent is used only to look up registered receivers; it is never sent.
        Intent peerList = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // Wi-Fi links stay up only while Bluetooth Classic is connected.
        connectBluetooth();
        DartStandIn.Reply connect = dart.call(NS + "methods", "connect", request(Transport.wifiDirect, SSID, null));
        // Once the phone has asked to join, the camera's group takes it.
        await(() -> !shadowOf(app).getReceiversForIntent(peerList).isEmpty());
        DartStandIn.idle(100);
        peers(WifiP2pDevice.CONNECTED);
        await(() -> connect.done);
        assertEquals(true, connect.value);
        assertEquals("connected", status(Transport.wifiDirect));
        // A message with msg_id 257 and token 0 is answered with the camera's token as param.
        String reply = (String) call("device.send", request(Transport.wifiDirect, SSID, "{\"msg_id\":257,\"token\":0}")).value;
        assertEquals("{\"rval\":0,\"msg_id\":257,\"param\":" + camera.token + "}", reply);
        assertEquals(true, call("disconnect", request(Transport.wifiDirect, SSID, null)).value);
        assertEquals("notScanning", status(Transport.wifiDirect));
        // The idle lets trailing status events arrive before history reads them.
        DartStandIn.idle(100);
        assertEquals(List.of("notScanning", "connecting", "connected", "notScanning"), history(Transport.wifiDirect));
    }

    @Test
    public void sendCarriesCommandsAndRepliesOverTheLink() throws Exception {
        connectBluetooth();
        // With camera.inPieces set, the reply must still equal the whole expected JSON.
        camera.inPieces = true;
        String reply = (String) call("device.send", bluetooth("{\"msg_id\":257,\"token\":0}")).value;
        assertEquals("{\"rval\":0,\"msg_id\":257,\"param\":" + camera.token + "}", reply);
        // token.get returns the token taken from the camera's reply.
        assertEquals(camera.token, call("token.get", null).value);
        // Later sessions are answered from the token; the camera sees one request.
        assertEquals(reply, call("device.send", bluetooth("{\"msg_id\":257,\"token\":0}")).value);
        // The repeated send was answered without reaching the camera, so its request count stays
        // at one.
        assertEquals(1, camera.requests.size());
        // The responses stream carries both replies in order, so joined they equal reply + reply.
        await(() -> String.join("", (List) responses).equals(reply + reply));
        // A command without msg_id is rejected with "commandError".
        assertEquals("commandError", call("device.send", bluetooth("{\"token\":0}")).errorMessage);
        call("disconnect", bluetooth(null));
        // After the disconnect, sends fail with "connectionLost".
        assertEquals("connectionLost", call("device.send", bluetooth("{\"msg_id\":3}")).errorMessage);
    }

    @Test
    public void tokenSessionAddressAndReset() throws Exception {
        connectBluetooth();
        // token.set echoes the value. msg_id 257 is then answered locally with param 42, so the
        // camera receives no request.
        assertEquals(42, call("token.set", 42).value);
        assertEquals(42, call("token.get", null).value);
        assertEquals("{\"rval\":0,\"msg_id\":257,\"param\":42}", call("device.send", bluetooth("{\"msg_id\":257}")).value);
        assertTrue(camera.requests.isEmpty());
        // Over Bluetooth the session address is empty. Over Wi-Fi it is the joined network's
        // address.
        assertEquals("", call("session.ip", bluetooth(null)).value);
        shadowOf(joinCameraWifi()).setInetAddress(InetAddress.getByName("10.1.2.3"));
        assertEquals("10.1.2.3", call("session.ip", request(Transport.wifi, SSID, null)).value);
        // reset takes the Bluetooth Classic status back to notScanning.
        assertEquals(true, call("reset", Transport.btClassic.getNumber()).value);
        assertEquals("notScanning", status(Transport.btClassic));
    }

    @Test
    public void notificationFollowsTheStatusAndOpensTheDeepLink() throws Exception {
        // The component is given as "package/class". A bare class name, as in the next call, fails
        // with errorCode "initialize".
        assertEquals(true, call("initialize", Initialization.newBuilder().setDeepLink("meldevio://dashcam")
                .setAndroidComponent("com.meldevio.connect/com.meldevio.connect.MainActivity").build().toByteArray()).value);
        assertEquals("initialize", call("initialize",
                Initialization.newBuilder().setAndroidComponent("MainActivity").build().toByteArray()).errorCode);
        assertEquals(true, call("showNotification", null).value);
        assertEquals("Not connected", notificationText());
        // The notification's content intent carries the deep link and component that initialize
        // stored.
        Intent open = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("meldevio://dashcam", open.getDataString());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        call("scan", Transport.ble.getNumber());
        // Once scanning starts, the notification text follows the new status.
        await(() -> notificationText().equals("Scanning for your dashcam…"));
        assertEquals(true, call("hideNotification", null).value);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(true, call("markForForeground", null).value);
        assertEquals("3.2.0", call("sweetblue.version", null).value);
        // The frequency is null before any network is joined. After joining, the set 5180 MHz is
        // returned.
        assertNull(call("wifi.frequency", null).value);
        shadowOf(joinCameraWifi()).setFrequency(5180);
        assertEquals(5180, call("wifi.frequency", null).value);
    }

    @Test
    public void bleScanLeavesOutADeviceOfAModelThisAppDoesNotKnow() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] known = {9, 0x09, 'N', 'E', 'X', 'T', 'B', 'A', 'S', 'E', 12, (byte) 0xFF, 0x43, 0x21, 2, 16, 1, 0x10, 0x27, 0, 0, 0, 1};
        byte[] unknown = known.clone();
        // The copy differs from known only at index 14. The device advertising it must be left out
        // while the other device is kept.
        unknown[14] = 9;
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("02:00:00:00:0D:C3"), ScanRecord.parseFromBytes(unknown), -40, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(DashcamStandIn.ADDRESS), ScanRecord.parseFromBytes(known), -50, 0));
        List<DashcamDevice> found = scan(Transport.ble, () -> { });
        assertEquals(1, found.size());
        assertEquals(DashcamStandIn.ADDRESS, found.get(0).getAddress());
    }

    @Test
    public void twoCallsBeforeTheServiceIsBoundAreBothAnswered() {
        // Both calls are sent before the service is bound. await fails if either reply never
        // comes.
        DartStandIn.Reply first = dart.call(NS + "methods", "token.get", null);
        DartStandIn.Reply second = dart.call(NS + "methods", "token.get", null);
        await(() -> first.done && second.done);
    }

    @Test
    public void clearingTheDeepLinkFromAFreshPreferencesInstanceRemovesTheStoredOne() {
        // Each from() call builds a new instance, so clearing with null must remove the link that
        // another instance stored.
        DashcamPreferences.Companion.from(app).setDeepLink(
                new kotlin.Pair<>(new ComponentName(app, MainActivity.class), Uri.parse("meldevio://dashcam")));
        DashcamPreferences.Companion.from(app).setDeepLink(null);
        assertNull(DashcamPreferences.Companion.from(app).getDeepLink());
    }

    @Test
    public void wifiConnectWithoutAPasswordUsesTheJoinedNetwork() throws Exception {
        connectBluetooth();
        joinCameraWifi();
        // A null command sends no password, and the phone is already on the camera's network.
        assertEquals(true, call("connect", request(Transport.wifi, SSID, null)).value);
        assertEquals("connected", status(Transport.wifi));
    }

    @Test
    @Config(shadows = PhoneHost.P2pChannel.class)
    public void wifiDirectConnectToASilentCameraFailsAndEndsIt() throws Exception {
        useAnAddressOfThisMachine();
        // The camera is closed and the peer is reported CONNECTED up front, so connect must reply
        // false and leave the status at notScanning.
        camera.close();
        peers(WifiP2pDevice.CONNECTED);
        // Discovery's retries, about 6 s, then ten socket attempts a second apart.
        assertEquals(false, dart.callAndWait(NS + "methods", "connect", request(Transport.wifiDirect, SSID, null), 30000).value);
        assertEquals("notScanning", status(Transport.wifiDirect));
    }

    /** The Wi-Fi Direct bridge looks for the phone's address on the camera's network, which is not loopback. */
    private static void useAnAddressOfThisMachine() throws Exception {
        // Sets the property for each up, non-loopback IPv4 address in turn, so the last one
        // enumerated wins. If there is none, the loopback value from start() stays.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (nic.isUp() && !nic.isLoopback() && address instanceof Inet4Address) {
                    System.setProperty("dashcam.wifi.address", address.getHostAddress());
                }
            }
        }
    }
}
