// Stand-in for Flutter's embedding (the host, not served by any registry). Handlers register by
// channel name; the Dart side (the start in stubs/run, or a test) calls and listens through
// call/listen/cancel and receives what the platform sends through the static `dart` hook. Like
// the host's standard codec, it carries only null, Boolean, Integer, Long, Double, String,
// byte/int/long/double arrays, List and Map, and fails on other values.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartMessenger implements BinaryMessenger {
    /** What the platform side sends to Dart. */
    public interface Dart {
        void invoked(DartMessenger messenger, String channel, String method, Object arguments);

        void event(DartMessenger messenger, String channel, Object event);

        /** An entry point that the platform asks the Dart side to run on this messenger. */
        void run(DartMessenger messenger, String entrypoint, String libraryPath);
    }

    public static volatile Dart dart;

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streams = new ConcurrentHashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streams.remove(channel); else streams.put(channel, handler);
    }

    public void invokeDart(String channel, String method, Object arguments) {
        encodable(arguments);
        Dart side = dart;
        if (side != null) side.invoked(this, channel, method, arguments);
    }

    /** Hands an entry point to the Dart side, which runs on the main thread after this call. */
    protected void runDart(String entrypoint, String libraryPath) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Dart side = dart;
            if (side != null) side.run(this, entrypoint, libraryPath);
        });
    }

    /** A call from Dart; a channel without handler answers notImplemented, as the host does. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        encodable(arguments);
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        AtomicBoolean replied = new AtomicBoolean();
        try {
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                private void once() {
                    if (replied.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
                }

                @Override public void success(Object result) {
                    encodable(result);
                    once();
                    reply.success(result);
                }

                @Override public void error(String code, String message, Object details) {
                    encodable(details);
                    once();
                    reply.error(code, message, details);
                }

                @Override public void notImplemented() {
                    once();
                    reply.notImplemented();
                }
            });
        } catch (RuntimeException e) {
            // As the host does: a handler that throws answers with an error, and the host goes on;
            // a second reply still fails.
            if (replied.getAndSet(true)) throw e;
            reply.error("error", e.getMessage(), null);
        }
    }

    public boolean handles(String channel) {
        return handlers.containsKey(channel) || streams.containsKey(channel);
    }

    public void listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler == null) throw new IllegalStateException("no stream handler on " + channel);
        handler.onListen(arguments, event -> {
            encodable(event);
            Dart side = dart;
            if (side != null) side.event(this, channel, event);
        });
    }

    public void cancel(String channel) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler != null) handler.onCancel(null);
    }

    public void destroy() {
        handlers.clear();
        streams.clear();
    }

    private static void encodable(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Double || value instanceof String || value instanceof byte[]
                || value instanceof int[] || value instanceof long[] || value instanceof double[]) {
            return;
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) encodable(item);
            return;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                encodable(entry.getKey());
                encodable(entry.getValue());
            }
            return;
        }
        throw new IllegalArgumentException("Unsupported value: " + value + " of " + value.getClass());
    }
}
