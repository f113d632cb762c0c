// Stand-in for Flutter's embedding (the host): the Dart callbacks behind handles. The host knows
// the handles that the Dart side has registered (register); any other handle looks up as null.
package io.flutter.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> callbacks = new ConcurrentHashMap<>();

    public final String callbackName;
    public final String callbackClassName;
    public final String callbackLibraryPath;

    private FlutterCallbackInformation(String callbackName, String callbackClassName, String callbackLibraryPath) {
        this.callbackName = callbackName;
        this.callbackClassName = callbackClassName;
        this.callbackLibraryPath = callbackLibraryPath;
    }

    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return callbacks.get(handle);
    }

    /** The Dart side's part: a handle that it hands out for one of its functions. */
    public static void register(long handle, String callbackName, String callbackLibraryPath) {
        callbacks.put(handle, new FlutterCallbackInformation(callbackName, "", callbackLibraryPath));
    }
}
