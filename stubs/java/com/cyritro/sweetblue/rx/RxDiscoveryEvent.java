// Stand-in for the SweetBlue library (not served by any registry): one LE scan sighting that
// passed the scan filter.
package com.cyritro.sweetblue.rx;

public class RxDiscoveryEvent {
    private final RxBleDevice device;
    private final int rssi;
    private final boolean discovered;

    /** discovered: the manager sees this MAC for the first time; otherwise it is a rediscovery. */
    RxDiscoveryEvent(RxBleDevice device, int rssi, boolean discovered) {
        this.device = device;
        this.rssi = rssi;
        this.discovered = discovered;
    }

    public RxBleDevice device() {
        return device;
    }

    public String macAddress() {
        return device.getBleDevice().getMacAddress();
    }

    public boolean wasDiscovered() {
        return discovered;
    }

    public boolean wasRediscovered() {
        return !discovered;
    }

    public int rssi() {
        return rssi;
    }
}
