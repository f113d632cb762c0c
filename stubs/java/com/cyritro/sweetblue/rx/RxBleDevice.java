// Stand-in for the SweetBlue library (not served by any registry): a device over Android's
// BluetoothDevice. The null device (isNull()) has no BluetoothDevice behind it.
package com.cyritro.sweetblue.rx;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyritro.sweetblue.BleDevice;
import com.cyritro.sweetblue.BleDeviceState;
import com.cyritro.sweetblue.BondListener.BondEvent;
import com.cyritro.sweetblue.BondListener.Status;
import com.cyritro.sweetblue.rx.exception.BondException;

import io.reactivex.Single;

public class RxBleDevice {
    private final Context context;
    private final BleDevice bleDevice;
    private final BluetoothDevice nativeDevice;
    /** The raw advertisement of the latest scan sighting, set by RxBleManager; null before any. */
    byte[] scanRecord;

    RxBleDevice(Context context, String macAddress, BluetoothDevice nativeDevice) {
        this.context = context;
        this.bleDevice = new BleDevice(macAddress);
        this.nativeDevice = nativeDevice;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public boolean isNull() {
        return nativeDevice == null;
    }

    public BluetoothDevice getNative() {
        return nativeDevice;
    }

    /** The bit of the current system bond state; 0 for the null device. */
    public int getStateMask() {
        if (nativeDevice == null) {
            return 0;
        }
        switch (nativeDevice.getBondState()) {
            case BluetoothDevice.BOND_BONDED:
                return BleDeviceState.BONDED.bit();
            case BluetoothDevice.BOND_BONDING:
                return BleDeviceState.BONDING.bit();
            default:
                return BleDeviceState.UNBONDED.bit();
        }
    }

    /**
     * Starts bonding with createBond() and succeeds when the bond-state broadcast reports
     * BOND_BONDED. Fails with a BondException: ALREADY_BONDING_OR_BONDED when the device is not in
     * BOND_NONE, FAILED_IMMEDIATELY for the null device or a refused createBond(),
     * FAILED_EVENTUALLY when the state falls back to BOND_NONE.
     */
    public Single<BondEvent> bond() {
        String mac = bleDevice.getMacAddress();
        return Single.create(emitter -> {
            if (nativeDevice == null) {
                emitter.onError(new BondException(new BondEvent(mac, Status.FAILED_IMMEDIATELY)));
                return;
            }
            if (nativeDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                emitter.onError(new BondException(new BondEvent(mac, Status.ALREADY_BONDING_OR_BONDED)));
                return;
            }
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null || !mac.equals(device.getAddress())) {
                        return;
                    }
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    if (state == BluetoothDevice.BOND_BONDED) {
                        emitter.onSuccess(new BondEvent(mac, Status.SUCCESS));
                    } else if (state == BluetoothDevice.BOND_NONE) {
                        emitter.onError(new BondException(new BondEvent(mac, Status.FAILED_EVENTUALLY)));
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
            if (!nativeDevice.createBond()) {
                emitter.onError(new BondException(new BondEvent(mac, Status.FAILED_IMMEDIATELY)));
            }
        });
    }
}
