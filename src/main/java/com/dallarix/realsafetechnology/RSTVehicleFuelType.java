/*
 * Fuel types for the medical data record; gasoline is the default.
 */
package com.dallarix.realsafetechnology;

public enum RSTVehicleFuelType {
    gasoline, diesel, gas,electric,hybrid
}
