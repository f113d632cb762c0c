/*
 * Declares what the plugin needs from the safety SDK, returning RxJava types. Single gives one
 * answer, Completable signals that a side effect finished, and Observable streams state changes.
 * activate emits the resulting activation state. log and getLogs are plain synchronous calls.
 */
package com.meldevio.plugins.realsafe

import com.dallarix.realsafetechnology.RSTMode
import com.dallarix.realsafetechnology.RSTTriggerGuard

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface RealsafeBridge {
    fun activate(medicalData: Realsafe.RealsafeMedicalData, token: String, mode: RSTMode, countdownDelay: Int, countdownDuration: Int): Single<Realsafe.Activation>
    fun deactivate(): Completable
    fun observeActivation(): Observable<Realsafe.Activation>
    fun observeGlobalState(): Observable<Realsafe.RealsafeStatus>
    fun observeTriggerGuard(): Observable<Pair<RSTTriggerGuard, Int>>
    fun reset(cancelled: Boolean): Completable
    fun externalLocationUpdated(latitude: Double, longitude: Double): Completable
    fun reloadMedicalData(medicalData: Realsafe.RealsafeMedicalData): Completable
    fun trigger(bearing: Int): Single<Boolean>
    fun log(message: String)
    fun getLogs(): List<String>
}
