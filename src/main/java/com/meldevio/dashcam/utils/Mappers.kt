/*
 * Translates BLE client readiness states and scan failure reason codes into dashcam error values.
 * Both functions sit in the companion object, so callers use them without an instance, and neither
 * keeps any state.
 */
package com.meldevio.dashcam.utils

import com.meldevio.plugins.dashcam.Dashcam
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.exceptions.BleScanException

import timber.log.Timber

/**
 * Maps BLE client states and scan failure reasons to dashcam errors.
 */
internal class Mappers {
    companion object {
        /**
         * The when is an expression over the state enum, so it must cover every constant; READY is
         * the one case that yields null, meaning there is no error to report.
         */
        fun mapRxBleStateError(state: RxBleClient.State) : Dashcam.DashcamError? {
            return when (state) {
                RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> Dashcam.DashcamError.bluetoothNotSupported
                RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> Dashcam.DashcamError.locationPermissionMissing
                RxBleClient.State.BLUETOOTH_NOT_ENABLED -> Dashcam.DashcamError.bluetoothNotEnabled
                RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> Dashcam.DashcamError.locationServicesDisabled
                RxBleClient.State.READY -> null
            }
        }

        /**
         * The reason is a plain Int, so the else branch catches any code not listed; only four
         * codes map to something other than bluetoothNotSupported.
         */
        fun mapBleScanExceptionReason(reason: Int) : Dashcam.DashcamError {
            return when (reason) {
                // Failing to start and being disabled both come back as bluetoothNotEnabled.
                BleScanException.BLUETOOTH_CANNOT_START, BleScanException.BLUETOOTH_DISABLED -> Dashcam.DashcamError.bluetoothNotEnabled
                BleScanException.BLUETOOTH_NOT_AVAILABLE -> Dashcam.DashcamError.bluetoothNotSupported
                BleScanException.LOCATION_PERMISSION_MISSING -> Dashcam.DashcamError.locationPermissionMissing
                BleScanException.LOCATION_SERVICES_DISABLED -> Dashcam.DashcamError.locationServicesDisabled
                BleScanException.SCAN_FAILED_ALREADY_STARTED,
                BleScanException.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED,
                BleScanException.SCAN_FAILED_INTERNAL_ERROR,
                BleScanException.SCAN_FAILED_FEATURE_UNSUPPORTED,
                BleScanException.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> {
                    // Only these two branches write the reason code to the log; each still returns
                    // bluetoothNotSupported, as the silent else branch does.
                    Timber.e("This is actually a internal error: $reason")
                    Dashcam.DashcamError.bluetoothNotSupported
                }
                BleScanException.UNDOCUMENTED_SCAN_THROTTLE, BleScanException.UNKNOWN_ERROR_CODE -> {
                    Timber.e("This is actually a internal error: $reason")
                    Dashcam.DashcamError.bluetoothNotSupported
                }
                else -> Dashcam.DashcamError.bluetoothNotSupported
            }
        }
    }
}
