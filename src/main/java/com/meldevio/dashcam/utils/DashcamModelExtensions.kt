/*
 * Maps a Wi-Fi SSID to a dashcam model by checking known prefixes, first the space-separated forms
 * and then the underscore-separated ones. Any other SSID logs a warning and falls back to
 * series322.
 */
package com.meldevio.dashcam.utils

import com.meldevio.plugins.dashcam.Dashcam

import java.util.Locale

import timber.log.Timber

/*
 * Matches the notion of DashcamModel to SSID
 *
 * Example SSIDs would be:
 * - Nextbase 422GW-5486
 * - Nextbase_522GW-B0D2
 * - Nextbase_622GW-20EF
 */
fun dashcamModelBySsid(ssid: String): Dashcam.DashcamModel
{
    // Upper-casing with Locale.ROOT makes the match case-insensitive and independent of the device
    // locale. For example, "Nextbase_522GW-B0D2" becomes "NEXTBASE_522GW-B0D2" and matches the
    // underscore 522 branch.
    return if (ssid.uppercase(Locale.ROOT).startsWith("NEXTBASE 322GW"))
    {
        Dashcam.DashcamModel.series322
    }
    else if (ssid.uppercase(Locale.ROOT).startsWith("NEXTBASE 422GW"))
    {
        Dashcam.DashcamModel.series422
    }
    else if (ssid.uppercase(Locale.ROOT).startsWith("NEXTBASE 522GW"))
    {
        Dashcam.DashcamModel.series522
    }
    else if (ssid.uppercase(Locale.ROOT).startsWith("NEXTBASE 622GW"))
    {
        Dashcam.DashcamModel.series622
    }
    else if (ssid.uppercase(Locale.ROOT).startsWith("NEXTBASE_322GW"))
    {
        Dashcam.DashcamModel.series322
    }
    else if (ssid.uppercase(Locale.ROOT).startsWith("NEXTBASE_422GW"))
    {
        Dashcam.DashcamModel.series422
    }
    else if (ssid.uppercase(Locale.ROOT).startsWith("NEXTBASE_522GW"))
    {
        Dashcam.DashcamModel.series522
    }
    else if (ssid.uppercase(Locale.ROOT).startsWith("NEXTBASE_622GW"))
    {
        Dashcam.DashcamModel.series622
    }
    else
    {
        Timber.w("Unknown SSID: $ssid, just returning series322.")

        Dashcam.DashcamModel.series322
    }
}
