/*
 * Wraps a RealsafeTechnology instance behind RxJava streams and acts as every delegate it is
 * configured with. activate must run first: it builds the instance and the shared configuration,
 * and until then every other operation fails with componentNotInitialized. SDK callbacks flow back
 * through the overloaded realSafe methods. Those methods map SDK states onto the activation,
 * global-status and trigger-guard BehaviorSubjects, which replay the latest value to new
 * subscribers. An AtomicBoolean stops a second trigger while one is running. Log lines are
 * stamped, buffered under a lock and handed out once by getLogs.
 */
package com.meldevio.plugins.realsafe

import android.content.Context

import com.dallarix.realsafetechnology.RSTConfiguration
import com.dallarix.realsafetechnology.RSTEmergencyAlertDelegate
import com.dallarix.realsafetechnology.RSTLocationData
import com.dallarix.realsafetechnology.RSTLoggerDelegate
import com.dallarix.realsafetechnology.RSTMedicalData
import com.dallarix.realsafetechnology.RSTMedicalInformationSource
import com.dallarix.realsafetechnology.RSTMode
import com.dallarix.realsafetechnology.RSTState
import com.dallarix.realsafetechnology.RSTStateObserverDelegate
import com.dallarix.realsafetechnology.RSTTriggerGuard
import com.dallarix.realsafetechnology.RSTTriggerGuardDelegate
import com.dallarix.realsafetechnology.RSTUserGuard
import com.dallarix.realsafetechnology.RSTUserGuardDelegate
import com.dallarix.realsafetechnology.RealsafeTechnology

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

import java.io.IOException
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * Holds one SDK instance at a time; the realSafe overloads are told apart only by their parameter
 * types.
 */
class RealsafeBridgeImpl(internal val context: Context) : RSTStateObserverDelegate, RSTEmergencyAlertDelegate, RSTUserGuardDelegate, RSTTriggerGuardDelegate, RSTMedicalInformationSource, RSTLoggerDelegate, RealsafeBridge {

    /**
     * Stays null until activate; deactivate does not clear it, so later calls still find an
     * instance.
     */
    internal var rst: RealsafeTechnology? = null
    /**
     * One configuration object, rewritten on each activate and passed to each new
     * RealsafeTechnology.
     */
    internal val crashDetectionConfiguration = RSTConfiguration()

    /**
     * Read by the SDK through the medical-information callback; starts as the protobuf default
     * until activate or reloadMedicalData replaces it.
     */
    internal var medicalData = Realsafe.RealsafeMedicalData.getDefaultInstance()

    /**
     * Starts unauthorized; activate and deactivate read this value as well as publishing to it.
     */
    internal val activationSubject = BehaviorSubject.createDefault<Realsafe.Activation>(
            Realsafe.Activation.newBuilder().setState(Realsafe.RealsafeActivationState.unauthorized).build()
    )
    private val globalStateSubject = BehaviorSubject.createDefault<Realsafe.RealsafeStatus>(
            Realsafe.RealsafeStatus.newBuilder().setStep(Realsafe.RealsafeStep.reset).build()
    )
    override fun observeActivation(): Observable<Realsafe.Activation> = activationSubject

    override fun observeGlobalState(): Observable<Realsafe.RealsafeStatus> = globalStateSubject

    /**
     * Holds the last non-null trigger-guard state with its seconds, starting at (end, 0).
     */
    private val triggerGuardSubject = BehaviorSubject.createDefault(Pair(RSTTriggerGuard.end, 0))
    override fun observeTriggerGuard(): Observable<Pair<RSTTriggerGuard, Int>> = triggerGuardSubject

    val logsCache = mutableListOf<String>()
    /**
     * Copying and clearing under the same lock means a line logged concurrently lands either in
     * this batch or the next, never in neither.
     */
    override fun getLogs(): List<String> = synchronized(logsCache) {
        val copy = logsCache.toList()
        logsCache.clear()
        copy
    }

    /**
     * Set when a trigger starts; cleared by reset, by an alert result, by a user-guard
     * deactivation or by a trigger refused for lack of authorization.
     */
    private var triggered: AtomicBoolean = AtomicBoolean(false)


    /**
     * Timber gets the raw text while the cache gets it on one line, e.g. "a\nb" at 1000 ms becomes
     * "1000: a b". The cache grows until getLogs drains it.
     */
    override fun log(str: String) {
        Calendar.getInstance().timeInMillis.let {
            Timber.i("$it: $str")
            synchronized(logsCache) { logsCache.add("$it: ${str.replace("\n", " ")}") }
        }
    }


    override fun activate(medicalData: Realsafe.RealsafeMedicalData, token: String, mode: RSTMode, countdownDelay: Int, countdownDuration: Int): Single<Realsafe.Activation> = Single.create { emitter ->
        log("activate.mode: $mode")
        log("activate.token: <hidden>")
        // These fields and medicalData are written before the state check, so they change even on
        // a call that then fails.
        with(crashDetectionConfiguration) {
            this.mode = mode
            this.countdownDelay = countdownDelay
            this.countdownDuration = countdownDuration

            logger = this@RealsafeBridgeImpl
            stateObserver = this@RealsafeBridgeImpl
            userGuard = this@RealsafeBridgeImpl
            triggerGuard = this@RealsafeBridgeImpl
            emergencyAlert = this@RealsafeBridgeImpl
            medicalDataSource = this@RealsafeBridgeImpl

            // Retry policy is fixed here, not taken from the caller.
            delayBetweenAlertRetries = 5000
            numberOfAlertRetries = 240
        }
        this.medicalData = medicalData
        log("medical data: <hidden>")

        // A new instance is built only when the state is neither authorized nor (with an existing
        // instance) authorizing. Otherwise the Single fails with "already in progress", including
        // when already authorized.
        if (rst == null || activationSubject.value?.state != Realsafe.RealsafeActivationState.authorizing) {
            if (activationSubject.value?.state != Realsafe.RealsafeActivationState.authorized) {
                rst = RealsafeTechnology(context, crashDetectionConfiguration)
                // Published before the SDK answers so a concurrent activate sees authorizing and
                // is refused.
                activationSubject.onNext(Realsafe.Activation.newBuilder().setState(Realsafe.RealsafeActivationState.authorizing).build())
                rst?.activate(token) { result ->
                    log("activation result: $result")
                    // The mapped result goes both to the stream and to this caller's Single.
                    val activation = mapRstActivationState(result)
                    activationSubject.onNext(activation)
                    emitter.onSuccess(activation)
                }
                return@create
            }
        }

        emitter.onError(IOException("already in progress"))
    }

    /**
     * The instance is captured when deactivate is called, not on subscription.
     */
    override fun deactivate(): Completable = rst?.let { realSafe ->
        Completable.fromCallable {
            // The SDK is stopped and reset only when authorized, but the state becomes
            // unauthorized in every case.
            if (activationSubject.value?.state == Realsafe.RealsafeActivationState.authorized) {
                realSafe.stopMonitoring()
                realSafe.reset()
            }
            val activation = Realsafe.Activation.newBuilder().setState(Realsafe.RealsafeActivationState.unauthorized).build()
            activationSubject.onNext(activation)
        }
    } ?: Completable.error(ApiException(Realsafe.RealsafePluginException.componentNotInitialized))

    override fun trigger(bearing: Int): Single<Boolean> = rst?.let { realSafe ->
        if (triggered.getAndSet(true)) {
            log("trigger: already triggered")
            Single.just(false)
        } else Single.fromCallable {
            if (activationSubject.value?.state == Realsafe.RealsafeActivationState.authorized) {
                if (!realSafe.isMonitoring) {
                    realSafe.startMonitoring()
                }
                realSafe.trigger(bearing)
                true
            } else {
                // Releases the flag so a later trigger can run once authorization arrives.
                triggered.set(false)
                false
            }
        }
    } ?: Single.error(ApiException(Realsafe.RealsafePluginException.componentNotInitialized))

    override fun externalLocationUpdated(latitude: Double, longitude: Double): Completable = rst?.let { realSafe ->
        Completable.fromCallable {
            realSafe.onExternalSourceLocationUpdated(RSTLocationData().apply {
                Latitude = latitude
                Longitude = longitude
            })
        }
    } ?: Completable.error(ApiException(Realsafe.RealsafePluginException.componentNotInitialized))


    override fun reloadMedicalData(medicalData: Realsafe.RealsafeMedicalData): Completable = rst?.let { realSafe ->
        Completable.fromPublisher<Boolean> { result ->
            // Copy of the current data, restored if the SDK rejects the new data
            val oldMedicalData = Realsafe.RealsafeMedicalData.parseFrom(this.medicalData.toByteString())
            // The SDK reads this field through the medical-information callback, so the new data
            // is in place before reloadMedicalInformation asks for it.
            this.medicalData = medicalData
            // The Completable finishes only when the SDK reports validity; rejection restores the
            // old data and errors.
            realSafe.reloadMedicalInformation { isValid ->
                if (isValid) {
                    result.onComplete()
                } else {
                    this@RealsafeBridgeImpl.medicalData = oldMedicalData
                    result.onError(IOException("Invalid Medical Data"))
                }
            }
        }
    } ?: Completable.error(ApiException(Realsafe.RealsafePluginException.componentNotInitialized))

    override fun reset(cancelled: Boolean): Completable = rst?.let { realSafe ->
        Completable.fromCallable {
            triggered.set(false)
            realSafe.stopMonitoring()
            realSafe.reset()
            // Publishes cancelled or reset depending on the caller's flag.
            val status = Realsafe.RealsafeStatus.newBuilder().setStep(if (cancelled) Realsafe.RealsafeStep.cancelled else Realsafe.RealsafeStep.reset).build()
            globalStateSubject.onNext(status)
        }
    } ?: Completable.error(ApiException(Realsafe.RealsafePluginException.componentNotInitialized))

    // BEGIN RSTStateObserverDelegate
    override fun realSafe(realSafe: RealsafeTechnology, state: RSTState?) {
        log("RSTStateObserverDelegate.state: $state")
        var status: Realsafe.RealsafeStatus? = null
        // Only the monitoring state is published; other states are only logged.
        if (state == RSTState.monitoring) {
            status = Realsafe.RealsafeStatus.newBuilder().setStep(Realsafe.RealsafeStep.monitoringPhone).build()
        }
        if (status != null) {
            globalStateSubject.onNext(status)
        }
    }


    // BEGIN RSTEmergencyAlertDelegate
    override fun realSafe(realSafe: RealsafeTechnology, sent: Boolean, error: Error?) {
        log("RSTEmergencyAlertDelegate: $sent, $error")
        // An error wins over the sent flag: sent=true with a non-null error still gives
        // sosNotSent.
        val step = error?.let {
            Timber.e(error, "RSTEmergencyAlertDelegate")
            Realsafe.RealsafeStep.sosNotSent
        } ?: if (sent) {
            Realsafe.RealsafeStep.sentSos
        } else {
            Realsafe.RealsafeStep.sosNotSent
        }

        // Any alert outcome ends the run, so monitoring stops and a new trigger is allowed.
        rst?.stopMonitoring()
        triggered.set(false)
        val status = Realsafe.RealsafeStatus.newBuilder().setStep(step).build()
        globalStateSubject.onNext(status)
    }

    /**
     * Retries are only logged; no status is published.
     */
    override fun realSafe(realSafe: RealsafeTechnology, retry: Int, error: Error?) {
        log("RETRY ($retry): ${error?.localizedMessage}")
    }

    override fun realSafe(realSafe: RealsafeTechnology, state: RSTTriggerGuard?, seconds: Int) {
        log("RSTTriggerGuardDelegate: $state, $seconds")
        // Every non-null state reaches the trigger-guard stream, but only waiting becomes a global
        // status.
        state?.let { triggerGuardSubject.onNext(Pair(it, seconds)) }
        var status: Realsafe.RealsafeStatus? = null
        // The countdown total is the plugin constant, not a value from the SDK; e.g. seconds=3
        // gives a countdown of 3 out of DEFAULT_TRIGGER_GUARD_DURATION.
        if (state == RSTTriggerGuard.waiting) {
            status = Realsafe.RealsafeStatus.newBuilder().setStep(Realsafe.RealsafeStep.waitingForCrashEnd)
                    .setCountdown(Realsafe.RealsafeCountdown.newBuilder().setSeconds(seconds).setSecondsTotal(RealsafePlugin.DEFAULT_TRIGGER_GUARD_DURATION))
                    .build()
        }

        if (status != null) {
            globalStateSubject.onNext(status)
        }
    }

    override fun realSafe(realSafe: RealsafeTechnology, state: RSTUserGuard?, seconds: Int) {
        log("RSTUserGuardDelegate: $state, $seconds")
        var status: Realsafe.RealsafeStatus? = null
        // Countdown seconds come from the SDK; the total is DEFAULT_USER_GUARD_DURATION.
        if (state == RSTUserGuard.waiting) {
            status = Realsafe.RealsafeStatus.newBuilder().setStep(Realsafe.RealsafeStep.userGuard)
                    .setCountdown(Realsafe.RealsafeCountdown.newBuilder().setSeconds(seconds).setSecondsTotal(RealsafePlugin.DEFAULT_USER_GUARD_DURATION))
                    .build()
        }

        // User cancellation ends the run like an alert result, stopping monitoring and releasing
        // the trigger flag.
        if (state == RSTUserGuard.deactivated) {
            status = Realsafe.RealsafeStatus.newBuilder().setStep(Realsafe.RealsafeStep.cancelled).build()

            rst?.stopMonitoring()
            triggered.set(false)
        }

        // End of the user guard means the alert is being sent; its result arrives later through
        // the emergency-alert callback.
        if (state == RSTUserGuard.end) {
            status = Realsafe.RealsafeStatus.newBuilder().setStep(Realsafe.RealsafeStep.sendingSos).build()
        }
        if (status != null) {
            globalStateSubject.onNext(status)
        }
    }


    // BEGIN RSTMedicalInformationSource
    override fun realSafe(realSafe: RealsafeTechnology): RSTMedicalData = mapMedicalData(medicalData)


    // BEGIN RSTLoggerDelegate
    override fun realSafe(realSafe: RealsafeTechnology, debugMessage: String?) {
        // A null message is logged as the text "null".
        log(debugMessage.toString())
    }
}
