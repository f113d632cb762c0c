/*
 * Receives method calls from Dart on the plugin's method channel and, for "init", saves a Dart
 * callback handle in private shared preferences. SyncService later reads that handle from the same
 * PREFS file under CALLBACK_DISPATCHER_HANDLE_KEY to start its background Dart entry point, so
 * "init" has to run before that service is created.
 */
package com.meldevio.firmwareupdate

import android.content.Context
import android.util.Log

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

import java.util.ArrayList

/** Plugin method host that stores the background callback dispatcher handle.  */
class FirmwareUpdatePlugin(private val context: Context): MethodCallHandler {

  companion object {
    const val CALLBACK_DISPATCHER_HANDLE_KEY = "callback_dispatcher_handle"
    const val CALLBACK_HANDLE_KEY = "callback_handle"
    const val WM_CONFIG_VERSION_KEY = "wm_config_version"
    const val WM_CONFIG_VERSION = 1
    const val PREFS = "firmware_update_prefs"

    private const val NS = "plugins.meldevio.com/firmware_update"
    private const val TAG = "FirmwareUpdatePlugin"

    /**
     * Builds the plugin with the registrar's context and binds it to the "$NS/methods" channel on
     * the registrar's messenger.
     */
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      val context = registrar.context()
      val plugin = FirmwareUpdatePlugin(context)
      val messenger: BinaryMessenger = registrar.messenger()
      val channel = MethodChannel(messenger, "$NS/methods")
      channel.setMethodCallHandler(plugin)
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d("FW", call.method)
    // Only "init" is handled and answers true once the handle is stored; any other method name
    // gets notImplemented.
    when(call.method) {
      "init" -> {
        // Pass in the callback we get from Flutter land. (Dart's top-level function or static method)
        val args = call.arguments as ArrayList<*>
        initializeService(args)
        result.success(true)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  private fun initializeService(args: ArrayList<*>) {
    // The first argument is the handle; apply() updates the preferences in memory at once and
    // writes them to disk in the background.
    val callbackHandle = args[0] as Long
    context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(CALLBACK_DISPATCHER_HANDLE_KEY, callbackHandle)
            .apply()
  }
}
