/*
 * Counts steps from sensor samples while the session is active and ends the guard once 15 steps
 * are reached. onSensor feeds the first three values of each sample to a StepDetector, which calls
 * back onStep for every detected step.
 */
package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;
import android.location.Location;

class StepCounter extends SensorModule implements StepListener{

    private int steps;
    boolean activated;
    private int stepThreshold;
    private StepDetector pedometer;

    private RealsafeTechnology technology;

    StepCounter(RealsafeTechnology technology) {
        steps = 0;
        pedometer = null;
        activated = false;
        stepThreshold = 15;
        this.technology = technology;

        this.pedometer = new StepDetector(technology.configuration.pedometerProfile);
        pedometer.setStepListener(this);
    }

    @Override
    void start() {
        steps = 0;
    }

    @Override
    void stop() {
        // activated is read by InactivityTimer as a movement signal, so stop clears it along with
        // the count; start resets only the count.
        activated = false;
        steps = 0;
    }

    @Override
    void onSensor(SensorEvent event) {
        SessionState ss = (SessionState) technology.findGuard(SessionState.class);
        if (ss.active) {
            pedometer.addSample(event.timestamp, event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onStep(long ts) {
        SessionState ss = (SessionState) technology.findGuard(SessionState.class);
        if (ss.active) {
            steps = steps + 1;
            // With the threshold of 15, steps 1 to 14 only log, and the 15th step notifies
            // deactivation and resets the technology.
            activated = steps >= stepThreshold;
            technology.logger.realSafe(technology, "G4_3 Steps:" +steps+" , activated: "+activated);

            if (activated) {
                technology.notifyUserGuard(RSTUserGuard.deactivated);
                technology.reset();
            }
        }
    }

    @Override
    void onTick(long timestamp) {

    }

    @Override
    void onLocation(Location location) {

    }

    @Override
    void onExternalData(RSTLocationData data) {

    }
}
