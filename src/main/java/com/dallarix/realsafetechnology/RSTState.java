/*
 * States sent to the state observer on trigger, monitoring or reset.
 */
package com.dallarix.realsafetechnology;

public enum RSTState {
    triggered,
    monitoring,
    stopped,
    reset
}
