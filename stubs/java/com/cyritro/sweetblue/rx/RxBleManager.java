// Stand-in for the SweetBlue library (not served by any registry): the manager, a plain layer
// over Android's Bluetooth API. One instance per process; LE scan results become discovery
// events; devices wrap BluetoothAdapter.getRemoteDevice. The API key is not checked.
package com.cyritro.sweetblue.rx;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.cyritro.sweetblue.ScanFilter;
import com.cyritro.sweetblue.ScanOptions;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RxBleManager {
    private static RxBleManager instance;

    private final Context context;
    /** Devices seen by a scan or made by newDevice, by MAC. */
    private final Map<String, RxBleDevice> devices = new ConcurrentHashMap<>();
    /** Emits on shutdown, which ends running scans and state streams. */
    private final PublishSubject<Boolean> shutdownSignal = PublishSubject.create();

    private RxBleManager(Context context) {
        this.context = context;
    }

    public static synchronized RxBleManager createInstance(Context context, RxBleManagerConfig config, String apiKey) {
        if (instance == null) {
            instance = new RxBleManager(context.getApplicationContext());
        }
        return instance;
    }

    /** The instance of createInstance; null before it and after shutdown. */
    public static synchronized RxBleManager get(Context context) {
        return instance;
    }

    /** Ends running scans and state streams; the next createInstance makes a new manager. */
    public void shutdown() {
        shutdownSignal.onNext(true);
        synchronized (RxBleManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * An LE scan while subscribed (low-latency mode when high priority, else low-power). Each
     * result the filter acknowledges is an event: a discovery on the first sight of its MAC, a
     * rediscovery afterwards.
     */
    public Observable<RxDiscoveryEvent> scan(ScanOptions options) {
        return Observable.<RxDiscoveryEvent>create(emitter -> {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    String mac = result.getDevice().getAddress();
                    ScanRecord record = result.getScanRecord();
                    ScanFilter filter = options.getScanFilter();
                    if (filter != null && filter.onEvent(new ScanFilter.ScanEvent(
                            mac, record == null ? null : record.getDeviceName())) != ScanFilter.Please.acknowledge()) {
                        return;
                    }
                    RxBleDevice device = devices.get(mac);
                    boolean discovered = device == null;
                    if (discovered) {
                        device = new RxBleDevice(context, mac, result.getDevice());
                        devices.put(mac, device);
                    }
                    device.scanRecord = record == null ? null : record.getBytes();
                    emitter.onNext(new RxDiscoveryEvent(device, result.getRssi(), discovered));
                }

                @Override
                public void onScanFailed(int errorCode) {
                    emitter.onError(new IllegalStateException("LE scan failed: " + errorCode));
                }
            };
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(options.isHighPriority() ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
            scanner.startScan(null, settings, callback);
            emitter.setCancellable(() -> scanner.stopScan(callback));
        }).takeUntil(shutdownSignal);
    }

    /** The Bluetooth adapter states (BluetoothAdapter.STATE_*) the system broadcasts. */
    public Observable<Integer> observeMgrStateEvents() {
        return Observable.<Integer>create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    emitter.onNext(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                }
            };
            context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
        }).takeUntil(shutdownSignal);
    }

    /** Clears the SharedPreferences file of that name. */
    public void clearSharedPreferences(String name) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * A fresh device for the MAC, remembered for getDevice. The null device when there is no
     * adapter, the MAC is malformed, or location is not enabled for scanning.
     */
    public RxBleDevice newDevice(String macAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(macAddress) || !isLocationEnabledForScanning()) {
            return new RxBleDevice(context, macAddress, null);
        }
        RxBleDevice device = new RxBleDevice(context, macAddress, adapter.getRemoteDevice(macAddress));
        devices.put(macAddress, device);
        return device;
    }

    /** The device this manager knows for the MAC, else the null device. */
    public RxBleDevice getDevice(String macAddress) {
        RxBleDevice device = devices.get(macAddress);
        return device != null ? device : new RxBleDevice(context, macAddress, null);
    }

    /** Whether the GPS or the network location provider is enabled. */
    public boolean isLocationEnabledForScanning_byOsServices() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Location services on, and a location permission granted. */
    public boolean isLocationEnabledForScanning() {
        return isLocationEnabledForScanning_byOsServices()
                && (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
