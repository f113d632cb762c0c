/*
 * Starts DataOrderService with a start command and checks that its foreground notification takes
 * the title and subtitle extras. It also checks that the background engine gets the stored
 * onCreate handle through a callback call, and that an unknown background method fails with
 * unknown-command. Both handles go into the dataOrder-bg preferences before the service starts.
 */
package com.meldevio.plugins.data_order_isolate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DartStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataOrderServiceTest {
    private static final String BACKGROUND = "plugins.meldevio.com/dataOrderIsolate/background";

    @Test
    public void startShowsTheNotificationAndTheEngineGetsTheOnCreateHandle() {
        DartStandIn dart = new DartStandIn(null);
        // Nothing in this tree writes these; the Dart side's platform code does, before it starts the service.
        RuntimeEnvironment.getApplication().getSharedPreferences("dataOrder-bg", Context.MODE_PRIVATE).edit()
                .putLong("dispatcherHandle", DartStandIn.DATA_ORDER_DISPATCHER).putLong("onCreateHandle", 77L).commit();
        // The command goes under this fully written key with start as its value; title and
        // subtitle fill the notification.
        Intent start = new Intent().putExtra("com.meldevio.plugins.com.meldevio.plugins.data_order_isolate.DataOrderService", "start")
                .putExtra("title", "Data order").putExtra("subtitle", "Downloading");
        DataOrderService service = Robolectric.buildService(DataOrderService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Data order", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Downloading", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The idle lets the background engine start and receive callback with handle 77.
        DartStandIn.idle(50);
        assertTrue(dart.lines.contains("invoke " + BACKGROUND + " callback [77]"));
        assertEquals("unknown-command", dart.callAndWait(BACKGROUND, "DataOrderCallback.other", null, 2000).errorCode);
    }
}
