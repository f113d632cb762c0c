/*
 * Outcomes passed to the activation callback, from authorized to specific failures.
 */
package com.dallarix.realsafetechnology;

public enum RSTActivationState
{
    authorized,
    unauthorized,
    invalidMedicalData,
    missingLocationPermission,
    missingMotionPermission,
    error
}
