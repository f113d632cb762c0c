/*
 * Applied with compose, makes any Completable subscribe on the scheduler given at construction; no
 * observeOn is added here.
 */
package com.meldevio.dashcam.utils

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.CompletableTransformer
import io.reactivex.Scheduler

/**
 * Thread composer class for Completable observables
 */
internal class ThreadCompletableComposer(private val scheduler: Scheduler) : CompletableTransformer {
    override fun apply(upstream: Completable): CompletableSource {
        return upstream.subscribeOn(scheduler)
    }
}
