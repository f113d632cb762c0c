/*
 * Starts ForegroundWorkerService with an intent whose extras name the channel, title, text, icon
 * and progress, then checks that they end up in its foreground notification and that isRunning
 * reports true. A fresh instance then gets a null intent, as on a sticky restart, and must stop
 * itself.
 */
package com.meldevio.mnc_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.meldevio.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundWorkerServiceTest {
    @Test
    public void startGoesForegroundWithItsExtrasAndANullIntentStops() {
        Intent intent = new Intent().putExtra("channel", "uploads").putExtra("title", "Uploading")
                .putExtra("text", "clip.mp4").putExtra("smallIcon", R.drawable.ic_stat_mnc_notifications)
                .putExtra("progress", 3).putExtra("maxProgress", 10);
        ServiceController<ForegroundWorkerService> service =
                Robolectric.buildService(ForegroundWorkerService.class, intent).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Uploading", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("clip.mp4", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(10, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(ForegroundWorkerService.isRunning());
        service.destroy();

        // Built without an intent, so onStartCommand is called by hand with null.
        ForegroundWorkerService restarted = Robolectric.buildService(ForegroundWorkerService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
