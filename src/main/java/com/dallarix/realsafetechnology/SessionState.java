/*
 * Waits a configurable delay and then decides whether the user has moved. start reports
 * monitoring, starts the motion, location and step modules, and schedules a single checkMovement
 * call on a Timer thread. If any of those modules reports movement, the session stops them all;
 * otherwise it starts the inactivity guard. stop cancels the timer, stops the three modules and
 * clears active.
 */
package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;
import android.location.Location;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Movement guard (G4): after the countdown delay checks whether the user moved.
 * */
class SessionState extends SensorModule {

    private RealsafeTechnology technology;
    private Timer timer;
    boolean active = false;
    /**
     * This default applies when countdownDelay lies outside 30 to 240 seconds. The default
     * configuration value of 180 replaces it, while 20 or 300 leave it at 240.
     */
    int durationSeconds = 240;

    SessionState(RealsafeTechnology technology) {
        super();

        this.technology = technology;

        if(technology.configuration.countdownDelay < 30 ||
                technology.configuration.countdownDelay > 240)
            return;

        durationSeconds = technology.configuration.countdownDelay;
    }

    @Override
    void start() {
        // logger and stateObserver are used without null checks, so both must be configured before
        // this guard starts.
        this.technology.logger.realSafe(this.technology, "G4 --- Started Movement G ---");
        this.technology.stateObserver.realSafe(technology, RSTState.monitoring);

        this.active = true;

        //Start all needed sensor for monitoring and analysis. G6, G7, G8
        MotionDetector motion = (MotionDetector) technology.findGuard(MotionDetector.class);
        LocationMonitor location = (LocationMonitor) technology.findGuard(LocationMonitor.class);
        StepCounter step = (StepCounter) technology.findGuard(StepCounter.class);

        motion.start();
        location.start();
        step.start();

        //Start timer
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkMovement();
            }
        }, durationSeconds * 1000);
    }

    void checkMovement() {
        MotionDetector motion = (MotionDetector) technology.findGuard(MotionDetector.class);
        LocationMonitor location = (LocationMonitor) technology.findGuard(LocationMonitor.class);
        StepCounter step = (StepCounter) technology.findGuard(StepCounter.class);
        InactivityTimer inactivity = (InactivityTimer) technology.findGuard(InactivityTimer.class);

        //Check for movement. G6, G7, & G8
        if(motion.active || location.moved || step.activated) {
            // Any one of the three flags is enough to end the session as moved.
            this.technology.logger.realSafe(this.technology, "G4 --- User Moves ---");

            this.technology.logger.realSafe(this.technology, String.format("%b %b %b",
                    motion.active,
                    location.moved,
                    step.activated));

            // stop cancels the timer from inside its own task, which ends the timer thread.
            this.stop();
        } else {
            // With no movement, the session stays active and hands over to the inactivity guard,
            // unless that guard is already running.
            if(!inactivity.activated)
                inactivity.start();
        }
    }

    @Override
    void stop() {
        // Any exception here is swallowed, so a failure partway, such as a missing logger, leaves
        // the later steps undone and active unchanged.
        try {
            //Stop timer
            if(this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
            }

            //Stop all needed sensor for monitoring and analysis. G6, G7, G8
            MotionDetector motion = (MotionDetector) technology.findGuard(MotionDetector.class);
            LocationMonitor location = (LocationMonitor) technology.findGuard(LocationMonitor.class);
            StepCounter step = (StepCounter) technology.findGuard(StepCounter.class);

            motion.stop();
            location.stop();
            step.stop();

            this.active = false;

            this.technology.logger.realSafe(this.technology, "G4 --- Deactivated ---");
        } catch (Exception e) {

        }
    }

    @Override
    void onTick(long timestamp) {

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
