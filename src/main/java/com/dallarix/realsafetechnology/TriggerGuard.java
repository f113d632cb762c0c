/*
 * Entry point for a manual trigger. start launches the countdown guard and reports the triggered
 * state, but only when neither the movement guard nor the inactivity guard is running and no
 * countdown is in progress. Otherwise it just logs which guard is busy. stop only logs.
 */
package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;
import android.location.Location;

/**
 *
 * Emergency service calls guards against incorrect triggering.
 * */
class TriggerGuard extends SensorModule {

    private RealsafeTechnology technology;
    boolean active = false;
    private int counter = 0;
    private int tally = 0;
    private int minCount = 4;
    private int maxCount = 20;
    private boolean enabled = true;

    TriggerGuard(RealsafeTechnology technology) {
        super();

        this.technology = technology;
    }

    @Override
    void onTick(long samplingTime) {
    }

    @Override
    void start() {
        // active is set even when nothing is started, and stop does not clear it.
        this.active = true;

        CountdownGuard countdown = (CountdownGuard) this.technology.findGuard(CountdownGuard.class);
        SessionState session = (SessionState) this.technology.findGuard(SessionState.class);
        InactivityTimer inactivity = (InactivityTimer) this.technology.findGuard(InactivityTimer.class);

        if(!session.active && !inactivity.activated) {
            this.technology.logger.realSafe(this.technology, "G1: Start Monitoring");

            if(!countdown.active) {
                countdown.start();
                // The triggered state is reported only when a new countdown actually starts, so a
                // repeated trigger during a countdown sends nothing.
                this.technology.stateObserver.realSafe(technology, RSTState.triggered);
            }
        } else {
            this.technology.logger.realSafe(this.technology, String.format("G1: Other guards are processing, G4:%b, G5:%b",
                    session.active,
                    inactivity.activated));
        }
    }

    @Override
    void stop() {
        this.technology.logger.realSafe(this.technology, "G1 --- Deactivated ---");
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
