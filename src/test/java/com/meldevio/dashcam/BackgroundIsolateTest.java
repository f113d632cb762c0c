/*
 * Drives DashcamHost's method channel the way the Dart side would. It registers three callback
 * handles, sets the dispatcher, and starts the background side. It then reads the lines logged by
 * host.dart to check the order: the dispatcher runs before the onCreate callback, and onCreate
 * runs before onResume.
 */
package com.meldevio.dashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.DartStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackgroundIsolateTest {
    private final DashcamHost host = new DashcamHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Sends the three handles as one map to "callback.register". It returns the reply's error code
     * if the call failed, otherwise its value, so a single assertEquals can check either outcome.
     */
    private Object register(Object onCreate, Object onResume, Object onPause) {
        Map<String, Object> handles = new HashMap<>();
        handles.put("onCreate", onCreate);
        handles.put("onResume", onResume);
        handles.put("onPause", onPause);
        DartStandIn.Reply reply = host.dart.callAndWait(DashcamHost.METHODS, "callback.register", handles, 2000);
        return reply.errorCode != null ? reply.errorCode : reply.value;
    }

    @Test
    public void backgroundStartRunsTheDispatcherWhichGetsOnCreateThenOnResume() {
        // 4_000_000_000L is above the int range. It must come back unchanged in the logged
        // "[4000000000]", so a Long handle is kept as a Long.
        assertEquals(true, register(11, 4_000_000_000L, 13));
        // A bad handle is an error and keeps the handles stored before.
        assertEquals("callback.register", register(21L, "22", 23));
        assertEquals(true, host.dart.callAndWait(DashcamHost.METHODS, "callback.dispatcher",
                DartStandIn.DASHCAM_DISPATCHER, 2000).value);
        assertEquals(true, host.dart.callAndWait(DashcamHost.METHODS, "background.start", null, 2000).value);
        // Lets the background start run its callbacks before the log is read.
        DartStandIn.idle(100);

        String background = "invoke plugins.meldevio.com/dashcam/background callback ";
        // indexOf returns -1 for a line that is absent. The chained comparisons below therefore
        // fail if any of the three lines is missing, not only if they are out of order.
        int run = host.dart.lines.indexOf("run dashcamDispatcher");
        int onCreate = host.dart.lines.indexOf(background + "[11]");
        int onResume = host.dart.lines.indexOf(background + "[4000000000]");
        assertTrue(host.dart.lines.toString(), run >= 0 && run < onCreate && onCreate < onResume);
    }
}
