/*
 * Builds DashcamConnectionStatus values for each connection state. Every one is stamped with the
 * current time. The connecting and connected variants attach the device, and the error variant
 * attaches it when one is given.
 */
package com.meldevio.dashcam.utils

import com.meldevio.plugins.dashcam.Dashcam
import com.meldevio.plugins.dashcam.Enumerations

import java.util.Calendar

fun connectionScanning(): Dashcam.DashcamConnectionStatus
{
    // Multiplying timeInMillis by 1000 gives microseconds since the epoch, so 1,500 ms becomes
    // 1,500,000.
    return Dashcam.DashcamConnectionStatus.newBuilder()
        .setStatus(Enumerations.Status.scanning)
        .setTimestamp(Calendar.getInstance().timeInMillis * 1000)
        .build()
}

fun connectionConnecting(device: Dashcam.DashcamDevice): Dashcam.DashcamConnectionStatus
{
    return Dashcam.DashcamConnectionStatus.newBuilder()
        .setStatus(Enumerations.Status.connecting)
        .setDevice(device)
        .setTimestamp(Calendar.getInstance().timeInMillis * 1000)
        .build()
}

fun connectionConnected(device: Dashcam.DashcamDevice): Dashcam.DashcamConnectionStatus
{
    return Dashcam.DashcamConnectionStatus.newBuilder()
        .setStatus(Enumerations.Status.connected)
        .setDevice(device)
        .setTimestamp(Calendar.getInstance().timeInMillis * 1000)
        .build()
}

fun connectionNotScanning(): Dashcam.DashcamConnectionStatus
{
    return Dashcam.DashcamConnectionStatus.newBuilder()
        .setStatus(Enumerations.Status.notScanning)
        .setTimestamp(Calendar.getInstance().timeInMillis * 1000)
        .build()
}

/**
 * device defaults to null, and setDevice is called only when a device is passed. Otherwise the
 * device field stays unset in the built status.
 */
fun connectionError(error: Dashcam.DashcamError, device: Dashcam.DashcamDevice? = null): Dashcam.DashcamConnectionStatus
{
    val builder = Dashcam.DashcamConnectionStatus.newBuilder()
        .setStatus(Enumerations.Status.connectionError)
        .setError(error)
        .setTimestamp(Calendar.getInstance().timeInMillis * 1000)

    if(device != null)
    {
        builder.setDevice(device)
    }

    return builder.build()
}
