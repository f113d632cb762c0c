// Stand-in for the SweetBlue library (not served by any registry): the outcome of
// RxBleDevice.bond(), as a status inside a bond event.
package com.cyritro.sweetblue;

public interface BondListener {

    enum Status {
        SUCCESS,
        /** The system already has the device bonded or bonding; callers count this as success. */
        ALREADY_BONDING_OR_BONDED,
        /** No device to bond, or the system refused to start bonding. */
        FAILED_IMMEDIATELY,
        /** Bonding started and the bond state fell back to none. */
        FAILED_EVENTUALLY
    }

    final class BondEvent {
        private final String macAddress;
        private final Status status;

        public BondEvent(String macAddress, Status status) {
            this.macAddress = macAddress;
            this.status = status;
        }

        public Status status() {
            return status;
        }

        @Override
        public String toString() {
            return "BondEvent(" + macAddress + ", " + status + ")";
        }
    }
}
