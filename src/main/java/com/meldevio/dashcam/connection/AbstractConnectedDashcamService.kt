/*
 * Gives connected dashcam services a shared base: subclasses must supply send, release and
 * trafficTag, while disconnect and resetConnection are no-ops that complete at once unless
 * overridden. Replies reach observers when pushResponse is called.
 */
package com.meldevio.dashcam.connection

import android.content.Context
import android.os.Bundle

import com.meldevio.plugins.dashcam.Dashcam.DashcamDevice
import com.meldevio.plugins.dashcam.Enumerations.Transport

import io.reactivex.Completable
import io.reactivex.subjects.PublishSubject

abstract class AbstractConnectedDashcamService(context: Context) : ConnectedDashcamService {
    private val prefs by lazy {
        context.getSharedPreferences("LAST_SESSION", Context.MODE_PRIVATE)
    }
    /**
     * A PublishSubject keeps no history, so a subscriber never sees responses pushed before it
     * subscribed.
     */
    val responses: PublishSubject<String> = PublishSubject.create()
    abstract fun trafficTag(): String
    override fun disconnect(device: DashcamDevice, parameters: Bundle?): Completable = Completable.complete()
    fun pushResponse(response: String) {
        responses.onNext(response)
    }
    override fun resetConnection(transport: Transport): Completable = Completable.complete()
    override abstract fun send(request: String): Completable
    override abstract fun release()
}
