package com.meldevio.dashcam.utils

import com.meldevio.plugins.dashcam.Dashcam
import com.polidea.rxandroidble2.RxBleClient

import timber.log.Timber

/**
 * Maps BLE client states and scan failure reasons to dashcam errors.
 */
internal class Mappers {
    companion object {
        fun mapRxBleStateError(state: RxBleClient.State) : Dashcam.DashcamError? {
            return when (state) {
                RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> Dashcam.DashcamError.bluetoothNotSupported
                RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> Dashcam.DashcamError.locationPermissionMissing
                RxBleClient.State.BLUETOOTH_NOT_ENABLED -> Dashcam.DashcamError.bluetoothNotEnabled
                RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> Dashcam.DashcamError.locationServicesDisabled
                // READY means no error. The when covers every enum value, so a new state will not
                // compile until it is mapped.
                RxBleClient.State.READY -> null
            }
        }

        fun mapBleScanExceptionReason(reason: Int) : Dashcam.DashcamError {
            return when (reason) {
                0, 1 -> Dashcam.DashcamError.bluetoothNotEnabled
                2 -> Dashcam.DashcamError.bluetoothNotSupported
                3 -> Dashcam.DashcamError.locationPermissionMissing
                4 -> Dashcam.DashcamError.locationServicesDisabled
                // These codes and the two highest Int values are only logged as internal errors.
                // They still report bluetoothNotSupported, the same as unlisted codes.
                5, 6, 7, 8, 9 -> {
                    Timber.e("This is actually a internal error: $reason")
                    Dashcam.DashcamError.bluetoothNotSupported
                }
                Int.MAX_VALUE - 1, Int.MAX_VALUE -> {
                    Timber.e("This is actually a internal error: $reason")
                    Dashcam.DashcamError.bluetoothNotSupported
                }
                else -> Dashcam.DashcamError.bluetoothNotSupported
            }
        }
    }
}
