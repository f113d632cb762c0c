package com.dallarix.realsafetechnology;

/**
 * Told by StepDetector about every detected step.
 */
interface StepListener {
    void onStep(long timestampNs);
}
