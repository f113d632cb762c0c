package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;

/**
 * One accelerometer reading: the event timestamp in nanoseconds and the three axes in m/s².
 */
class AccelerationSample {
    long timestamp;
    float x;
    float y;
    float z;

    AccelerationSample(SensorEvent event) {
        this.timestamp = event.timestamp;
        this.x = event.values[0];
        this.y = event.values[1];
        this.z = event.values[2];
    }
}
