/*
 * Closed set of outcomes for a discovered device: one to bond with, one ready to use, or nothing.
 */
package com.meldevio.dashcam

import com.meldevio.plugins.dashcam.Dashcam

sealed class BackgroundDiscoveryResult {
    class ShouldBond(val device: Dashcam.DashcamDevice) : BackgroundDiscoveryResult()
    class Ok(val device: Dashcam.DashcamDevice): BackgroundDiscoveryResult()
    object Ignore: BackgroundDiscoveryResult()
}
