// Stand-in for Flutter's embedding (the host): a named method channel on a messenger.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartMessenger;

public class MethodChannel {
    private final DartMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = (DartMessenger) messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** A call from the platform to Dart; its arguments must be what the standard codec carries. */
    public void invokeMethod(String method, Object arguments) {
        messenger.invokeDart(name, method, arguments);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
