package com.dallarix.realsafetechnology;

/**
 * Handles result from activation process
 */
interface ActivationCallback {

    /**
     * Called whenever activation result returns
     * @param state A state of activation.
     * @param activationData Data with status.
     */
    void onResult(RSTActivationState state, ActivationData activationData);
}
