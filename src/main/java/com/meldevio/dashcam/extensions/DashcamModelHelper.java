/*
 * Maps each dashcam model constant to a short display label, such as series522 to "522GW", and any
 * other constant to "UNKNOWN".
 */
package com.meldevio.dashcam.extensions;

import com.meldevio.plugins.dashcam.Dashcam;

public class DashcamModelHelper {

    static public String friendlyName(Dashcam.DashcamModel model) {
        switch (model) {
            case series322: return "322GW";
            case series422: return "422GW";
            case series522: return "522GW";
            case series622: return "622GW";
            default:        return "UNKNOWN";
        }
    }

}
