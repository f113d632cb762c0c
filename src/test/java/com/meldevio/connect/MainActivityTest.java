package com.meldevio.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import standin.DartStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DartStandIn dart;
    private ActivityController<MainActivity> activity;

    @Before
    public void start() {
        dart = new DartStandIn(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        DartStandIn.idle(20);
    }

    @After
    public void stop() {
        activity.pause().stop().destroy();
    }

    @Test
    public void everyPluginAnswersOnItsChannel() {
        assertEquals("file.extractMetadata",
                dart.callAndWait("com.meldevio.connect/app", "file.extractMetadata", "", 2000).errorCode);
        assertTrue(dart.callAndWait("com.meldevio.connect/mnc-support", "locale.current", null, 2000).value instanceof String);
        assertEquals(true, dart.callAndWait("plugins.meldevio.com/firmware_update/methods", "init",
                new java.util.ArrayList<>(Collections.singletonList(DartStandIn.FIRMWARE_DISPATCHER)), 2000).value);
        assertEquals("pong", dart.callAndWait("plugins.meldevio.com/dashcam/methods", "ping", null, 2000).value);
        assertTrue(dart.callAndWait("plugins.meldevio.com/realsafe/methods", "version", null, 2000).value instanceof String);
    }
}
