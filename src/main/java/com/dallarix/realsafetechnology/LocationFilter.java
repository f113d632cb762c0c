package com.dallarix.realsafetechnology;

import android.location.Location;

class LocationFilter {
    private int maxTimeDeltaMs;
    private int maxRatio;

    LocationFilter() {
        this.maxTimeDeltaMs = 15000;
        this.maxRatio = 2;
    }

    /**
     * currentBestLocation must be non-null. A candidate needs accuracy strictly below maxAccuracy
     * and a positive speed before any comparison is made.
     */
    boolean isBetterLocation(Location location, Location currentBestLocation, int maxAccuracy) {
        // Not better if its accuracy is not below the max accuracy
        if (location.getAccuracy() >= maxAccuracy) {
            return false;
        }

        // check invalid speed
        if (location.getSpeed() <= 0) {
            return false;
        }

        // Check time ranking.

        double distance = location.distanceTo(currentBestLocation);
        long delta = location.getTime() - currentBestLocation.getTime();
        // A fix more than 15 s newer wins outright. A fix more than 15 s older always loses.
        boolean isSignificantlyNewer = delta > maxTimeDeltaMs;
        boolean isSignificantlyOlder = delta < -maxTimeDeltaMs;
        boolean isNewer = delta > 0;
        // The location is too new so it's more likely better
        if (isSignificantlyNewer) {
            return true;
        }
        // The location is too old so it's more likely worse
        else if (isSignificantlyOlder) {
            return false;
        }

        // Check accuracy ranking
        double accuracyDelta = currentBestLocation.getAccuracy() - location.getAccuracy();
        boolean isMoreAccurate = accuracyDelta > 0;
        boolean isLessAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta < -50;

        // Ratio of the distance to the distance expected from the previous speed
        double expectedDistance = Math.abs(delta) / 1000.0 * currentBestLocation.getSpeed();
        double ratio = distance / expectedDistance;
        if (isMoreAccurate && ratio < maxRatio) {
            return true;
        } else if (isNewer && !isLessAccurate && ratio < maxRatio) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && ratio < maxRatio) {
            return true;
        }

        return false;
    }
}
