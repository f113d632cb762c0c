package com.dallarix.realsafetechnology;

/**
 * To provide location information to Realsafe technology, the developer can use this class.
 * This free data source can be used to generate an emergency alert.
 */
public class RSTLocationData {

    //Returns the UTC time of this fix, in milliseconds since January 1, 1970.
    public long Timestamp = 0;
    //Latitude in degrees.
    public double Latitude = 0;
    //Longitute in degrees.
    public double Longitude = 0;
    //Altitude if available, in meters above the WGS 84 reference ellipsoid.
    public double Altitude = 0;
    //Speed if it is available, in meters / second over ground.
    public float Speed = 0;
    //Bearing if available, in degrees. Bearing is the horizontal direction to travel to continue on the current path. If the location provider doesn't provide bearing, it is set to 0.0.
    public float Bearing = 0;
    //Estimated horizontal accuracy of this location, in meters.
    public float HorizontalAccuracyMeters = 0;
    //Estimated vertical accuracy of this location, in meters
    public float VerticalAccuracyMeters = 0;
    //Get the estimated speed accuracy of this location, in meters per second.
    public float SpeedAccuracyMetersPerSecond = 0;
    //Gets the estimated bearing accuracy of this location, in degrees.
    public float BearingAccuracyDegrees = 0;

}
