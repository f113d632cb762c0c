/*
 * Starts MainActivity under Robolectric before each test and destroys it after, then calls Flutter
 * method channels through dart and waits for the replies. The tests check that every plugin
 * channel answers and that the app channel reports file metadata. They also check that files are
 * shared through a chooser with content Uris, that SharingActivity forwards shared streams to
 * Dart, and that the hprof broadcast starts a heap dump.
 */
package com.meldevio.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.DartStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    private static final String APP = "com.meldevio.connect/app";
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

    /**
     * Writes three bytes into the activity's files directory and returns the path, so metadata
     * reports size 3 and FileProvider can map the file to a content Uri.
     */
    private String file(String name) throws Exception {
        File file = new File(activity.get().getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file.getPath();
    }

    /**
     * Sends the paths as a list under the "files" key and waits up to 2 s for the reply.
     */
    private DartStandIn.Reply share(String... paths) {
        Map<String, Object> args = new HashMap<>();
        args.put("files", new ArrayList<>(Arrays.asList(paths)));
        return dart.callAndWait(APP, "files.share", args, 2000);
    }

    @Test
    public void everyPluginAnswersOnItsChannel() {
        assertEquals(true, dart.callAndWait("plugins.meldevio.com/firmware_update/methods", "init",
                new ArrayList<>(List.of(DartStandIn.FIRMWARE_DISPATCHER)), 2000).value);
        assertTrue(dart.callAndWait("com.meldevio.connect/mnc-support", "locale.current", null, 2000).value instanceof String);
        assertEquals("pong", dart.callAndWait("plugins.meldevio.com/dashcam/methods", "ping", null, 2000).value);
        assertEquals("1.10.1", dart.callAndWait("plugins.meldevio.com/realsafe/methods", "version", null, 2000).value);
    }

    @Test
    public void extractMetadataAnswersTheFilesMetadata() throws Exception {
        String clip = file("clip.mp4");
        // The size comes back as a Long, 3 for the three written bytes; a missing file answers
        // with error code "Metadata".
        assertEquals(3L, ((Map<?, ?>) dart.callAndWait(APP, "file.extractMetadata", clip, 2000).value).get("size"));
        assertEquals("Metadata", dart.callAndWait(APP, "file.extractMetadata", clip + ".gone", 2000).errorCode);
    }

    /** FileProvider keeps the roots it found first for the whole run, so one test shares. */
    @Test
    public void filesShareOffersAChooserWithContentUris() throws Exception {
        assertEquals(true, share(file("clip.mp4")).value);
        Intent chooser = shadowOf(activity.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // A file in the files directory maps under the files path of the app's authority.
        assertEquals(Uri.parse("content://com.meldevio.connect.files/files/clip.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The chooser also lists SharingActivity as its first initial intent.
        Intent own = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(SharingActivity.class.getName(), own.getComponent().getClassName());

        assertEquals(true, share(file("photo.JPG"), file("clip.mp4")).value);
        send = shadowOf(activity.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // An empty list answers false, while a call without a files key fails with error code
        // "files.share".
        assertEquals(false, share().value);
        assertEquals("files.share", dart.callAndWait(APP, "files.share", new HashMap<>(), 2000).errorCode);
    }

    @Test
    public void sharedStreamsReachDartAsOneCommaJoinedString() {
        Uri a = Uri.parse("file:///sdcard/a.mp4"), b = Uri.parse("file:///sdcard/b.JPG");
        Robolectric.buildActivity(SharingActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, a)).setup();
        Robolectric.buildActivity(SharingActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(a, b)))).setup();
        Robolectric.buildActivity(SharingActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)).setup();
        DartStandIn.idle(20);
        // Each stream Intent yields one sharing.requested call, with two streams comma-joined. The
        // SEND_MULTIPLE without streams yields none, so only two calls appear.
        assertEquals(List.of("invoke " + APP + " sharing.requested " + DartStandIn.show("/sdcard/a.mp4"),
                        "invoke " + APP + " sharing.requested " + DartStandIn.show("/sdcard/a.mp4,/sdcard/b.JPG")),
                dart.lines.stream().filter(l -> l.contains("sharing.requested")).collect(Collectors.toList()));
    }

    @Test
    public void hprofBroadcastAttemptsADump() {
        activity.get().sendBroadcast(new Intent("com.meldevio.connect.hprof"));
        DartStandIn.idle(20);
        // The first log under the tag HprofRequestReceiver names a dump file under
        // /data/local/tmp.
        assertTrue(ShadowLog.getLogsForTag("HprofRequestReceiver").get(0).msg.startsWith("Dumping HPROF to /data/local/tmp/MNc-dump-"));
    }
}
