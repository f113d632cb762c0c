// Stand-in for Flutter's v1 embedding (the host): an activity showing one Flutter view, whose
// plugin registry it is.
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterMain;
import io.flutter.view.FlutterRunArguments;
import io.flutter.view.FlutterView;

/**
 * Unlike Flutter's FlutterActivity, this stub passes no other lifecycle callbacks, such as
 * activity or permission results, on to plugins.
 */
public class FlutterActivity extends Activity implements PluginRegistry {
    private FlutterView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterMain.ensureInitializationComplete(getApplicationContext(), null);
        view = new FlutterView(this);
        FlutterRunArguments args = new FlutterRunArguments();
        args.bundlePath = FlutterMain.findAppBundlePath();
        args.entrypoint = "main";
        view.runFromBundle(args);
    }

    @Override
    protected void onDestroy() {
        if (!view.getPluginRegistry().onViewDestroy(view)) {
            view.destroy();
        }
        super.onDestroy();
    }

    public FlutterView getFlutterView() {
        return view;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        return view.getPluginRegistry().registrarFor(pluginKey);
    }

    @Override
    public boolean hasPlugin(String key) {
        return view.getPluginRegistry().hasPlugin(key);
    }
}
