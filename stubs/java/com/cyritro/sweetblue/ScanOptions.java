// Stand-in for the SweetBlue library (not served by any registry): what RxBleManager.scan runs
// with: the filter, and high priority (low-latency scan mode) or not (low-power scan mode).
package com.cyritro.sweetblue;

public class ScanOptions {
    private ScanFilter scanFilter;
    private boolean highPriority;

    public ScanOptions withScanFilter(ScanFilter scanFilter) {
        this.scanFilter = scanFilter;
        return this;
    }

    public ScanOptions asHighPriority(boolean highPriority) {
        this.highPriority = highPriority;
        return this;
    }

    public ScanFilter getScanFilter() {
        return scanFilter;
    }

    public boolean isHighPriority() {
        return highPriority;
    }
}
