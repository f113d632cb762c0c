/*
 * Connects a Flutter method channel and three event channels to one lazily created RealsafeBridge
 * service. Construction registers the method handler and three CombinedSink channels, then
 * subscribes to the service's activation, global-state and trigger-guard streams, pushing each
 * value into its sink on the main thread. Calls either answer at once from cached sink values or
 * go to the service, replying when its Rx result succeeds or fails. All subscriptions share one
 * CompositeDisposable, which is cleared with the sink unregistration when the Flutter view is
 * destroyed.
 */
package com.meldevio.plugins.realsafe

import com.dallarix.realsafetechnology.RSTMode
import com.dallarix.realsafetechnology.RSTTriggerGuard
import com.dallarix.realsafetechnology.RealsafeTechnology
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterNativeView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class RealsafePlugin(private val registrar: PluginRegistry.Registrar) : MethodChannel.MethodCallHandler {
  companion object {
    private const val NAMESPACE = "plugins.meldevio.com/realsafe"

    internal const val DEFAULT_USER_GUARD_DURATION = 120
    private const val DEFAULT_USER_GUARD_DELAY = 120
    internal const val DEFAULT_TRIGGER_GUARD_DURATION = 10

    /**
     * Held in the companion object, so every plugin instance shares one service. It is assigned
     * only inside synchronized(lock) in getService and is never reset.
     */
    private var instance: RealsafeBridge? = null
    private val lock = Any()

    @JvmStatic
    fun registerWith(registrar: PluginRegistry.Registrar) {
      val plugin = RealsafePlugin(registrar)

      // Returning false means the plugin does not ask to keep the native view alive.
      registrar.addViewDestroyListener(object:PluginRegistry.ViewDestroyListener {
        override fun onViewDestroy(view:FlutterNativeView):Boolean {
          plugin.onViewDestroyed()
          return false
        }
      })
    }
  }

  private val methodChannel = MethodChannel(registrar.messenger(), "$NAMESPACE/methods")

  private val disposables = CompositeDisposable()
  /**
   * Each sink starts with a default value (unauthorized, reset, or guard end with 0), so current()
   * has something to return before the service first emits. Values are sent to Dart as protobuf
   * bytes.
   */
  private val activationStateSink = CombinedSink<Realsafe.Activation, ByteArray>("$NAMESPACE/activationState", Realsafe.Activation.newBuilder().setState(Realsafe.RealsafeActivationState.unauthorized).build()) {it.toByteArray()}
  private val globalStateSink = CombinedSink<Realsafe.RealsafeStatus, ByteArray>("$NAMESPACE/globalState", Realsafe.RealsafeStatus.newBuilder().setStep(Realsafe.RealsafeStep.reset).build()) {it.toByteArray()}
  private val triggerGuardStateSink = CombinedSink<Pair<RSTTriggerGuard, Int>, ByteArray>("$NAMESPACE/triggerGuard", Pair(RSTTriggerGuard.end, 0)) { value -> mapTriggerGuard(value, DEFAULT_TRIGGER_GUARD_DURATION).toByteArray() }

  /**
   * The sinks are registered before the subscriptions below begin pushing updates into them.
   */
  init {
    methodChannel.setMethodCallHandler(this)

    activationStateSink.registerWith(registrar.messenger())
    globalStateSink.registerWith(registrar.messenger())
    triggerGuardStateSink.registerWith(registrar.messenger())

    getService().run {
      observeActivation()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe {
            activationStateSink.update(it)
          }
          .addTo(disposables)

      observeGlobalState()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe {
            globalStateSink.update(it)
          }
          .addTo(disposables)

      observeTriggerGuard()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe {
            triggerGuardStateSink.update(it)
          }
          .addTo(disposables)
    }

  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // getService runs before the dispatch, so even the synchronous cases below create the service
    // if it does not exist yet.
    val realsafe = getService()

    when (call.method) {
      // This can be synchronous, so no other thread is required
      "activationState" -> result.success(activationStateSink.current())
      // This can be synchronous, so no other thread is required
      "globalState" -> result.success(globalStateSink.current())
      // This can be synchronous, so no other thread is required
      "version" -> result.success(RealsafeTechnology.version)
      // Handle all other methods in the handleInService function
      else -> handleInService(realsafe, call, result)
    }
  }

  private fun handleInService(realsafe: RealsafeBridge, call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "activate" -> {

        // The cast and parseFrom run before any subscription. A wrong argument type or malformed
        // bytes therefore throws out of the handler instead of reaching result.error.
        val payload = call.arguments as ByteArray
        val request = Realsafe.RealsafeActivationRequest.parseFrom(payload)
        val token = request.token
        // A request with liveMode false runs in testing mode.
        val mode = if (request.liveMode) RSTMode.live else RSTMode.testing
        val medicalData = request.medical

        realsafe.activate(medicalData, token, mode, request.countdownDelay, request.countdownDuration)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              result.success(it.toByteArray())
            }, {
              realsafe.log("error while activating: $it")
              result.error(call.method, it.message, null)
            })
            .addTo(disposables)
      }

      "deactivate" -> {
        realsafe.deactivate()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              result.success(null)
            }, {
              realsafe.log("error while deactivating: $it")
              result.error(call.method, it.message, null)
            })
            .addTo(disposables)
      }

      "trigger" -> {
        // No observeOn here, so the reply runs on whichever thread trigger emits on.
        val bearing = call.arguments as Int

        realsafe.trigger(bearing)
            .subscribe({
              result.success(it)
            }, {
              result.error(call.method, it.message, null)
            })
            .addTo(disposables)
      }

      "cancel" -> {
        // cancel and reset call the same service method, passing true and false respectively. Both
        // reply true on success.
        realsafe.reset(true).observeOn(AndroidSchedulers.mainThread()).subscribe({
          result.success(true)
        }, {
          result.error(call.method, it.message, null)
        })
            .addTo(disposables)
      }

      "reset" -> {
        realsafe.reset(false).observeOn(AndroidSchedulers.mainThread()).subscribe({
          result.success(true)
        }, {
          result.error(call.method, it.message, null)
        })
            .addTo(disposables)
      }

      "reloadMedicalData" -> {
        val payload = call.arguments as ByteArray
        val medicalData = Realsafe.RealsafeMedicalData.parseFrom(payload)

        realsafe.reloadMedicalData(medicalData)
            .subscribe({
              result.success(null)
            }, {
              // Unlike the other errors, the message here is a fixed code and the throwable's
              // message goes in the details field.
              result.error(call.method, "invalid-medical-data", it.message)
            })
            .addTo(disposables)
      }

      "logs.get" -> result.success(realsafe.getLogs())

      "updateExternalGpsPosition" -> {
        val lat = call.argument<Double>("latitude")
        val lon = call.argument<Double>("longitude")

        // Both coordinates are required. If either key is missing or null, the call fails with
        // invalid-arguments without calling the service.
        if (lat != null && lon != null) {
          realsafe.externalLocationUpdated(lat, lon)
              .subscribe({
                result.success(null)
              }, {
                result.error(call.method, it.message, null)
              })
              .addTo(disposables)
        } else {
          result.error(call.method, "invalid-arguments", null)
        }
      }

      else -> {
        Timber.e("UNKNOWN COMMAND: ${call.method}")
        // On the Dart side this shows up as MissingPluginException.
        result.notImplemented()
      }
    }
  }

  /**
   * clear() disposes the current subscriptions but leaves the CompositeDisposable usable, so later
   * addTo calls still register. The shared service instance is kept.
   */
  fun onViewDestroyed() {
    activationStateSink.unregister()
    globalStateSink.unregister()
    triggerGuardStateSink.unregister()
    disposables.clear()
  }

  private fun getService(): RealsafeBridge {
    // The null check and creation happen under the lock, so concurrent first calls create only one
    // RealsafeBridgeImpl, built from the application context.
    synchronized(lock) {
      if (instance == null) {
        val appContext = registrar.context().applicationContext
        instance = RealsafeBridgeImpl(appContext)
      }
    }

    // instance is never set back to null, so after the block it is always non-null.
    return instance!!
  }

}
