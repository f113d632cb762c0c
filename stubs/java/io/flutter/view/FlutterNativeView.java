// Stand-in for Flutter's v1 embedding (the host): an engine with its messenger and plugin registry.
package io.flutter.view;

import android.content.Context;

import io.flutter.app.FlutterPluginRegistry;
import io.flutter.embedding.engine.dart.DartMessenger;

public class FlutterNativeView extends DartMessenger {
    private final FlutterPluginRegistry pluginRegistry;

    public FlutterNativeView(Context context, boolean isBackgroundView) {
        pluginRegistry = new FlutterPluginRegistry(this, context);
    }

    public FlutterPluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }

    public void runFromBundle(FlutterRunArguments args) {
        runDart(args.entrypoint, args.libraryPath);
    }
}
