/*
 * Exercises the realsafe plugin through its method channel and three event streams, with an
 * AlertServiceStandIn installed and the plugin's static instance reset before each test. Requests
 * and replies are Realsafe protobuf bytes. Events arrive in dart.lines as base64, and events
 * decodes them into short strings such as a state name, or a step with its countdown seconds.
 * Several tests use reflection to get the RealsafeTechnology that a non-live activation builds,
 * then drive its guards directly and check steps, guard states and logs.
 */
package com.meldevio.plugins.realsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import com.dallarix.realsafetechnology.RSTTests;
import com.dallarix.realsafetechnology.RealsafeTechnology;
import com.meldevio.connect.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.AlertServiceStandIn;
import standin.DartStandIn;

@RunWith(RobolectricTestRunner.class)
public class RealsafePluginTest {
    private static final String NAMESPACE = "plugins.meldevio.com/realsafe/";
    private DartStandIn dart;
    private AlertServiceStandIn service;
    private ActivityController<MainActivity> activity;

    @Before
    public void start() throws Exception {
        // Each test is a fresh app process: the plugin keeps its bridge in a static field.
        field(RealsafePlugin.class, "instance").set(null, null);
        service = new AlertServiceStandIn().start().install();
        dart = new DartStandIn(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        DartStandIn.idle(20);
        // All three streams are listened to before any call, so every event from the start is in
        // dart.lines; events relies on this.
        for (String stream : new String[]{"activationState", "globalState", "triggerGuard"}) dart.listen(NAMESPACE + stream);
    }

    @After
    public void stop() {
        activity.pause().stop().destroy();
        service.close();
    }

    @Test
    public void versionStatesAndStreams() throws Exception {
        // Right after setup the state is unauthorized and the step is reset, and each stream has
        // sent exactly one event; the trigger guard starts as triggerEnded with 0 seconds.
        assertEquals("1.10.1", call("version", null).value);
        assertEquals(Realsafe.RealsafeActivationState.unauthorized,
                Realsafe.Activation.parseFrom((byte[]) call("activationState", null).value).getState());
        assertEquals(Realsafe.RealsafeStep.reset, Realsafe.RealsafeStatus.parseFrom((byte[]) call("globalState", null).value).getStep());
        assertEquals(List.of("unauthorized"), events("activationState"));
        assertEquals(List.of("reset"), events("globalState"));
        assertEquals(List.of("triggerEnded 0"), events("triggerGuard"));
    }

    @Test
    public void callsBeforeActivationAnswerNotInitialized() throws Exception {
        // Each method must fail before activation with its own name as the error code; the
        // arguments are well formed, so the failure comes from the missing activation.
        Object[][] calls = {{"deactivate", null}, {"trigger", 0}, {"cancel", null}, {"reset", null},
                {"reloadMedicalData", medical("+100", "Ann").toByteArray()}, {"updateExternalGpsPosition", Map.of("latitude", 1.0, "longitude", 2.0)}};
        for (Object[] c : calls) {
            DartStandIn.Reply reply = call((String) c[0], c[1]);
            assertEquals(c[0], reply.errorCode);
            // reloadMedicalData answers with its own message and the cause as details.
            assertTrue(Arrays.asList(reply.errorMessage, reply.errorDetails).contains("componentNotInitialized"));
        }
        // With longitude missing, the message is invalid-arguments instead.
        assertEquals("invalid-arguments", call("updateExternalGpsPosition", Map.of("latitude", 1.0)).errorMessage);
    }

    @Test
    public void activateOutcomesEndInTheServiceRefusal() throws Exception {
        // An empty phone number is refused as invalidMedicalData; a phone number without granted
        // fine location is refused as missingLocationPermission.
        assertEquals(Realsafe.RealsafeActivationState.invalidMedicalData, activation(call("activate", request("", false))));
        assertEquals(Realsafe.RealsafeActivationState.missingLocationPermission, activation(call("activate", request("+100", false))));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The live activation is started without waiting, so the second activate overlaps it and
        // is rejected.
        DartStandIn.Reply first = dart.call(NAMESPACE + "methods", "activate", request("+100", true));
        DartStandIn.Reply second = call("activate", request("+100", true));
        assertEquals("activate", second.errorCode);
        assertEquals("already in progress", second.errorMessage);
        await(() -> first.done, 5000);
        assertEquals(Realsafe.RealsafeActivationState.unauthorized, activation(first));
        // Each accepted attempt passes through authorizing before its outcome, three times in all;
        // the rejected overlapping call added no event.
        assertEquals(List.of("unauthorized", "authorizing", "invalidMedicalData", "authorizing", "missingLocationPermission",
                "authorizing", "unauthorized"), events("activationState"));
    }

    @Test
    public void callsAfterARefusedActivation() throws Exception {
        RealsafeTechnology rst = refusedActivation();
        // The bridge is read from the static field so that its copy of the medical data can be
        // checked.
        RealsafeBridgeImpl bridge = (RealsafeBridgeImpl) field(RealsafePlugin.class, "instance").get(null);
        assertNull(call("reloadMedicalData", medical("+100", "Bob").toByteArray()).value);
        // An empty phone number is rejected and the earlier data stays, so the bridge still holds
        // Bob afterwards.
        DartStandIn.Reply invalid = call("reloadMedicalData", medical("", "Eve").toByteArray());
        assertEquals(Arrays.asList("reloadMedicalData", "invalid-medical-data", "Invalid Medical Data"),
                Arrays.asList(invalid.errorCode, invalid.errorMessage, invalid.errorDetails));
        assertEquals("Bob", bridge.realSafe(rst).firstName);
        // After a refused activation, trigger answers false while cancel, reset and deactivate
        // succeed; cancel and reset add cancelled and reset after the first reset step.
        assertEquals(false, call("trigger", 0).value);
        assertEquals(true, call("cancel", null).value);
        assertEquals(true, call("reset", null).value);
        assertNull(call("deactivate", null).errorCode);
        assertEquals(List.of("reset", "cancelled", "reset"), events("globalState"));
        List<?> logs = (List<?>) call("logs.get", null).value;
        // Log lines record the activation mode but never the phone number, and a second logs.get
        // answers an empty list, so reading clears them.
        assertTrue(logs.stream().anyMatch(line -> line.toString().endsWith(": activate.mode: testing")));
        assertTrue(logs.stream().noneMatch(line -> line.toString().contains("+100")));
        assertEquals(List.of(), call("logs.get", null).value);
    }

    @Test
    public void triggerRunsTheGuardsBehindActivation() throws Exception {
        RealsafeTechnology rst = refusedActivation();
        // Behind activation, entered in the test's own code: the refused activation's instance
        // (testing mode) is driven directly.
        rst.startMonitoring();
        rst.trigger(7);
        // The 15-second wait covers the ten-second countdown that comes before monitoringPhone.
        await(() -> events("globalState").contains("monitoringPhone"), 15000);
        List<String> countdown = new ArrayList<>();
        // Builds waitingForCrashEnd 10 down to 1, expected as steps 1 to 10 right after the first
        // reset.
        for (int s = 10; s > 0; s--) countdown.add("waitingForCrashEnd " + s);
        assertEquals(countdown, events("globalState").subList(1, 11));
        // The guard goes from triggerEnded 0 to triggerActivated 0 to triggerWaiting 10, and the
        // event at index 12 is triggerEnded 0 again.
        assertEquals(List.of("triggerEnded 0", "triggerActivated 0", "triggerWaiting 10"), events("triggerGuard").subList(0, 3));
        assertEquals("triggerEnded 0", events("triggerGuard").get(12));
        // The movement guard takes external positions.
        assertNull(call("updateExternalGpsPosition", Map.of("latitude", 1.0, "longitude", 2.0)).errorCode);
        // The log line is the only sign checked here that the position was used.
        assertTrue(((List<?>) call("logs.get", null).value).stream().anyMatch(line -> line.toString().contains("G4_2 [External Data]")));

        RSTTests.userGuardTest(rst);
        // After userGuardTest the step userGuard 60 is awaited, and cancel then ends it.
        await(() -> events("globalState").contains("userGuard 60"), 3000);
        assertEquals(true, call("cancel", null).value);
        // The idle lets late events arrive, so the exact tail from index 11 can be compared:
        // monitoringPhone, userGuard 60, cancelled.
        DartStandIn.idle(1500);
        List<String> steps = events("globalState");
        assertEquals(List.of("monitoringPhone", "userGuard 60", "cancelled"), steps.subList(11, steps.size()));

        RSTTests.sendCrashAlertTest(rst);
        await(() -> events("globalState").contains("sentSos"), 3000);
        // sentSos is reached in testing mode, yet no alert reaches the AlertServiceStandIn.
        assertEquals(List.of(), service.alerts);
    }

    @Test
    public void processServiceActivatesThroughItsMessenger() throws Exception {
        RealsafeProcessService service = Robolectric.buildService(RealsafeProcessService.class).create().get();
        // onBind gives the binder of the service's Messenger; sending MSG_ACTIVATE through it
        // shows the toast checked below.
        new Messenger(service.onBind(new Intent(RuntimeEnvironment.getApplication(), RealsafeProcessService.class)))
                .send(Message.obtain(null, RealsafeProcessService.MSG_ACTIVATE));
        DartStandIn.idle(20);
        assertEquals("hello!", ShadowToast.getTextOfLatestToast());
    }

    private RealsafeTechnology refusedActivation() throws Exception {
        // Fine location is granted, so a non-live activation ends unauthorized; its
        // RealsafeTechnology is then read from the bridge's rst field.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Realsafe.RealsafeActivationState.unauthorized, activation(call("activate", request("+100", false))));
        return (RealsafeTechnology) field(RealsafeBridgeImpl.class, "rst").get(field(RealsafePlugin.class, "instance").get(null));
    }

    private DartStandIn.Reply call(String method, Object arguments) {
        return dart.callAndWait(NAMESPACE + "methods", method, arguments, 5000);
    }

    /**
     * Makes a private field accessible; static fields are then read or set with null as the
     * object.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Polls every 20 ms while idling the DartStandIn and returns quietly on timeout, so callers
     * assert afterwards.
     */
    private static void await(BooleanSupplier until, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) DartStandIn.idle(20);
    }

    private static Realsafe.RealsafeMedicalData medical(String phone, String name) {
        return Realsafe.RealsafeMedicalData.newBuilder().setPhoneNumber(phone).setFirstName(name).build();
    }

    private static byte[] request(String phone, boolean live) {
        // The token is always tok-1, the first name Ann, the countdown delay 30 and the duration
        // 60; only the phone number and live mode vary.
        return Realsafe.RealsafeActivationRequest.newBuilder().setToken("tok-1").setLiveMode(live).setMedical(medical(phone, "Ann"))
                .setCountdownDelay(30).setCountdownDuration(60).build().toByteArray();
    }

    /**
     * An activate reply's value is the bytes of an Activation message.
     */
    private static Realsafe.RealsafeActivationState activation(DartStandIn.Reply reply) throws Exception {
        return Realsafe.Activation.parseFrom((byte[]) reply.value).getState();
    }

    /** The events of a stream so far: activation states, steps with countdown seconds, trigger guard states with seconds. */
    private List<String> events(String stream) {
        List<String> events = new ArrayList<>();
        // Only lines for this stream with the base64 prefix are decoded; lines for other streams
        // are skipped.
        String prefix = "event " + NAMESPACE + stream + " base64:";
        try {
            for (String line : dart.lines) {
                if (!line.startsWith(prefix)) continue;
                byte[] bytes = Base64.getDecoder().decode(line.substring(prefix.length()));
                if (stream.equals("activationState")) {
                    events.add(Realsafe.Activation.parseFrom(bytes).getState().name());
                } else if (stream.equals("globalState")) {
                    Realsafe.RealsafeStatus status = Realsafe.RealsafeStatus.parseFrom(bytes);
                    // A step without a countdown is just its name, as in reset; with one, the
                    // seconds follow, as in userGuard 60.
                    events.add(status.getStep() + (status.hasCountdown() ? " " + status.getCountdown().getSeconds() : ""));
                } else {
                    Realsafe.TriggerGuard guard = Realsafe.TriggerGuard.parseFrom(bytes);
                    // Trigger guard events always carry seconds, as in triggerEnded 0.
                    events.add(guard.getState() + " " + guard.getSeconds());
                }
            }
        } catch (Exception e) {
            // Parse errors become an AssertionError, so events needs no throws clause.
            throw new AssertionError(e);
        }
        return events;
    }
}
