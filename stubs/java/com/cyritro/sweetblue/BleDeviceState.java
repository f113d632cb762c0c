// Stand-in for the SweetBlue library (not served by any registry): device states as bits of
// RxBleDevice.getStateMask(), which here follows the system bond state.
package com.cyritro.sweetblue;

public enum BleDeviceState {
    UNBONDED, BONDING, BONDED;

    public int bit() {
        return 1 << ordinal();
    }
}
