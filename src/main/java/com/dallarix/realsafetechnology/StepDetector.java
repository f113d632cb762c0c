package com.dallarix.realsafetechnology;

import android.hardware.SensorManager;

/**
 * Detects steps as peaks of the acceleration magnitude (gravity removed). A sample is a step when
 * it exceeds the profile's threshold, is not lower than the sample before and higher than the one
 * after, and comes at least the profile's minimum interval after the previous step.
 */
class StepDetector {

    /**
     * Peak height above gravity, in m/s². A higher sensitivity profile accepts lower peaks and
     * faster steps; a null profile counts as normal.
     */
    private float threshold;
    private long minIntervalNs;

    private StepListener listener;
    private float previous;
    private float beforePrevious;
    private long previousTimestamp;
    private long lastStepTimestamp;

    StepDetector(RSTPedometerProfile profile) {
        if (profile == RSTPedometerProfile.low) {
            threshold = 2.5f;
            minIntervalNs = 400_000_000L;
        } else if (profile == RSTPedometerProfile.high) {
            threshold = 1.0f;
            minIntervalNs = 250_000_000L;
        } else {
            threshold = 1.5f;
            minIntervalNs = 300_000_000L;
        }
    }

    void setStepListener(StepListener listener) {
        this.listener = listener;
    }

    void addSample(long timestampNs, float x, float y, float z) {
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;

        // The previous sample is judged now that the one after it is known.
        if (previous > threshold && previous >= beforePrevious && previous > magnitude
                && previousTimestamp - lastStepTimestamp >= minIntervalNs) {
            lastStepTimestamp = previousTimestamp;
            if (listener != null)
                listener.onStep(previousTimestamp);
        }

        beforePrevious = previous;
        previous = magnitude;
        previousTimestamp = timestampNs;
    }
}
