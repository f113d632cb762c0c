/*
 * Turns the medical and vehicle enums into the display labels that SosSender puts in the SOS
 * payload. Each method maps a null argument to "Unknown" and falls back to a fixed label for any
 * constant its switch does not list.
 */
package com.dallarix.realsafetechnology;

class EnumLabels {

    /**
     * Any constant other than the three listed is labelled "Not Diabetic", the same as
     * notDiabetic, while only null gives "Unknown".
     */
    static String diabeticLabel(RSTDiabeticType diabeticType) {
        if (diabeticType == null) {
            return "Unknown";
        }
        switch (diabeticType) {
            case notDiabetic:
                return "Not Diabetic";
            case typeOne:
                return "Type 1";
            case typeTwo:
                return "Type 2";
            default:
                return "Not Diabetic";
        }
    }

    static String bloodTypeLabel(RSTBloodType bloodType) {
        if (bloodType == null) {
            return "Unknown";
        }
        switch (bloodType) {
            case unknown:
                return "Unknown";
            case aPlus:
                return "A+";
            case aMinus:
                return "A-";
            case bPlus:
                return "B+";
            case bMinus:
                return "B-";
            case oPlus:
                return "O+";
            case oMinus:
                return "O-";
            case abPlus:
                return "AB+";
            case abMinus:
                return "AB-";
            default:
                return "Unknown";
        }
    }

    /**
     * A null fuel type gives "Unknown", but any unlisted constant falls back to "Gasoline".
     */
    static String fuelTypeLabel(RSTVehicleFuelType vehicleFuelType) {
        if (vehicleFuelType == null) {
            return "Unknown";
        }
        switch (vehicleFuelType) {
            case gasoline:
                return "Gasoline";
            case diesel:
                return "Diesel";
            case gas:
                return "Gas";
            case electric:
                return "Electric";
            case hybrid:
                return "Hybrid";
            default:
                return "Gasoline";
        }
    }
}
