/*
 * Converts between the SDK's RST types and the plugin's Realsafe message types. SDK states become
 * built messages for the plugin side, and incoming medical data becomes an RSTMedicalData for the
 * SDK. Every status mapper handles a null SDK value by logging an error and substituting a
 * fallback state rather than throwing. The guard mappers also pair the SDK's seconds count with a
 * caller-supplied total.
 */
package com.meldevio.plugins.realsafe

import com.dallarix.realsafetechnology.RSTActivationState
import com.dallarix.realsafetechnology.RSTBloodType
import com.dallarix.realsafetechnology.RSTDiabeticType
import com.dallarix.realsafetechnology.RSTMedicalData
import com.dallarix.realsafetechnology.RSTState
import com.dallarix.realsafetechnology.RSTTriggerGuard
import com.dallarix.realsafetechnology.RSTUserGuard
import com.dallarix.realsafetechnology.RSTVehicleFuelType

import java.util.Locale

import kotlin.Pair

import timber.log.Timber

/**
 * A null state maps to activationError, the same value as the SDK's explicit error, so the result
 * alone does not distinguish the two; only the error log does.
 */
fun mapRstActivationState(state: RSTActivationState?): Realsafe.Activation {
    Timber.d("activation state: $state")
    val builder = Realsafe.Activation.newBuilder()
    val activation = when (state) {
        RSTActivationState.authorized -> Realsafe.RealsafeActivationState.authorized
        RSTActivationState.unauthorized -> Realsafe.RealsafeActivationState.unauthorized
        RSTActivationState.invalidMedicalData -> Realsafe.RealsafeActivationState.invalidMedicalData
        RSTActivationState.missingLocationPermission -> Realsafe.RealsafeActivationState.missingLocationPermission
        RSTActivationState.missingMotionPermission -> Realsafe.RealsafeActivationState.missingMotionPermission
        RSTActivationState.error -> Realsafe.RealsafeActivationState.activationError
        null -> {
            Timber.e("Received NULL activation state, now returning error")
            Realsafe.RealsafeActivationState.activationError
        }
    }
    builder.setState(activation)
    return builder.build()
}

/**
 * A null SDK state is reported as sdkReset, the same value RSTState.reset produces, with an error
 * log.
 */
fun mapSdkState(state: RSTState?): Realsafe.SdkMessage {
    Timber.d("state: $state")
    val builder = Realsafe.SdkMessage.newBuilder()

    val sdkState = when (state) {
        RSTState.triggered -> Realsafe.RealsafeSdkState.triggered
        RSTState.monitoring -> Realsafe.RealsafeSdkState.monitoring
        RSTState.stopped -> Realsafe.RealsafeSdkState.stopped
        RSTState.reset -> Realsafe.RealsafeSdkState.sdkReset
        null -> {
            Timber.e("Received NULL SDK state, now returning error")
            Realsafe.RealsafeSdkState.sdkReset
        }
    }
    builder.setState(sdkState)
    return builder.build()
}

/**
 * Only wraps a state that is already a plugin type into its message; no SDK conversion happens
 * here.
 */
fun mapEmergencyAlertStatus(state: Realsafe.EmergencyAlertState): Realsafe.EmergencyAlert {
    val builder = Realsafe.EmergencyAlert.newBuilder()
    builder.state = state
    return builder.build()
}

/**
 * state.first selects the guard state, and state.second fills seconds, falling back to 0 when the
 * pair or its count is null; duration is copied to secondsTotal unchanged. Example: (waiting, 5)
 * with duration 30 gives triggerWaiting, seconds 5, secondsTotal 30, while a null pair gives
 * triggerEnded, 0, 30.
 */
fun mapTriggerGuard(state: Pair<RSTTriggerGuard, Int?>?, duration: Int): Realsafe.TriggerGuard {
    val builder = Realsafe.TriggerGuard.newBuilder()
    val status = when (state?.first) {
        RSTTriggerGuard.waiting -> Realsafe.TriggerGuardState.triggerWaiting
        RSTTriggerGuard.end -> Realsafe.TriggerGuardState.triggerEnded
        RSTTriggerGuard.activated -> Realsafe.TriggerGuardState.triggerActivated
        null -> {
            Timber.e("Received NULL TriggerGuard state, now returning ended")
            Realsafe.TriggerGuardState.triggerEnded
        }
    }
    builder.state = status
    builder.seconds = state?.second ?: 0
    builder.secondsTotal = duration
    return builder.build()
}

/**
 * Same shape as mapTriggerGuard, but a null pair maps to userGuardReset rather than to an end
 * state, and deactivated has its own value.
 */
fun mapUserGuardStatus(state: Pair<RSTUserGuard, Int?>?, duration: Int): Realsafe.UserGuard {
    val builder = Realsafe.UserGuard.newBuilder()
    val status = when (state?.first) {
        RSTUserGuard.activated ->  Realsafe.UserGuardState.activated
        RSTUserGuard.waiting ->  Realsafe.UserGuardState.waiting
        RSTUserGuard.end ->  Realsafe.UserGuardState.end
        RSTUserGuard.deactivated ->  Realsafe.UserGuardState.deactivated
        null -> {
            Timber.e("Received NULL UserGuard state, now returning error")
            Realsafe.UserGuardState.userGuardReset
        }
    }
    builder.state = status
    builder.seconds = state?.second ?: 0
    builder.secondsTotal = duration
    return builder.build()
}

/**
 * Copies the incoming message field by field into a fresh RSTMedicalData; each enum field falls
 * back on null to unknown, notDiabetic or gasoline.
 */
fun mapMedicalData(data: Realsafe.RealsafeMedicalData): RSTMedicalData {
    val medicalData = RSTMedicalData()
    medicalData.phoneNumber = data.phoneNumber
    medicalData.firstName = data.firstName
    medicalData.lastName = data.lastName
    medicalData.gender = data.gender
    medicalData.bloodType = when (data.bloodType) {
        Realsafe.RealsafeBloodType.unknown -> RSTBloodType.unknown
        Realsafe.RealsafeBloodType.aPlus -> RSTBloodType.aPlus
        Realsafe.RealsafeBloodType.aMinus -> RSTBloodType.aMinus
        Realsafe.RealsafeBloodType.bPlus -> RSTBloodType.bPlus
        Realsafe.RealsafeBloodType.bMinus -> RSTBloodType.bMinus
        Realsafe.RealsafeBloodType.oPlus -> RSTBloodType.oPlus
        Realsafe.RealsafeBloodType.oMinus -> RSTBloodType.oMinus
        Realsafe.RealsafeBloodType.abPlus -> RSTBloodType.abPlus
        Realsafe.RealsafeBloodType.abMinus -> RSTBloodType.abMinus
        null -> RSTBloodType.unknown
    }
    medicalData.diabetic = when (data.diabetic) {
        Realsafe.RealsafeDiabeticType.notDiabetic -> RSTDiabeticType.notDiabetic
        Realsafe.RealsafeDiabeticType.typeOne -> RSTDiabeticType.typeOne
        Realsafe.RealsafeDiabeticType.typeTwo -> RSTDiabeticType.typeTwo
        null -> RSTDiabeticType.notDiabetic
    }
    medicalData.allergies = data.allergies
    medicalData.medications = data.medications
    medicalData.other = data.other
    // The language comes from the device's default locale at call time, not from the incoming
    // data, for example "en" on an English device.
    medicalData.language = Locale.getDefault().language
    // carMaker and carModel fill vehicleMake and vehicleModel; the field names differ between the
    // two types.
    medicalData.vehicleMake = data.carMaker
    medicalData.vehicleModel = data.carModel
    medicalData.vehicleColor = data.vehicleColor
    medicalData.vehicleFuelType = when (data.vehicleFuelType) {
        Realsafe.RealsafeVehicleFuelType.diesel -> RSTVehicleFuelType.diesel
        Realsafe.RealsafeVehicleFuelType.gas -> RSTVehicleFuelType.gas
        Realsafe.RealsafeVehicleFuelType.hybrid -> RSTVehicleFuelType.hybrid
        Realsafe.RealsafeVehicleFuelType.gasoline -> RSTVehicleFuelType.gasoline
        Realsafe.RealsafeVehicleFuelType.electric -> RSTVehicleFuelType.electric
        null -> RSTVehicleFuelType.gasoline
    }
    return medicalData
}
