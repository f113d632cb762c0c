/*
 * Takes a share intent, collects its stream URIs, rebroadcasts them inside the app as a local
 * broadcast, and then closes without showing anything. A single-item send is wrapped in a
 * one-element list, and a multi-item send uses the list as given. Any other action is only logged.
 */
package com.meldevio.connect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import timber.log.Timber;

public class SharingActivity extends Activity {
    /**
     * Listeners registered with LocalBroadcastManager for this action get the URIs under
     * EXTRA_URIS as a Parcelable array.
     */
    public static String SHARING_ACTION = "com.meldevio.connect.SHARE";
    public static String EXTRA_URIS = "com.meldevio.connect.SHARE.uris";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = this.getIntent().getAction();
        Timber.d("action: %s", action);

        ArrayList<Parcelable> uris = null;
        if (Intent.ACTION_SEND.equalsIgnoreCase(action)) {
            uris = new ArrayList<>();
            Timber.d("getIntent().getParcelableExtra(Intent.EXTRA_STREAM): %s",
                    getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            // If the stream extra is absent, null is added, so the list is still non-null and
            // still broadcast.
            uris.add(getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(action)) {
            uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else {
            Timber.d("extra: %s", getIntent().getExtras());
        }

        if (uris != null) {
            Timber.d("uris: %s", uris);

            Intent intent = new Intent(SHARING_ACTION);
            intent.putExtra(EXTRA_URIS, uris.toArray(new Parcelable[0]));
            LocalBroadcastManager.getInstance(SharingActivity.this).sendBroadcast(intent);
        } else {
            Timber.e("No URIs submitted, will not process this sharing intent");
        }

        // Runs on every path, so the activity never stays open.
        finish();
    }
}
