// Stand-in for Flutter's embedding (the host): a background engine with its Dart executor.
package io.flutter.embedding.engine;

import android.app.Service;
import android.content.Context;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final ServiceControlSurface serviceControlSurface = new ServiceControlSurface();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public ServiceControlSurface getServiceControlSurface() {
        return serviceControlSurface;
    }

    public void destroy() {
        dartExecutor.destroy();
    }

    /** Plugins that watch a service would attach here; this host has none. */
    public static class ServiceControlSurface {
        public void attachToService(Service service, Lifecycle lifecycle, boolean isForeground) {
        }
    }
}
