/*
 * Detects that the user has moved away by comparing where the device was at the start and at the
 * end of the collected GPS fixes. Fixes arrive through onLocation while the session is active. The
 * accurate ones are split into a first and a last 30-second window, and far-off points in each
 * window are dropped. A gap over 40 metres sets moved and resets the technology. External points
 * are only collected, and their path length is logged.
 */
package com.dallarix.realsafetechnology;

import android.hardware.SensorEvent;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class LocationMonitor extends SensorModule {

    private ArrayList<Location> locations;
    private ArrayList<RSTLocationData> externalPoints;
    /**
     * Fixes whose reported accuracy radius is 20 m or more are ignored by filterAccurate.
     */
    private double maxAccuracyMeters = 20;
    private int minSamples = 10;
    private int windowMs = 30000;
    /**
     * A point is kept only if the window's mean distance to the centre divided by its own distance
     * is at least this value, that is, if it lies within about 1.33 times the mean distance.
     */
    private double ratioThreshold = 0.75;
    private RealsafeTechnology technology;

    /**
     * Read by InactivityTimer on each tick as one of the movement signals.
     */
    boolean moved = false;

    LocationMonitor(RealsafeTechnology technology) {
        this.locations = new ArrayList<>();
        this.externalPoints = new ArrayList<>();
        this.technology = technology;
    }

    @Override
    void start() {
        // start and stop run checkDistance on empty lists, which yields a distance of 0, so moved
        // becomes false and zero is logged.
        locations.clear();
        externalPoints.clear();
        checkDistance();
    }

    @Override
    void stop() {
        moved = false;
        locations.clear();
        externalPoints.clear();
        checkDistance();
    }

    @Override
    void onSensor(SensorEvent event) {
        // No-op
    }

    @Override
    void onTick(long timestamp) { }

    private void checkDistance() {
        ArrayList<Location> filtered = filterAccurate(locations);
        double distance = computeDrift(filtered);
        moved = distance > 40.0;
        technology.logger.realSafe(technology, String.format("G4_2 Distance:%f", distance));


        // Movement over 40 m ends the guard as StepCounter does: the user is notified of
        // deactivation, then the whole technology is reset.
        if (moved) {
            technology.notifyUserGuard(RSTUserGuard.deactivated);
            technology.reset();
        }
    }

    private ArrayList<Location> filterAccurate(ArrayList<Location> locations) {

        ArrayList<Location> accurate = new ArrayList<>();
        for (Location l : locations) {
            if (l.getAccuracy() < maxAccuracyMeters) {
                accurate.add(l);
            }
        }
        return accurate;
    }

    // Distance between the outlier-filtered points at the start and at the end of the samples
    private double computeDrift(ArrayList<Location> locations) {


        // Fewer than three accurate fixes give no drift at all.
        if (locations.isEmpty() || locations.size() < 3) {
            return 0;
        }

        int count = locations.size();

        // The start window holds every fix up to 30 seconds after the first stored fix.
        long startTs = locations.get(0).getTime() + windowMs;


        ArrayList<Location> startPoints = new ArrayList<>();
        for (Location l : locations) {
            if (l.getTime() <= startTs) {
                startPoints.add(l);
            }
        }


        double centerLat = averageLatitude(startPoints);
        double centerLon = averageLongitude(startPoints);



        Map<Location, Double> distanceMap = new HashMap<>();

        double avgDist = 0;
        for (Location location : startPoints) {
            float[] results = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), centerLat, centerLon, results);

            double distance = results[0];
            distanceMap.put(location, distance);
            avgDist += distance;
        }

        avgDist = avgDist / startPoints.size();

        ArrayList<Location> startKept = new ArrayList<>();
        for (Map.Entry<Location, Double> entry : distanceMap.entrySet()) {
            // Example: with distances 2, 4 and 12 m from the centre the mean is 6, giving ratios
            // 3, 1.5 and 0.5, so the 12 m point is dropped. A point exactly on the centre gives an
            // infinite or NaN ratio, neither of which compares below the threshold, so it is kept.
            double ratio = avgDist / entry.getValue();
            if (ratio < ratioThreshold) {
                continue;
            }

            startKept.add(entry.getKey());
        }


        // The end window mirrors the start: every fix from 30 seconds before the last one onward,
        // so with short recordings the two windows overlap.
        long endTs = locations.get(count - 1).getTime() - windowMs;
        ArrayList<Location> endPoints = new ArrayList<>();
        for (Location location : locations) {
            if (location.getTime() >= endTs) {
                endPoints.add(location);
            }
        }

        centerLat = averageLatitude(endPoints);
        centerLon = averageLongitude(endPoints);



        distanceMap = new HashMap<>();

        avgDist = 0;
        for (Location location : endPoints) {
            float[] results = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), centerLat, centerLon, results);

            double distance = results[0];
            distanceMap.put(location, distance);
            avgDist += distance;
        }

        avgDist = avgDist / endPoints.size();

        ArrayList<Location> endKept = new ArrayList<>();
        for (Map.Entry<Location, Double> entry : distanceMap.entrySet()) {
            double ratio = avgDist / entry.getValue();
            if (ratio < ratioThreshold) {
                continue;
            }

            endKept.add(entry.getKey());
        }


        if (endKept.isEmpty() || startKept.isEmpty()) {
            return 0;
        }

        // The kept lists follow HashMap iteration, whose order is not defined, so the chosen
        // points are simply one kept fix from each window.
        Location startLoc = startKept.get(0);
        Location endLoc = endKept.get(endKept.size() - 1);

        return startLoc.distanceTo(endLoc);
    }

    double averageLongitude(ArrayList<Location> locations) {
        if (locations.isEmpty()) {
            return 0;
        }

        double sum = 0;
        for (Location location : locations) {
            sum += location.getLongitude();
        }

        return sum / locations.size();
    }

    double averageLatitude(ArrayList<Location> locations) {

        if (locations.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (Location location : locations) {
            sum += location.getLatitude();
        }

        return sum / locations.size();
    }

    /**
     * Sums the distances between consecutive external points as computed by
     * Location.distanceBetween; the result is only logged by onExternalData.
     */
    double externalPathLength() {
        double length = 0;
        for (int i = 1; i < externalPoints.size(); i++) {
            float[] results = new float[1];
            RSTLocationData p1 = externalPoints.get(i);
            RSTLocationData p2 = externalPoints.get(i-1);
            Location.distanceBetween(p1.Latitude, p1.Longitude, p2.Latitude, p2.Longitude, results);
            length = length + results[0];
        }

        return length;
    }

    @Override
    void onLocation(Location location) {
        SessionState ss = (SessionState) technology.findGuard(SessionState.class);
        if (!ss.active) {
            return;
        }
        locations.add(location);
        // The drift check starts once ten fixes of any accuracy are stored and then repeats on
        // every further fix.
        if (locations.size() >= minSamples) {
            checkDistance();
        }
    }

    @Override
    void onExternalData(RSTLocationData data) {
        SessionState ss = (SessionState) technology.findGuard(SessionState.class);
        if (!ss.active) {
            return;
        }
        externalPoints.add(data);

        double distance = externalPathLength();
        technology.logger.realSafe(technology, String.format("G4_2 [External Data] Distance:%f", distance));
    }
}
