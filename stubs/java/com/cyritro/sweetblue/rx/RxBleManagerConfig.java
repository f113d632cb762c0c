// Stand-in for the SweetBlue library (not served by any registry): manager settings; the
// stand-in keeps them and acts on neither.
package com.cyritro.sweetblue.rx;

import com.cyritro.sweetblue.LogOptions;

public class RxBleManagerConfig {
    public boolean autoBondFixes;
    public LogOptions loggingOptions;
}
