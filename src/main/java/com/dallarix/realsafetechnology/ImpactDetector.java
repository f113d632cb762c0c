/*
 * Buffers accelerometer samples while active. Once the buffer spans more than the window, it
 * averages the acceleration magnitudes. An average above the threshold is logged and starts the
 * countdown guard if that guard is idle. The buffer is cleared after every window, so each window
 * is judged on its own, and start and stop clear it too.
 */
package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;
import android.location.Location;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Impact detector (IMP)
 *
 * According to the algorithm if the physical force caused by the damage is detected
 * */
class ImpactDetector extends SensorModule {

    private RealsafeTechnology technology;
    boolean active = false;

    /**
     * This is compared against whole seconds from elapsed, so a window closes only after at least
     * one full second has passed.
     */
    Double windowSeconds = 0.377777777;
    Double threshold = 18.0;

    private ArrayList<AccelerationSample> samples = new ArrayList<>();

    ImpactDetector(RealsafeTechnology technology) {
        super();

        this.technology = technology;
    }

    @Override
    void start() {
        this.active = true;

        samples.clear();
    }

    @Override
    void stop() {
        this.active = false;

        samples.clear();
    }

    @Override
    void onTick(long samplingTime) {

    }

    @Override
    void onSensor(SensorEvent event) {
        if(!this.active)
            return;

        AccelerationSample sample = new AccelerationSample(event);
        CountdownGuard guard = (CountdownGuard) technology.findGuard(CountdownGuard.class);

        //Store new sensor data
        samples.add(sample);

        //Analyze buffered motion data
        AccelerationSample past = samples.get(0);

        if(past == null)
            return;

        // SensorEvent timestamps are in nanoseconds and the conversion truncates, so 1.9e9 ns
        // gives 1.
        Long elapsedSeconds = this.elapsed(past.timestamp, event.timestamp, TimeUnit.SECONDS);

        if(elapsedSeconds > windowSeconds) {

            ArrayList<Double> magnitudes = new ArrayList<>();

            for(AccelerationSample s: samples) {
                // The magnitude is in m/s², and a device at rest reads about 9.8 from gravity
                // alone, so reaching 18 needs extra force sustained across the window.
                Double m = Math.sqrt(s.x * s.x + s.y * s.y + s.z * s.z);
                magnitudes.add(m);
            }

            Double avg = 0.0;

            for(Double v: magnitudes) {
                avg += v;
            }

            // magnitudes is never empty here because the new sample was just added.
            avg /= magnitudes.size();

            if(avg > this.threshold)
                technology.logger.realSafe(this.technology, String.format("G2 AVE: %f", avg));

            //Activate CRASH Guard or invalidate IMP.
            if(!guard.active && avg > this.threshold)
                guard.start();

            //Clear accelerometer data
            samples.clear();
        }
    }

    /**
     * The argument order does not matter because the difference is taken as an absolute value.
     */
    static long elapsed(long ending, long starting, TimeUnit unit) {
        return(unit.convert(Math.abs(ending-starting), TimeUnit.NANOSECONDS));
    }

    @Override
    void onLocation(Location location) {

    }

    @Override
    void onExternalData(RSTLocationData position) {

    }
}
