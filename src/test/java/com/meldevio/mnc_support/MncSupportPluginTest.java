/*
 * Calls the mnc-support method channel the way Dart would, through a DartStandIn set up with
 * MainActivity. The tests check replies, started activities and events on the app-state and
 * shared-state streams. call folds failures into "error CODE" strings, so success and failure
 * compare with one equals. The tests cover app state, locale parts, settings intents, the
 * mobile-data flag, string properties, shared state and argument errors.
 */
package com.meldevio.mnc_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.meldevio.connect.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.DartStandIn;

@RunWith(RobolectricTestRunner.class)
public class MncSupportPluginTest {
    private static final String MNC = "com.meldevio.connect/mnc-support";
    private DartStandIn dart;
    private ActivityController<MainActivity> activity;

    @Before
    public void start() {
        dart = new DartStandIn(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // A short idle lets the activity's setup reach the DartStandIn before the first call.
        DartStandIn.idle(20);
    }

    @After
    public void stop() {
        activity.pause().stop().destroy();
    }

    /** The reply's value, or "error CODE". */
    private Object call(String method, Object arguments) {
        DartStandIn.Reply reply = dart.callAndWait(MNC, method, arguments, 2000);
        return reply.errorCode != null ? "error " + reply.errorCode : reply.value;
    }

    /**
     * HashMap rather than Map.of, because the tests pass null values and Map.of rejects them.
     */
    private static Map<String, Object> map(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> map = new HashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }

    @Test
    public void appStateLocaleAndSettings() {
        dart.listen(MNC + "-app-state");
        assertEquals(0, call("app.state", null));
        // The state 0 also shows up as an event on the app-state stream that is listened to above.
        assertTrue(dart.lines.contains("event " + MNC + "-app-state 0"));
        // The locale parts come from the default Locale at call time, so the next three calls see
        // this change.
        Locale.setDefault(new Locale("de", "AT", "POSIX"));
        assertEquals(List.of("de", "AT", "POSIX"), List.of(call("locale.current", null), call("locale.country", null), call("locale.variant", null)));
        assertEquals(true, call("settings.general", null));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(true, call("settings.mobile.isEnabled", null));
        // Writing 0 to the global mobile_data setting turns the answer from true to false.
        Settings.Global.putInt(activity.get().getContentResolver(), "mobile_data", 0);
        assertEquals(false, call("settings.mobile.isEnabled", null));
    }

    @Test
    public void propertiesAndSharedState() {
        assertNull(call("property.setString", map("name", "token", "value", "abc")));
        assertEquals("abc", call("property.getString", "token"));
        // A null value clears the property, so getString then answers null.
        assertNull(call("property.setString", map("name", "token", "value", null)));
        assertNull(call("property.getString", "token"));
        dart.listen(MNC + "-shared-state");
        assertEquals(true, call("shared.set", map("key", "paired", "value", "yes")));
        assertEquals("yes", call("shared.get", "paired"));
        // The shared-state event carries the whole state as a JSON object string.
        assertTrue(dart.lines.stream().anyMatch(l -> l.startsWith("event " + MNC + "-shared-state {") && l.contains("\"paired\":\"yes\"")));
    }

    @Test
    public void missingOrWrongArgumentsAreErrors() {
        // Each error code is the method's name: for a missing name, a name that is not a string,
        // and a null shared value.
        assertEquals("error property.setString", call("property.setString", map("value", "v", "other", 1)));
        assertEquals("error property.getString", call("property.getString", 7));
        assertEquals("error shared.set", call("shared.set", map("key", "k", "value", null)));
    }
}
