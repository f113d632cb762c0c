/*
 * Sends text to a Flutter EventChannel and buffers it while no listener is attached. Text added
 * without a listener is concatenated and delivered as one event when a listener subscribes. With a
 * listener present, add sends the whole buffer at once and empties it.
 */
package com.meldevio.dashcam

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import timber.log.Timber

class CachingSink(private val name: String) {
    private var value = ""
    private var eventSink: EventChannel.EventSink? = null
    private var stateChannel: EventChannel? = null

    private val streamHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            Timber.d("$name: onListen")
            eventSink = events
            if (value.isNotEmpty()) {
                events?.success(value)
                value = ""
            }
        }

        override fun onCancel(arguments: Any?) {
            Timber.d("$name: onCancel")
            eventSink = null
        }
    }

    fun add(value: String) {
        this.value += value
        // Adding an empty string never flushes, even with text waiting; for example, add("a") then
        // add("b") with no listener yields one later event "ab".
        if (value.isNotEmpty() && eventSink != null) {
            eventSink?.success(this.value)
            this.value = ""
        }
    }

    fun registerWith(messenger: BinaryMessenger) {
        stateChannel = EventChannel(messenger, name).apply { setStreamHandler(streamHandler) }
    }

    fun release() {
        stateChannel?.setStreamHandler(null)
        stateChannel = null
    }
}
