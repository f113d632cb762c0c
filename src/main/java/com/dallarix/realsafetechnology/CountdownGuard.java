/*
 * Runs a short countdown after a trigger. Each second it reports the remaining seconds through
 * notifyTriggerGuard. When the count reaches zero it announces the end and starts the movement
 * guard (SessionState), unless that guard is already active. start creates a Timer that calls tick
 * once per second on the timer's own thread, and stop cancels it and resets the counter, so a
 * later start begins from zero.
 */
package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;
import android.location.Location;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Trigger countdown guard (G3)
 * */
class CountdownGuard extends SensorModule{

    private RealsafeTechnology technology;
    boolean active = false;
    private Timer timer;
    private int counter = 0;
    /**
     * With 10, the ticks report 10 down to 1 remaining, and the eleventh tick, about 11 s after
     * start, fires the end.
     */
    private int durationSeconds = 10; //Seconds

    CountdownGuard(RealsafeTechnology technology) {
        super();

        this.technology = technology;
    }

    /**
     * counter holds the number of completed ticks and remaining is durationSeconds - counter, so a
     * counter of 3 reports 7.
     */
    void tick() {
        // Reached only if a tick runs after the end tick has already stopped the guard; it just
        // stops again.
        if(counter > this.durationSeconds) {
            this.stop();
        } else if(counter == this.durationSeconds) {
            //Fired
            technology.notifyTriggerGuard(RSTTriggerGuard.end);

            //Start Session State guard.
            SessionState session = (SessionState) technology.findGuard(SessionState.class);
            // The movement guard may already be running from another path, so it is started only
            // when idle.
            if(!session.active)
                session.start();

            // return skips the increment because stop has already reset counter to 0.
            this.stop();
            return;
        } else {
            technology.notifyTriggerGuard(RSTTriggerGuard.waiting, this.durationSeconds - counter);
        }

        counter ++;
    }

    @Override
    void start() {

        this.active = true;

        this.technology.logger.realSafe(this.technology, "G3 --- Started "+this.durationSeconds+"s ---");

        this.technology.notifyTriggerGuard(RSTTriggerGuard.activated);

        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 1000, 1000);
    }

    void cancelTimer() {
        try {
            if(timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception e) {

        }
    }

    @Override
    void stop() {
        this.cancelTimer();
        this.active = false;
        this.counter = 0;

        this.technology.logger.realSafe(this.technology, "G3 --- Deactivated "+this.durationSeconds+"s ---");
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
