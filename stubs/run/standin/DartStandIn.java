// Stand-in for the app's Dart side (Flutter code that cannot run here). It calls and listens on
// the platform's channels, prints every reply, event and platform-to-Dart call, registers the
// callback handles of its dispatchers, and answers a dispatcher that a background engine runs
// the way the Dart code does: by signalling `initialized` on that engine's background channel.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartStandIn implements DartMessenger.Dart {
    /** Handles as the host gives them: 64-bit, so they reach the platform as Long. */
    public static final long DASHCAM_DISPATCHER = 7000001001L, FIRMWARE_DISPATCHER = 7000001002L, DATA_ORDER_DISPATCHER = 7000001003L;
    private static final String LIBRARY = "package:app/background.dart";
    /** Dispatcher entry point -> the background channel and the method it signals readiness with. */
    private static final Map<String, String[]> READY = Map.of(
            "dashcamDispatcher", new String[]{"plugins.meldevio.com/dashcam/background", "DashcamCallback.initialized"},
            "firmwareUpdateDispatcher", new String[]{"plugins.meldevio.com/firmware_update/background", "FirmwareUpdateService.initialized"},
            "dataOrderDispatcher", new String[]{"plugins.meldevio.com/dataOrderIsolate/background", "DataOrderCallback.initialized"});

    private final PrintStream out;
    /** Every line printed, in order. */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    /** The engines that run Dart code, the UI's first. */
    public final List<DartMessenger> engines = new CopyOnWriteArrayList<>();

    public DartStandIn(PrintStream out) {
        this.out = out;
        FlutterCallbackInformation.register(DASHCAM_DISPATCHER, "dashcamDispatcher", LIBRARY);
        FlutterCallbackInformation.register(FIRMWARE_DISPATCHER, "firmwareUpdateDispatcher", LIBRARY);
        FlutterCallbackInformation.register(DATA_ORDER_DISPATCHER, "dataOrderDispatcher", LIBRARY);
        DartMessenger.dart = this;
    }

    private void print(String line) {
        lines.add(line);
        if (out != null) out.println(line);
    }

    @Override public void invoked(DartMessenger messenger, String channel, String method, Object arguments) {
        print("invoke " + channel + " " + method + " " + show(arguments));
    }

    @Override public void event(DartMessenger messenger, String channel, Object event) {
        print("event " + channel + " " + show(event));
    }

    @Override public void run(DartMessenger messenger, String entrypoint, String libraryPath) {
        engines.add(messenger);
        print("run " + entrypoint);
        String[] ready = READY.get(entrypoint);
        if (ready != null) call(ready[0], ready[1], null);
    }

    /** The newest engine that serves the channel, else the UI's. */
    private DartMessenger engineFor(String channel) {
        for (int i = engines.size() - 1; i >= 0; i--) {
            if (engines.get(i).handles(channel)) return engines.get(i);
        }
        return engines.get(0);
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel + " " + method);
        engineFor(channel).call(channel, method, arguments, reply);
        return reply;
    }

    /** Calls and runs the main looper until the reply is there or timeoutMs has passed. */
    public Reply callAndWait(String channel, String method, Object arguments, long timeoutMs) {
        Reply reply = call(channel, method, arguments);
        long end = System.currentTimeMillis() + timeoutMs;
        while (!reply.done && System.currentTimeMillis() < end) idle(10);
        if (!reply.done) print("reply " + reply.call + " -> none after " + timeoutMs + " ms");
        return reply;
    }

    public void listen(String channel) {
        engineFor(channel).listen(channel, null);
    }

    /** Runs what is due on the main looper, for about ms milliseconds. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(Math.min(5, ms));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public class Reply implements MethodChannel.Result {
        final String call;
        public volatile boolean done;
        public Object value;
        public String errorCode, errorMessage;
        public Object errorDetails;
        public boolean notImplemented;

        Reply(String call) {
            this.call = call;
        }

        @Override public void success(Object result) {
            value = result;
            done = true;
            print("reply " + call + " -> success " + show(result));
        }

        @Override public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            done = true;
            print("reply " + call + " -> error " + code + " " + show(message) + " " + show(details));
        }

        @Override public void notImplemented() {
            notImplemented = true;
            done = true;
            print("reply " + call + " -> not implemented");
        }
    }

    /** JSON text to the codec's values; a string "base64:..." stands for a byte array. */
    public static Object parse(String json) throws Exception {
        return fromJson(new JSONTokener(json).nextValue());
    }

    private static Object fromJson(Object v) throws Exception {
        if (v == JSONObject.NULL) return null;
        if (v instanceof String && ((String) v).startsWith("base64:")) {
            return Base64.getDecoder().decode(((String) v).substring(7));
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(fromJson(((JSONArray) v).get(i)));
            return list;
        }
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) v).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) v).get(key)));
            }
            return map;
        }
        return v;
    }

    /** A codec value as text; byte arrays as base64. */
    public static String show(Object v) {
        if (v == null) return "null";
        if (v instanceof byte[]) return "base64:" + Base64.getEncoder().encodeToString((byte[]) v);
        if (v instanceof String) return JSONObject.quote((String) v);
        if (v instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) v) items.add(show(item));
            return "[" + String.join(",", items) + "]";
        }
        if (v instanceof Map) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) items.add(show(e.getKey()) + ":" + show(e.getValue()));
            return "{" + String.join(",", items) + "}";
        }
        if (v instanceof int[]) return java.util.Arrays.toString((int[]) v);
        if (v instanceof long[]) return java.util.Arrays.toString((long[]) v);
        if (v instanceof double[]) return java.util.Arrays.toString((double[]) v);
        return String.valueOf(v);
    }
}
