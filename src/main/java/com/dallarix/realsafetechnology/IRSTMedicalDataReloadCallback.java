package com.dallarix.realsafetechnology;

/**
 * Called with false when the new data is null or fails validate.
 */
public interface IRSTMedicalDataReloadCallback {
    /**
     * Used to notify if the medical data switches to new medical data is successful or not.
     * @param success True if successful.
     */
    void realSafe(Boolean success);
}
