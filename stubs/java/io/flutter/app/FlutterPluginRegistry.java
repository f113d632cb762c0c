// Stand-in for Flutter's v1 embedding (the host): registrars that hand plugins the view's
// messenger and contexts, and the view-destroy listeners.
package io.flutter.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterNativeView;

public class FlutterPluginRegistry implements PluginRegistry {
    private final FlutterNativeView view;
    private final Context activeContext;
    private final Set<String> plugins = new HashSet<>();
    private final List<ViewDestroyListener> destroyListeners = new ArrayList<>();

    public FlutterPluginRegistry(FlutterNativeView view, Context activeContext) {
        this.view = view;
        this.activeContext = activeContext;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (!plugins.add(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        // Flutter's registrar also gives plugins the activity and result listeners. This one
        // implements only the contexts, the messenger and view-destroy listeners.
        return new Registrar() {
            @Override public Context context() {
                return activeContext.getApplicationContext();
            }

            @Override public Context activeContext() {
                return activeContext;
            }

            @Override public BinaryMessenger messenger() {
                return view;
            }

            @Override public Registrar addViewDestroyListener(ViewDestroyListener listener) {
                destroyListeners.add(listener);
                return this;
            }
        };
    }

    @Override
    public boolean hasPlugin(String key) {
        return plugins.contains(key);
    }

    /** True when a plugin takes over the native view, which then must not be destroyed. */
    public boolean onViewDestroy(FlutterNativeView view) {
        boolean handled = false;
        for (ViewDestroyListener listener : destroyListeners) {
            handled |= listener.onViewDestroy(view);
        }
        return handled;
    }
}
