/*
 * Bridges Flutter to Android platform services over one method channel and two event channels.
 * registerWith creates a plugin bound to the registrar's context and attaches onMethodCall and
 * both stream handlers. It also cancels both streams when the Flutter view is destroyed. Method
 * calls answer locale queries, open system settings, read the mobile-data setting, and store
 * strings in private preferences. They also read and write the shared key-value store, whose
 * changes the shared-state event channel pushes to listeners.
 */
package com.meldevio.mnc_support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.reactivex.disposables.Disposable;

import java.util.Locale;

public class MncSupportPlugin implements MethodChannel.MethodCallHandler {
    private static final String TAG = "NativeApp";
    private static final String CHANNEL = "com.meldevio.connect/mnc-support";
    private static final String CHANNEL_APP_STATE = "com.meldevio.connect/mnc-support-app-state";
    private static final String CHANNEL_SHARED_STATE = "com.meldevio.connect/mnc-support-shared-state";
    /**
     * Only gates trace output, and it starts false.
     */
    private static boolean DEBUG;
    /**
     * Static, so every plugin instance and both channels use one store, and its contents outlive
     * any single plugin instance.
     */
    private static StateKeeper stateKeeper = new StateKeeper();

    private Context context;

    private MncSupportPlugin(final Context context) {
        this.context = context;
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MncSupportPlugin plugin = new MncSupportPlugin(registrar.context());
        final MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
        channel.setMethodCallHandler(plugin);

        EventChannel appStateChannel = new EventChannel(registrar.messenger(), CHANNEL_APP_STATE);
        EventChannel.StreamHandler appStateChannelHandler = plugin.getAppStateChannelHandler();

        EventChannel sharedStateChannel = new EventChannel(registrar.messenger(), CHANNEL_SHARED_STATE);
        EventChannel.StreamHandler sharedStateChannelHandler = plugin.getSharedStateChannelHandler();

        appStateChannel.setStreamHandler(appStateChannelHandler);
        sharedStateChannel.setStreamHandler(sharedStateChannelHandler);

        // Cancels both streams so the shared-state subscription is disposed with the view;
        // returning false tells the registrar the plugin does not keep the native view.
        registrar.addViewDestroyListener(flutterNativeView -> {
            appStateChannelHandler.onCancel(null);
            sharedStateChannelHandler.onCancel(null);
            return false;
        });
    }

    private EventChannel.StreamHandler getSharedStateChannelHandler() {
        return new EventChannel.StreamHandler() {

            Disposable subscription;

            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                // The store's subject replays its current map on subscribe, so a new listener
                // first receives the whole current state and then the full map again after each
                // update.
                subscription = stateKeeper.observeStateChange()
                        .subscribe(eventSink::success);
            }

            @Override
            public void onCancel(Object o) {
                if (subscription != null) {
                    subscription.dispose();
                }
            }
        };
    }

    private EventChannel.StreamHandler getAppStateChannelHandler() {
        return new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                // Emits a single 0 and nothing after, matching the fixed answer to the app.state
                // method, so there is nothing to release on cancel.
                eventSink.success(0);
            }

            @Override
            public void onCancel(Object o) {

            }
        };
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every call is traced before dispatch; unknown method names end in notImplemented.
        trace(call.method);
        switch (call.method) {
            case "app.state":
                result.success(0);
                break;
            case "locale.current":
                result.success(Locale.getDefault().getLanguage());
                break;
            case "locale.country":
                result.success(Locale.getDefault().getCountry());
                break;
            case "locale.variant":
                result.success(Locale.getDefault().getVariant());
                break;
            case "settings.general":
                context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                result.success(true);
                break;
            case "settings.mobile.isEnabled":
                // A device without the mobile_data setting reads as 1, so it reports enabled.
                boolean enabled = android.provider.Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
                result.success(enabled);
                break;
            case "property.setString": {
                // Arguments arrive as a map. A null value deletes the key instead of storing null,
                // while a missing name is answered with an error.
                String name = call.argument("name");
                String value = call.argument("value");
                trace("name: " + name + ", value: " + value);
                if (name != null) {
                    SharedPreferences preferences = getPreferences();
                    if (value != null) {
                        // apply writes to disk in the background, so success is returned before
                        // the value is persisted.
                        preferences.edit().putString(name, value).apply();
                    } else {
                        preferences.edit().remove(name).apply();
                    }
                    result.success(null);
                } else {
                    result.error(call.method, "Invalid Dictionary", null);
                }
                break;
            }
            case "property.getString": {
                // Here the arguments are the bare key string, not a map; an absent key gives null.
                if (call.arguments instanceof String) {
                    String name = (String) call.arguments;
                    String property = getPreferences().getString(name, null);
                    result.success(property);
                } else {
                    result.error(call.method, "Parameter", null);
                }
                break;
            }
            case "shared.get": {
                // The bare argument is the key; a key that was never set answers null.
                String key = (String) call.arguments;
                String value = stateKeeper.get(key);
                result.success(value);
                break;
            }
            case "shared.set": {
                String key = call.argument("key");
                String value = call.argument("value");
                // Both key and value are required; only a successful update reaches shared-state
                // listeners.
                if (key != null && value != null) {
                    stateKeeper.update(key, value);
                    result.success(true);
                } else {
                    result.error("shared.set", "null", "");
                }
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    private static void trace(String caption) {
        if (DEBUG) {
            Log.d(TAG, caption);
        }
    }

    private SharedPreferences getPreferences() {
        // All property calls use the app's private "MNC" preferences file.
        return context.getSharedPreferences("MNC", Context.MODE_PRIVATE);
    }
}
