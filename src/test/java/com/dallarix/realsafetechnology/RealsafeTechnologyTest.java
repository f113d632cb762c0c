/*
 * Builds RealsafeTechnology with RealsafeBridgeImpl as every delegate and records each global
 * state the bridge emits as a line in steps, with the countdown seconds appended when present, as
 * in "userGuard 60". The tests check four things: the RSTTests helpers act in testing mode only;
 * an SOS alert reaches the alert service with the activation token and the medical data; failing
 * or reset retries end in sosNotSent; and LocationFilter.isBetterLocation weighs distance, elapsed
 * time and accuracy.
 */
package com.dallarix.realsafetechnology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.meldevio.plugins.realsafe.RealsafeBridgeImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.AlertServiceStandIn;
import standin.DartStandIn;

/** Behind activation: the library driven directly, with the plugin's bridge as its delegates. */
@RunWith(RobolectricTestRunner.class)
public class RealsafeTechnologyTest {
    /**
     * Started and installed before each test and closed after it; alerts holds the JSON bodies it
     * received.
     */
    private AlertServiceStandIn service;
    private final RealsafeBridgeImpl bridge = new RealsafeBridgeImpl(RuntimeEnvironment.getApplication());
    /**
     * A CopyOnWriteArrayList, so the subscription can add steps while await and the assertions
     * read the list.
     */
    private final List<String> steps = new CopyOnWriteArrayList<>();
    /**
     * The medical data source reads this field on every call, so reassigning it changes what a
     * later reload receives.
     */
    private RSTMedicalData medical = medical("+100", "Ann");

    @Before
    public void start() throws Exception {
        service = new AlertServiceStandIn().start().install();
        bridge.observeGlobalState().subscribe(status ->
                steps.add(status.getStep() + (status.hasCountdown() ? " " + status.getCountdown().getSeconds() : "")));
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void testEntryPointsWorkInTestingModeOnly() {
        RealsafeTechnology live = technology(RSTMode.live);
        RSTTests.movementGuardTest(live);
        RSTTests.userGuardTest(live);
        RSTTests.userGuardTest(live, 0);
        RSTTests.sendCrashAlertTest(live);
        DartStandIn.idle(1500);
        // Live mode ignores all four helper calls, so after 1.5 s only the initial reset step has
        // been recorded.
        assertEquals(List.of("reset"), steps);

        RealsafeTechnology testing = technology(RSTMode.testing);
        RSTTests.movementGuardTest(testing);
        RSTTests.userGuardTest(testing, 0);
        await(() -> steps.contains("userGuard 60"), 3000);
        testing.reset();
        RSTTests.userGuardTest(testing);
        // The second "userGuard 60" makes four steps. The resets between the helpers add no step
        // of their own, as the final list shows.
        await(() -> steps.size() == 4, 3000);
        testing.reset();
        RSTTests.sendCrashAlertTest(testing);
        await(() -> steps.contains("sentSos"), 3000);
        assertEquals(List.of("reset", "monitoringPhone", "userGuard 60", "userGuard 60", "sentSos"), steps);
        assertEquals(List.of(), service.alerts);
    }

    @Test
    @Config(qualifiers = "ar")
    public void sosReachesTheAlertServiceOrFailsAfterItsRetries() throws Exception {
        RealsafeTechnology technology = technology(RSTMode.live);
        technology.activate("tok-1", state -> { });
        medical = medical("", "Eve");
        // The reload sees an empty phone and reports the data as invalid. The alert below still
        // carries Ann and +100, so the invalid data did not replace the data read at activation.
        technology.reloadMedicalInformation(valid -> assertEquals(false, valid));
        // The bearing passed here is the one the alert sends, as the string "7".
        technology.trigger(7);
        technology.sendSosAlert();
        await(() -> steps.contains("sentSos"), 5000);
        JSONObject alert = service.alerts.get(0);
        // The device language writes other digits; the GPS time of no fix still goes out as the server reads it.
        assertEquals(List.of("Ann Lee", "+100", "7", "tok-1", "1970-01-01T00:00:00Z"), List.of(alert.getString("name"),
                alert.getString("phone"), alert.getString("bearing"), alert.getString("token"), alert.getString("gps_time")));

        service.failSos = true;
        technology.sendSosAlert();
        await(() -> steps.contains("sosNotSent"), 5000);
        // At 1000 retries 50 ms apart, the failing send would run for about 50 s. The reset 300 ms
        // in must end it, with a second sosNotSent inside the 2 s await.
        technology.configuration.numberOfAlertRetries = 1000;
        technology.sendSosAlert();
        DartStandIn.idle(300);
        technology.reset();
        await(() -> steps.lastIndexOf("sosNotSent") > steps.indexOf("sosNotSent"), 2000);
        assertEquals(List.of("reset", "sentSos", "sosNotSent", "sosNotSent"), steps);
        // Only the first, successful send was recorded; the failing sends added no alert.
        assertEquals(1, service.alerts.size());
    }

    @Test
    public void locationFilterWeighsDistanceByTimeAndRanksAccuracy() {
        LocationFilter filter = new LocationFilter();
        Location best = fix(100_000, 0, 10);
        // At 1 m/s, 10 s cover about 10 m: a fix 1 km off is too far, newer or older.
        assertFalse(filter.isBetterLocation(fix(110_000, 1000, 10), best, 30));
        assertFalse(filter.isBetterLocation(fix(90_000, 1000, 5), best, 30));
        // Within reach: an older fix wins only when more accurate; a newer, much less accurate one loses.
        assertTrue(filter.isBetterLocation(fix(95_000, 2, 5), best, 30));
        assertFalse(filter.isBetterLocation(fix(95_000, 2, 25), best, 30));
        assertFalse(filter.isBetterLocation(fix(105_000, 2, 80), best, 100));
        assertTrue(filter.isBetterLocation(fix(105_000, 2, 10), fix(100_000, 0, 100), 30));
    }

    private static Location fix(long timeMs, double metresNorth, float accuracy) {
        Location location = new Location("gps");
        location.setTime(timeMs);
        // A degree of latitude is about 111,195 m, so this places the fix metresNorth metres north
        // of latitude 0; every fix moves at 1 m/s.
        location.setLatitude(metresNorth / 111_195);
        location.setAccuracy(accuracy);
        location.setSpeed(1);
        return location;
    }

    private RealsafeTechnology technology(RSTMode mode) {
        RSTConfiguration configuration = new RSTConfiguration();
        configuration.mode = mode;
        configuration.countdownDuration = 60;
        configuration.numberOfAlertRetries = 2;
        configuration.delayBetweenAlertRetries = 50;
        configuration.logger = bridge;
        configuration.stateObserver = bridge;
        configuration.userGuard = bridge;
        configuration.triggerGuard = bridge;
        configuration.emergencyAlert = bridge;
        configuration.medicalDataSource = technology -> medical;
        return new RealsafeTechnology(RuntimeEnvironment.getApplication(), configuration);
    }

    private static RSTMedicalData medical(String phone, String name) {
        RSTMedicalData data = new RSTMedicalData();
        data.phoneNumber = phone;
        data.firstName = name;
        data.lastName = "Lee";
        return data;
    }

    /**
     * Polls every 20 ms until the condition holds or timeoutMs passes, and returns quietly on
     * timeout, so the assertion after it is what reports the failure.
     */
    private static void await(BooleanSupplier until, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) DartStandIn.idle(20);
    }
}
