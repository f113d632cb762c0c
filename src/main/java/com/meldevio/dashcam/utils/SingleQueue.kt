package com.meldevio.dashcam.utils

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

internal class SingleQueue {
    val semaphore = Semaphore(1)
    private val scheduler : Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

    /**
     *
     * Queues single requests so that only one of them runs at a time.
     * The permit is released when the created single is disposed.
     *
     */
    fun enqueue(observable: Single<String>): Single<String> {
        return Single.create { emitter ->
            try {
                // Blocks the single executor thread until the previous single releases its permit,
                // so later subscriptions wait their turn.
                semaphore.acquire()
            } catch (t: Throwable) {
                if (!emitter.isDisposed) {
                    emitter.onError(t)
                }
                // No permit was taken, so none is released here.
                return@create
            }
            // Keep a local reference so that exactly this subscription gets disposed
            val disposable = observable.subscribe({ name: String -> emitter.onSuccess(name) }) { e -> emitter.onError(e) }
            // Runs after success, error or disposal, so the permit is always freed once this
            // single ends.
            emitter.setCancellable {
                disposable.dispose()
                semaphore.release()
            }
        }.subscribeOn(scheduler)
    }
}
