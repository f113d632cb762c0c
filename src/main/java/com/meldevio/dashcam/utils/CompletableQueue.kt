/*
 * Runs enqueued Completables one at a time. Each wrapper subscribes on a single dedicated thread
 * and first blocks on the one semaphore permit. Only then does it subscribe the inner Completable
 * and forward that Completable's result.
 */
package com.meldevio.dashcam.utils

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

class CompletableQueue
{
    internal val semaphore = Semaphore(1)

    private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

    fun enqueue(observable: Completable): Completable
    {
        return Completable.create { emitter ->
            try
            {
                semaphore.acquire()
            }
            catch (error: Throwable)
            {
                // If acquire fails, for example by interruption, the inner Completable is never
                // subscribed and no permit is held, so nothing is released.
                if (!emitter.isDisposed)
                {
                    emitter.onError(error)
                }
                return@create
            }

            val disposable = observable.subscribe(
                {
                    emitter.onComplete()
                },
                {
                    emitter.onError(it)
                })

            // The permit comes back only through this cancellable. RxJava runs it when the emitter
            // is disposed, completes or errors, and that lets the next waiting subscription
            // proceed.
            emitter.setCancellable {
                disposable.dispose()
                semaphore.release()
            }
        }.subscribeOn(scheduler)
    }
}
