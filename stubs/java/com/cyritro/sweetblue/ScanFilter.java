// Stand-in for the SweetBlue library (not served by any registry): decides per LE scan result
// whether it becomes a discovery event.
package com.cyritro.sweetblue;

import java.util.Locale;

public interface ScanFilter {

    Please onEvent(ScanEvent scanEvent);

    final class ScanEvent {
        private final String macAddress;
        private final String name;

        /** name: the advertised device name, or null when none was advertised. */
        public ScanEvent(String macAddress, String name) {
            this.macAddress = macAddress;
            this.name = name;
        }

        public String macAddress() {
            return macAddress;
        }

        /** The advertised name trimmed and in lower case; empty when there is none. */
        public String name_normalized() {
            return name == null ? "" : name.trim().toLowerCase(Locale.US);
        }
    }

    final class Please {
        private static final Please ACKNOWLEDGE = new Please();
        private static final Please IGNORE = new Please();

        private Please() {
        }

        public static Please acknowledge() {
            return ACKNOWLEDGE;
        }

        public static Please ignore() {
            return IGNORE;
        }
    }
}
