// Stand-in for Flutter's v1 embedding (the host): the plugin registry and its registrars.
package io.flutter.plugin.common;

import android.content.Context;

import io.flutter.view.FlutterNativeView;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String key);

    interface Registrar {
        /** The application context. */
        Context context();

        /** The activity when there is one, else the context the view was made with. */
        Context activeContext();

        BinaryMessenger messenger();

        Registrar addViewDestroyListener(ViewDestroyListener listener);
    }

    interface ViewDestroyListener {
        boolean onViewDestroy(FlutterNativeView view);
    }

    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
