// Stand-in for Flutter's v1 embedding (the host): keeps whether the app started the engine's
// initialisation, and where the app's Dart bundle lies.
package io.flutter.view;

import android.content.Context;

import java.io.File;

public class FlutterMain {
    private static String bundlePath;

    public static void startInitialization(Context applicationContext) {
        bundlePath = new File(applicationContext.getFilesDir(), "flutter_assets").getPath();
    }

    public static void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (bundlePath == null) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
    }

    public static String findAppBundlePath() {
        return bundlePath;
    }

    public static String findAppBundlePath(Context applicationContext) {
        return bundlePath;
    }
}
