/*
 * registerWith first tests a marker key named after this class. Only when that marker is missing
 * does it claim it and give each plugin a registrar keyed by the plugin's class name.
 */
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;
import com.meldevio.dashcam.DashcamPlugin;
import com.meldevio.firmwareupdate.FirmwareUpdatePlugin;
import com.meldevio.mnc_support.MncSupportPlugin;
import com.meldevio.plugins.realsafe.RealsafePlugin;

/**
 * What the Flutter tool generates for the app's plugins: registers each with the registry once.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(PluginRegistry registry) {
    if (alreadyRegisteredWith(registry)) {
      return;
    }
    DashcamPlugin.registerWith(registry.registrarFor("com.meldevio.dashcam.DashcamPlugin"));
    FirmwareUpdatePlugin.registerWith(registry.registrarFor("com.meldevio.firmwareupdate.FirmwareUpdatePlugin"));
    MncSupportPlugin.registerWith(registry.registrarFor("com.meldevio.mnc_support.MncSupportPlugin"));
    RealsafePlugin.registerWith(registry.registrarFor("com.meldevio.plugins.realsafe.RealsafePlugin"));
  }

  private static boolean alreadyRegisteredWith(PluginRegistry registry) {
    final String key = GeneratedPluginRegistrant.class.getCanonicalName();
    if (registry.hasPlugin(key)) {
      return true;
    }
    // Claiming a registrar under the marker key is what makes hasPlugin true on a later call with
    // the same registry; without it the plugins would be registered again.
    registry.registrarFor(key);
    return false;
  }
}
