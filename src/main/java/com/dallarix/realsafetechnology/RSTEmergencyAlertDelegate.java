package com.dallarix.realsafetechnology;

/**
 * Declares two abstract methods, so it is not a functional interface: implement both, not a
 * lambda.
 */
public interface RSTEmergencyAlertDelegate {
    /**
     * Realsafe status update message receive delegate.
     * @param realSafe Receives the active instance of the library.
     * @param status Status of the update.
     * @param error   Error message.
     */
    void realSafe(RealsafeTechnology realSafe, boolean status, Error error);
    /**
     * Emergency dispatch information receive delegate.
     * @param realSafe Receives the active instance of the library.
     * @param retryCount Emergency dispatched, returns the number of tries.
     * @param error   Error message.
     */
    void realSafe(RealsafeTechnology realSafe, int retryCount, Error error);
}
