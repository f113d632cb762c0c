/*
 * Handles broadcasts from the background BLE scan and decides whether to hand the remembered
 * classic-Bluetooth device to DashcamConnectionService. Each delivery first stops the scan. It
 * then requires the remembered device to still be bonded or marked for re-bonding, its address to
 * appear in the results, and that it was not already forwarded. Only then is the service started
 * with the original extras plus a bonding flag. The shared lastHandledResult is reset by
 * BackgroundScanHandler.startBackgroundScan, so each new scan can forward the device once.
 */
package com.meldevio.dashcam

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.meldevio.plugins.dashcam.Enumerations
import timber.log.Timber

class BackgroundResultReceiver : BroadcastReceiver() {

  // Address of the last device forwarded to the service.
  companion object {
    private var lastHandledResult: String? = null

    fun clearLastHandledResult() {
      lastHandledResult = null
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    val bluetoothManager =
      context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val adapter = bluetoothManager.adapter
    if (!adapter.isEnabled) {
      Timber.d("Bluetooth is disabled, ignoring scan result.")
      return
    }

    // The scan is stopped before any check, so even a result rejected below ends the scan until
    // startBackgroundScan runs again.
    BackgroundScanHandler.cancelBackgroundScan(
      context, BackgroundScanHandler.getBackgroundDiscoveryIntent(context)
    )

    val pref = DashcamPreferences.from(context)
    val lastConnectedDevice = pref.lastDevice(Enumerations.Transport.btClassic)
    if (lastConnectedDevice == null) {
      Timber.d("Did not remember this device in the records.")
      return
    }

    val lastConnected = bluetoothManager.adapter.getRemoteDevice(lastConnectedDevice.address)

    var wantBond = false
    // A device that lost its bond is reconnected with bonding only when it was marked for
    // unpairing; the mark is cleared so this happens once.
    if (lastConnected.bondState != BluetoothDevice.BOND_BONDED) {
      Timber.d("The device is not bonded anymore:")
      if (pref.isDeviceMarkedForUnpair(lastConnectedDevice.address)) {
        Timber.d(" - The device was marked for unpairing, therefore connecting.")
        pref.markDeviceForUnpairing(lastConnectedDevice.address, false)
        wantBond = true
      } else {
        Timber.d(" - genuine unpairing initiated by the user, forgetting it.")
        pref.removeLastDevice(Enumerations.Transport.btClassic)
        return
      }
    }

    // Get all scanResults, not just last connected device
    val scanResults = try {
      BackgroundScanHandler.extractDevicesFromIntent(context, intent)
    } catch (e: Throwable) {
      Timber.e(e, "Error while receiving scan results.")
      return
    }

    // For example, remembered address AA with results for AA and BB leaves one match, while
    // results for BB alone end here.
    val matchingResults = scanResults.filter { it.address == lastConnectedDevice.address }
    if (matchingResults.isEmpty()) {
      Timber.d("Scan results did not contain the last remembered BTc device")
      return
    }

    // Don't forward the same BTc MAC multiple times.
    if (lastHandledResult == lastConnectedDevice.address) {
      return
    }
    lastHandledResult = lastConnectedDevice.address

    // Forward the last connected device to the service.
    val serviceIntent = Intent(context, DashcamConnectionService::class.java)
    serviceIntent.action = DashcamConnectionService.ACTION_BLE_DEVICE_DISCOVERED
    serviceIntent.putExtras(intent.extras ?: Bundle())
    serviceIntent.putExtra(DashcamConnectionService.EXTRA_WITH_BONDING, wantBond)
    // A non-null binder is taken to mean the service is already running, so it gets a plain start
    // without the foreground request.
    if (DashcamConnectionService.binder != null) {
      context.startService(serviceIntent)
    } else {
      // Launch the service only if it's not already started.
      serviceIntent.putExtra(DashcamConnectionService.EXTRA_FOREGROUND_REQUESTED, true)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(serviceIntent)
      } else {
        context.startService(serviceIntent)
      }
    }
  }
}
