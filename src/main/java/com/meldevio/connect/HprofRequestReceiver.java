/*
 * Writes a heap dump of this process to a timestamped file under /data/local/tmp whenever a
 * broadcast arrives; the intent's contents are ignored.
 */
package com.meldevio.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import java.io.IOException;

/**
 * Receiver to capture a HPROF data dump.
 */

public class HprofRequestReceiver extends BroadcastReceiver {
    private static final String TAG = "HprofRequestReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The millisecond timestamp gives each dump its own file name, so repeated requests keep
        // earlier dumps.
        String destination = "/data/local/tmp/MNc-dump-"+
                System.currentTimeMillis()+".hprof";
        Log.d( TAG, "Dumping HPROF to " + destination );
        try {
            Debug.dumpHprofData(destination);
        }
        catch (IOException e) {
            // A failed dump is only printed; onReceive still returns normally.
            e.printStackTrace();
        }
    }
}
