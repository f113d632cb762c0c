// Stand-in for the SweetBlue library (not served by any registry): the plain device behind an
// RxBleDevice; callers read only its MAC address.
package com.cyritro.sweetblue;

public class BleDevice {
    private final String macAddress;

    public BleDevice(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
