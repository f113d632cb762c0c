/*
 * Accelerometer-based movement module that SessionState starts and stops, and whose active flag it
 * reads as a movement signal. Here start only clears the sample buffer, stop also clears active,
 * and the sensor, tick and location callbacks do nothing.
 */
package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;
import android.location.Location;

import java.util.ArrayList;

/**
 * Motion detection (MDG)
 * */
class MotionDetector extends SensorModule {

    private RealsafeTechnology technology;
    boolean active = false;

    private ArrayList<AccelerationSample> samples = new ArrayList<>();

    private float[] previousValues = new float[3];
    private float[] currentValues = new float[3];

    double threshold = 0.3;
    double limit = 1000.0;

    MotionDetector(RealsafeTechnology technology) {
        super();

        this.technology = technology;
    }

    @Override
    void start() {
        samples.clear();
    }

    @Override
    void stop() {
        this.active = false;
        samples.clear();
    }

    @Override
    void onTick(long samplingTime) {

    }

    @Override
    void onSensor(SensorEvent event) {
    }

    @Override
    void onLocation(Location location) {

    }

    @Override
    void onExternalData(RSTLocationData position) {

    }
}
