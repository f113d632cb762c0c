/*
 * Maps a Bluetooth device name prefix to a dashcam model. A null name or an unknown prefix logs a
 * warning and falls back to series322.
 */
package com.meldevio.dashcam.utils

import android.bluetooth.BluetoothDevice

import com.meldevio.plugins.dashcam.Dashcam

import timber.log.Timber

fun BluetoothDevice.toDashcamModel() : Dashcam.DashcamModel
{
    // The comparison is case-sensitive and the prefixes have no separator after "Nextbase". For
    // example, "Nextbase622GW-1A" gives series622.
    return if(name?.startsWith("Nextbase322GW") == true)
    {
        Dashcam.DashcamModel.series322
    }
    else if(name?.startsWith("Nextbase422GW") == true)
    {
        Dashcam.DashcamModel.series422
    }
    else if(name?.startsWith("Nextbase522GW") == true)
    {
        Dashcam.DashcamModel.series522
    }
    else if(name?.startsWith("Nextbase622GW") == true)
    {
        Dashcam.DashcamModel.series622
    }
    else
    {
        Timber.w("Unknown BT device name, returning 322")

        Dashcam.DashcamModel.series322
    }
}
