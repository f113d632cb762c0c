package com.dallarix.realsafetechnology;

/**
 * Receives the result of activate.
 */
public interface IRSTActivateCallback {
    void realSafe(RSTActivationState state);
}
