/*
 * Passed to scan to choose between user-interface and background scanning.
 */
package com.meldevio.dashcam.connection

enum class ScanPriority {
    UserInterface,
    Background
}
