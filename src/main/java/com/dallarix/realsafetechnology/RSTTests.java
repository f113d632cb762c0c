/*
 * Test-only entry points that drive the guards directly. Each one returns without effect unless
 * the instance is non-null and configured in testing mode.
 */
package com.dallarix.realsafetechnology;

import java.util.Timer;
import java.util.TimerTask;

public class RSTTests {

    /**
     * Shared by every delayed call. A new call replaces the reference without cancelling the
     * earlier timer; each timer ends its thread once its task has run.
     */
    private static Timer timer;

    public static void movementGuardTest(final RealsafeTechnology technology) {
        if(technology == null)
            return;

        if(technology.configuration.mode != RSTMode.testing)
            return;

        //Start movement guard (G4)
        SessionState state = (SessionState) technology.findGuard(SessionState.class);

        // Start is skipped when the guard already runs, so repeated calls do not create a second
        // timer.
        if(!state.active)
            state.start();
    }

    public static void userGuardTest(final RealsafeTechnology technology) {
        if(technology == null)
            return;

        if(technology.configuration.mode != RSTMode.testing)
            return;

        //Start inactivity guard (G5)
        InactivityTimer timer = (InactivityTimer) technology.findGuard(InactivityTimer.class);

        if(!timer.activated)
            timer.start();
    }

    /**
     * Delays the inactivity guard start by the given seconds on a new Timer thread. Values above
     * about 2,147,483 overflow the millisecond delay to a negative number, and Timer.schedule
     * rejects that with IllegalArgumentException.
     */
    public static void userGuardTest(final RealsafeTechnology technology, final int seconds) {
        if(technology == null)
            return;

        if(technology.configuration.mode != RSTMode.testing)
            return;

        //Start inactivity guard (G5)
        final Timer delayed = timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startInactivityGuard(technology);
                delayed.cancel();

            }
        }, seconds * 1000);
    }

    private static void startInactivityGuard(RealsafeTechnology technology) {
        InactivityTimer timer = (InactivityTimer) technology.findGuard(InactivityTimer.class);

        if(!timer.activated)
            timer.start();
    }

    public static void sendCrashAlertTest(final RealsafeTechnology technology) {
        if(technology == null)
            return;

        if(technology.configuration.mode != RSTMode.testing)
            return;

        // Sends the SOS using the token and medical data fields that activate stores, so activate
        // should run first.
        technology.sendSosAlert();
    }
}
