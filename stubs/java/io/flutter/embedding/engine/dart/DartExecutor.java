// Stand-in for Flutter's embedding (the host): runs a Dart callback on a background engine.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;

import io.flutter.view.FlutterCallbackInformation;

public class DartExecutor extends DartMessenger {
    /**
     * This stub ignores the bundle path and asset manager, which Flutter's executor also hands to
     * the engine.
     */
    public void executeDartCallback(DartCallback callback) {
        runDart(callback.callbackInformation.callbackName, callback.callbackInformation.callbackLibraryPath);
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackInformation;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle,
                            FlutterCallbackInformation callbackInformation) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackInformation = callbackInformation;
        }
    }
}
