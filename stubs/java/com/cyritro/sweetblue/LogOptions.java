// Stand-in for the SweetBlue library (not served by any registry): logging choice of the manager
// config; the stand-in logs nothing either way.
package com.cyritro.sweetblue;

public enum LogOptions {
    OFF
}
