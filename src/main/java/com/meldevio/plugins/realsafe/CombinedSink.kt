/*
 * Keeps a current value and pushes its mapped form to every sink listening on one named Flutter
 * event channel. registerWith must run before unregister, because stateChannel is lateinit and is
 * only set there. When a listener subscribes, update is re-run with the stored value, so every
 * listener, the new one included, gets the current state.
 */
package com.meldevio.plugins.realsafe

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class CombinedSink<T, A> (private val name: String, private var value: T, private val mapper: (T)-> A) {
    private lateinit var stateChannel: EventChannel
    private var allEventSinks: MutableList<EventChannel.EventSink?> = ArrayList()

    private val streamHandler = object: EventChannel.StreamHandler {
        var sink: EventChannel.EventSink? = null

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            sink = events
            allEventSinks.add(events)
            update(value)
        }

        override fun onCancel(arguments: Any?) {
            sink?.let {
                allEventSinks.remove(it)
            }
        }
    }

    fun update(value: T) {
        this.value = value
        allEventSinks.forEach {
            it?.success(mapper(value))
        }
    }

    /**
     * Sends rawValue without the mapper and leaves the stored value unchanged, so value() and
     * current() still report the last update.
     */
    fun updateRaw(rawValue: A) {
        allEventSinks.forEach {
            it?.success(rawValue)
        }
    }

    fun value(): T {
        return this.value
    }

    fun current(): A {
        return mapper(this.value)
    }

    fun registerWith(messenger: BinaryMessenger) {
        stateChannel = EventChannel(messenger, name)
        stateChannel.setStreamHandler(streamHandler)
    }

    fun unregister() {
        stateChannel.setStreamHandler(null)
        allEventSinks.clear()
    }

}
