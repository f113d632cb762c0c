/*
 * Applied with compose, makes a Single of any type A subscribe on the scheduler given at
 * construction, keeping its value type unchanged.
 */
package com.meldevio.dashcam.utils

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

/**
 * Thread composer class for Single observables
 */
internal class ThreadSingleComposer<A>(private val scheduler: Scheduler) : SingleTransformer<A, A> {
    override fun apply(upstream: Single<A>): SingleSource<A> {
        return upstream.subscribeOn(scheduler)
    }
}
