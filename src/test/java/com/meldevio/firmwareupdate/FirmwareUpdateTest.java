/*
 * Checks the firmware update plugin's SyncService against a DartStandIn. Work intents carry a
 * callback handle, and those handles reach the background channel only after its engine has run,
 * in the order they arrived. Progress reported from Dart becomes the service's foreground
 * notification, and stop from Dart stops the service. After onDestroy, no engine still handles the
 * background channel. A second test covers a service started without init.
 */
package com.meldevio.firmwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.meldevio.connect.MainActivity;
import com.meldevio.firmwareupdate.service.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.DartStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String BACKGROUND = "plugins.meldevio.com/firmware_update/background";

    /** The intent SyncService.enqueueWork starts the service with. */
    private static Intent work(long callbackHandle) {
        // Only the callback handle is set, under FirmwareUpdatePlugin.CALLBACK_HANDLE_KEY.
        return new Intent().putExtra(FirmwareUpdatePlugin.CALLBACK_HANDLE_KEY, callbackHandle);
    }

    @Test
    public void handlesWaitForInitializedThenReachDartInOrder() {
        DartStandIn dart = new DartStandIn(null);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // init stores the dispatcher handle that the background engine is started from.
        dart.callAndWait("plugins.meldevio.com/firmware_update/methods", "init",
                new ArrayList<>(List.of(DartStandIn.FIRMWARE_DISPATCHER)), 2000);
        // The system creates and starts the service before the background engine's Dart code runs.
        SyncService sync = Robolectric.buildService(SyncService.class).get();
        sync.onCreate();
        // Started with startForegroundService, it goes to the foreground at once.
        assertEquals(SyncService.NOTIFICATION_ID, shadowOf(sync).getLastForegroundNotificationId());
        sync.onStartCommand(work(11), 0, 1);
        sync.onStartCommand(work(12), 0, 2);
        // Handles 11 and 12 arrived before the background engine ran, so neither has reached Dart
        // yet.
        assertTrue(dart.lines.stream().noneMatch(l -> l.startsWith("invoke " + BACKGROUND)));
        // Idling lets the background engine start and deliver the handles held so far.
        DartStandIn.idle(50);
        sync.onStartCommand(work(13), 0, 3);
        // A sticky restart brings no intent and no work.
        sync.onStartCommand(null, 0, 4);
        // Exactly three invocations, in arrival order; the null intent added none.
        assertEquals(List.of("invoke " + BACKGROUND + "  [11]", "invoke " + BACKGROUND + "  [12]", "invoke " + BACKGROUND + "  [13]"),
                dart.lines.stream().filter(l -> l.startsWith("invoke " + BACKGROUND)).collect(Collectors.toList()));
        // The progress that Dart reports shows as the service's foreground notification.
        dart.callAndWait(BACKGROUND, "FirmwareUpdateService.updateProgress", Map.of("title", "Updating", "progress", 42), 2000);
        Notification shown = shadowOf(sync).getLastForegroundNotification();
        assertEquals(SyncService.NOTIFICATION_ID, shadowOf(sync).getLastForegroundNotificationId());
        assertEquals(SyncService.CHANNEL_ID, shown.getChannelId());
        assertEquals("Updating", shadowOf(shown).getContentTitle());
        assertEquals(42, shadowOf(shown).getProgress());
        // The progress 42 is shown against a maximum of 100.
        assertEquals(100, shadowOf(shown).getMax());
        // stop answers true and the service stops itself; onDestroy is then called by hand, as the
        // system would call it.
        assertEquals(true, dart.callAndWait(BACKGROUND, "FirmwareUpdateService.stop", null, 2000).value);
        assertTrue(shadowOf(sync).isStoppedBySelf());
        sync.onDestroy();
        assertTrue(dart.engines.stream().noneMatch(engine -> engine.handles(BACKGROUND)));
        activity.pause().stop().destroy();
    }

    @Test
    public void anUnknownDispatcherHandleStopsTheService() {
        // Without init the stored handle is 0, which the Dart side never handed out.
        SyncService sync = Robolectric.buildService(SyncService.class, work(11)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(sync).isStoppedBySelf());
    }
}
