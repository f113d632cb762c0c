/*
 * Keeps the latest state value and publishes it, converted by mapper, on a Flutter EventChannel.
 * Each update goes to the current listener, and a new listener immediately receives the stored
 * value, so subscribers do not wait for the next change.
 */
package com.meldevio.dashcam

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class CombinedSink<T, A>(private val name: String, value: T, private val mapper: (T) -> A) {
    private var value: T = value

    private var eventSink: EventChannel.EventSink? = null

    private val streamHandler = object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            eventSink = events
            update(value)
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }
    }

    fun update(value: T) {
        this.value = value
        eventSink?.success(mapper(value))
    }

    fun value(): T {
        return value
    }

    fun current(): A {
        return mapper(value)
    }

    fun registerWith(messenger: BinaryMessenger) {
        EventChannel(messenger, name).setStreamHandler(streamHandler)
    }
}
