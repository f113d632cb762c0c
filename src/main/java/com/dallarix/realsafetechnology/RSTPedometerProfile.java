/*
 * Pedometer profile choices; RSTConfiguration uses normal unless the app overrides it.
 */
package com.dallarix.realsafetechnology;

public enum RSTPedometerProfile {
    low, normal, high;
}
