/*
 * Stores reconnection data in the private SharedPreferences file named DashcamConnection. Every
 * instance from from() reads and writes that same file, so state is shared without keeping an
 * object around. It holds numeric handles, the last device per transport as Base64 of the device's
 * serialized bytes, a pending deep link split over three keys, and per-address unpair marks.
 * Writes use apply(), so the in-memory value changes at once and the disk is updated in the
 * background.
 */
package com.meldevio.dashcam

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.meldevio.plugins.dashcam.Dashcam
import com.meldevio.plugins.dashcam.Enumerations
import timber.log.Timber

/**
 * Holder for preferences for reconnecting an existing connection.
 */
class DashcamPreferences private constructor(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("DashcamConnection", Context.MODE_PRIVATE)

    /**
     * Reads -1 when the key was never written, as do the three handle properties below.
     */
    var dispatcherHandle: Long
        get() = preferences.getLong(PREF_KEY_DISPATCHER_HANDLE, -1)
        set(value) {
            preferences.edit().putLong(PREF_KEY_DISPATCHER_HANDLE, value).apply()
        }

    var reconnectCallbackOnCreateHandle: Long
        get() = preferences.getLong(PREF_KEY_RECONNECT_CALLBACK_HANDLE_ON_CREATE, -1)
        set(value) {
            preferences.edit()
                .putLong(PREF_KEY_RECONNECT_CALLBACK_HANDLE_ON_CREATE, value)
                .apply()
        }

    var reconnectCallbackOnResumeHandle: Long
        get() = preferences.getLong(PREF_KEY_RECONNECT_CALLBACK_HANDLE_ON_RESUME, -1)
        set(value) {
            preferences.edit()
                .putLong(PREF_KEY_RECONNECT_CALLBACK_HANDLE_ON_RESUME, value)
                .apply()
        }

    var reconnectCallbackOnPauseHandle: Long
        get() = preferences.getLong(PREF_KEY_RECONNECT_CALLBACK_HANDLE_ON_PAUSE, -1)
        set(value) {
            preferences.edit()
                .putLong(PREF_KEY_RECONNECT_CALLBACK_HANDLE_ON_PAUSE, value)
                .apply()
        }

    fun lastDevice(transport: Enumerations.Transport): Dashcam.DashcamDevice? {
        val field = prefLastDevice(transport)
        // A missing key returns null without touching the file.
        val base64 = preferences.getString(field, null) ?: return null
        return try {
            Dashcam.DashcamDevice.parseFrom(Base64.decode(base64, Base64.NO_WRAP))
        } catch (e: Exception) {
            Timber.e(
                e,
                "While parsing $field - ignoring the error (removing the value, though) and returning null."
            )
            removeLastDevice(transport)
            return null
        }
    }

    fun removeLastDevice(transport: Enumerations.Transport) {
        preferences.edit().remove(prefLastDevice(transport)).apply()
    }

    fun rememberDevice(transport: Enumerations.Transport, device: Dashcam.DashcamDevice) {
        val encoded = Base64.encodeToString(device.toByteArray(), Base64.NO_WRAP)
        preferences.edit().putString(prefLastDevice(transport), encoded).apply()
    }

    // Pending notification data.
    var deepLink: Pair<ComponentName, Uri>? = null
        get() {
            // The link counts only when all three keys are present; any missing one yields null.
            val pkg = preferences.getString(PREF_INTENT_PKG, null)
            val cls = preferences.getString(PREF_INTENT_CLS, null)
            val uri = preferences.getString(PREF_INTENT_URI, null)
            return if (pkg != null && cls != null && uri != null) {
                Pair(ComponentName(pkg, cls), Uri.parse(uri))
            } else {
                null
            }
        }
        set(value) {
            // Compared with the stored link, as the field starts as null on each new instance.
            if (deepLink == value) return

            field = value
            // Setting null stores null package and class names, which removes those keys, while
            // the URI key receives the text "null"; the getter then returns null because package
            // and class are gone.
            preferences.edit()
                .putString(PREF_INTENT_PKG, field?.first?.packageName)
                .putString(PREF_INTENT_CLS, field?.first?.className)
                .putString(PREF_INTENT_URI, field?.second.toString())
                .apply()
        }

    /**
     * Addresses never marked read false; marking with false stores false rather than deleting the
     * key.
     */
    fun isDeviceMarkedForUnpair(address: String): Boolean {
        return preferences.getBoolean("$address.manually-unpaired", false)
    }

    fun markDeviceForUnpairing(address: String, yesNo: Boolean) {
        preferences.edit().putBoolean("$address.manually-unpaired", yesNo).apply()
    }

    companion object {
        /**
         * Returns a fresh wrapper on each call; the data lives in the preferences file, not in the
         * instance.
         */
        fun from(context: Context): DashcamPreferences {
            return DashcamPreferences(context)
        }

        private const val PREF_INTENT_PKG = "content_intent_pkg"
        private const val PREF_INTENT_CLS = "content_intent_cls"
        private const val PREF_INTENT_URI = "content_intent_uri"
        private const val PREF_KEY_DISPATCHER_HANDLE = "dispatcher_handle"
        private const val PREF_KEY_RECONNECT_CALLBACK_HANDLE_ON_CREATE =
            "reconnect_callback_handle_on_create"
        private const val PREF_KEY_RECONNECT_CALLBACK_HANDLE_ON_RESUME =
            "reconnect_callback_handle_on_resume"
        private const val PREF_KEY_RECONNECT_CALLBACK_HANDLE_ON_PAUSE =
            "reconnect_callback_handle_on_pause"

        private fun prefLastDevice(transport: Enumerations.Transport): String {
            // For example, transport btClassic gives the key pref_last_device_connected.btClassic,
            // so each transport keeps its own last device.
            return "pref_last_device_connected." + transport.name
        }
    }
}
