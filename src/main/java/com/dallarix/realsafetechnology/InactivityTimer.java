/*
 * Runs the final countdown of the user guard, ticking every second on a Timer thread once started.
 * On each tick it calls technology.reset() as soon as the motion, location or step guard reports
 * movement, and otherwise announces the seconds left. When the count runs out it ends the session
 * and triggers the SOS alert. stop() clears the count, so a later start() counts from zero again.
 */
package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;
import android.location.Location;

import java.util.Timer;
import java.util.TimerTask;

class InactivityTimer extends SensorModule {

    boolean activated;
    private int elapsedSeconds;
    private int countdownSeconds;
    private Timer timer;
    private RealsafeTechnology technology;

    InactivityTimer(RealsafeTechnology technology) {
        activated = false;
        elapsedSeconds = 0;
        countdownSeconds = 120;
        this.technology = technology;

        // Only a configured duration from 60 to 120 seconds is accepted; for example 90 replaces
        // the default, while 30 or 300 leave it at 120.
        if (technology.configuration.countdownDuration >= 60 && technology.configuration.countdownDuration <= 120) {
            countdownSeconds = technology.configuration.countdownDuration;
        }
    }

    @Override
    void start() {
        activated = true;
        technology.notifyUserGuard(RSTUserGuard.activated);

        // A new Timer is made on each start because a cancelled Timer cannot be scheduled again;
        // the first tick comes after one second.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 1000, 1000);

        technology.logger.realSafe(technology, "G5 --- Activated ---");
    }

    private void onTimerTick() {

        // Requires these four guards to be registered with the technology, since the results are
        // used without a null check.
        SessionState ss = (SessionState) technology.findGuard(SessionState.class);
        MotionDetector motionDetector = (MotionDetector) technology.findGuard(MotionDetector.class);
        LocationMonitor locationMonitor = (LocationMonitor) technology.findGuard(LocationMonitor.class);
        StepCounter stepCounter = (StepCounter) technology.findGuard(StepCounter.class);

        if (motionDetector.active || locationMonitor.moved || stepCounter.activated) {
            technology.logger.realSafe(technology, "G5 --- User Moves ---");
            technology.logger.realSafe(technology,
                                  String.format("%b %b %b", motionDetector.active, locationMonitor.moved, stepCounter.activated));

            technology.notifyUserGuard(RSTUserGuard.deactivated);
            technology.reset();
            return;
        }

        // With a 120-second countdown the first tick reports 120 seconds left, and the 121st tick,
        // when elapsedSeconds reaches 120, sends the SOS.
        if (elapsedSeconds > countdownSeconds) {
            cancelTimer();
        } else if (elapsedSeconds == countdownSeconds) {
            technology.notifyUserGuard(RSTUserGuard.end);
            ss.stop();

            // Cancels this timer before sending, so no later tick can send the alert again.
            stop();
            technology.sendSosAlert();
            technology.stateObserver.realSafe(technology, RSTState.stopped);
            return;
        }
        else {
            technology.notifyUserGuard(RSTUserGuard.waiting, countdownSeconds - elapsedSeconds);
        }


        elapsedSeconds++;
    }

    void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception e) {

        }
    }

    @Override
    void stop() {
        cancelTimer();
        activated = false;
        elapsedSeconds = 0;
        technology.logger.realSafe(technology, "G5 --- DeActivated ---");
    }

    @Override
    void onSensor(SensorEvent event) {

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
