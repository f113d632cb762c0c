package com.meldevio.dashcam.connection.classic

import android.bluetooth.BluetoothDevice
import java.util.Locale

fun BluetoothDevice.isNextbaseDevice(): Boolean {
    // The address prefix is evaluated but does not decide the result; only the name does
    address.replace(":", "")
        .uppercase(Locale.ROOT)
        .startsWith("28EDE0")

    // The whole name must match. "Nextbase322GW-1a2b" passes, but uppercase hex such as "-1A2B"
    // fails, and so does a device whose name is not known.
    return name?.matches(Regex("Nextbase[3-6]22GW-[0-9a-f]{4}")) == true
}
