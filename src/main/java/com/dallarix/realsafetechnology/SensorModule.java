/*
 * Common lifecycle and input callbacks for each guard; RealsafeTechnology forwards sensor, step,
 * location and external data to every guard.
 */
package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;
import android.location.Location;

abstract class SensorModule {
    abstract void start();
    abstract void onTick(long timestamp);
    abstract void onSensor(SensorEvent event);
    abstract void onLocation(Location location);
    abstract void onExternalData(RSTLocationData position);
    abstract void stop();
}
